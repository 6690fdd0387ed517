/*
 * Returns the shared DeviceBindingPayloadSerializer instance used for DeviceBindingPayload values.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class DeviceBindingPayloadCompanion {
    public final KSerializer<DeviceBindingPayload> serializer() {
        return DeviceBindingPayloadSerializer.INSTANCE;
    }
}
