/*
 * Returns the kotlinx serializer for DeviceChallengeRequest from its own Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class DeviceChallengeRequestCompanion {
    public final KSerializer<DeviceChallengeRequest> serializer() {
        return DeviceChallengeRequest.Companion.serializer();
    }
}
