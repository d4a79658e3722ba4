/*
 * Robolectric tests drive the main screen's pager tabs and the help screen through the host, and
 * compare what the fragments show with the StubServer's seeded data. openTab launches the app,
 * moves the pager and returns the resumed fragment's view. text and row flatten list rows into
 * newline-joined strings so they can be compared exactly. The RSS and Twitter tests then add items
 * on the server, press the sync button inside the fragment and wait until the list grows.
 */
package dk.evbefen.borgertip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.evbefen.borgertip.activity.HelpActivity;
import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.fragment.InfoFragment;
import dk.evbefen.borgertip.fragment.RssFragment;
import dk.evbefen.borgertip.fragment.TwitterFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class InfoTabsJobTest extends AppTestCase {
    private MainActivity main;

    private View openTab(int page, Class<? extends Fragment> type) {
        host.launch();
        main = host.waitFor(MainActivity.class, 20000);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        // One host step lets the pager attach and resume the page's fragment before the fragment
        // list is searched.
        host.step();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a resumed fragment of the requested type counts, so an instance that was
            // created but not resumed is skipped; the first match wins.
            if (type.isInstance(f) && f.isResumed()) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on page " + page);
    }

    /** The texts of a view's text views, one a line. */
    private static String text(View v) {
        // A text view yields its text plus a newline, so a row holding only the title "Tak for
        // 1000 tip" becomes "Tak for 1000 tip\n", which is the form the RSS assertions compare.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof check sits in the loop condition, so a view that is neither a text view
        // nor a group adds nothing; children are visited in order, depth first.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String row(ListView list, int position) {
        // Asks the adapter for a fresh row view with nothing to reuse, so the text reflects the
        // adapter's item at that position even when the row is off screen.
        return text(list.getAdapter().getView(position, null, list));
    }

    private static String title(View root) {
        return ((TextView) root.findViewById(R.id.text_help_title)).getText().toString();
    }

    private static void clickSync(View root) {
        ((ViewGroup) root.findViewById(R.id.fab_sync)).getChildAt(0).performClick();
    }

    /** Help opens on the first topic; its menu lists every topic and the last one shows with the version filled in. */
    @Test
    public void helpShowsTheFirstTopicAndSwitchesTopicFromItsMenu() {
        host.launch();
        main = host.waitFor(MainActivity.class, 20000);
        shadowOf(main).clickMenuItem(R.id.action_help);
        HelpActivity help = host.waitFor(HelpActivity.class, 5000);
        String[] headers = help.getResources().getStringArray(R.array.help_array_header);
        String[] texts = help.getResources().getStringArray(R.array.help_array_text);
        WebView page = help.findViewById(R.id.text_help);
        // The title and the loaded page both start at index 0 of the two parallel string arrays.
        assertEquals(headers[0], ((TextView) help.findViewById(R.id.text_help_title)).getText().toString());
        assertTrue(shadowOf(page).getLastLoadData().data.contains(texts[0]));

        Menu menu = ((Toolbar) help.findViewById(R.id.app_bar)).getMenu();
        int last = headers.length - 1;
        assertEquals(headers.length, menu.size());
        assertEquals(headers[last], menu.getItem(last).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(last).getItemId(), 0);
        assertEquals(headers[last], ((TextView) help.findViewById(R.id.text_help_title)).getText().toString());
        String about = shadowOf(page).getLastLoadData().data;
        // The raw last help text contains "[XXX]"; the loaded page does not, and contains "version
        // 1.0 (1)" in its place.
        assertTrue(texts[texts.length - 1].contains("[XXX]"));
        assertFalse(about.contains("[XXX]"));
        assertTrue(about.contains("version 1.0 (1)"));
    }

    /** The Info tab's web view loads the stored customer link. */
    @Test
    public void infoTabShowsTheCustomersPage() {
        View root = openTab(4, InfoFragment.class);
        String link = new DataAccess().getCustomerInfo().Link;
        assertEquals("http://feeds.service.example/info.html", link);
        assertEquals(link, shadowOf((WebView) root.findViewById(R.id.web_info)).getLastLoadedUrl());
    }

    /** The feed's items are listed in order; an http or https link is sent out as a view intent, one without a scheme is refused; a refresh's items reach the list with its notice. */
    @Test
    public void rssTabListsTheFeedAndOpensAnItemsLink() throws Exception {
        // Both items are added before the tab opens, so the first load already includes them after
        // the seeded items: four seeded rows at 0 to 3, these two at 4 and 5, six in all.
        server.addRssItem("Nyt fra borgerservice", "www.kommune.example/nyt");
        server.addRssItem("Sikker side", "https://feeds.service.example/info.html#sikker");
        View root = openTab(5, RssFragment.class);
        ListView list = root.findViewById(R.id.list_tips);
        assertTrue(host.until(() -> list.getAdapter().getCount() == 6, 15000));
        assertEquals(main.getString(R.string.rss_page_title), title(root));
        assertEquals("Vejarbejde p\u00e5 Vesterbrogade\n", row(list, 0));
        assertEquals("Tak for 1000 tip\n", row(list, 3));
        assertEquals("Nyt fra borgerservice\n", row(list, 4));

        // Row 1 is a seeded item whose http link goes out as a view intent, and the host records
        // it as the last outside intent.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        host.step();
        Intent open = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://feeds.service.example/info.html#app", open.getDataString());

        // The count taken before tapping row 4 shows that a link without a scheme sends nothing;
        // instead a toast shows the link on a second line.
        int opened = host.outside.size();
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 0);
        host.step();
        assertEquals(opened, host.outside.size());
        assertEquals("Ugyldig link:\nwww.kommune.example/nyt", ShadowToast.getTextOfLatestToast());

        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 0);
        host.step();
        assertEquals("https://feeds.service.example/info.html#sikker", host.outside.get(host.outside.size() - 1).getDataString());

        server.addRssItem("Endnu et tip", "http://feeds.service.example/info.html#mere");
        // Records how many RSS fetches the server has seen, so the loop below can tell when sync
        // has started a new one.
        int fetched = server.calls("rss");
        clickSync(root);
        // Waits at most 300 × 10 ms = 3 s for the new fetch, then 300 ms more for its result to be
        // applied.
        for (int i = 0; i < 300 && server.calls("rss") == fetched; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        // A list view's own count differs from its adapter's only when the adapter changed without
        // notifying the list, so this checks that refreshed items arrive together with the notice.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        assertTrue(host.until(() -> list.getAdapter().getCount() == 7, 15000));
    }

    /** The title names the user, its tweets show newest first, and refresh brings a newly added tweet on top. */
    @Test
    public void twitterTabListsTheUsersTimelineNewestFirstAndRefreshes() {
        View root = openTab(3, TwitterFragment.class);
        ListView list = root.findViewById(R.id.list_tweets);
        assertEquals(main.getString(R.string.twitter_info_title) + "kommunen", title(root));
        // The adapter may still be null before the first timeline arrives, hence the null check.
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5, 15000));
        assertTrue(row(list, 0).contains("Ny version af appen er klar med kort over dine tip."));
        assertTrue(row(list, 4).contains("Vi har lappet 40 huller i vejene i denne uge."));

        // The refresh must install a new adapter, so the old one is kept for an identity
        // comparison.
        ListAdapter before = list.getAdapter();
        server.addTweet("kommunen", "Vejen er ryddet igen.");
        clickSync(root);
        assertTrue(host.until(() -> list.getAdapter() != before && list.getAdapter().getCount() == 6, 15000));
        assertTrue(row(list, 0).contains("Vejen er ryddet igen."));
    }
}
