package com.melvinia.beacon.model

/** What the home screen puts first when it offers both articles and agents. */
enum class FocusMode { NEUTRAL, SELF_SERVICE, ASK_FIRST }
