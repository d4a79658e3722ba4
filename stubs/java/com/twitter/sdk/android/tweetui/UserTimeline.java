/*
 * Stand-in for com.twitter.sdk.android.tweetui.UserTimeline (tweet-timeline SDK, not served by
 * any registry). A user's timeline, read from the timeline service:
 *   GET http://timeline.service.example/timeline?screen_name=<name>
 * which answers a JSON array [{"id":long,"text":"...","created_at":"yyyy-MM-dd HH:mm:ss",
 * "screen_name":"..."}], newest first. Built with new UserTimeline.Builder().screenName(name).build().
 */
package com.twitter.sdk.android.tweetui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

public class UserTimeline {

    private final String screenName;

    UserTimeline(String screenName) {
        this.screenName = screenName;
    }

    /** Fetches the timeline; blocking, so call it off the main thread. */
    JSONArray load() throws IOException, JSONException {
        URL url = new URL("http://timeline.service.example/timeline?screen_name=" + URLEncoder.encode(screenName, "UTF-8"));
        try (InputStream in = url.openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static class Builder {

        private String screenName;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName);
        }
    }
}
