// The views of layout hs_beacon_view_rating_bar_negative, found by id in a Dialog (the
// kotlin-android-extensions plugin generated these; Kotlin 2 has no such plugin).
package kotlinx.android.synthetic.main.hs_beacon_view_rating_bar_negative

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.ui.R

/**
 * These getters are public, unlike the internal ones for the other layouts, and they search the
 * dialog's window, so the layout must already be the dialog's content when one is read.
 */
val Dialog.escalationTitle: TextView get() = findViewById(R.id.escalationTitle)
val Dialog.escalationCardSearch: View get() = findViewById(R.id.escalationCardSearch)
val Dialog.escalationSearchIcon: ImageView get() = findViewById(R.id.escalationSearchIcon)
val Dialog.escalationCardSearchTitle: TextView get() = findViewById(R.id.escalationCardSearchTitle)
val Dialog.escalationCardSearchMessage: TextView get() = findViewById(R.id.escalationCardSearchMessage)
/**
 * The search and talk cards each have their own icon, title and message views.
 */
val Dialog.escalationCardTalk: View get() = findViewById(R.id.escalationCardTalk)
val Dialog.escalationTalkIcon: ImageView get() = findViewById(R.id.escalationTalkIcon)
val Dialog.escalationCardTalkTitle: TextView get() = findViewById(R.id.escalationCardTalkTitle)
val Dialog.escalationCardTalkMessage: TextView get() = findViewById(R.id.escalationCardTalkMessage)
/**
 * The property keeps the id's own name, prefix included.
 */
val Dialog.hs_beacon_feedbackText: TextView get() = findViewById(R.id.hs_beacon_feedbackText)
