// Stand-in for the Facebook SDK's HttpMethod (the real SDK can't run on the Robolectric host).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
