/*
 * Shows help topics built from two parallel string-array resources, one of headers and one of HTML
 * bodies, with one options-menu item per topic. The current topic lives in
 * GlobalState.CurrentHelpInfo. onCreate sets it to the first topic, and a menu pick replaces it.
 * getHelpStrings turns it into the title text and the WebView page, both in onResume and after
 * each pick.
 */
package dk.evbefen.borgertip.activity;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.object.HelpInfo;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity {
//region Variable declaration

    private WebView mTextHelp;
    private TextView mTextHelpTitle;
    private Toolbar mToolbar;

    private ArrayList<HelpInfo> mHelpItems;

    //endregion

    //region Activity overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);

        mHelpItems = new ArrayList<>();
        mTextHelpTitle = (TextView) findViewById(R.id.text_help_title);
        mTextHelp = (WebView) findViewById(R.id.text_help);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        mHelpItems.clear();
        String[] hitems = getResources().getStringArray(R.array.help_array_header);
        String[] hitems_text = getResources().getStringArray(R.array.help_array_text);

        // Both arrays are read by the same index, so the text array needs at least as many entries
        // as the header array. Topic ids start at 1.
        for(int i = 0; i < hitems.length; i++){
            mHelpItems.add(new HelpInfo(i + 1, hitems[i], hitems_text[i]));
        }

        // Set default help text
        GlobalState.CurrentHelpInfo = mHelpItems.get(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        mTextHelpTitle.setText(getHelpStrings("title"));
        mTextHelp.loadData(getHelpStrings("content"), "text/html; charset=UTF-8", null);
    }

    /**
     * For "title" it returns the current topic's title. Any other type returns the body, with
     * [XXX] replaced by "versionName (versionCode)" and the result wrapped in a padded div.
     */
    private String getHelpStrings(String type) {
        String res = "";

        if (type.equals("title"))
            res = GlobalState.CurrentHelpInfo.Title;
        else {
            res = GlobalState.CurrentHelpInfo.Tekst;

            //replace the placeholder with the current app version
            if (res.contains("[XXX]")) {
                PackageInfo pinfo;
                try {
                    pinfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                    String version = pinfo.versionName + " (" + pinfo.versionCode + ")";

                    res = res.replace("[XXX]", version);
                } catch (PackageManager.NameNotFoundException e) {
                    Utils.log(e.toString());
                    // If the package can't be looked up, the placeholder still gets replaced, so
                    // [XXX] never shows on screen.
                    res = res.replace("[XXX]", "(not found)");
                }
            }
            res = "<div style='padding:1px 8px'>" + res + "</div>";
        }

        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < mHelpItems.size(); i++) {
            // Item ids are index + 1, so onOptionsItemSelected maps back with id - 1. For example,
            // the third topic has id 3 and reads mHelpItems.get(2).
            menu.add(0, i + 1, i, mHelpItems.get(i).Title);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
        } else {
            // Any id other than home is taken as a topic id. The title and page are redrawn at
            // once, without waiting for onResume.
            GlobalState.CurrentHelpInfo = mHelpItems.get(id - 1);

            mTextHelpTitle.setText(getHelpStrings("title"));
            mTextHelp.loadData(getHelpStrings("content"), "text/html; charset=UTF-8", null);
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion
}
