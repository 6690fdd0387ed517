/*
 * Returns the shared RefreshRequestSerializer instance for RefreshRequest values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class RefreshRequestCompanion {
    public final KSerializer<RefreshRequest> serializer() {
        return RefreshRequestSerializer.INSTANCE;
    }
}
