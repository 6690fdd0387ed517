/*
 * Returns the kotlinx serializer for LoginResponse from its Companion.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class LoginResponseCompanion {
    public final KSerializer<LoginResponse> serializer() {
        return LoginResponse.Companion.serializer();
    }
}
