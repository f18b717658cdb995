// Stand-in for MSAL's com.microsoft.identity.client.AuthenticationCallback (sign-in service not available here).
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult result);

    void onError(MsalException exception);

    void onCancel();
}
