/*
 * Stand-in for com.twitter.sdk.android.tweetui.TweetTimelineListAdapter (tweet-timeline SDK, not
 * served by any registry). A ListView adapter over a UserTimeline: the constructor starts loading
 * the timeline on a background thread; the tweets are then handed to the main thread and shown
 * (notifyDataSetChanged). Each row is built in code: screen name and date, then the text.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TweetTimelineListAdapter extends BaseAdapter {

    private static final String TAG = "TweetTimelineAdapter";

    private final Context context;
    private final UserTimeline timeline;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<UserTimeline.Tweet> tweets = Collections.emptyList();

    public TweetTimelineListAdapter(Context context, UserTimeline timeline) {
        if (timeline == null) {
            throw new IllegalArgumentException("timeline must not be null");
        }
        this.context = context;
        this.timeline = timeline;
        load();
    }

    private void load() {
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<UserTimeline.Tweet> loaded = timeline.load();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tweets = new ArrayList<>(loaded);
                            notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "could not load the timeline of " + timeline.getScreenName(), e);
                }
            }
        }, "timeline-" + timeline.getScreenName());
        loader.setDaemon(true);
        loader.start();
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Object getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews row;
        View view = convertView;
        if (view == null || !(view.getTag() instanceof RowViews)) {
            Context ctx = parent != null ? parent.getContext() : context;
            row = new RowViews(ctx);
            view = row.root;
            view.setTag(row);
        } else {
            row = (RowViews) view.getTag();
        }
        UserTimeline.Tweet tweet = tweets.get(position);
        String name = tweet.screenName.isEmpty() ? timeline.getScreenName() : tweet.screenName;
        row.header.setText("@" + name + " \u00b7 " + formatDate(tweet.createdAt));
        row.text.setText(tweet.text);
        return view;
    }

    private static String formatDate(String createdAt) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        in.setLenient(false);
        try {
            Date date = in.parse(createdAt);
            return new SimpleDateFormat("d. MMM yyyy HH:mm", new Locale("da", "DK")).format(date);
        } catch (ParseException e) {
            return createdAt;
        }
    }

    private static final class RowViews {
        final LinearLayout root;
        final TextView header;
        final TextView text;

        RowViews(Context ctx) {
            int pad = dp(ctx, 12);
            root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad);

            header = new TextView(ctx);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            text = new TextView(ctx);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setPadding(0, dp(ctx, 4), 0, 0);

            root.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(text, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private static int dp(Context ctx, int value) {
            return Math.round(value * ctx.getResources().getDisplayMetrics().density);
        }
    }
}
