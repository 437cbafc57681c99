package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

/**
 * Plain stand-in for the Facebook SDK's sign-in, which can't be had here. Signing in is agreed to
 * at once, as the Facebook user of this phone (an id made once, then kept), and the registered
 * callback gets a token for that user, made anew each time.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        SharedPreferences sp = activity.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
        String user = sp.getString("user", null);
        if (user == null) {
            user = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
            sp.edit().putString("user", user).apply();
        }
        final AccessToken token = new AccessToken(UUID.randomUUID().toString(), user);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
