package com.evrizo.engine.sdk;

/**
 * Which networks the engine may use for VoIP, over its native NetworkService.
 */
public class NetworkService {

    /**
     * None disables VoIP. The values are those of the native policies.
     */
    public enum NetworkPolicy {
        None(com.evrizo.engine.NetworkPolicy.NetworkPolicyNone),
        WifiOnly(com.evrizo.engine.NetworkPolicy.NetworkPolicyWifiOnly),
        WifiAndMobile(com.evrizo.engine.NetworkPolicy.NetworkPolicyWifiAndMobile);

        private final com.evrizo.engine.NetworkPolicy policy;

        NetworkPolicy(com.evrizo.engine.NetworkPolicy policy) {
            this.policy = policy;
        }

        public int getValue() {
            return policy.swigValue();
        }

        /**
         * An unknown value gives None.
         */
        public static NetworkPolicy fromInt(int value) {
            for (NetworkPolicy policy : values()) {
                if (policy.getValue() == value) {
                    return policy;
                }
            }
            return None;
        }
    }

    private final com.evrizo.engine.NetworkService service;

    NetworkService(com.evrizo.engine.NetworkService service) {
        this.service = service;
    }

    public void setNetworkPolicy(NetworkPolicy policy) {
        service.setNetworkPolicy(policy.policy);
    }
}
