package com.minezo.audioeditor.cloud.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import localcloud.LocalCloud;

/**
 * Holds the one Dropbox client of the app, built from the signed-in account's token. Its requests
 * go to the HttpRequestor that the build provides (stubs/: the local replacement of the servers).
 */
public class DropboxClientFactory {

    /**
     * Only the first call builds the client. Later calls keep it, even with another token, so a
     * new token needs a new process.
     */
    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        if (sDbxClient == null) {
            // Every request of this client goes through LocalCloud's requestor, not the default
            // HTTP stack.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("AudioShop")
                    .withHttpRequestor(LocalCloud.dropboxRequestor())
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    /**
     * Null until init has run with a token.
     */
    public static DbxClientV2 getClient() {
        return sDbxClient;
    }
}
