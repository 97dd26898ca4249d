/*
 * Drives the public Beacon facade under Robolectric. It covers initialisation through the manifest
 * provider or the builder, identifying users, storing attributes, forms and overrides, and
 * fetching docs through the repository from a stub server. The facade and the init provider keep
 * their state in static fields, so every test first resets them by reflection. Most tests then
 * initialise through build() before calling anything else.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyPreFilledForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import stubs.helpdocs.HelpDocsServer

@RunWith(RobolectricTestRunner::class)
class BeaconTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The facade keeps its datastore in statics that outlive a test's application. */
    @Before
    fun uninitialise() {
        // Each pair names a class and its static field; setting it to null makes the getters throw
        // SDKInitException again until a provider or builder runs.
        for ((type, field) in listOf(Beacon::class.java to "datastore", Beacon::class.java to "repository", BeaconInitProvider::class.java to "datastore")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Uses the application context and a fixed beacon id; the identify test expects this id to
     * survive logout.
     */
    private fun build() = Beacon.Builder().withContext(app).withBeaconId("beacon-demo-1").build()

    @Test
    fun `the manifest provider or the builder initialises, the getters throw before`() {
        // Before any initialisation, a getter throws, and so does a builder given no context.
        assertThrows(SDKInitException::class.java) { Beacon.isEnabled() }
        assertThrows(SDKInitException::class.java) { Beacon.Builder().withBeaconId("b1").build() }
        // The provider supplies the context, so later builders need no withContext. With no beacon
        // id yet, isEnabled is false, beaconId() throws and an empty id is refused.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        assertFalse(Beacon.isEnabled())
        assertThrows(SDKInitException::class.java) { Beacon.beaconId() }
        assertThrows(SDKInitException::class.java) { Beacon.Builder().withBeaconId("").build() }
        Beacon.Builder().withBeaconId("b1").withLogsEnabled(true).build()
        assertEquals("b1", Beacon.beaconId())
        assertTrue(Beacon.logsEnabled())
        // No remote config has been loaded, so auth reads as BASIC and every feature reads as off.
        // email() throws while nobody is identified.
        assertEquals(BeaconAuthType.BASIC, Beacon.authType())
        assertFalse(Beacon.docsEnabled() || Beacon.chatEnabled() || Beacon.messagingEnabled())
        assertThrows(SDKInitException::class.java) { Beacon.email() }
    }

    @Test
    fun `identify stores the user and the valid special attributes, logout and clear wipe them`() {
        build()
        // An empty email is rejected with SDKInitException.
        assertThrows(SDKInitException::class.java) { Beacon.identify("") }
        // The 61-character fourth argument and the non-URL fifth argument are dropped, leaving
        // empty strings in BeaconUser, while the name, email and company are kept.
        Beacon.identify("ann@example.com", "Ann", "Welnoria", "j".repeat(61), "not a url")
        assertEquals(BeaconUser("Ann", "ann@example.com", "Welnoria", "", "", emptyMap()), Beacon.datastore().beaconUser)
        assertEquals("ann@example.com", Beacon.email())
        // Logout removes the email but keeps the beacon id; only clear turns the facade off.
        Beacon.logout()
        assertFalse(Beacon.userHasEmail())
        assertEquals("beacon-demo-1", Beacon.beaconId())
        Beacon.clear()
        assertFalse(Beacon.isEnabled())
    }

    @Test
    fun `push token, attributes, prefilled form and overrides are stored`() {
        build()
        val store = Beacon.datastore()
        // The first call stores the new token "t1" and resets the registered flag to false.
        // Passing the same token again leaves a true flag alone.
        store.pushTokenRegistered = true
        Beacon.setFirebaseCloudMessagingToken("t1")
        assertFalse(store.pushTokenRegistered)
        store.pushTokenRegistered = true
        Beacon.setFirebaseCloudMessagingToken("t1")
        assertTrue(store.pushTokenRegistered)

        // Thirty attributes, k0 to k29, are accepted and a thirty-first is refused.
        repeat(30) { assertTrue(Beacon.addAttributeWithKey("k$it", "v")) }
        assertFalse(Beacon.addAttributeWithKey("k30", "v"))
        // Removing an attribute returns true only when the key was present.
        assertTrue(Beacon.removeAttribute("k0"))
        assertFalse(Beacon.removeAttribute("k0"))
        Beacon.clearAttributes()
        assertEquals(emptyMap<String, String>(), store.userAttributes)
        // Keys and values are trimmed, and an entry whose value trims to empty is dropped, so " a
        // " to " 1 " becomes a to 1 and b disappears. A map of twenty entries is refused outright.
        assertTrue(Beacon.setSessionAttributes(mapOf(" a " to " 1 ", "b" to " ")))
        assertEquals(mapOf("a" to "1"), store.sessionAttributes)
        assertFalse(Beacon.setSessionAttributes((1..20).associate { "k$it" to "v" }))

        val form = PreFilledForm("ann@example.com", "Ann", "Hi", "Body", mapOf(3 to "x"), listOf("key1"))
        // The prefilled form reads back unchanged, and the draft is written straight to the store.
        // Each reset call then empties only its own field.
        Beacon.addPreFilledForm(form)
        store.contactFormDraft = form
        assertEquals(form, store.preFilledForm)
        Beacon.prefilledFormReset()
        Beacon.contactFormReset()
        assertEquals(listOf(emptyPreFilledForm(), emptyPreFilledForm()), listOf(store.preFilledForm, store.contactFormDraft))

        // Overrides merge: the later chat call keeps the docs value set here, giving (false,
        // false, null).
        Beacon.setConfigOverrides(BeaconConfigOverrides(docsEnabled = false))
        Beacon.setOverrideChatEnabled(false)
        assertEquals(BeaconConfigOverrides(false, false, null), store.beaconConfigOverrides)
        val link = SuggestedArticle.SuggestedArticleWithLink("Status", "https://example.com")
        Beacon.setOverrideSuggestedArticlesOrLinks(listOf(link, SuggestedArticle.SuggestedArticleWithId("a0")))
        assertEquals(listOf(link, SuggestedArticle.SuggestedArticleWithId("a0")), store.suggestionArticles)
        // Each suggestions override replaces the previous list, and the ids-only setter wraps
        // every id in SuggestedArticleWithId.
        Beacon.setOverrideSuggestedArticles(listOf("a1"))
        assertEquals(listOf(SuggestedArticle.SuggestedArticleWithId("a1")), store.suggestionArticles)
        Beacon.resetSuggestedArticlesOverrides()
        assertEquals(emptyList<SuggestedArticle>(), store.suggestionArticles)
    }

    @Test
    fun `the repository gets suggestions, search hits and articles from the docs server`() = HelpDocsServer().use { server ->
        build()
        val repository = Beacon.getRepositoryInstance()
        val suggestions = repository.suggestions
        assertEquals(listOf("first-session", "status", "sync-watch"), suggestions.map { it.id })
        // The second suggestion, status, comes back as an ArticleLink rather than an article.
        assertTrue(suggestions[1] is ArticleApi.ArticleLink)
        assertEquals(listOf("sync-watch"), repository.searchArticles("ANT+ strap").map { it.id })
        assertEquals("Deleting your account", repository.getArticleById("delete-account").title)
        // An unknown id surfaces the server's 404 as a retrofit HttpException.
        assertEquals(404, assertThrows(HttpException::class.java) { repository.getArticleById("nope") }.code())
        // The last request the stub received carried the datastore's install id as its device id.
        assertEquals(Beacon.datastore().installId, server.deviceIds.last())
    }
}
