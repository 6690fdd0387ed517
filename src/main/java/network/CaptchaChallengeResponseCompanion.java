/*
 * Returns the kotlinx serializer for CaptchaChallengeResponse, taken from that class's own
 * Companion.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class CaptchaChallengeResponseCompanion {
    public final KSerializer<CaptchaChallengeResponse> serializer() {
        return CaptchaChallengeResponse.Companion.serializer();
    }
}
