/*
 * One handled flag serves every reader, so whichever caller reaches getContent first takes the
 * value and all later callers get null, the same answer null content gives.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

public class Event<T> {

    private final T content;
    private boolean handled;

    /**
     * Content may be null; getContent then returns null even on the first call.
     */
    public Event(T content) {
        this.content = content;
    }


    // Hands out the content only once; later calls return null.
    public final T getContent() {
        if (handled) {
            return null;
        } else {
            handled = true;
            return content;
        }
    }
}
