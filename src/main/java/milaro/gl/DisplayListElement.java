/*
 * Contract for drawables compiled into an OpenGL display list: draw code, list id, lookup name.
 */
package milaro.gl;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLU;

public interface DisplayListElement {

	public void displayMethod(GL gl, GLU glu);

	public void setKey(int index);

	public int getKey();

	public String getDisplayListName();

	public void setDisplayListName(String name);

}
