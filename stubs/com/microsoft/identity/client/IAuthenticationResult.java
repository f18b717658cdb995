// Stand-in for MSAL's com.microsoft.identity.client.IAuthenticationResult (sign-in service not available here).
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();
}
