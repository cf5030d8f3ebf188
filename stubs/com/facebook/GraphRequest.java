// Stand-in for the Facebook SDK: Graph answers /me from the signed-in user the token carries, fails otherwise; no network.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** Answers on the main looper. */
    public void executeAsync() {
        // Nothing goes over the network, since the answer is built from the token's own user,
        // while the real SDK sends an HTTP request.
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response;
            try {
                response = answer();
            } catch (JSONException e) {
                response = error(1, e.getMessage());
            }
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() throws JSONException {
        if (accessToken == null || accessToken.isExpired()) {
            return error(2500, "An active access token must be used to query information about the current user.");
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        List<String> fields = new ArrayList<>();
        int query = path.indexOf('?');
        if (query >= 0) {
            for (String pair : path.substring(query + 1).split("&")) {
                if (pair.startsWith("fields=")) {
                    addFields(fields, Uri.decode(pair.substring("fields=".length())));
                }
            }
            path = path.substring(0, query);
        }
        // Only "me" or the token's own user id is answered, and any other node fails with code
        // 803, unlike real Graph, which serves many node types.
        if (!path.equals("me") && !path.equals(accessToken.getUserId())) {
            return error(803, "(#803) Some of the aliases you requested do not exist: " + path);
        }
        if (httpMethod != HttpMethod.GET) {
            return error(100, "(#100) Unsupported " + httpMethod.name().toLowerCase() + " request");
        }
        if (parameters != null) {
            addFields(fields, parameters.getString("fields"));
        }
        if (fields.isEmpty()) {
            fields.add("id");
            fields.add("name");
        }
        JSONObject user = accessToken.user != null ? accessToken.user : new JSONObject();
        JSONObject result = new JSONObject();
        for (String field : fields) {
            switch (field) {
                case "id":
                    result.put(field, accessToken.getUserId());
                    break;
                case "instant_game_player_id":
                    // A per-app number derived from the user id.
                    String hash = AccessToken.sha256("instant:" + accessToken.getApplicationId() + ":" + accessToken.getUserId());
                    // Real Graph returns its own id for this field, but here it is the first 15
                    // hex digits of that hash read as a decimal number.
                    result.put(field, String.valueOf(Long.parseLong(hash.substring(0, 15), 16)));
                    break;
                case "email":
                    // Only with the email permission, as Graph leaves it out otherwise.
                    if (accessToken.permissions.contains("email")) {
                        result.putOpt(field, user.opt(field));
                    }
                    break;
                case "name":
                case "first_name":
                    result.putOpt(field, user.opt(field));
                    break;
                case "picture":
                    if (user.has(field)) {
                        result.put(field, new JSONObject().put("data", new JSONObject().put("url", user.get(field))));
                    }
                    break;
                default:
                    return error(100, "(#100) Tried accessing nonexisting field (" + field + ") on node type (User)");
            }
        }
        return new GraphResponse(result, null, result.toString());
    }

    private static void addFields(List<String> fields, String list) {
        if (list == null) {
            return;
        }
        for (String field : list.split(",")) {
            field = field.trim();
            if (!field.isEmpty() && !fields.contains(field)) {
                fields.add(field);
            }
        }
    }

    private static GraphResponse error(int code, String message) {
        String raw = "{\"error\":{\"message\":" + JSONObject.quote(message)
            + ",\"type\":\"OAuthException\",\"code\":" + code + "}}";
        return new GraphResponse(null, new FacebookRequestError(code, message), raw);
    }
}
