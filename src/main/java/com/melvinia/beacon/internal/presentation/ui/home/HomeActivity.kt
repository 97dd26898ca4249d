package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.internal.presentation.common.BaseActivity

/** The SDK's home screen, the first of its stack. */
internal abstract class HomeActivity : BaseActivity()
