/*
 * Returns the kotlinx serializer for BufferedTurnUsage from its own Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class BufferedTurnUsageCompanion {
    public final KSerializer<BufferedTurnUsage> serializer() {
        return BufferedTurnUsage.Companion.serializer();
    }
}
