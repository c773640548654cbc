/*
 * Shows one saved ContactRequest, looked up by id in ContactRequestManager, with its recipient
 * company, date, creation time and message. The id comes from the constructor or, after
 * recreation, from the saved bundle, and onSaveInstanceState writes back the loaded request's id.
 * Tapping the creation time toggles details and message, the calendar icon opens a prefilled event
 * editor, and delete asks for confirmation, removes the request, closes the dialog and calls
 * onContinue on the target or parent fragment when it is an ExhibitorsDetailRootFragmentTablet.
 */
package com.misalia.messe.ui.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.manager.ContactRequestManager;
import com.misalia.messe.model.ContactRequest;
import com.misalia.utils.DateTime;

import java.util.Calendar;

public class ExhibitorContactSentDialogFragment extends DialogFragment implements View.OnClickListener {

	public static final String KEY_ID = "id";

	private Button mCancel, mDelete;

	private TextView mDetails;
	private TextView mMessage;
	private ImageView mAddToCalendar;

	private ContactRequest mRequest;
	/**
	 * One hour in milliseconds (60 × 60 × 1000), added to the request date to give the calendar
	 * event's end.
	 */
	private static long DEFAULT_EVENT_DURATION = 3600000;
	/**
	 * False at first, so the first toggle sets it true and shows the details.
	 */
	private boolean mShowVisible;
	private long mContactId;//cannot be final since it is restored from the saved instance state (onCreateView)
	private final Fragment mTargetFragment;
	private TextView mCreatedAt;



	public ExhibitorContactSentDialogFragment(long contactRequestId, Fragment targetFragment) {

		mContactId =contactRequestId;
		mTargetFragment =targetFragment;
	}

	public ExhibitorContactSentDialogFragment() {
		// This form has id 0 and no target; a real id then comes only from the saved bundle.
		this(0, null);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView =inflater.inflate(R.layout.exhibitor_contact_sent_activity_tablet, container, false);


		// restore state and extras
		if (savedInstanceState != null) {
			// The saved id takes precedence over the one given to the constructor.
			mContactId = savedInstanceState.getLong(KEY_ID);
		}



		// The lookup must find a request, since its fields are read right below.
		mRequest = ContactRequestManager.getInstance().getContactRequest(
				mContactId); // restore state intended

		mCreatedAt = (TextView) rootView.findViewById(R.id.exhibitorContact_Sent_CreatedAt);
		mCreatedAt.setOnClickListener(this);
		mAddToCalendar = (ImageView) rootView.findViewById(R.id.exhibitorContact_Sent_AddToCalendar);
        mAddToCalendar.setOnClickListener(this);
		mDetails = (TextView) rootView.findViewById(R.id.exhibitorContact_Sent_Details);
		mMessage = (TextView) rootView.findViewById(R.id.exhibitorContact_Sent_Message);
		mCancel = (Button)rootView.findViewById(R.id.cancelButton);
		mCancel.setOnClickListener(this);
		mDelete = (Button)rootView.findViewById(R.id.deleteRequest);
		mDelete.setOnClickListener(this);
		// Company and ISO 8601 date are joined with no separator, each through its own format
		// string.
		final StringBuilder details = new StringBuilder()
				.append(getString(R.string.ExhibitorContact_Sent_Company, mRequest.getRecipientCompany()))
				.append(getString(R.string.ExhibitorContact_Sent_Date, mRequest.getISO8601Date()));

		String createdAt = DateTime.toString( mRequest.getCreatedAt(),DateTime.DATE_STYLE_DATETIME);
		mCreatedAt.setText(getString(R.string.ExhibitorContact_Sent_CreatedAt,createdAt));
		mDetails.setText(details.toString());
		mMessage.setText(mRequest.getMessage());

		return rootView;
	}



	/**
	 * take away dialog title
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // re move on dialogs
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The loaded request's id is what the onCreateView lookup uses again after recreation.
		outState.putLong(KEY_ID, mRequest.id);
	}

	private void confirmDeleteContactRequest() {
		// Only the positive Delete button removes; cancel has no listener and just closes the
		// alert.
		showSimpleQueryDialog(R.string.Exhibitor_ContactRequest,
				R.string.Exhibitor_ContactRequest_ConfirmDelete, R.string.Delete,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContactRequestManager.getInstance().removeContactRequest(mRequest);
						dismiss();
						//go to origin and refresh
						Fragment origin = (mTargetFragment != null) ? mTargetFragment : getParentFragment();
						if (origin instanceof ExhibitorsDetailRootFragmentTablet) {
							((ExhibitorsDetailRootFragmentTablet)origin).onContinue();
						}
					}
				});
	}

	protected void showSimpleQueryDialog(int titleResource, int messageResource,
										 int positiveRes, DialogInterface.OnClickListener listener) {
		// setCancelable(false) keeps back and outside taps from closing the alert, so only its two
		// buttons do; a title of 0 leaves it untitled.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(positiveRes, listener)
				.setCancelable(false).setMessage(messageResource).create();

		if (titleResource != 0) {
			dialog.setTitle(titleResource);
		}

		dialog.show();
	}

	@Override
	public void onClick(View v) {

		if (v == mAddToCalendar) {
			addToCalendar();

		} else if (v == mCreatedAt) {
			toggleDetails();
		} else if (v == mDelete) {
			confirmDeleteContactRequest();
		}else if (v == mCancel) {

			this.dismiss();
		}
	}

	private void addToCalendar() {
        Calendar time = Calendar.getInstance();
        // E.g. a date at 10:00 gives begin 10:00 and end 11:00; the calendar's event editor opens
        // with these times and the company as title.
        time.setTime(mRequest.getDate());

        long startMillis = time.getTimeInMillis();
        long endMillis = startMillis + DEFAULT_EVENT_DURATION; // +1H

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", startMillis);
        intent.putExtra("endTime", endMillis);
        intent.putExtra("title", mRequest.getRecipientCompany());
        startActivity(intent);
    }

	private void toggleDetails() {

		// Both views follow the flag and are GONE when hidden, so they take no space.
		mShowVisible = !mShowVisible;
		mDetails.setVisibility(mShowVisible ? View.VISIBLE : View.GONE);
		mMessage.setVisibility(mShowVisible ? View.VISIBLE : View.GONE);
	}
}
