/*
 * Nonce store whose reads and writes are forwarded to native delegates. Create accepts only an
 * array of exactly three delegates. The constructor assigns them by position to the source, sink
 * and auxiliary fields. readNonce and writeNonce, both synchronized on the provider, call the
 * source and the sink.
 */
package com.ixbevex.tech.services;

import com.ixbevex.tech.NativeDelegate;

import unnamed.NonceProvider;

public class NativeNonceProvider extends NonceProvider {

    private NativeDelegate nonceSource;
    private NativeDelegate nonceSink;
    private NativeDelegate auxDelegate;

    private NativeNonceProvider(NativeDelegate[] delegates) {
        for (int i = 0; i < delegates.length; i++) {
            switch (i) {
            case 0: {
                this.nonceSource = delegates[i];
                break;
            }
            case 1: {
                this.nonceSink = delegates[i];
                break;
            }
            case 2: {
                this.auxDelegate = delegates[i];
                break;
            }
            default: {
                break;
            }
            }
        }
    }

    public static NativeNonceProvider Create(Object[] delegateObjArray) {
        NativeNonceProvider result = null;
        // Any other array, whether null or of a length other than three, yields null instead of a
        // provider.
        if ((delegateObjArray != null) && (delegateObjArray.length == 3)) {
            NativeDelegate params[] = new NativeDelegate[delegateObjArray.length];

            int paramIndex = 0;
            for (Object delegateObj : delegateObjArray) {
                // Each element is cast to NativeDelegate, so an element of another type throws
                // ClassCastException.
                params[paramIndex++] = (NativeDelegate) delegateObj;
            }

            result = new NativeNonceProvider(params);
        }

        return result;
    }

    @Override
    protected final synchronized long readNonce() {
        // The source's result is unboxed as a Long.
        return ((Long) nonceSource.call()).longValue();
    }

    @Override
    protected final synchronized void writeNonce(long nonce) {
        nonceSink.call(nonce);
    }

}
