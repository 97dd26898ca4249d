package com.melvinia.beacon

/**
 * Thrown when the SDK is used before it is initialised or with missing required values.
 */
class SDKInitException(message: String) : RuntimeException(message)
