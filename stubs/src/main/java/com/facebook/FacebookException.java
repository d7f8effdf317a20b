// Stand-in for the Facebook SDK's error type (the real SDK can't run on the Robolectric host).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
