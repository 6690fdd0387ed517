/*
 * Holds a pinning mode string, a list of pin strings and a set of host names, with value equality
 * over all three. toString also appends a fixed profile label that is not a field.
 */
package network;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class TlsPinningConfig {
    public final String mode;
    public final ArrayList<String> pins;
    public final LinkedHashSet<String> hosts;

    public TlsPinningConfig(String pinningMode, ArrayList<String> pinHashes, LinkedHashSet<String> pinnedHosts) {
        this.mode = pinningMode;
        this.pins = pinHashes;
        this.hosts = pinnedHosts;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TlsPinningConfig)) {
            return false;
        }
        TlsPinningConfig other = (TlsPinningConfig) o;
        if (!this.mode.equals(other.mode)) {
            return false;
        }
        // Pin lists compare in order, so the same pins in a different order are unequal, while
        // host sets compare regardless of insertion order.
        if (!pins.equals(other.pins)) {
            return false;
        }
        if (!hosts.equals(other.hosts)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Chains the three field hashes in the order equals checks them and adds a constant, so
        // equal configs hash alike; all fields must be non-null.
        int hash = mode.hashCode() * 31;
        int hash1 = (pins.hashCode() + hash) * 31;
        return (hosts.hashCode() + hash1) * 31 + 1679769142;
    }

    @Override
    public final String toString() {
        return "TlsPinningConfig(mode=" + mode + ", pins=" + pins + ", hosts=" + hosts
                + ", profileVersion=android-security-2026-04-09)";
    }
}
