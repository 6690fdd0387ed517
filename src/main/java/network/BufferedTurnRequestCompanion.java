/*
 * Returns the kotlinx serializer for BufferedTurnRequest from its own Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class BufferedTurnRequestCompanion {
    public final KSerializer<BufferedTurnRequest> serializer() {
        return BufferedTurnRequest.Companion.serializer();
    }
}
