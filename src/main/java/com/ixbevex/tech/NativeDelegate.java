/*
 * Holds a target object from native code; call passes it and its arguments to native Invoke.
 */
package com.ixbevex.tech;

import java.io.Serializable;

public class NativeDelegate implements Serializable {

    private Object target;

    private NativeDelegate(Object targetPtr) {
        this.target = targetPtr;
    }

    public final Object call(Object... args) {
        return Invoke(target, args);
    }

    private native Object Invoke(Object targetPtr, Object[] args);
}
