/*
 * Returns the shared ToolCallMessageSerializer instance for ToolCallMessage values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class ToolCallMessageCompanion {
    public final KSerializer<ToolCallMessage> serializer() {
        return ToolCallMessageSerializer.INSTANCE;
    }
}
