// The views of layout hs_beacon_view_resizable_avatar, found by id under a View (the
// kotlin-android-extensions plugin generated these; Kotlin 2 has no such plugin).
package kotlinx.android.synthetic.main.hs_beacon_view_resizable_avatar.view

import android.view.View
import android.widget.TextView
import com.melvinia.beacon.ui.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Searches under this view on every read; nothing is cached, so repeated reads repeat the lookup.
 */
val View.avatarImage: CircleImageView get() = findViewById(R.id.avatarImage)
/**
 * The same per-read lookup, for the initials text.
 */
val View.avatarInitials: TextView get() = findViewById(R.id.avatarInitials)
