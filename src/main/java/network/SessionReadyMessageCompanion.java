/*
 * Returns the kotlinx serializer for SessionReadyMessage from its own Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class SessionReadyMessageCompanion {
    public final KSerializer<SessionReadyMessage> serializer() {
        return SessionReadyMessage.Companion.serializer();
    }
}
