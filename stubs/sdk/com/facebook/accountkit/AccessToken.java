// Stand-in for Account Kit's AccessToken (sign-in service, not rebuilt).
package com.facebook.accountkit;

public class AccessToken {

    private final String accountId;

    public AccessToken(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
