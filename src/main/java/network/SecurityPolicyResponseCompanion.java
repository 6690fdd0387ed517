/*
 * Returns the shared SecurityPolicyResponseSerializer instance used for SecurityPolicyResponse
 * values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class SecurityPolicyResponseCompanion {
    public final KSerializer<SecurityPolicyResponse> serializer() {
        return SecurityPolicyResponseSerializer.INSTANCE;
    }
}
