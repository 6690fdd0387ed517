/*
 * Returns the kotlinx serializer for StartAudioMessage from its own Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class StartAudioMessageCompanion {
    public final KSerializer<StartAudioMessage> serializer() {
        return StartAudioMessage.Companion.serializer();
    }
}
