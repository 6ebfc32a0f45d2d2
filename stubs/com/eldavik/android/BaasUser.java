/*
 * Stand-in for the backend-client library's user account (com.eldavik.android), which no registry
 * serves; only the members the app calls. With no backend server here (see EldaVik), signing in
 * fails.
 */
package com.eldavik.android;

public class BaasUser {

    public static BaasUser withUserName(String userName) {
        return new BaasUser();
    }

    public BaasUser setPassword(String password) {
        return this;
    }

    public void login(BaasHandler<BaasUser> handler) {
        EldaVik.fail(handler);
    }
}
