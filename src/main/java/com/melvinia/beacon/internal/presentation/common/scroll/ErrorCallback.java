/*
 * Callback that reports an error as a numeric code and a message.
 */
package com.melvinia.beacon.internal.presentation.common.scroll;

public interface ErrorCallback {
    void onError(int code, String message);
}
