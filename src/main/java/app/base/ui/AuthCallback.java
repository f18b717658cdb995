/*
 * Handles the result of an interactive MSAL sign-in for a LoginFragment. A cancel is only traced.
 * An error is logged and triggers a sign-out whose listener restarts sign-in. Success passes the
 * access token, the remember and auto-login choices and the app domain to the fragment's loading
 * fetch.
 */
package app.base.ui;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.belroren.mcommons.activity.AuthenticationActivity;

import app.logging.Logger;
import app.forms.util.MobileFormsUtils;

public class AuthCallback implements AuthenticationCallback {
    
    private final LoginFragment owner;
    
    public AuthCallback(LoginFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {
        Logger.trace();
    }

    @Override
    public void onError(MsalException exception) {
        Logger.error("AuthCallback", "Interactive sign-in failed", exception);
        // When the client was never created, nothing follows the error, so sign-in is not
        // restarted.
        if (owner.authClient != null) {
            owner.authClient.signOut(new SignOutListener(owner));
        }
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {
        ViewHostFragment owner = this.owner;
        String          id       = authenticationResult.getAccessToken();
        boolean         pwRules  = ((LoginPresenter<?, ?>) owner.host).shouldRemember();
        boolean         castRules= ((LoginPresenter<?, ?>) owner.host).shouldAutoLogin();
        
        // The first numeric argument depends on whether the host is an AuthenticationActivity; the
        // access token is passed last.
        owner.fetchDataWithLoading(true, (owner.host instanceof AuthenticationActivity) ? 
                -2130706422 : -2130706424, 
                MobileFormsUtils.getDomain(owner.getContext()), pwRules, castRules, id);
    }
}
