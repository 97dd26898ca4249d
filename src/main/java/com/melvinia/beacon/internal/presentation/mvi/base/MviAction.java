/*
 * Marker type with no members; onAction and dispatch accept it.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

public interface MviAction {
}
