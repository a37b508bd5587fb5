// Stand-in for the MoPub ads SDK: reasons an ad did not load.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
