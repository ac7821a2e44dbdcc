/** Stand-in for Firebase Remote Config's settings: holds the minimum fetch interval. */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder() {
        }

        /** Sets the minimum fetch interval in seconds. */
        public Builder d(long minimumFetchIntervalInSeconds) {
            this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}
