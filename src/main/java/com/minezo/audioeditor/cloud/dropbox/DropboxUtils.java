package com.minezo.audioeditor.cloud.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.android.Auth;

/**
 * Keeps the Dropbox access token that sign-in gave, and builds the client from it.
 */
public class DropboxUtils {

    private static final String PREFS = "dropbox";
    private static final String KEY_TOKEN = "access-token";

    /**
     * Looks only at the stored token, not at a sign-in that is still unread.
     */
    public static boolean hasToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null) != null;
    }

    /**
     * Stores the token of a finished sign-in, if any, then builds the client when a token is
     * known. Right after sign-in has started there may be none yet.
     */
    public static void initAccessToken(Context context) {
        SharedPreferences prefs = prefs(context);
        // A stored token wins, and Auth is asked only when none was stored.
        String accessToken = prefs.getString(KEY_TOKEN, null);
        if (accessToken == null) {
            // Null while sign-in is still under way or was given up.
            accessToken = Auth.getOAuth2Token();
            if (accessToken == null) {
                return;
            }
            // apply() writes in the background. The token is used below without waiting for the
            // write.
            prefs.edit().putString(KEY_TOKEN, accessToken).apply();
        }
        DropboxClientFactory.init(accessToken);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
