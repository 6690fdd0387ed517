/*
 * Returns the kotlinx serializer for RequestProofChallengeResponse, taken from that class's own
 * Companion.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class RequestProofChallengeResponseCompanion {
    public final KSerializer<RequestProofChallengeResponse> serializer() {
        return RequestProofChallengeResponse.Companion.serializer();
    }
}
