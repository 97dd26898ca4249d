/*
 * Exercises the SharedPreferences-backed store under Robolectric. It covers three things: feature
 * flags derived from a stored config combined with local overrides, how logout resets the session
 * while clear wipes everything, and dropping a stored config when the recorded SDK version is an
 * older one. Each test builds new store instances on the same application, so values written
 * through one instance are read back through another from the shared preference file.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.data.BeaconPreferences
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.invalidBeacon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeaconPreferencesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The config switches on docs, messaging and chat with secure auth, so each override has a
     * feature it could turn off.
     */
    private val config = invalidBeacon.copy(
        companyName = "Welnoria", docsEnabled = true, messagingEnabled = true,
        messaging = invalidBeacon.messaging.copy(chatEnabled = true, authType = BeaconAuthType.SECURE)
    )

    @Test
    fun `overrides turn features of the stored config off, never on`() {
        val prefs = BeaconPreferences(app)
        prefs.config = config
        assertTrue(prefs.docsEnabled && prefs.chatEnabled && prefs.messagingEnabled)
        prefs.overrideDocsEnabled = false
        prefs.overrideChatEnabled = true
        assertFalse(prefs.docsEnabled)
        assertTrue(prefs.chatEnabled && prefs.messagingEnabled)
        prefs.config = config.copy(messaging = config.messaging.copy(chatEnabled = false))
        assertFalse(prefs.chatEnabled)
        assertEquals(BeaconAuthType.SECURE, prefs.authType)
    }

    @Test
    fun `logout keeps the beacon and its config with a new install id, clear wipes everything`() {
        val prefs = BeaconPreferences(app)
        prefs.beaconId = "b1"
        prefs.config = config
        prefs.login("ann@example.com", "Ann")
        prefs.signature = "sig"
        prefs.hasPreviousConversations = true
        // Captured so the check after logout can show that a fresh install id was generated.
        val installId = prefs.installId
        prefs.logout()
        assertEquals("", prefs.email + prefs.name + prefs.signature)
        assertTrue(prefs.isVisitor && !prefs.hasPreviousConversations)
        assertNotEquals(installId, prefs.installId)
        assertEquals("b1" to "Welnoria", prefs.beaconId to prefs.companyName)
        // A value that is not an email is stored as an empty email, while the name is still kept.
        prefs.login("not an email", "Bo")
        assertEquals("" to "Bo", prefs.email to prefs.name)
        prefs.clear()
        assertEquals("" to "", prefs.beaconId to prefs.companyName)
        // Even after clear, installId reads back as a non-empty value.
        assertTrue(prefs.installId.isNotEmpty())
    }

    @Test
    fun `a stored older SDK version drops the stored config, the same version keeps it`() {
        BeaconPreferences(app).config = config
        assertEquals("Welnoria", BeaconPreferences(app).companyName)
        // Writes directly into the store's own preference file to fake a record left by an older
        // SDK. The next instance built then reports an empty company name, meaning the stored
        // config was discarded.
        app.getSharedPreferences("com.melvinia.beacon.prefs", 0).edit()
            .putString("com.melvinia.beacon.SDK_VERSION", "2.0.9").commit()
        assertEquals("", BeaconPreferences(app).companyName)
    }
}
