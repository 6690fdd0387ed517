/*
 * Returns the shared AudioChunkMessageSerializer instance for encoding and decoding
 * AudioChunkMessage.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class AudioChunkMessageCompanion {
    public final KSerializer<AudioChunkMessage> serializer() {
        return AudioChunkMessageSerializer.INSTANCE;
    }
}
