/*
 * Returns the kotlinx serializer for EndAudioMessage from its Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class EndAudioMessageCompanion {
    public final KSerializer<EndAudioMessage> serializer() {
        return EndAudioMessage.Companion.serializer();
    }
}
