/*
 * Stand-in for Android's native GL (see EGLImpl): a GL10 whose calls draw nothing and return
 * zero, false or null.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLImpl {

    public static GL create() {
        return (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == int.class) {
                        // glGetError always gives 0 (GL_NO_ERROR) here.
                        return 0;
                    }
                    if (type == boolean.class) {
                        return false;
                    }
                    return null;
                });
    }
}
