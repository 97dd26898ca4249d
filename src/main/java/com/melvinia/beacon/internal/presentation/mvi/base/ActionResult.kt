package com.melvinia.beacon.internal.presentation.mvi.base

/** A result of the chat screen's actions. */
interface ActionResult
