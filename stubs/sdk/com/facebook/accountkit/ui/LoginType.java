// Stand-in for Account Kit's LoginType (sign-in service, not rebuilt).
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
