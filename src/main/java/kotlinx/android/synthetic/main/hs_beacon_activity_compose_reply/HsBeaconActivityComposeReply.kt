// The views of layout hs_beacon_activity_compose_reply, found by id in an Activity (the
// kotlin-android-extensions plugin generated these; Kotlin 2 has no such plugin).
package kotlinx.android.synthetic.main.hs_beacon_activity_compose_reply

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.presentation.common.widget.AttachmentContainerView
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.common.widget.ReplyBottomBar
import com.melvinia.beacon.ui.R

/**
 * Each getter runs findViewById over the activity's window on every read; nothing is cached, so
 * repeated use repeats the search.
 */
internal val Activity.replyError: BeaconErrorView get() = findViewById(R.id.replyError)
/**
 * Typed as a plain View, so a view of any class with this id fits.
 */
internal val Activity.replyLoading: View get() = findViewById(R.id.replyLoading)
internal val Activity.replyMessageInputLayout: TextInputLayout get() = findViewById(R.id.replyMessageInputLayout)
internal val Activity.replyMessage: EditText get() = findViewById(R.id.replyMessage)
internal val Activity.attachmentContainerView: AttachmentContainerView get() = findViewById(R.id.attachmentContainerView)
/**
 * The ids come from the UI module's R class, so every getter needs a view with that exact id in
 * the activity's current content.
 */
internal val Activity.replyBottomBar: ReplyBottomBar get() = findViewById(R.id.replyBottomBar)
