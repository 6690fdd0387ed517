/*
 * Holds an integrity string and a risk string, with equality and hashing over both. toString also
 * prints fixed platform and version labels, which are not stored as fields.
 */
package network;

public final class ClientSecurityHeaders {
    public final String clientIntegrity;
    public final String clientRisk;

    public ClientSecurityHeaders(String clientIntegrity, String clientRisk) {
        this.clientIntegrity = clientIntegrity;
        this.clientRisk = clientRisk;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientSecurityHeaders)) {
            return false;
        }
        ClientSecurityHeaders other = (ClientSecurityHeaders) o;
        // Both fields must be non-null, because equals and hashCode call methods on them directly.
        if (!clientIntegrity.equals(other.clientIntegrity)) {
            return false;
        }
        if (!clientRisk.equals(other.clientRisk)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines both field hashes in the same order equals compares them, so equal headers
        // always hash alike.
        int hash = (-2146382511 + clientIntegrity.hashCode()) * 31;
        return clientRisk.hashCode() + hash;
    }

    @Override
    public final String toString() {
        // The platform and version shown here are literal text, so two instances differ in
        // toString only by their two fields.
        return new StringBuilder("ClientSecurityHeaders(clientPlatform=android, clientVersion=0.4.17, clientIntegrity=")
                .append(clientIntegrity).append(", clientRisk=").append(clientRisk).append(")").toString();
    }
}
