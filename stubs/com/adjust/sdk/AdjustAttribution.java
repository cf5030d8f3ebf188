// Stand-in for the Adjust SDK: where the install came from.
package com.adjust.sdk;

public class AdjustAttribution {
    /**
     * Two fields only; Adjust's attribution also has trackerToken, trackerName, adgroup and
     * creative.
     */
    public String network;
    public String campaign;

    @Override
    public String toString() {
        return "network:" + network + " campaign:" + campaign;
    }
}
