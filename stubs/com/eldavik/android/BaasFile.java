/*
 * Stand-in for the backend-client library's stored file (com.eldavik.android), which no registry
 * serves; only the members the app calls. With no backend server here (see EldaVik), listing and
 * downloading files fail, so no BaasFile is ever handed out.
 */
package com.eldavik.android;

import android.util.Pair;

import org.json.JSONObject;

import java.util.List;

public class BaasFile {

    private final JSONObject attachedData = new JSONObject();

    public static void fetchAll(BaasHandler<List<BaasFile>> handler) {
        EldaVik.fail(handler);
    }

    public JSONObject getAttachedData() {
        return attachedData;
    }

    public JSONObject getMetadata() {
        return attachedData;
    }

    public void download(String path, BaasHandler<Pair<BaasFile, String>> handler) {
        EldaVik.fail(handler);
    }
}
