// Stand-in for the Facebook SDK's LoginManager: the real one signs in through the Facebook app or a
// web dialog on Facebook's servers, which the Robolectric host lacks. This one starts the stand-in
// sign-in activity com.facebook.FacebookActivity for a result (request code
// FacebookActivity.REQUEST_CODE); the result, handed to CallbackManager.onActivityResult, is turned
// into onSuccess / onCancel / onError of the registered callback, called synchronously from there.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.GraphServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        ArrayList<String> list = new ArrayList<String>();
        if (permissions != null) {
            list.addAll(permissions);
        }
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, list);
        activity.startActivityForResult(intent, FacebookActivity.REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, use CallbackManager.Factory.create()");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(FacebookActivity.REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        onLoginResult(resultCode, data, callback);
                    }
                });
    }

    /**
     * This only clears the current token; GraphServer still accepts it. The real SDK also clears
     * the current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            return;
        }
        String error = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ERROR_MESSAGE) : null;
        if (error != null) {
            callback.onError(new FacebookException(error));
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(new FacebookException("Unexpected sign-in result code " + resultCode));
            return;
        }
        String userId = data != null ? data.getStringExtra(FacebookActivity.EXTRA_USER_ID) : null;
        if (TextUtils.isEmpty(userId)) {
            callback.onError(new FacebookException("Sign-in returned no user id"));
            return;
        }
        JSONObject profile;
        try {
            profile = profileOf(userId, data);
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        // A random UUID serves as the token, known only to GraphServer. The real SDK gets its
        // token from Facebook.
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId);
        GraphServer.grant(token.getToken(), profile);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }

    private static JSONObject profileOf(String userId, Intent data) throws JSONException {
        JSONObject profile = new JSONObject();
        profile.put("id", userId);
        putIfSet(profile, "email", data.getStringExtra(FacebookActivity.EXTRA_EMAIL));
        String first = data.getStringExtra(FacebookActivity.EXTRA_FIRST_NAME);
        String middle = data.getStringExtra(FacebookActivity.EXTRA_MIDDLE_NAME);
        String last = data.getStringExtra(FacebookActivity.EXTRA_LAST_NAME);
        putIfSet(profile, "first_name", first);
        putIfSet(profile, "middle_name", middle);
        putIfSet(profile, "last_name", last);
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {first, middle, last}) {
            if (!TextUtils.isEmpty(part)) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(part);
            }
        }
        putIfSet(profile, "name", name.toString());
        return profile;
    }

    private static void putIfSet(JSONObject object, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            object.put(key, value);
        }
    }
}
