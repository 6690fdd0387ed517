/*
 * Gives the network layer one Json instance, the one ServerMessageCodec holds, and local names for
 * the security-header and request-proof header types.
 */
package app.network

import kotlinx.serialization.json.Json
import network.ClientSecurityHeaders
import network.RequestProofHeaders
import network.ServerMessageCodec

/** The API's Json is the one ServerMessageCodec holds. */
object ApiJson {
    val json: Json get() = ServerMessageCodec.json
}

typealias IntegrityInfo = ClientSecurityHeaders

typealias SignedRequest = RequestProofHeaders
