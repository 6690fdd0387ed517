/*
 * Returns the shared TurnCancelledMessageSerializer instance used for TurnCancelledMessage values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class TurnCancelledMessageCompanion {
    public final KSerializer<TurnCancelledMessage> serializer() {
        return TurnCancelledMessageSerializer.INSTANCE;
    }
}
