// Stand-in for MSAL's com.microsoft.identity.client.exception.MsalException (sign-in service not available here).
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
