// Stand-in for Google Sign-In (play-services-auth): the account the sign-in screen returned.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.util.Base64;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;
    private final String photoUrl;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String displayName, String photoUrl, String idToken) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getIdToken() {
        return idToken;
    }

    String getPhotoUrlString() {
        return photoUrl;
    }

    /**
     * The same account with an ID token for the given web client id, or none when it is null.
     * The token is an unsigned JWT whose claims name the account and the client.
     */
    GoogleSignInAccount withIdTokenFor(String serverClientId) {
        String token = null;
        if (serverClientId != null) {
            Map<String, String> claims = new LinkedHashMap<>();
            claims.put("aud", serverClientId);
            claims.put("sub", id);
            if (email != null) {
                claims.put("email", email);
            }
            Map<String, String> header = new LinkedHashMap<>();
            // A real Google ID token is RS256-signed and has iss, iat and exp claims; this one has
            // no signature and none of those claims.
            header.put("alg", "none");
            token = encode(new JSONObject(header)) + "." + encode(new JSONObject(claims)) + ".";
        }
        return new GoogleSignInAccount(id, email, displayName, photoUrl, token);
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
