/*
 * Checks what a launch does: the tabs of the main screen, registering the device with the server,
 * and which category list ends up in local data when the server answers, fails, or fails on a
 * later start. Each test launches the host, waits for MainActivity, then reads DataAccess or the
 * server's record for the saved unique id.
 */
package dk.evbefen.borgertip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.stubserver.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartUpTest extends AppTestCase {

    /**
     * Collects each feature's Name so a category can be looked up by name alone.
     */
    private static List<String> names(ArrayList<FeatureInfo> features) {
        List<String> names = new ArrayList<>();
        for (FeatureInfo f : features) {
            names.add(f.Name);
        }
        return names;
    }

    @Test
    public void launcherOpensMainScreenWithEveryTab() {
        host.launch();
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        ViewPager pager = main.findViewById(R.id.pager);
        // Six pages are expected. Titles are compared upper-cased and only by membership, so page
        // order is not checked.
        assertEquals(6, pager.getAdapter().getCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        for (int section : new int[] {R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5, R.string.title_section6}) {
            assertTrue(titles.contains(main.getString(section).toUpperCase()));
        }
    }

    @Test
    public void startUpRegistersTheDeviceAndTakesTheServersCategories() {
        host.launch();
        host.waitFor(MainActivity.class, 20000);
        DataAccess da = new DataAccess();
        String uid = da.getSavedUniqueId();
        assertTrue(server.isRegistered(uid));
        // The token and the server's categories arrive after the main screen is up, so both are
        // waited for rather than read at once.
        assertTrue(host.until(() -> server.tokenOf(uid) != null, 10000));
        assertTrue(host.until(() -> names(da.getFeatures(1)).contains("Fra serveren"), 10000));
        // The stored customer version must match the server's, showing the server's data replaced
        // the bundled data.
        assertEquals(server.versionNumber(), da.getCustomerInfo().Version);
        assertNotNull(da.getAppConfig());
    }

    @Test
    public void startUpWithTheServerDownStillOpensMainScreenWithBundledCategories() {
        // With the server failing from the start, the category list must come from the app's
        // bundled data.
        server.setFailing(true);
        host.launch();
        host.waitFor(MainActivity.class, 20000);
        assertTrue(names(new DataAccess().getFeatures(1)).contains("Hul i vejen"));
    }

    /** A new start with the server down keeps the server's newer categories rather than the older bundled ones. */
    @Test
    public void restartWithTheServerDownKeepsTheServersNewerCategories() {
        host.launch();
        host.waitFor(MainActivity.class, 20000);
        DataAccess da = new DataAccess();
        assertTrue(host.until(() -> names(da.getFeatures(1)).contains("Fra serveren"), 10000));

        GlobalState.Upgraded = false; // a new process
        server.setFailing(true);
        // A new host with a failing server; da was created before the restart and reads what the
        // first run saved.
        host = new Host();
        host.launch();
        host.waitFor(MainActivity.class, 20000);
        assertTrue(names(da.getFeatures(1)).contains("Fra serveren"));
        assertEquals(server.versionNumber(), da.getCustomerInfo().Version);
    }
}
