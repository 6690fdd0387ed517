/*
 * Returns the shared SystemErrorMessageSerializer instance used for SystemErrorMessage values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class SystemErrorMessageCompanion {
    public final KSerializer<SystemErrorMessage> serializer() {
        return SystemErrorMessageSerializer.INSTANCE;
    }
}
