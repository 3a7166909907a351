// Stand-in for the Facebook SDK's GraphRequest: "me" answers from the account of the request's
// access token (id, email, first_name, last_name, name, picture.data.url); any other path, or no
// token, fails with a null object. No server is asked; the callback runs on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** The parameters (fields) and method do not narrow the stand-in's answer. */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /**
     * Ignored in this stub, while the Facebook SDK sends these parameters, such as fields, with
     * the request.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        final JSONObject object = accessToken != null && "me".equals(graphPath) ? accessToken.me : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new GraphResponse(object));
            }
        });
    }
}
