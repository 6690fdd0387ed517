/*
 * Returns the kotlinx serializer for RegisterRequest from its Companion.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class RegisterRequestCompanion {
    public final KSerializer<RegisterRequest> serializer() {
        return RegisterRequest.Companion.serializer();
    }
}
