/*
 * Returns the kotlinx serializer for AndroidLatestReleaseResponse, taken from that class's own
 * Companion.
 */
package network;

import kotlinx.serialization.KSerializer;

public final class AndroidLatestReleaseResponseCompanion {
    public final KSerializer<AndroidLatestReleaseResponse> serializer() {
        return AndroidLatestReleaseResponse.Companion.serializer();
    }
}
