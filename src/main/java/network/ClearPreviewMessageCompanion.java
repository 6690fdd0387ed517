/*
 * Returns the kotlinx serializer for ClearPreviewMessage from its own Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class ClearPreviewMessageCompanion {
    public final KSerializer<ClearPreviewMessage> serializer() {
        return ClearPreviewMessage.Companion.serializer();
    }
}
