// Stand-in for google-http-client-android's AndroidHttp: the transport it hands out reaches the
// local replacement of the Drive servers (localcloud.LocalCloud), never the network.
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;

import localcloud.LocalCloud;

public class AndroidHttp {

    public static HttpTransport newCompatibleTransport() {
        return LocalCloud.driveTransport();
    }
}
