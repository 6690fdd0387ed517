/*
 * Returns the shared TurnCompleteMessageSerializer instance used for TurnCompleteMessage values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class TurnCompleteMessageCompanion {
    public final KSerializer<TurnCompleteMessage> serializer() {
        return TurnCompleteMessageSerializer.INSTANCE;
    }
}
