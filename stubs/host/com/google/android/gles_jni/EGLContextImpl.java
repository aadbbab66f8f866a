package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the platform's EGLContextImpl, whose GL (GLImpl) is native code for the GPU, which
 * is not here: its GL is the stand-in GPU's (see the stand-in EGLContext).
 */
public class EGLContextImpl extends EGLContext {
    private final GL gl = EGLContext.newGL();
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return gl;
    }
}
