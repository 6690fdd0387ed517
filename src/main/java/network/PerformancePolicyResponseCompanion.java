/*
 * Returns the shared PerformancePolicyResponseSerializer instance used for
 * PerformancePolicyResponse values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class PerformancePolicyResponseCompanion {
    public final KSerializer<PerformancePolicyResponse> serializer() {
        return PerformancePolicyResponseSerializer.INSTANCE;
    }
}
