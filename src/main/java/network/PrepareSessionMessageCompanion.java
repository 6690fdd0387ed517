/*
 * Returns the kotlinx serializer for PrepareSessionMessage from its own Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class PrepareSessionMessageCompanion {
    public final KSerializer<PrepareSessionMessage> serializer() {
        return PrepareSessionMessage.Companion.serializer();
    }
}
