// Stand-in for CrashlyticsCore (crash reporting service, not served): built by its Builder, reports
// nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private CrashlyticsCore() {
    }

    public static class Builder {

        /**
         * Ignored here; Crashlytics stops reporting when true.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
