/*
 * Contract for objects drawn directly on a GLDrawable, with optional transform.
 */
package milaro.gl;

import net.java.games.jogl.GLDrawable;

public interface Drawable {

	public void draw(GLDrawable drawable);

	public void transform(GLDrawable drawable);


}
