/*
 * Runs the contact form of the first exhibitor's details through AppDriver, on a phone screen and
 * on a tablet configuration. Before each test the server is started, the app is opened on the
 * sample fair, and the first exhibitor row is clicked. After each test the server is stopped and
 * the UserManager singleton is reset. Both tests fill the form with fill and read the outgoing
 * mail with sent. sent pops the next started activity from the application's shadow, so each call
 * consumes one started intent and the order in which activities start matters.
 */
package com.misalia.messe.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.AppDriver;
import com.misalia.messe.manager.ContactRequestManager;
import com.misalia.messe.manager.UserManager;
import com.misalia.messe.ui.ContactsFragment;
import com.misalia.messe.ui.ExhibitorContactSentFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A contact request to exhibitor Alpha (id 1, info@alpha.example) from its details: the form
 * (phone screen, tablet dialog whose "save my data" opens My profile), the mail, the stored
 * request and its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactRequestTest {

    /**
     * The activity that AppDriver.start returns, opened fresh by openAlpha for every test and used
     * by both tests to find views and the current screen.
     */
    private Activity dashboard;

    @Before
    public void openAlpha() throws Exception {
        AppDriver.startServer();
        dashboard = AppDriver.start(null, "Machines Fair 2027", true, null);
        AppDriver.openDrawerItem(dashboard, "Exhibitors");
        ((StickyListHeadersListView) AppDriver.shown(dashboard, R.id.list)).getWrappedList().performItemClick(null, 0, 0);
        // Gives the details 1500 ms through AppDriver.run before any test looks for the
        // contactForm button.
        AppDriver.run(1500);
    }

    @After
    public void stopServer() {
        AppDriver.stopServer();
        // The singleton outlives the test's preferences.
        UserManager.getInstance().reset();
    }

    @Test
    public void theFormRefusesAnEmptyCompanySendsAFilledOneAndTheStoredRequestCanBeDeleted() {
        AppDriver.shown(dashboard, R.id.contactForm).performClick();
        AppDriver.run(500);
        // fill leaves the company empty here, so the send button has to stay disabled. Typing only
        // a company afterwards enables it, which shows that the company field gates sending on
        // this form.
        View send = fill(dashboard.getWindow().getDecorView(), "");
        assertFalse(send.isEnabled());
        ((EditText) AppDriver.shown(dashboard, R.id.exhibitorContactCompany)).setText("Muster AG");
        assertTrue(send.isEnabled());
        AppDriver.shot(dashboard, "contact-request", "form");
        send.performClick();
        AppDriver.run(500);

        // The next started activity has to be the chooser from the send click. Any other activity
        // started in between would be taken instead, and the unwrap in sent would fail.
        Intent mail = sent();
        assertArrayEquals(new String[] {"info@alpha.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(dashboard.getString(R.string.ExhibitorContact_Subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Salutation index 2 ("Mr") and the name typed by fill together make the first line of the
        // mail body.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Mr Max Muster\n"));
        // The request is stored under exhibitor id 1 and keeps the company typed just before
        // sending.
        assertEquals("Muster AG", ContactRequestManager.getInstance().getContactRequest(1).getSenderCompany());
        assertTrue(AppDriver.screen((FragmentActivity) dashboard) instanceof ExhibitorContactSentFragment);
        AppDriver.shot(dashboard, "contact-request", "sent");

        AppDriver.shown(dashboard, R.id.exhibitorContact_Sent_AddToCalendar).performClick();
        // After the mail chooser, the next started activity is the calendar edit intent, whose
        // title is the exhibitor's name.
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Alpha Machines Ltd", calendar.getStringExtra("title"));

        AppDriver.shown(dashboard, R.id.deleteRequest).performClick();
        AppDriver.run(300);
        ((AlertDialog) AppDriver.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(500);
        assertNull(ContactRequestManager.getInstance().getContactRequest(1));
        assertTrue(AppDriver.shown(dashboard, R.id.contactForm) != null);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theTabletDialogKeepsTheProfileNameOpensMyProfileAndSends() {
        // The profile name is set and committed before the form opens, so the tablet dialog can
        // prefill the name field from it.
        UserManager.getInstance().setFirstName("Erika");
        UserManager.getInstance().setLastName("Probe");
        UserManager.getInstance().commit();
        // Opens and cancels the dialog twice. The second pass checks that the prefilled name
        // survives a cancelled form.
        for (String shot : new String[] {"tablet-form-first", "tablet-form-again"}) {
            AppDriver.shown(dashboard, R.id.contactForm).performClick();
            AppDriver.run(500);
            assertEquals("Erika Probe", ((EditText) AppDriver.dialog().findViewById(R.id.exhibitorContactName)).getText().toString());
            AppDriver.shot(AppDriver.dialog(), "contact-request", shot);
            AppDriver.dialog().findViewById(R.id.cancelButton).performClick();
            AppDriver.run(500);
        }
        AppDriver.shown(dashboard, R.id.contactForm).performClick();
        AppDriver.run(500);
        // The "save my data" toggle leaves the dialog and shows ContactsFragment, whose name field
        // holds the committed last name.
        AppDriver.dialog().findViewById(R.id.SaveFormDataToggle).performClick();
        AppDriver.run(500);
        assertTrue(AppDriver.screen((FragmentActivity) dashboard) instanceof ContactsFragment);
        assertEquals("Probe", ((EditText) AppDriver.shown(dashboard, R.id.myProfilName)).getText().toString());
        AppDriver.shot(dashboard, "contact-request", "tablet-my-profile");
        // Back returns to the exhibitor details, so the contactForm button can be clicked again.
        dashboard.onBackPressed();
        AppDriver.run(500);
        AppDriver.shot(dashboard, "contact-request", "tablet-back");

        AppDriver.shown(dashboard, R.id.contactForm).performClick();
        AppDriver.run(500);
        Dialog form = AppDriver.dialog();
        // On the tablet the form lives in a dialog window, so fill searches that dialog's decor
        // view and not the activity's.
        View send = fill(form.getWindow().getDecorView(), "Muster AG");
        send.performClick();
        AppDriver.run(500);

        assertTrue(sent().getStringExtra(Intent.EXTRA_TEXT).startsWith("Mr Max Muster\n"));
        // Once a request is stored, the contactForm button is gone. contactRequestForm then opens
        // the stored request in a dialog that shows its creation time.
        assertNull(AppDriver.shown(dashboard, R.id.contactForm));
        AppDriver.shown(dashboard, R.id.contactRequestForm).performClick();
        AppDriver.run(500);
        assertTrue(AppDriver.dialog().findViewById(R.id.exhibitorContact_Sent_CreatedAt).isShown());
        AppDriver.shot(AppDriver.dialog(), "contact-request", "tablet-sent");
    }

    /** Fills the form (salutation "Mr", a date from the picker) and returns its send button. */
    private View fill(View form, String company) {
        ((Spinner) form.findViewById(R.id.exhibitorContactSalutation)).setSelection(2);
        ((EditText) form.findViewById(R.id.exhibitorContactName)).setText("Max Muster");
        ((EditText) form.findViewById(R.id.exhibitorContactCompany)).setText(company);
        ((EditText) form.findViewById(R.id.exhibitorContactMail)).setText("max@example.org");
        ((EditText) form.findViewById(R.id.exhibitorContactNote)).setText("Please call");
        // Lets the text changes settle before the date picker opens, since the send button's state
        // follows the fields.
        AppDriver.run(300);
        form.findViewById(R.id.exhibitorContactDate).performClick();
        AppDriver.run(300);
        // At this point AppDriver.dialog() is the date picker opened by the date field, and
        // accepting it sets the date and closes the picker.
        AppDriver.dialog().findViewById(R.id.buttonAccept).performClick();
        AppDriver.run(300);
        // Looked up after every field is set, so the caller sees the enabled state that the filled
        // values produce.
        return form.findViewById(R.id.exhibitorContactSendButton);
    }

    /** The mail intent inside the chooser the form started. */
    private static Intent sent() {
        // Consumes the next started activity, which the caller expects to be the chooser wrapping
        // the mail.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser carries the actual mail intent in EXTRA_INTENT, and its type is checked here
        // before it is returned.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        return mail;
    }
}
