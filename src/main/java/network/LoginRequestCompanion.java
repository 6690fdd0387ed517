/*
 * Returns the shared LoginRequestSerializer instance for LoginRequest values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class LoginRequestCompanion {
    public final KSerializer<LoginRequest> serializer() {
        return LoginRequestSerializer.INSTANCE;
    }
}
