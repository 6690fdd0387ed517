/*
 * Checks how AppIntegrityChecker turns the app's signing certificate into an integrity verdict and
 * header values. A checker built without a digest leaves the signature unchecked. A checker given
 * a digest compares it with the certificate that signWithTestCert installs into Robolectric's
 * package manager.
 */
package app.integrity

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppIntegrityCheckerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cert = byteArrayOf(1, 2, 3, 4)
    /**
     * Upper-case hex pairs of the 32-byte digest joined by colons, 95 characters in all.
     */
    private val certSha256 = MessageDigest.getInstance("SHA-256").digest(cert).joinToString(":") { "%02X".format(it) }

    private fun signWithTestCert() {
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(Signature(cert)))
        // The checker reads the signing info from this package's info, so the info is replaced in
        // place.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
    }

    @Test
    fun placeholderDigestLeavesTheSignatureUncheckedAndOk() {
        val report = AppIntegrityChecker(app).check()
        assertFalse(report.signatureCheckEnabled)
        assertTrue(report.ok)
        assertEquals("signature_unchecked", report.toClientSecurityHeaders().clientIntegrity)
    }

    @Test
    fun enabledCheckIsOkOnlyWhenTheSigningCertMatches() {
        signWithTestCert()
        val matched = AppIntegrityChecker(app, certSha256).check()
        assertTrue(matched.signatureCheckEnabled && matched.signatureMatched && matched.ok)
        assertEquals("signature_verified", matched.clientIntegrity)

        // Any digest other than the certificate's turns the verdict to mismatch and ok to false.
        val mismatched = AppIntegrityChecker(app, "00".repeat(32)).check()
        assertTrue(mismatched.signatureCheckEnabled)
        assertFalse(mismatched.ok)
        assertEquals("signature_mismatch", mismatched.clientIntegrity)
        // The risk header is the report's risk signals joined with commas.
        assertEquals(mismatched.riskSignals.joinToString(","), mismatched.toClientSecurityHeaders().clientRisk)
    }
}
