/*
 * Checks how the request-proof policy is built from server settings and which version it picks. It
 * takes the preferred version when that is supported, otherwise 2 if listed, otherwise 1. Version
 * strings are trimmed, and a leading v is accepted.
 */
package network

import org.junit.Assert.assertEquals
import org.junit.Test

class RequestProofPolicyTest {
    private fun pick(versions: List<String>?, preferred: String?) =
        requestProofPolicyFrom(versions, preferred, challengeSupported = true).selectVersion()

    @Test
    fun factoryPicksThePreferredSupportedVersionElseTwoElseOne() {
        assertEquals("1", pick(listOf("1", "2"), "1"))
        assertEquals("1", pick(listOf(" v1 ", "2"), "v1"))
        assertEquals("2", pick(listOf("1", "2"), "3"))
        assertEquals("2", pick(listOf("1", "2"), null))
        assertEquals("1", pick(listOf("1"), "2"))
        assertEquals("1", pick(null, null))
        // Blank entries are dropped and duplicates collapse after normalising, so 1, blank, 2 and
        // v2 become 1 and 2.
        assertEquals(listOf("1", "2"), requestProofPolicyFrom(listOf("1", "", "2", "v2"), null, false).supportedVersions)
    }
}
