/*
 * Stand-in for the Google sign-in (not rebuilt). It writes the stored credential that
 * ValvoVo.getCredentials reads, in google-oauth-client's own store under
 * <user.home>/.valvovo/tokens, user "user", holding the token the Tasks stand-in accepts and no
 * expiry, so the program starts signed in without the browser consent.
 */
package stubs;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.FileDataStoreFactory;

import java.io.File;
import java.io.IOException;

public final class SignInStub {

    private SignInStub() {
    }

    public static void signIn(String accessToken) throws IOException {
        File folder = new File(System.getProperty("user.home"), ".valvovo/tokens");
        StoredCredential credential = new StoredCredential();
        // No refresh token, unlike a credential from a real Google sign-in.
        credential.setAccessToken(accessToken);
        StoredCredential.getDefaultDataStore(new FileDataStoreFactory(folder)).set("user", credential);
    }
}
