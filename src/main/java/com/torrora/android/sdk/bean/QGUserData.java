/*
 * Immutable holder of the logged-in user's uid, fixed at construction.
 */
package com.torrora.android.sdk.bean;

/** The logged-in user. */
public class QGUserData {

    private final String uid;

    public QGUserData(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
