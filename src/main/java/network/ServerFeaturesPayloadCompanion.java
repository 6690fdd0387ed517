/*
 * Returns the kotlinx serializer for ServerFeaturesPayload from its own Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class ServerFeaturesPayloadCompanion {
    public final KSerializer<ServerFeaturesPayload> serializer() {
        return ServerFeaturesPayload.Companion.serializer();
    }
}
