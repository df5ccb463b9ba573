/*
 * Stand-in for Android's native EGL, which cannot load on the JVM: placed before android-all on
 * the test classpath, it hands out plain display, config, context and pbuffer surface objects and
 * a GL10 from GLImpl, so that MainView.initGL and deinitGL run. Nothing is rendered.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * One display is kept, with the current context and surface as fields, and config, context and
 * surface calls succeed only after eglInitialize on that display; unlike native EGL,
 * eglChooseConfig ignores the attribute list and always reports one new config.
 */
public class EGLImpl implements EGL10 {

    private final EGLDisplay mDisplay = new EGLDisplay() {
    };
    private EGLContext mCurrentContext = EGL_NO_CONTEXT;
    private EGLSurface mCurrentSurface = EGL_NO_SURFACE;
    private boolean mInitialized = false;

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return nativeDisplay == EGL_DEFAULT_DISPLAY ? mDisplay : EGL_NO_DISPLAY;
    }

    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 0;
        }
        mInitialized = display == mDisplay;
        return mInitialized;
    }

    public boolean eglTerminate(EGLDisplay display) {
        mInitialized = false;
        return true;
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize,
            int[] numConfig) {
        if (configs != null && configSize > 0) {
            configs[0] = new EGLConfig() {
            };
        }
        if (numConfig != null) {
            numConfig[0] = 1;
        }
        return mInitialized;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        return false;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
            int[] attribList) {
        if (!mInitialized || config == null) {
            return EGL_NO_CONTEXT;
        }
        return new EGLContext() {
            private final GL mGL = GLImpl.create();

            @Override
            public GL getGL() {
                return mGL;
            }
        };
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (mCurrentContext == context) {
            mCurrentContext = EGL_NO_CONTEXT;
        }
        return true;
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return createSurface(config);
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap,
            int[] attribList) {
        return createSurface(config);
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow,
            int[] attribList) {
        return createSurface(config);
    }

    private EGLSurface createSurface(EGLConfig config) {
        if (!mInitialized || config == null) {
            return EGL_NO_SURFACE;
        }
        return new EGLSurface() {
        };
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        if (mCurrentSurface == surface) {
            mCurrentSurface = EGL_NO_SURFACE;
        }
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        mCurrentSurface = draw;
        mCurrentContext = context;
        return mInitialized || context == EGL_NO_CONTEXT;
    }

    public EGLContext eglGetCurrentContext() {
        return mCurrentContext;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return mCurrentContext == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : mDisplay;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return mCurrentSurface;
    }

    /**
     * This always reports EGL_SUCCESS, even after a call here has failed, unlike native EGL, which
     * returns the code of the last error.
     */
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    public boolean eglReleaseThread() {
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
