/*
 * Renders agent attachment rows in a RecyclerView under Robolectric. It checks a file row, a
 * downloading row, an image that loads, and an image that fails and then loads after a retry. A
 * small adapter picks the view holder by file name, and the dependency container is reset and
 * bound to the activity before any holder is created. Image loading finishes asynchronously, so
 * waitFor pumps the main looper until the views settle.
 */
package com.melvinia.beacon.chat

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.presentation.ui.chat.image.AttachmentViewHolder
import com.melvinia.beacon.internal.presentation.ui.chat.image.BaseViewHolder
import com.melvinia.beacon.internal.presentation.ui.chat.image.ImageAttachmentViewHolder
import com.melvinia.beacon.internal.presentation.ui.chat.model.Agent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.ui.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.beacon.internal.core.common.di.DependencyContainer

@RunWith(RobolectricTestRunner::class)
class ChatAttachmentRowsTest {

    /**
     * Names ending in .png get the image holder, whose click callback does nothing; every other
     * name gets the file holder, which reports clicks to open.
     */
    private class Rows(val events: List<AttachmentEvent>, val open: (AttachmentEvent) -> Unit) :
        RecyclerView.Adapter<BaseViewHolder<AttachmentEvent>>() {
        override fun getItemCount() = events.size
        /**
         * Only the suffix decides the view type: "pic.png" gives 1 and "report.pdf" gives 0.
         */
        override fun getItemViewType(position: Int) = if (events[position].fileName.endsWith(".png")) 1 else 0
        override fun onBindViewHolder(holder: BaseViewHolder<AttachmentEvent>, position: Int) = holder.bind(events[position])
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<AttachmentEvent> {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 1) {
                ImageAttachmentViewHolder(inflater.inflate(R.layout.hs_beacon_item_chat_image_agent, parent, false)) { _, _ -> }
            } else {
                AttachmentViewHolder(inflater.inflate(R.layout.hs_beacon_item_chat_attachment_agent, parent, false), open)
            }
        }
    }

    @Test
    fun fileAndImageRowsShowTheirAttachmentEvents() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Nulls the container's application by reflection so that initialize binds it to this
        // activity rather than to state left by an earlier test.
        DependencyContainer::class.java.getDeclaredField("application").apply { isAccessible = true }.set(DependencyContainer.instance, null)
        DependencyContainer.instance.initialize(activity, DependencyContainer.instance.defaultConfiguration)
        // Writes a real 8 by 8 PNG into the cache so the image row has something to decode.
        val picture = File(activity.cacheDir, "pic.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val late = File(activity.cacheDir, "late.png")
        val mia = Agent("Mia Lopez", "ML", null)
        val events = listOf(
            AttachmentEvent("report.pdf", "file:///report.pdf", mia),
            AttachmentEvent("scan.pdf", "file:///scan.pdf", mia, ChatAttachmentStatus.Downloading, isFollowUp = true, isMiddleBubble = true),
            AttachmentEvent("pic.png", Uri.fromFile(picture).toString(), mia, skipCache = true),
            AttachmentEvent("late.png", Uri.fromFile(late).toString(), mia, isFollowUp = true)
        )
        val opened = mutableListOf<AttachmentEvent>()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = Rows(events) { opened += it } }
        activity.setContentView(list)
        // A fixed 1080 by 2400 measure and layout makes the list bind all four rows, so
        // findViewHolderForAdapterPosition returns a holder for each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2400)
        val (file, downloading, image, failing) = (0..3).map { list.findViewHolderForAdapterPosition(it)!!.itemView }

        file.findViewById<TextView>(R.id.attachmentName).run {
            assertEquals("report.pdf", text)
            // Two clicks leave a single entry in opened.
            performClick()
            performClick()
        }
        assertEquals(listOf(events[0]), opened)
        assertEquals("ML", file.findViewById<TextView>(R.id.avatarInitials).text)
        // The first bubble shows the author avatar; the follow-up middle bubble hides it with
        // INVISIBLE, which keeps its space.
        assertEquals(View.VISIBLE, file.findViewById<View>(R.id.chatItemAuthorAvatar).visibility)
        // While the attachment is Downloading, its name is disabled and the loader is shown.
        assertFalse(downloading.findViewById<View>(R.id.attachmentName).isEnabled)
        assertEquals(View.VISIBLE, downloading.findViewById<View>(R.id.downloadingAttachmentLoader).visibility)
        assertEquals(View.INVISIBLE, downloading.findViewById<View>(R.id.chatItemAuthorAvatar).visibility)

        waitFor("the image") {
            image.findViewById<ImageView>(R.id.chatItemImageAgent).drawable != null &&
                image.findViewById<View>(R.id.chatItemDownloadingContainer).visibility == View.GONE
        }
        // The missing file leads to the error container and the retry text.
        waitFor("the failure") { failing.findViewById<View>(R.id.chatItemImageErrorContainer).visibility == View.VISIBLE }
        assertEquals("Tap to retry", failing.findViewById<TextView>(R.id.chatItemTapToRetryText).text)
        picture.copyTo(late)
        failing.findViewById<View>(R.id.chatItemTapToRetry).performClick()
        waitFor("the retried image") {
            failing.findViewById<ImageView>(R.id.chatItemImageAgent).drawable != null &&
                failing.findViewById<View>(R.id.chatItemImageErrorContainer).visibility == View.GONE
        }
    }
}

/** Runs the main looper until the condition holds, for at most five seconds. */
internal fun waitFor(what: String, condition: () -> Boolean) {
    // A hundred rounds of a 50 ms sleep give the five seconds. Each round idles the main looper
    // first so posted results land before the check.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    // On timeout the failure message names what was awaited.
    throw AssertionError("timed out waiting for $what")
}
