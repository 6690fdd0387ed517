/*
 * Returns the kotlinx serializer for RefreshResponse from its Companion.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class RefreshResponseCompanion {
    public final KSerializer<RefreshResponse> serializer() {
        return RefreshResponse.Companion.serializer();
    }
}
