/*
 * Returns the kotlinx serializer for TurnRejectedMessage from its own Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class TurnRejectedMessageCompanion {
    public final KSerializer<TurnRejectedMessage> serializer() {
        return TurnRejectedMessage.Companion.serializer();
    }
}
