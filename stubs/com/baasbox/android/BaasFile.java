/*
 * Stand-in for the BaasBox Android SDK's stored file (com.baasbox.android), which no registry
 * serves; only the members the app calls. With no backend server here (see BaasBox), listing and
 * downloading files fail, so no BaasFile is ever handed out.
 */
package com.baasbox.android;

import android.util.Pair;

import org.json.JSONObject;

import java.util.List;

public class BaasFile {

    private final JSONObject attachedData = new JSONObject();

    public static void fetchAll(BaasHandler<List<BaasFile>> handler) {
        BaasBox.fail(handler);
    }

    public JSONObject getAttachedData() {
        return attachedData;
    }

    public JSONObject getMetadata() {
        return attachedData;
    }

    public void download(String path, BaasHandler<Pair<BaasFile, String>> handler) {
        BaasBox.fail(handler);
    }
}
