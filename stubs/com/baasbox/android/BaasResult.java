/*
 * Stand-in for the BaasBox Android SDK's request result (com.baasbox.android), which no
 * registry serves; only the members the app calls. With no backend server here (see BaasBox),
 * every result is a failure carrying its error.
 */
package com.baasbox.android;

public class BaasResult<T> {

    private final Exception error;

    BaasResult(Exception error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T value() {
        return null;
    }

    public T get() throws Exception {
        throw error;
    }

    public Exception error() {
        return error;
    }
}
