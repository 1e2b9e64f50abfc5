// Stand-in for dropbox-android-sdk's Auth: starting the OAuth flow signs in one local account at
// once, and its token is then handed out.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {

    private static String sToken;

    public static void startOAuth2Authentication(Context context, String appKey) {
        // Signs in at once; the SDK starts an auth screen.
        sToken = "local-" + appKey;
    }

    public static String getOAuth2Token() {
        return sToken;
    }
}
