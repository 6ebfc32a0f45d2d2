/*
 * Stand-in for the BaasBox Android SDK's result callback (com.baasbox.android), which no
 * registry serves; only the member the app calls. See BaasBox.
 */
package com.baasbox.android;

public interface BaasHandler<T> {
    void handle(BaasResult<T> result);
}
