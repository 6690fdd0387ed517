/*
 * Holds proof header values; challengeId and proofNonce may be omitted and are null.
 */
package network

data class RequestProofHeaders(
    val version: String,
    val proofTs: String,
    val signature: String,
    val challengeId: String? = null,
    val proofNonce: String? = null,
)
