/*
 * Names the kind of network NetworkService reports, each constant carrying an integer used by
 * native code.
 */
package com.evrizo.engine;

public enum NetworkType {
    NetworkTypeNone,
    NetworkTypeWifi,
    NetworkTypeMobile,
    NetworkTypeOther;

    private final int swigValue;

    /**
     * Constants are numbered by declaration order from 0, so NetworkTypeWifi is 1 and
     * NetworkTypeOther is 3.
     */
    private NetworkType() {
        this.swigValue = SwigNext.next++;
    }

    public static NetworkType swigToEnum(int swigValue) {
        NetworkType[] swigValues = NetworkType.class.getEnumConstants();
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue) {
            return swigValues[swigValue];
        } else {
            for (NetworkType swigEnum : swigValues) {
                if (swigEnum.swigValue == swigValue) {
                    return swigEnum;
                }
            }

            throw new IllegalArgumentException("No enum " + NetworkType.class + " with value " + swigValue);
        }
    }

    /**
     * Sets an explicit value and restarts the counter after it, so any constant declared next
     * would continue from that value plus one.
     */
    private NetworkType(int swigValue) {
        this.swigValue = swigValue;
        SwigNext.next = swigValue + 1;
    }

    private NetworkType(NetworkType swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue + 1;
    }

    public final int swigValue() {
        return this.swigValue;
    }

    private static class SwigNext {
        private static int next = 0;

        private SwigNext() {
        }
    }
}
