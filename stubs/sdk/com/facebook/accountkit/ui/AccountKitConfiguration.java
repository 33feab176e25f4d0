// Stand-in for Account Kit's AccountKitConfiguration (sign-in service, not rebuilt): what the
// stand-in's AccountKitActivity needs, the initial phone number.
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.accountkit.PhoneNumber;

public class AccountKitConfiguration implements Parcelable {

    private final PhoneNumber initialPhoneNumber;

    private AccountKitConfiguration(PhoneNumber initialPhoneNumber) {
        this.initialPhoneNumber = initialPhoneNumber;
    }

    public PhoneNumber getInitialPhoneNumber() {
        return initialPhoneNumber;
    }

    public static class AccountKitConfigurationBuilder {

        private PhoneNumber initialPhoneNumber;

        public AccountKitConfigurationBuilder(LoginType loginType,
                                              AccountKitActivity.ResponseType responseType) {
        }

        public AccountKitConfigurationBuilder setInitialPhoneNumber(PhoneNumber phoneNumber) {
            initialPhoneNumber = phoneNumber;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(initialPhoneNumber);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(initialPhoneNumber == null ? null : initialPhoneNumber.getCountryCode());
        dest.writeString(initialPhoneNumber == null ? null : initialPhoneNumber.getPhoneNumber());
        dest.writeString(initialPhoneNumber == null ? null : initialPhoneNumber.getCountryIso());
    }

    public static final Creator<AccountKitConfiguration> CREATOR = new Creator<AccountKitConfiguration>() {
        @Override
        public AccountKitConfiguration createFromParcel(Parcel source) {
            String countryCode = source.readString();
            String number = source.readString();
            String iso = source.readString();
            return new AccountKitConfiguration(countryCode == null ? null
                    : new PhoneNumber(countryCode, number, iso));
        }

        @Override
        public AccountKitConfiguration[] newArray(int size) {
            return new AccountKitConfiguration[size];
        }
    };
}
