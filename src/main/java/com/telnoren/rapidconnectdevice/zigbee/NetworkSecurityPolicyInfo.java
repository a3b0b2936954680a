/*
 * Holds the trust center's two security policy flags, require join by install code and require key
 * exchange, as serial-layer Boolean values. The static helpers store and read an instance on any
 * DefaultRecord under a key the caller supplies, so records other than NetworkSecurityPolicyRecord
 * can carry the same policy.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.serial.rha.securityconfig.RHATrustCenterSecurityPolicyResponse;
import com.telnoren.serial.types.Boolean;

public class NetworkSecurityPolicyInfo {
    /**
     * Property key shared with NetworkSecurityPolicyRecord.
     */
    public static final String NETWORK_SECURITY_POLICY_INFO = "NetworkSecurityPolicyInfo";

    private Boolean joinByInstallCode;
    private Boolean keyExchange;

    /**
     * The object and objects arguments are passed unchanged to storeProperty as the property key.
     */
    public static void setNetworkSecurityPolicyInfo(DefaultRecord record, RHATrustCenterSecurityPolicyResponse rSPResp, Object object, Object... objects) {
        Boolean joinByInstallCode = rSPResp.getRequireJoinByInstallCode();
        Boolean requireKeyExchange = rSPResp.getRequireKeyExchange();

        record.storeProperty(new NetworkSecurityPolicyInfo(joinByInstallCode, requireKeyExchange), object, objects);
    }

    public static NetworkSecurityPolicyInfo getNetworkSecurityPolicyInfo(DefaultRecord record, Object object, Object... objects) {
        // When nothing is stored under the key, a fresh default instance is returned but is not
        // stored in the record.
        return (NetworkSecurityPolicyInfo) record.getProperty(object, objects).orElse(new NetworkSecurityPolicyInfo());
    }


    /**
     * Both flags start as no-argument Boolean values rather than null, so a default instance's
     * getters do not return null.
     */
    public NetworkSecurityPolicyInfo() {
        this.joinByInstallCode = new Boolean();
        this.keyExchange = new Boolean();
    }

    public NetworkSecurityPolicyInfo(Boolean joinByInstallCode, Boolean keyExchange) {
        this.joinByInstallCode = joinByInstallCode;
        this.keyExchange = keyExchange;
    }

    public void setJoinByInstallCode(Boolean joinByInstallCode) {
        this.joinByInstallCode = joinByInstallCode;
    }

    public void setKeyExchange(Boolean keyExchange) {
        this.keyExchange = keyExchange;
    }

    public Boolean getJoinByInstallCode() {
        return this.joinByInstallCode;
    }

    public Boolean getKeyExchange() {
        return this.keyExchange;
    }

}
