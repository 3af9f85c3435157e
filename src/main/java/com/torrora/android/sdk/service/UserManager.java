package com.torrora.android.sdk.service;

import com.torrora.android.sdk.bean.QGUserData;

/** Keeps the user that the login put in; null while nobody is logged in. */
public class UserManager {

    private volatile QGUserData userData;

    public QGUserData getUserData() {
        return userData;
    }

    public void setUserData(QGUserData userData) {
        this.userData = userData;
    }
}
