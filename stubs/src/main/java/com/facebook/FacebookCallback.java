// Stand-in for the Facebook SDK's result callback (the real SDK can't run on the Robolectric host).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
