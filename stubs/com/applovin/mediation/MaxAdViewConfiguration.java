// Stand-in for the AppLovin MAX SDK: banner view configuration.
package com.applovin.mediation;

public class MaxAdViewConfiguration {
    public enum AdaptiveType { ANCHORED }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        /**
         * The type is ignored here.
         */
        public Builder setAdaptiveType(AdaptiveType type) { return this; }

        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(); }
    }
}
