/*
 * Fetches a URL with OkHttp on the calling thread and parses the reply body as one JSON object.
 * The call blocks, so it must run off the main thread, as Loading's background task does.
 */
package com.veldalia.sky.pipi;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    // an empty object when the request fails or the answer is no JSON, so that the caller's JSONException path runs
    public JSONObject makeHttpRequest(String url, String method) {
        OkHttpClient client = new OkHttpClient();
        // The request carries no body, which fits the GET that Loading passes; a method that needs
        // a body would be refused by the builder.
        Request request = new Request.Builder()
                .url(url)
                .method(method, null)
                .build();
        try {
            Response response = client.newCall(request).execute();
            return new JSONObject(response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
}
