/*
 * Event carrying one integer code for a denied access, fixed at construction.
 */
package com.telvovia.api.event;

public class AccessDenied {

    private int mCode;

    public AccessDenied(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

}
