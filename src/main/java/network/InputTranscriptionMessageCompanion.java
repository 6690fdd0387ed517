/*
 * Returns the kotlinx serializer for InputTranscriptionMessage, taken from that class's own
 * Companion.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class InputTranscriptionMessageCompanion {
    public final KSerializer<InputTranscriptionMessage> serializer() {
        return InputTranscriptionMessage.Companion.serializer();
    }
}
