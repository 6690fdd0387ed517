/*
 * Returns the kotlinx serializer for ErrorPayload from its Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class ErrorPayloadCompanion {
    public final KSerializer<ErrorPayload> serializer() {
        return ErrorPayload.Companion.serializer();
    }
}
