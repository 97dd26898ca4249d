/*
 * Gives SDK screens a shared setup. In onCreate it subscribes to the view model's streams and
 * passes what they deliver to the subclass's onViewState and onViewEvent. It also offers injected
 * strings, theme colours and toolbar help, and goBack reaches the platform's back behaviour.
 */
package com.melvinia.beacon.internal.presentation.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import beacon.sdk.core.di.koin.component.KoinAware
import com.melvinia.beacon.internal.presentation.mvi.base.EventObserver
import com.melvinia.beacon.internal.presentation.mvi.base.MviViewModel
import com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import org.koin.core.inject

/**
 * An SDK screen: renders its view model's states and reacts to its one-shot events.
 */
internal abstract class BaseActivity : AppCompatActivity(), KoinAware {

    abstract val viewModel: MviViewModel

    val stringResolver: StringResolver by inject()
    private val colors: AvatarColors by inject()

    /**
     * viewModel is read here, right after super.onCreate, so a subclass must have it ready by
     * then, for example as a lazy or injected property.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.observe(this)
        viewModel.effects.observe(this, Observer { onViewState(it) })
        viewModel.stateLiveData.observe(this, EventObserver { onViewEvent(it) })
    }

    abstract fun updateTitles()

    abstract fun onViewEvent(event: ViewEvent)

    abstract fun onViewState(state: ViewState)

    fun beaconColors(): AvatarColors = colors

    fun setupToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /** The platform's back behaviour, past any onBackPressed override. */
    fun goBack() = super.onBackPressed()
}
