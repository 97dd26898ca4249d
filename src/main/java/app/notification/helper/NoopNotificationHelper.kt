/*
 * Gives notifications the shared base look without the messaging extras. No dismiss or reply
 * action is added, and updateNotification always returns false. Callers such as
 * ChatNotificationManager therefore post a whole new notification under the same id instead of
 * appending to the existing one.
 */
package app.notification.helper

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.StringResolver

internal class NoopNotificationHelper(
    context: Context,
    beaconColors: AvatarColors,
    stringResolver: StringResolver
) : BaseNotificationHelper(context, beaconColors, stringResolver) {

    override fun addDismissAction(
        notificationId: Int,
        builder: NotificationCompat.Builder
    ) {
        // no-op
    }

    override fun addReplyAction(
        messageReplyIntent: Intent,
        builder: NotificationCompat.Builder
    ) {
        // no-op
    }

    override fun updateNotification(
        activeNotification: Notification,
        id: Int,
        message: String,
        senderName: String
    ): Boolean {
        return false
    }

}
