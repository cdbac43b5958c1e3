/*
 * Replacement for the old JOGL API (net.java.games.jogl) over JOGL 2: the GL calls of the program,
 * each handed on to the com.jogamp.opengl.GL2 of the current context.
 */
package net.java.games.jogl;

import com.jogamp.opengl.GL2;

/**
 * Holds the GL2 of the drawable from one init, display or reshape event, because GLCanvas makes a
 * new instance for each event. Each call passes its arguments straight to that GL2. The float[]
 * calls (glLightfv, glMaterialfv, glMultMatrixf) pass offset 0, so GL2 reads the array from its
 * first element.
 */
public final class GL {

    public static final int GL_ALWAYS = GL2.GL_ALWAYS;
    public static final int GL_AMBIENT = GL2.GL_AMBIENT;
    public static final int GL_BACK = GL2.GL_BACK;
    public static final int GL_BLEND = GL2.GL_BLEND;
    public static final int GL_CCW = GL2.GL_CCW;
    public static final int GL_COLOR_BUFFER_BIT = GL2.GL_COLOR_BUFFER_BIT;
    public static final int GL_COMPILE = GL2.GL_COMPILE;
    public static final int GL_CULL_FACE = GL2.GL_CULL_FACE;
    public static final int GL_CW = GL2.GL_CW;
    public static final int GL_DEPTH_BUFFER_BIT = GL2.GL_DEPTH_BUFFER_BIT;
    public static final int GL_DEPTH_TEST = GL2.GL_DEPTH_TEST;
    public static final int GL_DIFFUSE = GL2.GL_DIFFUSE;
    public static final int GL_EQUAL = GL2.GL_EQUAL;
    public static final int GL_FILL = GL2.GL_FILL;
    public static final int GL_FRONT = GL2.GL_FRONT;
    public static final int GL_FRONT_AND_BACK = GL2.GL_FRONT_AND_BACK;
    public static final int GL_KEEP = GL2.GL_KEEP;
    public static final int GL_LIGHT0 = GL2.GL_LIGHT0;
    public static final int GL_LIGHTING = GL2.GL_LIGHTING;
    public static final int GL_LIGHT_MODEL_AMBIENT = GL2.GL_LIGHT_MODEL_AMBIENT;
    public static final int GL_LIGHT_MODEL_LOCAL_VIEWER = GL2.GL_LIGHT_MODEL_LOCAL_VIEWER;
    public static final int GL_LINE = GL2.GL_LINE;
    public static final int GL_LINES = GL2.GL_LINES;
    public static final int GL_MODELVIEW = GL2.GL_MODELVIEW;
    public static final int GL_NICEST = GL2.GL_NICEST;
    public static final int GL_NORMALIZE = GL2.GL_NORMALIZE;
    public static final int GL_ONE_MINUS_SRC_ALPHA = GL2.GL_ONE_MINUS_SRC_ALPHA;
    public static final int GL_POLYGON_SMOOTH = GL2.GL_POLYGON_SMOOTH;
    public static final int GL_POLYGON_SMOOTH_HINT = GL2.GL_POLYGON_SMOOTH_HINT;
    public static final int GL_POSITION = GL2.GL_POSITION;
    public static final int GL_PROJECTION = GL2.GL_PROJECTION;
    public static final int GL_QUADS = GL2.GL_QUADS;
    public static final int GL_REPLACE = GL2.GL_REPLACE;
    public static final int GL_SCISSOR_TEST = GL2.GL_SCISSOR_TEST;
    public static final int GL_SHININESS = GL2.GL_SHININESS;
    public static final int GL_SMOOTH = GL2.GL_SMOOTH;
    public static final int GL_SPECULAR = GL2.GL_SPECULAR;
    public static final int GL_SRC_ALPHA = GL2.GL_SRC_ALPHA;
    public static final int GL_STENCIL_BUFFER_BIT = GL2.GL_STENCIL_BUFFER_BIT;
    public static final int GL_STENCIL_TEST = GL2.GL_STENCIL_TEST;

    private final GL2 gl;

