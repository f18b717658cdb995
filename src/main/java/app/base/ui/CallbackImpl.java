package app.base.ui;

import app.logging.Logger;

import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

/**
 * Used when a session ends (clean level 2): once the sign-in client is built from the stored
 * config, the cached Azure AD account is signed out, so the next login asks for it again.
 */
public class CallbackImpl implements IPublicClientApplication.ISingleAccountApplicationCreatedListener {
    public final AppConfig<?> config;

    public CallbackImpl(AppConfig<?> config) {
        this.config = config;
    }

    @Override
    public void onCreated(ISingleAccountPublicClientApplication application) {
        application.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                Logger.info("SessionExecutionManager", "Signed out of the Azure AD account");
            }

            @Override
            public void onError(MsalException exception) {
                Logger.error("SessionExecutionManager", "Azure AD sign out failed", exception);
            }
        });
    }

    @Override
    public void onError(MsalException exception) {
        Logger.error("SessionExecutionManager", "Azure AD client not created", exception);
    }
}
