/*
 * Stand-in for the sign-in service behind Credential Manager, which is not rebuilt here: a shadow of the system's
 * android.credentials.CredentialManager whose getCredential answers through the executor and receiver it is given, in
 * a later turn of the main looper, as the system's service answers after the request has returned.
 * It answers that there is no credential, as a device with no Google account does, unless a test's own call sets the
 * next answer: a Google ID token credential (built by the googleid library) or the user's cancellation.
 */
package com.lanvivan.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static String token;
    private static boolean cancelled;

    /** The next answer carries a Google ID token credential with this token. */
    public static void answerToken(String idToken) { token = idToken; }

    /** The next answer is the user's cancellation. */
    public static void answerCancelled() { cancelled = true; }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        Handler later = new Handler(Looper.getMainLooper());
        String given = token; boolean cancel = cancelled;
        token = null; cancelled = false;
        if (given != null) {
            Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, new GoogleIdTokenCredential.Builder().setId("player@tileclub.example").setIdToken(given).build().getData());
            later.post(() -> executor.execute(() -> receiver.onResult(new GetCredentialResponse(credential))));
        } else {
            GetCredentialException error = new GetCredentialException(cancel ? GetCredentialException.TYPE_USER_CANCELED : GetCredentialException.TYPE_NO_CREDENTIAL);
            later.post(() -> executor.execute(() -> receiver.onError(error)));
        }
    }
}
