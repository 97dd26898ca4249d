package com.melvinia.beacon.internal.presentation.ui.chat.p

/** An item of the chat transcript. */
abstract class TranscriptItem
