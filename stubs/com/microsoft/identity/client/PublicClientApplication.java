// Stand-in for the Microsoft Authentication Library (MSAL) class com.microsoft.identity.client.PublicClientApplication.
// Azure AD sign-in cannot be reached here; this plain stand-in answers locally (see ISingleAccountPublicClientApplication).
package com.microsoft.identity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.microsoft.identity.client.exception.MsalException;

import java.io.File;
import java.nio.charset.Charset;

public final class PublicClientApplication {

    private PublicClientApplication() {
    }

    /**
     * Posts onCreated with a local client on the main looper, or onError when the config file is
     * missing.
     */
    public static void createSingleAccountPublicClientApplication(Context context, final File configFile,
            final IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (configFile == null || !configFile.exists()) {
                    listener.onError(new MsalException("no config"));
                } else {
                    listener.onCreated(new LocalClient());
                }
            }
        });
    }

    /** Single account client that signs in without a service. */
    static final class LocalClient implements ISingleAccountPublicClientApplication {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void signIn(android.app.Activity activity, String loginHint, String[] scopes, final AuthenticationCallback callback) {
            final String email = loginHint != null ? loginHint : "test.user@example.com";
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(new IAuthenticationResult() {
                        @Override
                        public String getAccessToken() {
                            return unsignedToken(email);
                        }
                    });
                }
            });
        }

        @Override
        public void signOut(final SignOutCallback callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSignOut();
                }
            });
        }
    }

    /** Unsigned JWT ("alg":"none") with the email claim and an expiry one hour ahead. */
    static String unsignedToken(String email) {
        long exp = System.currentTimeMillis() / 1000 + 3600;
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        Charset utf8 = Charset.forName("UTF-8");
        String header = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(utf8), flags);
        String payload = Base64.encodeToString(("{\"email\":\"" + email + "\",\"exp\":" + exp + "}").getBytes(utf8), flags);
        return header + "." + payload + ".";
    }
}
