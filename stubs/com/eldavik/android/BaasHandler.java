/*
 * Stand-in for the backend-client library's result callback (com.eldavik.android), which no
 * registry serves; only the member the app calls. See EldaVik.
 */
package com.eldavik.android;

public interface BaasHandler<T> {
    void handle(BaasResult<T> result);
}
