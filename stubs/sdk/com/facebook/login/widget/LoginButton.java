// Stand-in for the Facebook SDK's LoginButton (sign-in service, not rebuilt): a click opens the
// stand-in's sign-in screen; its result reaches the registered callback through the
// CallbackManager that the hosting activity feeds with onActivityResult.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.FacebookLoginActivity;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    public static final int REQUEST_CODE = 64206;

    private List<String> readPermissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = (Activity) getContext();
                activity.startActivityForResult(
                        new Intent(activity, FacebookLoginActivity.class), REQUEST_CODE);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(
                        String.valueOf(Math.abs(data.getStringExtra("name").hashCode())),
                        data.getStringExtra("name"),
                        readPermissions != null && readPermissions.contains("email")
                                ? data.getStringExtra("email") : null);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }
}
