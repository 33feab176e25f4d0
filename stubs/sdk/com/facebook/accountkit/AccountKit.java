// Stand-in for Account Kit's AccountKit (sign-in service, not rebuilt): the account is the phone
// number that the stand-in's AccountKitActivity verified last.
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;

public class AccountKit {

    private static Account currentAccount;

    public static void setCurrentAccount(Account account) {
        currentAccount = account;
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final Account account = currentAccount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    callback.onSuccess(account);
                } else {
                    callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
                }
            }
        });
    }
}
