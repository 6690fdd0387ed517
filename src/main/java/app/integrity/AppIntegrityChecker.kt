/*
 * Checks the running app against an expected signing-certificate digest and collects device risk
 * signals, returning both as an IntegrityReport. Callers turn that report into security headers.
 * check recomputes everything on each call from the package's signers, Build fields and a few file
 * paths, so the result follows the current install.
 */
package app.integrity

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import network.ClientSecurityHeaders
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * One integrity check of the running app. Only a signature that was checked and did not match
 * makes [ok] false; the risk signals are reported to the server, not enforced here.
 */
data class IntegrityReport(
    val clientIntegrity: String,
    val riskSignals: List<String>,
    val signatureCheckEnabled: Boolean,
    val signatureMatched: Boolean,
) {
    val ok: Boolean
        get() = !signatureCheckEnabled || signatureMatched

    /**
     * The risk signals are joined with commas: ["debuggable", "emulator"] becomes
     * "debuggable,emulator", and an empty list gives an empty string.
     */
    fun toClientSecurityHeaders(): ClientSecurityHeaders =
        ClientSecurityHeaders(clientIntegrity, riskSignals.joinToString(","))
}

class AppIntegrityChecker(
    context: Context,
    private val expectedSigningCertSha256: String = EXPECTED_SIGNING_CERT_SHA256,
) {
    private val context = context.applicationContext

    fun check(): IntegrityReport {
        // This normalizes the expected digest: " AB:CD " becomes "abcd", which matches the
        // lowercase, unseparated hex that signingCertDigests produces.
        val expected = expectedSigningCertSha256.replace(":", "").trim().lowercase(Locale.US)
        // The raw value is compared with SIGNING_CERT_PLACEHOLDER. A value that is empty after
        // normalizing also turns the check off.
        val signatureCheckEnabled = expectedSigningCertSha256 != SIGNING_CERT_PLACEHOLDER && expected.isNotEmpty()
        // One matching signer among several is enough.
        val signatureMatched = signatureCheckEnabled && expected in signingCertDigests()
        val clientIntegrity = when {
            !signatureCheckEnabled -> "signature_unchecked"
            signatureMatched -> "signature_verified"
            else -> "signature_mismatch"
        }
        return IntegrityReport(clientIntegrity, riskSignals(), signatureCheckEnabled, signatureMatched)
    }

    // SHA-256 (lowercase hex) of each certificate the installed package is signed with.
    private fun signingCertDigests(): List<String> {
        val packageManager = context.packageManager
        // If the lookup fails, signatures is null, which gives no digests and so a mismatch when
        // checking is on.
        val signatures = runCatching {
            // From API 28 the apkContentsSigners of signingInfo are read; older releases use the
            // deprecated signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            }
        }.getOrNull()
        // Each digest byte is formatted as two lowercase hex digits, so every entry is 64
        // characters long.
        return signatures.orEmpty().map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }

    private fun riskSignals(): List<String> = buildList {
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) add("debuggable")
        if (Build.TAGS.orEmpty().contains("test-keys")) add("test_keys")
        // The emulator signal comes from the fingerprint prefix or known hardware names.
        if (Build.FINGERPRINT.orEmpty().startsWith("generic") || Build.HARDWARE in setOf("goldfish", "ranchu")) add("emulator")
        if (listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { File(it).exists() }) add("su_binary")
    }

    companion object {
        private const val SIGNING_CERT_PLACEHOLDER = "YOUR_SIGNING_CERT_SHA256"

        // The release signing certificate's SHA-256, set at release time; while it is the
        // placeholder the signature check is off.
        const val EXPECTED_SIGNING_CERT_SHA256 = "YOUR_SIGNING_CERT_SHA256"
    }
}
