/*
 * Keeps the trust center security policy in the record's property store under
 * NETWORK_SECURITY_POLICY_INFO. The constructor seeds a default NetworkSecurityPolicyInfo,
 * setSecurityPolicy replaces it with the two flags from a policy response, and
 * getSecurityPolicyInfo reads it back.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.rha.securityconfig.RHATrustCenterSecurityPolicyResponse;

public class NetworkSecurityPolicyRecord extends DefaultRecord<NetworkSecurityPolicyRecord> {
    public NetworkSecurityPolicyRecord(String name, DefaultRecordCallback<NetworkSecurityPolicyRecord> eventHandler) {
        super(name, eventHandler);
        storeProperty(new NetworkSecurityPolicyInfo(), this, NetworkSecurityPolicyInfo.NETWORK_SECURITY_POLICY_INFO);
    }

    public void setSecurityPolicy(RHATrustCenterSecurityPolicyResponse networkPolicy) {
        storeProperty(new NetworkSecurityPolicyInfo(networkPolicy.getRequireJoinByInstallCode(), networkPolicy.getRequireKeyExchange()), this, NetworkSecurityPolicyInfo.NETWORK_SECURITY_POLICY_INFO);
    }

    public NetworkSecurityPolicyInfo getSecurityPolicyInfo() {
        // Calling get() relies on the entry seeded in the constructor, so unlike
        // NetworkSecurityPolicyInfo.getNetworkSecurityPolicyInfo this has no default fallback.
        return (NetworkSecurityPolicyInfo) getProperty(this, NetworkSecurityPolicyInfo.NETWORK_SECURITY_POLICY_INFO).get();
    }
}
