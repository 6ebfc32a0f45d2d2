/*
 * Stand-in for the backend-client library's request result (com.eldavik.android), which no
 * registry serves; only the members the app calls. With no backend server here (see EldaVik),
 * every result is a failure carrying its error.
 */
package com.eldavik.android;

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
