/*
 * After an MSAL sign-out succeeds, starts sign-in again on the owning LoginFragment. A sign-out
 * error is ignored, so no new sign-in begins.
 */
package app.base.ui;

import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

public class SignOutListener implements ISingleAccountPublicClientApplication.SignOutCallback {

    private final LoginFragment owner;

    public SignOutListener(LoginFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onSignOut() {
        LoginFragment.startAzureSignIn(owner);
    }

    @Override
    public void onError(MsalException exception) {}
}
