/*
 * Checks the SDK's custom views, text helpers, negative-rating sheet and RecyclerView scroll
 * listeners inside one Robolectric activity. Each view under test is made the activity's content
 * through host so it is attached before its render methods run, and state reads a child's
 * visibility by id. Views that load images off the main thread are polled with settle, and the
 * scroll tests build a fixed-size list with recycler so item positions and scroll limits are
 * exact. The SDK's content provider is started before the activity so the views find the SDK
 * ready.
 */
package com.melvinia.beacon.internal.presentation

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.agent.ui.AgentUi
import app.agent.ui.AgentsUi
import com.melvinia.beacon.internal.domain.model.BeaconConversationParticipant
import com.melvinia.beacon.internal.presentation.common.scroll.EndlessScrollListener
import com.melvinia.beacon.internal.presentation.common.scroll.ImpressionScrollListener
import com.melvinia.beacon.internal.presentation.common.widget.AgentsHeaderView
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.presentation.common.widget.ParticipantAvatarView
import com.melvinia.beacon.internal.presentation.common.widget.ParticipantsView
import com.melvinia.beacon.internal.presentation.common.widget.ResizableAvatarView
import com.melvinia.beacon.internal.presentation.common.widget.rating.RatingNegativeBottomDialog
import com.melvinia.beacon.internal.presentation.extensions.view.formatTextAsHtmlWithImages
import com.melvinia.beacon.internal.presentation.extensions.view.isDarkColor
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.ui.R
import java.io.IOException
import kotlinx.android.synthetic.main.hs_beacon_view_rating_bar_negative.escalationCardSearch
import kotlinx.android.synthetic.main.hs_beacon_view_rating_bar_negative.escalationCardTalkTitle
import kotlinx.android.synthetic.main.hs_beacon_view_rating_bar_negative.escalationSearchIcon
import java.time.Duration
import com.melvinia.beacon.BeaconInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The provider's result is unused; let only makes sure the SDK starts before the activity is
     * built and resumed.
     */
    private val activity = Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        .let { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Makes the view the activity's content and returns it, so a test can chain render calls on an
     * attached view.
     */
    private fun <T : View> host(view: T): T = view.also { activity.setContentView(it) }

    private fun View.state(id: Int) = findViewById<View>(id).visibility

    /**
     * Polls until the condition holds or 5 s of wall time pass, idling 20 ms of fake main-looper
     * time and sleeping 10 ms of real time per round so work finishing on other threads can post
     * back; it never fails by itself, the caller's assertion does.
     */
    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    @Test
    fun agentsHeaderShowsAgentsWithImagesInItsOrderAndComesBack() {
        val header = host(AgentsHeaderView(activity))
        // Three agents, two with image URLs: only those two get avatar slots, Three and Two, and
        // slots One, Four and Five are GONE.
        val withImages = AgentsUi(listOf(AgentUi("Ann", "A", "https://img.invalid/a.png"), AgentUi("Bo", "B", null),
            AgentUi("Cy", "C", "https://img.invalid/c.png")))
        header.renderAgentsOrHide(withImages, shouldAnimate = false)
        assertEquals(View.VISIBLE, header.visibility)
        assertEquals(View.VISIBLE, header.state(R.id.beaconAvatarThree))
        assertEquals(View.VISIBLE, header.state(R.id.beaconAvatarTwo))
        listOf(R.id.beaconAvatarOne, R.id.beaconAvatarFour, R.id.beaconAvatarFive).forEach { assertEquals(View.GONE, header.state(it)) }

        // A list whose only agent has no image hides the whole header; rendering the full list
        // again with animation on still ends VISIBLE.
        header.renderAgentsOrHide(AgentsUi(listOf(AgentUi("Bo", "B", null))), shouldAnimate = false)
        assertEquals(View.GONE, header.visibility)
        header.renderAgentsOrHide(withImages, shouldAnimate = true)
        assertEquals(View.VISIBLE, header.visibility)
    }

    @Test
    fun resizableAvatarFromLayoutShowsInitialsOrHides() {
        // This avatar comes from the header's layout; the one built in code below checks the
        // constructor path shows initials too.
        val avatar = host(AgentsHeaderView(activity)).findViewById<ResizableAvatarView>(R.id.beaconAvatarOne)
        // With a null image the initials TextView is shown with the given text.
        avatar.renderOrInitials("JD", null)
        val initials = avatar.findViewById<TextView>(R.id.avatarInitials)
        assertEquals(View.VISIBLE, initials.visibility)
        assertEquals("JD", initials.text.toString())
        // A string holding one space makes renderOrHide hide the whole avatar.
        avatar.renderOrHide(" ")
        assertEquals(View.GONE, avatar.visibility)

        val inCode = host(ResizableAvatarView(activity)).apply { renderOrInitials("AB", null) }
        assertEquals("AB", inCode.findViewById<TextView>(R.id.avatarInitials).text.toString())
    }

    @Test
    fun darkColorsAndHtmlTextKeepsItsLinksAndLinksPlainUrls() {
        assertTrue(isDarkColor(Color.BLACK))
        assertFalse(isDarkColor(Color.WHITE))
        // The plain URL inside the bold tags becomes a link and the anchor keeps its href; spans
        // are sorted by their start so the list follows the text order.
        val text = TextView(activity).apply {
            text = "See <b>https://example.com/help</b> or <a href=\"https://example.com/faq\">the FAQ</a>"
            formatTextAsHtmlWithImages()
        }.text as Spanned
        val links = text.getSpans(0, text.length, URLSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("https://example.com/help", "https://example.com/faq"), links.map { it.url })
    }

    @Test
    fun errorViewShowsErrorWithRetryAndMisconfiguredWithoutAction() {
        val error = host(BeaconErrorView(activity))
        var retries = 0
        // An IOException is shown as the network error: no title, the network description and a
        // retry button wired to the given callback, which one click runs once.
        error.showError(ViewState.Failure(IOException("offline"))) { retries++ }
        val button = error.findViewById<Button>(R.id.beaconErrorActionButton)
        assertEquals(View.GONE, error.state(R.id.beaconErrorTitle))
        assertEquals(activity.getString(R.string.hs_beacon_error_network), error.findViewById<TextView>(R.id.beaconErrorDescription).text)
        assertEquals(activity.getString(R.string.hs_beacon_retry), button.text)
        button.performClick()
        assertEquals(1, retries)

        // showMisconfiguredError hides the retry button and puts the misconfigured title string
        // into the description view.
        error.showMisconfiguredError()
        assertEquals(View.GONE, button.visibility)
        assertEquals(activity.getString(R.string.hs_beacon_misconfigured_title), error.findViewById<TextView>(R.id.beaconErrorDescription).text)

        // showEmpty brings the title back and keeps the button hidden.
        error.showEmpty("No results", "Try other words")
        assertEquals(View.VISIBLE, error.state(R.id.beaconErrorTitle))
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun participantsFillFiveSlotsInReverseAndAvatarFallsBackToInitials() {
        val participants = host(ParticipantsView(activity))
        // Slots are listed from Five to One, so slots[0] is slot Five and receives the first
        // participant.
        val slots = listOf(R.id.previousMessageParticipantFive, R.id.previousMessageParticipantFour,
            R.id.previousMessageParticipantThree, R.id.previousMessageParticipantTwo, R.id.previousMessageParticipantOne)
        // Seven participants for five slots; the first has a file URL that cannot be loaded, so it
        // falls back to its initials, which settle waits for.
        val people = listOf(BeaconConversationParticipant("ZZ", "file:///missing/zz.png")) +
            (1..6).map { BeaconConversationParticipant("P$it", null) }
        participants.renderParticipants(people)
        slots.forEach { assertEquals(View.VISIBLE, participants.state(it)) }
        val first = participants.findViewById<ViewGroup>(slots[0])
        val initials = first.findViewById<TextView>(R.id.avatarInitials)
        settle { initials.visibility == View.VISIBLE }
        assertEquals("ZZ", initials.text.toString())
        // The second participant goes to the next slot, Four.
        assertEquals("P1", participants.findViewById<ViewGroup>(slots[1]).findViewById<TextView>(R.id.avatarInitials).text.toString())

        // Rendering one participant again hides the four unused slots, and a ParticipantAvatarView
        // given empty initials and no image hides itself.
        participants.renderParticipants(people.take(1))
        slots.drop(1).forEach { assertEquals(View.GONE, participants.state(it)) }
        participants.findViewById<ParticipantAvatarView>(slots[0]).renderOrInitials("", null)
        assertEquals(View.GONE, participants.state(slots[0]))
    }

    @Test
    fun ratingSheetShowsCardsAndRunsTheirCallbacks() {
        // show takes the search, talk and cancel callbacks in that order, and the search icon
        // already carries a color filter once shown.
        val dialog = RatingNegativeBottomDialog(activity)
        val calls = mutableListOf<String>()
        dialog.show({ calls += "search" }, { calls += "talk" }, { calls += "cancel" })
        assertEquals(activity.getString(R.string.hs_beacon_card_talk_title), dialog.escalationCardTalkTitle.text)
        assertNotNull(dialog.escalationSearchIcon.colorFilter)
        // Clicking the search card dismisses the sheet and runs only the search callback; the
        // looper is idled because a dialog's dismiss and cancel handling is delivered through the
        // main thread's message queue.
        dialog.escalationCardSearch.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("search"), calls)
        dialog.show({ calls += "search" }, { calls += "talk" }, { calls += "cancel" })
        // Cancelling the second showing adds only cancel, so the talk callback did not run at any
        // point.
        dialog.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("search", "cancel"), calls)
    }

    /**
     * Builds a list with the given number of 100 by 100 px rows, measured and laid out at exactly
     * 100 by 500 px, so five rows fill the view and scrollBy moves over real positions.
     */
    private fun recycler(items: Int): RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(FrameLayout(parent.context).apply { layoutParams = RecyclerView.LayoutParams(100, 100) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
            override fun getItemCount() = items
        }
        measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        layout(0, 0, 100, 500)
    }

    @Test
    fun endlessScrollAsksForNextPagesOnceEach() {
        // Twenty 100 px rows make 2000 px of content with 500 px showing, so scrolling stops at an
        // offset of 1500.
        val list = recycler(20)
        val pages = mutableListOf<Int>()
        val listener = object : EndlessScrollListener(list.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) { pages += page }
        }
        list.addOnScrollListener(listener)
        // 600 px is not far enough to ask for more; the further 1000 px reaches the end, and a
        // direct onScrolled with dy 1 then asks for page 2.
        list.scrollBy(0, 600)
        assertTrue(pages.isEmpty())
        list.scrollBy(0, 1000)
        listener.onScrolled(list, 0, 1)
        assertEquals(listOf(2), pages)
        // Each later request needs onLoadFinished first: after it the next check asks for page 3,
        // reset starts again from page 2, and since that request is never finished, disabling and
        // re-enabling leaves the last onScrolled asking for nothing.
        listener.onLoadFinished()
        listener.onScrolled(list, 0, 1)
        listener.reset()
        listener.onScrolled(list, 0, 1)
        listener.disable()
        listener.setEnabled(true)
        listener.onScrolled(list, 0, 1)
        assertEquals(listOf(2, 3, 2), pages)
    }

    @Test
    fun impressionsReportEachCompletelyVisibleKeyOnce() {
        // Ten rows with five showing; the scrolls leave rows 0 to 4, then 5 to 9, then 0 to 4
        // again completely visible.
        val list = recycler(10)
        val seen = mutableListOf<String>()
        list.addOnScrollListener(object : ImpressionScrollListener(list.layoutManager as LinearLayoutManager) {
            // Positions map to keys item0 to item9, and position 1 is skipped.
            override fun keyFor(position: Int) = "item$position"
            override fun isIgnored(position: Int) = position == 1
            // Reported keys arrive as onError's message, which the test collects.
            override fun onError(code: Int, message: String) { seen += message }
        })
        list.scrollBy(0, 1)
        list.scrollBy(0, -1)
        list.scrollBy(0, 500)
        list.scrollBy(0, -500)
        // Every row but position 1 is reported, the set check shows rows seen twice were reported
        // once, and sorting ignores the order of reports.
        assertEquals(listOf(2, 3, 4, 5, 0, 6, 7, 8, 9).map { "item$it" }.sorted(), seen.sorted())
        assertEquals(seen.size, seen.toSet().size)
    }
}
