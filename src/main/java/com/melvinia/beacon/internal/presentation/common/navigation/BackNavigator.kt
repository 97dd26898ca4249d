/*
 * Decides whether back navigation is offered from a screen and carries out back or up navigation
 * on a BaseActivity. canGoBack reads the BeaconDatastore flags only for SendMessageActivity, and
 * navigateBack and goUp both return true once they have acted.
 */
package com.melvinia.beacon.internal.presentation.common.navigation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.extensions.view.closeActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity

internal class BackNavigator(private val datastore: BeaconDatastore) {

    private fun finishActivity(currentActivity: BaseActivity): Boolean {
        currentActivity.closeActivity()
        return true
    }

    fun navigateBack(currentActivity: BaseActivity) = with(currentActivity) {
        goBack()
        true
    }

    fun canGoBack(currentActivity: BaseActivity): Boolean {
        return if (currentActivity is SendMessageActivity) {
            // Back is offered from the message screen only when there is somewhere to return to:
            // docs are enabled or earlier conversations exist.
            datastore.docsEnabled || datastore.hasPreviousConversations
        } else {
            currentActivity !is HomeActivity
        }
    }

    fun goUp(currentActivity: BaseActivity) = finishActivity(currentActivity)
}
