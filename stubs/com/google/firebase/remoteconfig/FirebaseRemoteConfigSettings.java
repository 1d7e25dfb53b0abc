package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings (an AAR). The stand-in fetches on every call, so
 * only the fetch timeout is kept.
 */
public final class FirebaseRemoteConfigSettings {
    private final long mFetchTimeoutInSeconds;

    private FirebaseRemoteConfigSettings(long fetchTimeoutInSeconds) {
        mFetchTimeoutInSeconds = fetchTimeoutInSeconds;
    }

    public long getFetchTimeoutInSeconds() {
        return mFetchTimeoutInSeconds;
    }

    public static final class Builder {
        private long mFetchTimeoutInSeconds = 60L;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public Builder setFetchTimeoutInSeconds(long seconds) {
            mFetchTimeoutInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(mFetchTimeoutInSeconds);
        }
    }
}