    GL(GL2 gl) {
        this.gl = gl;
    }

    public void glBegin(int mode) { gl.glBegin(mode); }
    public void glBlendFunc(int sfactor, int dfactor) { gl.glBlendFunc(sfactor, dfactor); }
    public void glCallList(int list) { gl.glCallList(list); }
    public void glClear(int mask) { gl.glClear(mask); }
    public void glClearColor(float r, float g, float b, float a) { gl.glClearColor(r, g, b, a); }
    public void glClearStencil(int s) { gl.glClearStencil(s); }
    public void glColor3f(float r, float g, float b) { gl.glColor3f(r, g, b); }
    public void glColor4d(double r, double g, double b, double a) { gl.glColor4d(r, g, b, a); }
    public void glColor4f(float r, float g, float b, float a) { gl.glColor4f(r, g, b, a); }
    public void glColorMask(boolean r, boolean g, boolean b, boolean a) { gl.glColorMask(r, g, b, a); }
    public void glCullFace(int mode) { gl.glCullFace(mode); }
    public void glDeleteLists(int list, int range) { gl.glDeleteLists(list, range); }
    public void glDepthMask(boolean flag) { gl.glDepthMask(flag); }
    public void glDisable(int cap) { gl.glDisable(cap); }
    public void glEnable(int cap) { gl.glEnable(cap); }
    public void glEnd() { gl.glEnd(); }
    public void glEndList() { gl.glEndList(); }
    public void glFlush() { gl.glFlush(); }
    public void glFrontFace(int mode) { gl.glFrontFace(mode); }
    public int glGenLists(int range) { return gl.glGenLists(range); }
    public void glHint(int target, int mode) { gl.glHint(target, mode); }
    public boolean glIsEnabled(int cap) { return gl.glIsEnabled(cap); }
    public void glLightModelf(int pname, float param) { gl.glLightModelf(pname, param); }
    public void glLightfv(int light, int pname, float[] params) { gl.glLightfv(light, pname, params, 0); }
    public void glLoadIdentity() { gl.glLoadIdentity(); }
    public void glMaterialfv(int face, int pname, float[] params) { gl.glMaterialfv(face, pname, params, 0); }
    public void glMatrixMode(int mode) { gl.glMatrixMode(mode); }
    public void glMultMatrixf(float[] m) { gl.glMultMatrixf(m, 0); }
    public void glNewList(int list, int mode) { gl.glNewList(list, mode); }
    public void glNormal3f(float x, float y, float z) { gl.glNormal3f(x, y, z); }
    public void glOrtho(double l, double r, double b, double t, double n, double f) { gl.glOrtho(l, r, b, t, n, f); }
    public void glPolygonMode(int face, int mode) { gl.glPolygonMode(face, mode); }
    public void glPopMatrix() { gl.glPopMatrix(); }
    public void glPushMatrix() { gl.glPushMatrix(); }
    public void glRasterPos2d(double x, double y) { gl.glRasterPos2d(x, y); }
    public void glRotatef(float angle, float x, float y, float z) { gl.glRotatef(angle, x, y, z); }
    public void glScalef(float x, float y, float z) { gl.glScalef(x, y, z); }
    public void glScissor(int x, int y, int w, int h) { gl.glScissor(x, y, w, h); }
    public void glShadeModel(int mode) { gl.glShadeModel(mode); }
    public void glStencilFunc(int func, int ref, int mask) { gl.glStencilFunc(func, ref, mask); }
    public void glStencilOp(int fail, int zfail, int zpass) { gl.glStencilOp(fail, zfail, zpass); }
    public void glTranslatef(float x, float y, float z) { gl.glTranslatef(x, y, z); }
    public void glVertex2d(double x, double y) { gl.glVertex2d(x, y); }
    public void glVertex2f(float x, float y) { gl.glVertex2f(x, y); }
    public void glVertex3f(float x, float y, float z) { gl.glVertex3f(x, y, z); }
    public void glViewport(int x, int y, int w, int h) { gl.glViewport(x, y, w, h); }
}
