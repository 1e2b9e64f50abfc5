// Stand-in for google-api-client-android's GoogleAccountCredential: requests carry a local token
// of the selected account instead of one from Google Play services.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private Account mAccount;

    private GoogleAccountCredential() {
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        mAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (mAccount != null) {
            request.getHeaders().setAuthorization("Bearer local-" + mAccount.name);
        }
    }
}
