/*
 * Returns the shared InterruptedMessageSerializer instance used for InterruptedMessage values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class InterruptedMessageCompanion {
    public final KSerializer<InterruptedMessage> serializer() {
        return InterruptedMessageSerializer.INSTANCE;
    }
}
