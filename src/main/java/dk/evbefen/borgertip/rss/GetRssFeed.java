/*
 * Background task that builds an RssReader from its first parameter and logs each item's title,
 * description, image URL and link through Utils.log, passing no result on.
 */
package dk.evbefen.borgertip.rss;

import android.os.AsyncTask;
import android.util.Log;

import dk.evbefen.borgertip.Utils;

public class GetRssFeed extends AsyncTask<String,Void,Void> {
    @Override
    protected Void doInBackground(String... params) {
        try
        {
            // Needs at least one parameter; a call with none throws
            // ArrayIndexOutOfBoundsException, which the catch below logs like any parse failure.
            RssReader rssReader = new RssReader(params[0]);
            for( RssItem item : rssReader.getItems())
            {
                Utils.log("RSS TITLE: " + item.getTitle());
                Utils.log("RSS DESCRIPTION: " + item.getDescription());
                Utils.log("RSS IMAGE: " + item.getImageUrl());
                Utils.log("RSS LINK: " + item.getLink());
            }
        }catch (Exception e){
            Log.v("Error Parsing Data",e+"");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
