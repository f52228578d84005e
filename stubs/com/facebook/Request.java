/*
 * Stand-in for the Facebook SDK 3.x Request (a sign-in service, not rebuilt here). It answers on
 * the main looper from the session's signed-in account, with just the fields named in "fields";
 * a session that is not open gets a Response with an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final GraphUserCallback userCallback;
    private final GraphUserListCallback listCallback;
    private final Bundle parameters = new Bundle();

    private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback listCallback) {
        this.session = session;
        this.userCallback = userCallback;
        this.listCallback = listCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    /**
     * Returns nothing, where the real method returns the RequestAsyncTask it starts; here all the
     * requests run one after another in a single task posted to the main looper.
     */
    public static void executeBatchAsync(final Request... requests) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (Request request : requests) {
                    request.execute();
                }
            }
        });
    }

    /**
     * Answers from the account JSON that the session holds and does not query the Graph API, so no
     * network request is made; friends come from that account's friends array.
     */
    private void execute() {
        JSONObject account = session == null ? null : session.getAccount();
        Response response = new Response(account == null ? new FacebookException("Session is not open.") : null);
        String[] fields = parameters.getString("fields", "id").split(",");
        if (userCallback != null) {
            userCallback.onCompleted(account == null ? null : new GraphUser(select(account, fields)), response);
            return;
        }
        List<GraphUser> friends = new ArrayList<GraphUser>();
        JSONArray list = account == null ? null : account.optJSONArray("friends");
        for (int i = 0; list != null && i < list.length(); i++) {
            friends.add(new GraphUser(select(list.optJSONObject(i), fields)));
        }
        listCallback.onCompleted(friends, response);
    }

    private static JSONObject select(JSONObject from, String[] fields) {
        JSONObject selected = new JSONObject();
        try {
            for (String field : fields) {
                selected.putOpt(field, from.opt(field));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return selected;
    }
}
