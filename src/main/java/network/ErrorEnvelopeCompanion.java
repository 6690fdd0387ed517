/*
 * Returns the kotlinx serializer for ErrorEnvelope from its Companion object.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class ErrorEnvelopeCompanion {
    public final KSerializer<ErrorEnvelope> serializer() {
        return ErrorEnvelope.Companion.serializer();
    }
}
