// Stand-in for the IKEv2 engine's profile: a plain holder of the settings the app gives it.
package org.matrixvpn.strongswan.data;

import java.util.UUID;

public class VpnProfile {
    public enum SelectedAppsHandling {
        SELECTED_APPS_DISABLE,
        SELECTED_APPS_EXCLUDE,
        SELECTED_APPS_ONLY
    }

    private long id;
    private UUID uuid;
    private String name;
    private String gateway;
    private VpnType vpnType;
    private String username;
    private String password;
    private String certificateAlias;
    private String userCertificateAlias;
    private Integer mtu;
    private Integer port;
    private Integer splitTunneling;
    private String localId;
    private String remoteId;
    private String excludedSubnets;
    private SelectedAppsHandling selectedAppsHandling;
    private String selectedApps;
    private Integer natKeepAlive;
    private Integer flags;
    private String ikeProposal;
    private String dnsServers;

    /**
     * Unlike strongSwan's VpnProfile, this stub has no getters for the id, MTU, port, split
     * tunneling, identities, excluded subnets, app selection, keep-alive, flags, proposal or DNS
     * servers, so those values are stored but cannot be read back.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getGateway() {
        return gateway;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public void setUserCertificateAlias(String userCertificateAlias) {
        this.userCertificateAlias = userCertificateAlias;
    }

    public void setMTU(Integer mtu) {
        this.mtu = mtu;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setSplitTunneling(Integer splitTunneling) {
        this.splitTunneling = splitTunneling;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setExcludedSubnets(String excludedSubnets) {
        this.excludedSubnets = excludedSubnets;
    }

    public void setSelectedAppsHandling(SelectedAppsHandling selectedAppsHandling) {
        this.selectedAppsHandling = selectedAppsHandling;
    }

    public void setSelectedApps(String selectedApps) {
        this.selectedApps = selectedApps;
    }

    public void setNATKeepAlive(Integer natKeepAlive) {
        this.natKeepAlive = natKeepAlive;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public void setIkeProposal(String ikeProposal) {
        this.ikeProposal = ikeProposal;
    }

    public void setDnsServers(String dnsServers) {
        this.dnsServers = dnsServers;
    }
}
