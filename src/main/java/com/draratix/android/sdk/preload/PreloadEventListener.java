package com.draratix.android.sdk.preload;

import org.json.JSONObject;

/**
 * Receives preload progress with an event id, results, error responses and named events.
 */
public interface PreloadEventListener {
    public void onProgress(int progress, int eventId);

    public void onResult(Object result);

    public void onError(String response);

    public void onEvent(String eventName, JSONObject properties);
}
