/*
 * Marker type for one-time view events, with NoEvent as a singleton value.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

internal interface ViewEvent {

  object NoEvent : ViewEvent
}
