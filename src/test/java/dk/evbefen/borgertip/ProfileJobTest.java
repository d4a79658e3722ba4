/*
 * Drives the profile tab of the main screen under Robolectric and checks what each save does to
 * the identity the server stores and to the locally saved settings. openProfile launches the host
 * and waits for MainActivity. showProfile then pages to index 2 and returns the view of the
 * resumed profile fragment, which each test fills through fill and fillProfile. save clicks the
 * save button, accepts the disclaimer if it appears, and returns the message of the next
 * non-progress AlertDialog, so tests can compare it with string resources. The main field is
 * shared by the helpers and must be set by openProfile before showProfile or disclaimer runs.
 */
package dk.evbefen.borgertip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.fragment.DisclaimerDialog;
import dk.evbefen.borgertip.fragment.ProfileFragment;
import dk.evbefen.borgertip.fragment.ProfileFvstFragment;
import dk.evbefen.borgertip.object.CustomerInfo;
import dk.evbefen.stubserver.Host;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ProfileJobTest extends AppTestCase {
    /**
     * Set by openProfile and re-read after a recreate, because recreate replaces the activity
     * instance; showProfile and disclaimer dereference it.
     */
    private MainActivity main;

    private View openProfile() {
        host.launch();
        main = host.waitFor(MainActivity.class, 20000);
        return showProfile();
    }

    private View showProfile() {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // The host is stepped after the page change and before the fragment manager is searched,
        // so the fragment search below sees the page just selected.
        host.step();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Both profile fragment classes are accepted because an extended user gets the address
            // variant. Requiring isResumed keeps a profile fragment that is held by the manager
            // but not resumed from being returned.
            if ((f instanceof ProfileFragment || f instanceof ProfileFvstFragment) && f.isResumed()) {
                return f.getView();
            }
        }
        // Reached when no resumed profile fragment exists after selecting page 2, which fails the
        // calling test at once instead of later on a null view.
        throw new AssertionError("no profile tab");
    }

    private static void fill(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * The last name is always filled with the same value, so callers vary only first name, phone,
     * email and code; passing an empty string clears that field.
     */
    private static void fillProfile(View root, String first, String phone, String email, String code) {
        fill(root, R.id.edit_first_name, first);
        fill(root, R.id.edit_last_name, "Jensen");
        fill(root, R.id.edit_phone, phone);
        fill(root, R.id.edit_email, email);
        fill(root, R.id.edit_code, code);
    }

    /**
     * The save id names a container, so the click goes to its first child rather than to the
     * container itself.
     */
    private static void clickSave(View root) {
        ((ViewGroup) root.findViewById(R.id.fab_save)).getChildAt(0).performClick();
    }

    /**
     * Returns null when no disclaimer is showing, which save and the repeat-save check use to tell
     * the already-accepted case apart. The host is stepped first so a dialog shown by the
     * preceding click is already in the manager.
     */
    private DialogFragment disclaimer() {
        host.step();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DisclaimerDialog");
    }

    /**
     * button is one of the DialogInterface.BUTTON_* constants; the cast requires the fragment's
     * dialog to be an AppCompat AlertDialog.
     */
    private static void answer(DialogFragment disclaimer, int button) {
        ((androidx.appcompat.app.AlertDialog) disclaimer.getDialog()).getButton(button).performClick();
    }

    /** Clicks save, accepts the disclaimer if it shows, and returns the message of the dialog that follows. */
    private String save(View root) {
        // The latest dialog before the click is remembered so the wait below does not mistake the
        // previous save's result dialog for this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        clickSave(root);
        DialogFragment disclaimer = disclaimer();
        if (disclaimer != null) {
            answer(disclaimer, DialogInterface.BUTTON_POSITIVE);
        }
        // Waits up to 15 seconds for a different AlertDialog; ProgressDialog is an AlertDialog
        // subclass, so it is skipped and the message read is the outcome, not the busy indicator.
        assertTrue(host.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && !(d instanceof ProgressDialog);
        }, 15000));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Identities on the server are looked up by this saved unique id.
     */
    private String uid() {
        return new DataAccess().getSavedUniqueId();
    }

    /** Disclaimer declined then accepted, identity stored with the map choice and standard dictionary; later saves skip it. */
    @Test
    public void profileIsSavedAfterTheDisclaimerIsAcceptedOnceWithTheMapChoice() {
        View root = openProfile();
        CheckBox map = root.findViewById(R.id.check_map_available);
        // The map option starts checked and is unchecked before saving, so the stored map setting
        // can be seen to follow the checkbox.
        assertTrue(map.isChecked());
        fillProfile(root, "Anna", "12345678", "anna@example.dk", "");
        map.setChecked(false);

        // The first attempt declines the disclaimer: nothing may be marked accepted and no
        // UpdateUserIdentity call may reach the server.
        clickSave(root);
        DialogFragment declined = disclaimer();
        assertNotNull(declined);
        answer(declined, DialogInterface.BUTTON_NEGATIVE);
        host.step();
        assertFalse(DisclaimerDialog.isDisclaimerAccepted());
        assertEquals(0, server.calls("UpdateUserIdentity"));

        // This time save accepts the disclaimer, so the success text comes back and the fields
        // arrive under the server's own key names.
        assertEquals(main.getString(R.string.update_text), save(root));
        assertTrue(DisclaimerDialog.isDisclaimerAccepted());
        Map<String, String> identity = server.identityOf(uid());
        assertEquals("Anna", identity.get("FirstName"));
        assertEquals("Jensen", identity.get("LastName"));
        assertEquals("12345678", identity.get("Phone"));
        assertEquals("anna@example.dk", identity.get("Email"));
        DataAccess da = new DataAccess();
        assertFalse(da.getIsMapEnabled());
        assertFalse(GlobalState.getInstance().isMapEnabled());
        // Without an employee code the standard dictionary is the selected one.
        assertEquals(da.getCustomerInfo().DataDictionaryStd, da.getSelectedDataDictionary());

        // Confirming the success dialog sends the pager back to its first page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        // On returning to the tab the saved values are shown. The next save raises no disclaimer,
        // so it uses clickSave and waits on the server's stored phone instead of calling save.
        root = showProfile();
        assertFalse(((CheckBox) root.findViewById(R.id.check_map_available)).isChecked());
        assertEquals("Anna", ((EditText) root.findViewById(R.id.edit_first_name)).getText().toString());
        fill(root, R.id.edit_phone, "87654321");
        clickSave(root);
        assertNull(disclaimer());
        assertTrue(host.until(() -> "87654321".equals(server.identityOf(uid()).get("Phone")), 15000));
    }

    /** A bad email or a wrong-length phone is refused (email checked first) and nothing is sent. */
    @Test
    public void invalidEmailOrPhoneIsRefusedBeforeSending() {
        View root = openProfile();
        String email = main.getString(R.string.error_text_email);
        String phone = main.getString(R.string.error_text_phone);
        // The phone is empty here, yet the email error is shown, because email is checked before
        // phone.
        fillProfile(root, "Anna", "", "anna@", "");
        assertEquals(email, save(root));
        // Nine digits are refused; the eight-digit number used in the other tests passes.
        fillProfile(root, "Anna", "123456789", "anna@example.dk", "");
        assertEquals(phone, save(root));
        // With both phone and email wrong the email message wins again, confirming the order of
        // the checks.
        fillProfile(root, "Anna", "123", "anna.example.dk", "");
        assertEquals(email, save(root));
        // None of the three refused saves reached the server, and no identity exists for the
        // device.
        assertEquals(0, server.calls("UpdateUserIdentity"));
        assertNull(server.identityOf(uid()));
    }

    /** A verified employee code selects the employee dictionary, also after a restart; a wrong one is refused, an empty one goes back to standard. */
    @Test
    public void employeeCodeSelectsTheEmployeeCategoriesAndAWrongCodeIsRefused() {
        View root = openProfile();
        // The code field is shown for an ordinary user.
        assertEquals(View.VISIBLE, root.findViewById(R.id.container_code).getVisibility());
        DataAccess da = new DataAccess();
        CustomerInfo customer = da.getCustomerInfo();

        // Code 1234 is accepted, stored on the server and switches the selection to the employee
        // dictionary.
        fillProfile(root, "Anna", "12345678", "anna@example.dk", "1234");
        assertEquals(main.getString(R.string.update_text), save(root));
        assertEquals("1234", server.identityOf(uid()).get("Code"));
        assertEquals(customer.DataDictionaryAdm, da.getSelectedDataDictionary());

        // A refused code keeps the earlier state: the call count stays at 1 and the stored code
        // and the dictionary are unchanged.
        fill(root, R.id.edit_code, "5555");
        assertEquals(main.getString(R.string.error_text_code), save(root));
        assertEquals(1, server.calls("UpdateUserIdentity"));
        assertEquals("1234", server.identityOf(uid()).get("Code"));
        assertEquals(customer.DataDictionaryAdm, da.getSelectedDataDictionary());

        GlobalState.Upgraded = false; // a new process keeps the saved code's employee dictionary
        // A new host stands for the next start; openProfile launches it and the dictionary chosen
        // by the saved code must still be selected.
        host = new Host();
        root = openProfile();
        assertEquals(customer.DataDictionaryAdm, da.getSelectedDataDictionary());

        // Clearing the code sends an empty Code and selects the standard dictionary again.
        fill(root, R.id.edit_code, "");
        assertEquals(main.getString(R.string.update_text), save(root));
        assertEquals("", server.identityOf(uid()).get("Code"));
        assertEquals(customer.DataDictionaryStd, da.getSelectedDataDictionary());
    }

    /** The server's refusal text is shown as is; a failing server gives the general save error. */
    @Test
    public void serverRefusalShowsTheServersTextAndAFailureTheGeneralError() {
        View root = openProfile();
        // With an empty first name the save still reaches the server, and the server's refusal
        // text is shown unchanged.
        fillProfile(root, "", "12345678", "anna@example.dk", "");
        assertEquals("Fornavn skal udfyldes.", save(root));
        assertNull(server.identityOf(uid()));

        fillProfile(root, "Anna", "12345678", "anna@example.dk", "");
        // With the server failing, the general save error is shown and still no identity is
        // stored.
        server.setFailing(true);
        assertEquals(main.getString(R.string.error_text_save), save(root));
        assertNull(server.identityOf(uid()));
    }

    /** An extended user gets the address profile: each of its 8 fields is required, a complete form stores the address and an accepted code selects the employee dictionary; an unsaved edit survives leaving the tab, and a refused save leaves no progress dialog after the screen is recreated. */
    @Test
    public void extendedUserGetsTheProfileWithRequiredAddressFields() {
        // An extended user gets the profile variant that has the street field.
        server.setExtendedUser(true);
        View root = openProfile();
        assertNotNull(root.findViewById(R.id.edit_street_name));
        int[] fields = {R.id.edit_first_name, R.id.edit_last_name, R.id.edit_street_name, R.id.edit_house_no,
                R.id.edit_district, R.id.edit_city, R.id.edit_phone, R.id.edit_email};
        String[] valid = {"Anna", "Jensen", "Vestergade", "12", "8000", "Aarhus", "12345678", "anna@example.dk"};
        int[] errors = {R.string.error_text_firstname, R.string.error_text_lastname, R.string.error_text_street,
                R.string.error_text_housenumber, R.string.error_text_zipcode, R.string.error_text_city,
                R.string.error_text_phone, R.string.error_text_email};
        // Each round blanks one field and fills the rest, so the expected message is
        // errors[missing]; fields, valid and errors must stay in the same order.
        for (int missing = 0; missing < fields.length; missing++) {
            for (int i = 0; i < fields.length; i++) {
                fill(root, fields[i], i == missing ? "" : valid[i]);
            }
            assertEquals(main.getString(errors[missing]), save(root));
        }
        assertEquals(0, server.calls("UpdateUserIdentity"));

        // The last round blanked email (index 7), so refilling just that field completes the form.
        fill(root, R.id.edit_email, valid[7]);
        assertEquals(main.getString(R.string.update_text), save(root));
        Map<String, String> identity = server.identityOf(uid());
        assertEquals("Vestergade", identity.get("VejNavn"));
        assertEquals("12", identity.get("HusNr"));
        assertEquals("8000", identity.get("PostNr"));
        assertEquals("Aarhus", identity.get("City"));
        assertEquals("12345678", identity.get("Phone"));

        // On the address profile an accepted code also selects the employee dictionary.
        fill(root, R.id.edit_code, "1234");
        assertEquals(main.getString(R.string.update_text), save(root));
        assertEquals("1234", server.identityOf(uid()).get("Code"));
        DataAccess da = new DataAccess();
        assertEquals(da.getCustomerInfo().DataDictionaryAdm, da.getSelectedDataDictionary());

        // An unsaved city edit must survive moving to page 0 and back.
        fill(root, R.id.edit_city, "Odense");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        host.step();
        root = showProfile();
        assertEquals("Odense", ((EditText) root.findViewById(R.id.edit_city)).getText().toString());

        // A refused save followed by recreate must leave no progress dialog showing on the new
        // activity.
        fill(root, R.id.edit_city, "");
        assertEquals(main.getString(R.string.error_text_city), save(root));
        main.recreate();
        host.step();
        main = host.waitFor(MainActivity.class, 5000);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }
}
