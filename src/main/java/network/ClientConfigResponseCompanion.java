/*
 * Returns the shared ClientConfigResponseSerializer instance used for ClientConfigResponse values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class ClientConfigResponseCompanion {
    public final KSerializer<ClientConfigResponse> serializer() {
        return ClientConfigResponseSerializer.INSTANCE;
    }
}
