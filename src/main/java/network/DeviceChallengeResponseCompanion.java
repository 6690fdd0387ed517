/*
 * Returns the kotlinx serializer for DeviceChallengeResponse, taken from that class's own
 * Companion.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class DeviceChallengeResponseCompanion {
    public final KSerializer<DeviceChallengeResponse> serializer() {
        return DeviceChallengeResponse.Companion.serializer();
    }
}
