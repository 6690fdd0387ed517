/*
 * Returns the shared SyncPreviewMessageSerializer instance used for SyncPreviewMessage values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class SyncPreviewMessageCompanion {
    public final KSerializer<SyncPreviewMessage> serializer() {
        return SyncPreviewMessageSerializer.INSTANCE;
    }
}
