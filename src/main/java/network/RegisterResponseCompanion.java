/*
 * Returns the kotlinx serializer for RegisterResponse from its own Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class RegisterResponseCompanion {
    public final KSerializer<RegisterResponse> serializer() {
        return RegisterResponse.Companion.serializer();
    }
}
