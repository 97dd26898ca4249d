package com.melvinia.beacon.internal.data.local.db

import java.util.concurrent.Executors

/**
 * One thread, so submitted blocks run one at a time in submission order.
 */
private val IO_EXECUTOR = Executors.newSingleThreadExecutor()

/**
 * Utility method to run blocks on a dedicated background thread, used for io/database work.
 */
internal fun ioThread(f: () -> Unit) {
    IO_EXECUTOR.execute(f)
}
