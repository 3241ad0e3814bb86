/*
 * Refers weakly to an HttpCall through WeakReference, while the field named call holds the payload
 * strongly.
 */
package app.license;

import java.lang.ref.WeakReference;

public final class CallReference extends WeakReference {
    public final Object call;

    public CallReference(HttpCall call, Object payload) {
        super(call);
        this.call = payload;
    }
}
