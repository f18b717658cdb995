/*
 * Receives the outcome of creating the single-account authentication client for a LoginFragment.
 * On success it stores the client on the fragment and starts sign-in; on failure it shows a dialog
 * with the configuration-fetch error text.
 */
package app.base.ui;

import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import com.app.base.R;

public class AccountCreatedListener implements IPublicClientApplication.ISingleAccountApplicationCreatedListener {

    private final LoginFragment owner;
    
    public AccountCreatedListener(LoginFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onCreated(ISingleAccountPublicClientApplication authClient) {
        // Stored before sign-in starts, because AuthCallback.onError reads owner.authClient to
        // sign out.
        owner.authClient = authClient;
        LoginFragment.startAzureSignIn(owner);
    }

    @Override
    public void onError(MsalException exception) {
        LoginFragment owner = this.owner;
        owner.showDialog(-7, -1, 
                owner.getString(R.string.e_fetch_authentication_config_failed), true);
    }
}
