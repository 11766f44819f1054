/*
 * Holds only the user id; the SDK's Builder has further settings.
 */
package com.ironsource.adqualitysdk.sdk;

/** Stand-in for the ironSource ad quality SDK's ISAdQualityConfig (the vendor SDK can't be had here): the user id set on its Builder. */
public class ISAdQualityConfig
{
    final String userId;

    private ISAdQualityConfig(String userId) {
        this.userId = userId;
    }

    public static class Builder
    {
        private String userId;

        public Builder() {}

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(userId);
        }
    }
}
