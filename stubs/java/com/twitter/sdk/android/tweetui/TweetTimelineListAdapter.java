/*
 * Stand-in for com.twitter.sdk.android.tweetui.TweetTimelineListAdapter (tweet-timeline SDK, not
 * served by any registry). A ListView adapter over a UserTimeline: the constructor loads the
 * timeline on a background thread and shows the tweets on the main thread. Each row is a text
 * built in code: screen name and date, then the tweet.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TweetTimelineListAdapter extends BaseAdapter {

    private JSONArray tweets = new JSONArray();

    public TweetTimelineListAdapter(Context context, final UserTimeline timeline) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    final JSONArray loaded = timeline.load();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            tweets = loaded;
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    Log.w("TweetTimelineAdapter", "could not load the timeline", e);
                }
            }
        }.start();
    }

    @Override
    public int getCount() {
        return tweets.length();
    }

    @Override
    public Object getItem(int position) {
        return tweets.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.optJSONObject(position).optLong("id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        int padding = Math.round(12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        JSONObject tweet = tweets.optJSONObject(position);
        row.setText("@" + tweet.optString("screen_name") + " · " + tweet.optString("created_at") + "\n" + tweet.optString("text"));
        return row;
    }
}
