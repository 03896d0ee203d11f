// Stand-in for the IKEv2 engine's VPN types, each with the one feature it needs.
package org.matrixvpn.strongswan.data;

public enum VpnType {
    IKEV2_EAP(VpnTypeFeature.USER_PASS),
    IKEV2_CERT(VpnTypeFeature.CERTIFICATE);

    public enum VpnTypeFeature {
        USER_PASS,
        CERTIFICATE
    }

    private final VpnTypeFeature feature;

    VpnType(VpnTypeFeature feature) {
        this.feature = feature;
    }

    public boolean has(VpnTypeFeature feature) {
        return this.feature == feature;
    }
}
