/*
 * Stand-in for the BaasBox Android SDK's user account (com.baasbox.android), which no registry
 * serves; only the members the app calls. With no backend server here (see BaasBox), signing in
 * fails.
 */
package com.baasbox.android;

public class BaasUser {

    public static BaasUser withUserName(String userName) {
        return new BaasUser();
    }

    /**
     * The password is dropped here; the library keeps it for login.
     */
    public BaasUser setPassword(String password) {
        return this;
    }

    public void login(BaasHandler<BaasUser> handler) {
        BaasBox.fail(handler);
    }
}
