/*
 * Returns the shared CancelTurnMessageSerializer instance used for CancelTurnMessage values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class CancelTurnMessageCompanion {
    public final KSerializer<CancelTurnMessage> serializer() {
        return CancelTurnMessageSerializer.INSTANCE;
    }
}
