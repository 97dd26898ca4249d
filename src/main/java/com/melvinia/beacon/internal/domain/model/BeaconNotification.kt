/*
 * Marks the SDK's own push payloads and recognises them by their data.
 */
package com.melvinia.beacon.internal.domain.model

/**
 * A push message of the SDK. Its data carries [ORIGIN] = [BEACON], which tells it apart from the
 * host app's own pushes, and a [TYPE] naming the payload.
 */
interface BeaconNotification {
    companion object {
        const val ORIGIN = "origin"
        const val BEACON = "beacon"
        const val TYPE = "type"

        /**
         * A missing origin key reads as null, so that push is not the SDK's; the comparison is
         * exact and case-sensitive.
         */
        fun isBeaconNotification(data: Map<String, String>): Boolean = data[ORIGIN] == BEACON
    }
}
