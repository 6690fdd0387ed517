/*
 * Box around an atomic reference that starts as null, so threads can read and swap it.
 */
package app.continuation;

import java.util.concurrent.atomic.AtomicReference;

public final class StateHolder {

    public final AtomicReference value;

    public StateHolder() {
        this.value = new AtomicReference(null);
    }

}
