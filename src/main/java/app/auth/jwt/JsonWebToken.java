/*
 * Splits a JWT string into its three dot-separated parts and base64url-decodes only the middle
 * part as UTF-8 JSON. Each top-level member is then wrapped as a TokenClaim under its name. The
 * signature is never checked, so claims are taken as given. Malformed input of any kind surfaces
 * from the constructor as IllegalArgumentException.
 */
package app.auth.jwt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON Web Token (header.payload.signature, base64url parts) decoded without checking its
 * signature.
 */
public class JsonWebToken {

    public final String token;
    public final Payload payload;

    public JsonWebToken(String token) {
        this.token = token;
        // Limit -1 keeps trailing empty parts, so "a.b." gives 3 parts (with an empty signature)
        // instead of 2.
        final String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("The token was expected to have 3 parts, but got " + parts.length);
        }
        try {
            final String json = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    StandardCharsets.UTF_8);
            this.payload = new Payload(new JSONObject(json));
        } catch (IllegalArgumentException | JSONException e) {
            throw new IllegalArgumentException("The token's payload could not be decoded", e);
        }
    }

    public static class Payload {

        public final Map<String, TokenClaim> claims = new HashMap<>();

        public Payload(JSONObject json) {
            final Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                claims.put(key, new TokenClaim(json.opt(key)));
            }
        }
    }
}
