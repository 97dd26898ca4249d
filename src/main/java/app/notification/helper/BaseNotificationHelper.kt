/*
 * Builds the common base for every notification the helpers post: a NotificationCompat.Builder
 * with the Beacon color, small icon, HTML-rendered title and body, the default notification sound,
 * auto-cancel and a one-shot tap intent, plus one local Person. Subclasses add the dismiss, reply
 * and in-place update behavior that NotificationHelper asks for, and they reuse the public context
 * and stringResolver to do it.
 */
package app.notification.helper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.internal.presentation.extensions.fromHtmlCompact
import com.melvinia.beacon.ui.R

internal abstract class BaseNotificationHelper(
    val context: Context,
    private val beaconColors: AvatarColors,
    val stringResolver: StringResolver
) : NotificationHelper {

    /**
     * Built once per helper and returned by getPerson, so every messaging style built from this
     * helper names the same local user.
     */
    private val person: Person = Person.Builder()
        .setName(stringResolver.messagingUserName())
        .build()

    override fun getPerson(): Person = person

    override fun createNotificationBuilder(
        title: String,
        body: String,
        onPressLaunchActivityIntent: Intent,
        channelId: String
    ): NotificationCompat.Builder {
        // The request code comes from the intent with its extras, so notifications that open other
        // extras (another conversation) keep their own tap intents. FLAG_ONE_SHOT lets the tap intent
        // be sent only once.
        val pendingIntent = PendingIntent.getActivity(
            context, onPressLaunchActivityIntent.toUri(0).hashCode(), onPressLaunchActivityIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The title goes through the compact HTML conversion and the body through the full one,
        // and setAutoCancel removes the notification once it is tapped.
        return NotificationCompat.Builder(context, channelId)
            .setColor(beaconColors.notificationColor)
            .setSmallIcon(R.drawable.hs_beacon_ic_notification)
            .setContentTitle(title.fromHtmlCompact())
            .setContentText(body.fromHtml())
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
    }
}
