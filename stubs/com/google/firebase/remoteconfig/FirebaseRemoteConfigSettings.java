/** Stand-in for Firebase Remote Config's settings: no server here, so the fetch interval has no use. */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public Builder() {
        }

        public Builder setMinimumFetchIntervalInSeconds(long minimumFetchIntervalInSeconds) {
            // The interval is ignored, even a negative one that the SDK rejects.
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
