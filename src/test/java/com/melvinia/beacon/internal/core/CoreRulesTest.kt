/*
 * Checks two core rules with plain JUnit: the length and web-URL limits
 * BeaconSpecialAttributesValidator applies to company, job title and avatar, and the ordering
 * SdkVersion gives when two versions are compared part by part.
 */
package com.melvinia.beacon.internal.core

import com.melvinia.beacon.internal.core.data.BeaconSpecialAttributesValidator
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.util.URLValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    @Test
    fun `special attributes pass up to 60 characters, an avatar up to 200 that is a web URL`() {
        val validator = BeaconSpecialAttributesValidator(URLValidator())
        val url = "https://example.com/"
        // The base URL is 20 characters, so 180 more make an avatar of exactly 200 and the 181 on
        // the next call make 201; an empty job title still counts as valid.
        val ok = validator.validateAttributes("c".repeat(60), "", url + "a".repeat(180))
        assertTrue(ok.isCompanyValid() && ok.isJobTitleValid() && ok.isAvatarURLValid())
        val long = validator.validateAttributes("c".repeat(61), "j".repeat(61), url + "a".repeat(181))
        assertFalse(long.isCompanyValid() || long.isJobTitleValid() || long.isAvatarURLValid())
        assertFalse(validator.validateAttributes("", "", "avatar.png").isAvatarURLValid())
        assertFalse(validator.validateAttributes("", "", "ftp://example.com/a.png").isAvatarURLValid())
    }

    @Test
    fun `SDK versions compare number by number, giving exactly 1 or -1`() {
        // Here 10 beats 9, so the parts compare as numbers and not as text, where "10" would sort
        // before "9".
        assertEquals(1, SdkVersion("2.1.10").compareTo(SdkVersion("2.1.9")))
        assertEquals(1, SdkVersion("5.0.0").compareTo(SdkVersion("2.1.2")))
        assertEquals(-1, SdkVersion.DEFAULT.compareTo(SdkVersion("2.1.2")))
        // A missing trailing part compares like zero here, so 2.1 equals 2.1.0.
        assertEquals(0, SdkVersion("2.1").compareTo(SdkVersion("2.1.0")))
    }
}
