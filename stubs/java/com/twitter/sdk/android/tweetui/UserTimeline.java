/*
 * Stand-in for com.twitter.sdk.android.tweetui.UserTimeline (tweet-timeline SDK, not served by
 * any registry). A user's timeline, read from the timeline service:
 *   GET http://timeline.service.example/timeline?screen_name=<name>
 * which answers a JSON array [{"id":long,"text":"...","created_at":"yyyy-MM-dd HH:mm:ss",
 * "screen_name":"..."}]. Built with new UserTimeline.Builder().screenName(name).build().
 */
package com.twitter.sdk.android.tweetui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UserTimeline {

    static final String SERVICE_URL = "http://timeline.service.example/timeline";
    private static final int TIMEOUT_MS = 15000;

    private final String screenName;

    UserTimeline(String screenName) {
        this.screenName = screenName;
    }

    String getScreenName() {
        return screenName;
    }

    /** Fetches the timeline; blocking, so call it off the main thread. */
    List<Tweet> load() throws IOException {
        URL url = new URL(SERVICE_URL + "?screen_name=" + URLEncoder.encode(screenName, "UTF-8").replace("+", "%20"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("timeline service answered HTTP " + code);
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            return parse(body);
        } finally {
            connection.disconnect();
        }
    }

    static List<Tweet> parse(String body) throws IOException {
        try {
            JSONArray array = new JSONArray(body);
            List<Tweet> tweets = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                tweets.add(new Tweet(
                        o.optLong("id", 0L),
                        o.optString("text", ""),
                        o.optString("created_at", ""),
                        o.optString("screen_name", "")));
            }
            return tweets;
        } catch (JSONException e) {
            throw new IOException("timeline reply is not a JSON array of tweets", e);
        }
    }

    /** One tweet of the timeline. */
    static final class Tweet {
        final long id;
        final String text;
        final String createdAt;
        final String screenName;

        Tweet(long id, String text, String createdAt, String screenName) {
            this.id = id;
            this.text = text;
            this.createdAt = createdAt;
            this.screenName = screenName;
        }
    }

    public static class Builder {

        private String screenName;

        public Builder() {
        }

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public UserTimeline build() {
            String name = screenName == null ? "" : screenName.trim();
            if (name.startsWith("@")) {
                name = name.substring(1);
            }
            if (name.isEmpty()) {
                throw new IllegalStateException("screen name must be set");
            }
            return new UserTimeline(name);
        }
    }
}
