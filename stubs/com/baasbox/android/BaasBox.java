/*
 * Stand-in for the BaasBox Android SDK's entry point (com.baasbox.android), which no registry
 * serves; only the members the app calls. There is no backend server for it here (its address,
 * app code and account are the app's hidden strings), so every request the library would send
 * ends in a failed BaasResult, handed to the caller's BaasHandler on the main thread.
 */
package com.baasbox.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BaasBox {

    static BaasBox client;

    final String apiDomain;

    private BaasBox(Builder builder) {
        apiDomain = builder.apiDomain;
    }

    public static class Builder {
        private String apiDomain;

        public Builder(Context context) {
        }

        public Builder setApiDomain(String domain) {
            apiDomain = domain;
            return this;
        }

        /**
         * The port is ignored here, as is the app code below; the library builds its requests from
         * both.
         */
        public Builder setPort(int port) {
            return this;
        }

        public Builder setAppCode(String appCode) {
            return this;
        }

        public BaasBox init() {
            client = new BaasBox(this);
            return client;
        }
    }

    /** What every request ends in: a failure, on the main thread as the library answers. */
    static <T> void fail(final BaasHandler<T> handler) {
        final String why = client == null ? "BaasBox is not initialised"
                : "no backend server at " + client.apiDomain + " (stand-in library)";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.handle(new BaasResult<T>(new Exception(why)));
            }
        });
    }
}
