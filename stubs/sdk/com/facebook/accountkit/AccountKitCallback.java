// Stand-in for Account Kit's AccountKitCallback (sign-in service, not rebuilt).
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {
    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
