/*
 * Tests the own profile form and the collected contacts on a freshly started app. startTheApp runs
 * the server and the app before each test; stopServer stops the server and resets the UserManager
 * singleton afterwards. openAlpha opens the first exhibitor of the Exhibitors list. fillProfile
 * fills the profile form, checks that saving stays disabled until a birthday is picked, and
 * returns the save button. The phone tests reach the profile from the exhibitor's contact form, or
 * add, search, open and delete a contact. The tablet test reaches the profile as a tab of the
 * contacts screen.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.manager.ContactsManager;
import com.misalia.messe.manager.UserManager;
import com.misalia.messe.ui.ContactPersonDetailsFragment;
import com.misalia.messe.ui.ContactsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The own profile and the collected contacts, reached from the contact form of exhibitor Alpha
 * ("save my data") and from the drawer item Contacts. The app has no control that adds a contact,
 * so the test hands one of Alpha's contact persons to ContactsManager.checkAddContact, as
 * ContactPersonAdapter.addContact would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileAndContactsTest {

    /**
     * Started in startTheApp and used by every test and helper for lookups.
     */
    private Activity dashboard;

    @Before
    public void startTheApp() throws Exception {
        // The server is started before the app so it is already running when AppDriver.start
        // launches the app.
        AppDriver.startServer();
        dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
        // The singleton outlives the test's preferences.
        UserManager.getInstance().reset();
    }

    @Test
    public void theSavedProfileFillsTheContactForm() {
        openAlpha();
        // Opens the exhibitor's contact form, whose save toggle then leads to the profile form
        // that fillProfile fills.
        AppDriver.shown(dashboard, R.id.contactForm).performClick();
        AppDriver.run(500);
        AppDriver.shown(dashboard, R.id.SaveFormDataToggle).performClick();
        AppDriver.run(500);
        // fillProfile has already checked that save is enabled; the click stores the profile.
        fillProfile().performClick();
        AppDriver.shot(dashboard, "profile", "saved");

        // Back returns to the contact form, which must now show the saved name and company.
        dashboard.onBackPressed();
        AppDriver.run(500);
        // The name field joins the first name and last name from the profile with a space.
        assertEquals("Max Muster", ((EditText) AppDriver.shown(dashboard, R.id.exhibitorContactName)).getText().toString());
        assertEquals("Muster AG", ((EditText) AppDriver.shown(dashboard, R.id.exhibitorContactCompany)).getText().toString());
    }

    @Test
    public void aCollectedContactIsListedFoundOpenedAndDeleted() {
        openAlpha();
        // Index 1 is the second contact person of the exhibitor that openAlpha opened, so that
        // exhibitor needs at least two.
        ContactsManager.getInstance().checkAddContact(MesseLeipzigApp.getInstance().exhibitor.getContactPersons().get(1), dashboard);
        // checkAddContact asks for confirmation in a dialog; its positive button is pressed next.
        AppDriver.run(300);
        ((AlertDialog) AppDriver.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.openDrawerItem(dashboard, "Contacts");
        assertTrue(AppDriver.screen((FragmentActivity) dashboard) instanceof ContactsFragment);
        StickyListHeadersListView contacts = (StickyListHeadersListView) AppDriver.shown(dashboard, R.id.list);
        // Exactly the one contact just added is listed.
        assertEquals(1, contacts.getCount());
        EditText search = (EditText) AppDriver.shown(dashboard, R.id.inputSearch);
        // A query matching no contact empties the filtered list; the query that follows brings the
        // single contact back.
        search.setText("zz");
        AppDriver.run(300);
        assertEquals(0, contacts.getCount());
        search.setText("Eva");
        AppDriver.run(300);
        assertEquals(1, contacts.getCount());
        AppDriver.shot(dashboard, "profile", "contacts");

        // Item clicks go to the ListView wrapped by the sticky-header view, where position 0 is
        // the only contact.
        contacts.getWrappedList().performItemClick(null, 0, 0);
        AppDriver.run(500);
        assertTrue(AppDriver.screen((FragmentActivity) dashboard) instanceof ContactPersonDetailsFragment);
        dashboard.onBackPressed();
        AppDriver.run(500);
        // The views are looked up again after back, because the list screen may have been built
        // anew.
        search = (EditText) AppDriver.shown(dashboard, R.id.inputSearch);
        // The search is cleared first so the contact is listed again before it is deleted.
        search.setText("");
        AppDriver.run(300);
        contacts = (StickyListHeadersListView) AppDriver.shown(dashboard, R.id.list);
        // The long-click listener is called directly, as a long press would call it; it opens a
        // delete confirmation dialog.
        contacts.getWrappedList().getOnItemLongClickListener().onItemLongClick(contacts.getWrappedList(), null, 0, 0);
        AppDriver.run(300);
        ((AlertDialog) AppDriver.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(300);
        // Both the list and ContactsManager are empty, so the delete reached the stored contacts
        // and not only the view.
        assertEquals(0, contacts.getCount());
        assertTrue(ContactsManager.getInstance().getContacts().isEmpty());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onTheTabletTheDrawerOpensTheContactsInTheRightPaneAndTheProfileSaves() {
        AppDriver.openDrawerItem(dashboard, "Contacts");
        assertTrue(AppDriver.screen((FragmentActivity) dashboard) instanceof ContactsFragment);
        ((TabHost) AppDriver.shown(dashboard, android.R.id.tabhost)).setCurrentTab(2);
        // Tab index 2, the third tab, holds the profile form on the tablet; fillProfile then finds
        // its fields there.
        AppDriver.run(500);
        fillProfile().performClick();
        AppDriver.shot(dashboard, "profile", "tablet-saved");
        // Reading the company from UserManager shows that saving reached the stored profile.
        assertEquals("Muster AG", UserManager.getInstance().getCompany());
    }

    private void openAlpha() {
        AppDriver.openDrawerItem(dashboard, "Exhibitors");
        ((StickyListHeadersListView) AppDriver.shown(dashboard, R.id.list)).getWrappedList().performItemClick(null, 0, 0);
        // A longer wait gives the exhibitor details time to load before the test goes on.
        AppDriver.run(1500);
    }

    /** Fills every field of My profile, the birthday from the picker, and returns its save button. */
    private View fillProfile() {
        ((Spinner) AppDriver.shown(dashboard, R.id.myProfilSalutation)).setSelection(2);
        // Every one of these fields gets a placeholder value, so only the name, company, mail and
        // birthday fields below carry values the tests check.
        int[] fields = {R.id.myProfilPosition, R.id.myProfilStreet, R.id.myProfilPostalCode, R.id.myProfilCity,
                R.id.myProfilCountry, R.id.myProfilMobilePhone, R.id.myProfilPhone, R.id.myProfilFax, R.id.myProfilWeb};
        for (int field : fields) {
            ((EditText) AppDriver.shown(dashboard, field)).setText("x");
        }
        ((EditText) AppDriver.shown(dashboard, R.id.myProfilFirstName)).setText("Max");
        ((EditText) AppDriver.shown(dashboard, R.id.myProfilName)).setText("Muster");
        ((EditText) AppDriver.shown(dashboard, R.id.myProfilCompany)).setText("Muster AG");
        ((EditText) AppDriver.shown(dashboard, R.id.myProfilMail)).setText("max@example.org");
        AppDriver.run(300);
        View save = AppDriver.shown(dashboard, R.id.createProfil);
        // With every text field filled but no birthday yet, save must still be disabled.
        assertFalse(save.isEnabled());
        AppDriver.shown(dashboard, R.id.myProfilBirthday).performClick();
        AppDriver.run(300);
        // Accepting the picker with its preselected date sets the birthday.
        AppDriver.dialog().findViewById(R.id.buttonAccept).performClick();
        AppDriver.run(300);
        // The birthday alone made the difference, so save is now enabled.
        assertTrue(save.isEnabled());
        return save;
    }
}
