/*
 * Lists the network policies that NetworkService reads and writes, each mapped to an integer
 * exchanged with native code.
 */
package com.evrizo.engine;

public enum NetworkPolicy {
    NetworkPolicyNone,
    NetworkPolicyMobileOnly,
    NetworkPolicyWifiOnly,
    NetworkPolicyWifiAndMobile;

    private final int swigValue;

    /**
     * Each constant takes the next counter value in order, so NetworkPolicyNone is 0 and
     * NetworkPolicyWifiAndMobile is 3.
     */
    private NetworkPolicy() {
        swigValue = SwigNext.next++;
    }

    public static NetworkPolicy swigToEnum(int swigValue) {
        NetworkPolicy[] swigValues = NetworkPolicy.class.getEnumConstants();
        // Direct lookup when the value matches its position, else a scan; an integer no constant
        // carries, such as 4, throws IllegalArgumentException.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (NetworkPolicy swigEnum : swigValues)
            if (swigEnum.swigValue == swigValue)
                return swigEnum;
        throw new IllegalArgumentException("No enum " + NetworkPolicy.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private NetworkPolicy(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    @SuppressWarnings("unused")
    private NetworkPolicy(NetworkPolicy swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    public final int swigValue() {
        return swigValue;
    }

    private static class SwigNext {
        private static int next = 0;
    }
}
