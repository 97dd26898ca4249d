package com.melvinia.beacon.internal.presentation.ui.message

import com.melvinia.beacon.internal.presentation.common.BaseActivity

/** The SDK's contact-form screen. */
internal abstract class SendMessageActivity : BaseActivity()
