package milaro.gl;

import java.util.HashMap;
import java.util.Map;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLDrawable;
import net.java.games.jogl.GLU;

import milaro.exp.ParticleClass;

/**
 * Compiles elements into GL display lists and remembers which name to call for each.
 */
public class DisplayList {

	private int count = 0;

	/**
	 * current index for the Display Lists to be generated; it starts after the
	 * ParticleClasses display lists
	 */
	private int currentIndex;

	/**
	 * map with the ParticleClass name as key and DisplayMethod as value
	 */
	private final Map<String, ParticleClassDisplayMethod> pcDisplayMethodMap = new HashMap<String, ParticleClassDisplayMethod>();

	/**
	 * constructor
	 */
	public DisplayList() {
		// Starts at 1 because glGenLists(0) reserves nothing and returns 0.
		currentIndex = 1;
	}

	/**
	 * called once at initialization of the display list; particle classes are
	 * not mutable
	 * 
	 * @param drawable
	 * @param pcs
	 */
	public void initializeParticleClassLists(GLDrawable drawable,
			Map<String, ParticleClass> pcs) {
		int key = 0;
		GL gl = drawable.getGL();
		GLU glu = drawable.getGLU();

		for (ParticleClass pc : pcs.values()) {
			ParticleClassDisplayMethod pCDM = new ParticleClassDisplayMethod(pc);
			// A later class with the same name replaces the map entry, but the earlier list stays
			// allocated.
			pcDisplayMethodMap.put(pc.getName(), pCDM);
			// glGenLists(n) reserves n consecutive names and returns the first, and only that
			// first name is compiled into. With currentIndex at 1, 2 and 3, successive calls
			// reserve 1, 2 and 3 names.
			key = gl.glGenLists(currentIndex);
			gl.glNewList(key, GL.GL_COMPILE);
			pCDM.displayMethod(gl, glu);
			gl.glEndList();
			pCDM.setKey(key);
			currentIndex++;

		}

	}

	/**
	 * called on particle/s addition to particulate scene
	 * 
	 * @param drawable
	 * @param el
	 */
	public void add(GLDrawable drawable, DisplayListElement el) {
		GL gl = drawable.getGL();
		GLU glu = drawable.getGLU();
		int key = gl.glGenLists(currentIndex);
		gl.glNewList(key, GL.GL_COMPILE);
		el.displayMethod(gl, glu);
		gl.glEndList();
		el.setKey(key);
		currentIndex++;
	}

	/**
	 * called on particle/s removal from particulate scene
	 * 
	 * @param gl
	 * @param el
	 */
	public void remove(GL gl, DisplayListElement el) {
		gl.glDeleteLists(el.getKey(), 1);
	}

	/**
	 * called to display an element of the particulate scene; elements of a
	 * known particle class use that class's display list
	 * 
	 * @param gl
	 * @param el
	 */
	public void call(GL gl, DisplayListElement el) {

		ParticleClassDisplayMethod pCDM = pcDisplayMethodMap.get(el
				.getDisplayListName());

		// Elements whose name matches no particle class fall back to their own key.
		if (pCDM != null) {
			gl.glCallList(pCDM.getKey());
		} else {
			gl.glCallList(el.getKey());
		}
	}

}
