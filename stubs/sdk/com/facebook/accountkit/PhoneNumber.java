// Stand-in for Account Kit's PhoneNumber (sign-in service, not rebuilt).
package com.facebook.accountkit;

public class PhoneNumber {

    private final String countryCode;
    private final String phoneNumber;
    private final String countryIso;

    public PhoneNumber(String countryCode, String phoneNumber, String countryIso) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.countryIso = countryIso;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCountryIso() {
        return countryIso;
    }

    @Override
    public String toString() {
        return countryCode + phoneNumber;
    }
}
