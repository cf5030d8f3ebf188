// Stand-in for the AppLovin MAX SDK: banner view configuration.
package com.applovin.mediation;

public class MaxAdViewConfiguration {
    public enum AdaptiveType { ANCHORED, INLINE }

    private final AdaptiveType adaptiveType;

    private MaxAdViewConfiguration(AdaptiveType adaptiveType) {
        this.adaptiveType = adaptiveType;
    }

    public AdaptiveType getAdaptiveType() { return adaptiveType; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private AdaptiveType adaptiveType = AdaptiveType.ANCHORED;

        public Builder setAdaptiveType(AdaptiveType type) {
            adaptiveType = type;
            return this;
        }

        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(adaptiveType); }
    }
}
