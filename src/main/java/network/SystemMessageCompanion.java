/*
 * Returns the kotlinx serializer for SystemMessage from its Companion.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class SystemMessageCompanion {
    public final KSerializer<SystemMessage> serializer() {
        return SystemMessage.Companion.serializer();
    }
}
