// Stand-in for Google Sign-In (play-services-auth): one local account, no Google service. The
// sign-in "activity" result is the sign-in intent itself, which names that account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String EXTRA_EMAIL = "localSignInEmail";
    static final String LOCAL_EMAIL = "user@audioshop.local";

    private GoogleSignIn() {
    }

    /**
     * Ignores activity and options, unlike Google Sign-In.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new IllegalStateException("Sign-in did not finish"));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
