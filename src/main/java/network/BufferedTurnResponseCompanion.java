/*
 * Returns the shared BufferedTurnResponseSerializer instance used for BufferedTurnResponse values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class BufferedTurnResponseCompanion {
    public final KSerializer<BufferedTurnResponse> serializer() {
        return BufferedTurnResponseSerializer.INSTANCE;
    }
}
