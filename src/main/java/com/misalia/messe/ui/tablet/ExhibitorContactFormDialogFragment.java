/*
 * Collects a visitor's salutation, name, company, mail, appointment date and note for the
 * exhibitor held by the app singleton, and hands them to a mail app. Text watchers and the spinner
 * listener re-run setSendButtonEnabled on each edit, so the send button is enabled only while
 * salutation, name, company, mail and date text are all set. Sending stores a ContactRequest with
 * ContactRequestManager, closes the dialog, calls back the origin fragment and then opens a mail
 * chooser. Profile fields are prefilled from UserManager and, unless dash contacts are shown,
 * checking the save toggle writes them back there; form contents survive recreation through the
 * instance-state bundle.
 */
package com.misalia.messe.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.manager.ContactRequestManager;
import com.misalia.messe.manager.UserManager;
import com.misalia.messe.model.ContactRequest;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.ui.ContactsFragment;
import com.misalia.messe.ui.MyProfilFragment;
import com.misalia.messe.ui.dialogs.DateTimePickerDialog;
import com.misalia.utils.DateTime;

import java.text.DateFormat;
import java.util.Date;

public class ExhibitorContactFormDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher, DateTimePickerDialog.OnDateTimeDialogResultListener {

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreateView; KEY_DATE holds the
	 * shown date text and KEY_DATE_VALUE the Date itself.
	 */
	private static final String KEY_SALUATION = "salutation";
	private static final String KEY_NAME = "name";
	private static final String KEY_COMPANY = "company";
	private static final String KEY_MAIL = "mail";
	private static final String KEY_DATE = "date";
	private static final String KEY_DATE_VALUE = "dateValue";
	private static final String KEY_NOTE = "note";

	private ExhibitorMainData mExhibitor;

	private TextView headerText;
	private EditText mName;
	private EditText mCompany;
	private EditText mMail;
	private TextView mDateView;
	private EditText mNote;
	private Button mCancelButton;


	/**
	 * Picked appointment; null until a date is picked or restored, and passed as it is to the
	 * request and to the picker.
	 */
	private Date mDate;
	private Button mSendButton;
	/**
	 * Send button look as inflated from the layout, kept so setSendButtonEnabled can put it back
	 * when the button is disabled again after having been colored.
	 */
	private Drawable mSendButtonBackground;
	private ColorStateList mSendButtonTextColors;
	private ToggleButton mSaveFormData;
	private Spinner mSalutation;
	private final Fragment mTargetFragment;


	/**
	 * The target fragment, or else the parent fragment, is called back after sending when it is an
	 * ExhibitorsDetailRootFragmentTablet.
	 */
	public ExhibitorContactFormDialogFragment(Fragment targetFragment){
		super();
		mTargetFragment =targetFragment;
	}

	public ExhibitorContactFormDialogFragment(){
		this(null);
	}
	@Override
	public void onClick(View v) {

		// The send event is tracked with the exhibitor name appended, as the tracking label, then
		// " - ", then the name.
		if (v == mSendButton) {
			sendMail();

			trackScreen(getString(R.string.Tracking_ExhibitorContactSendFragment) +" - "+ mExhibitor.getName());
		}
		else if (v == mDateView) {
			showDatePicker();
		}else if (v == mCancelButton) {

			this.dismiss();
		} else if (v == mSaveFormData) {
			TabletActivity activity = (TabletActivity) getActivity();
			dismiss();
			activity.replaceRightFragmentWithBackstack(new ContactsFragment(new MyProfilFragment()));
		}
	}





	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The title feature has to be requested before the dialog gets its content, which
		// DialogFragment sets after this method returns.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // re move on dialogs
		return dialog;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState){

		View rootView =inflater.inflate(R.layout.exhibitor_contact_form_activity_tablet, container, false);


		// set arrays
		String[] salutations = getResources().getStringArray(R.array.Salutation);

		// The closed spinner uses the app's list item layout, the open list the platform one-line
		// dropdown item.
		ArrayAdapter<String> salutationAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, salutations);
		salutationAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);



		// The exhibitor comes from the app singleton, not from arguments, so it must be set before
		// this dialog is created; its name feeds the header and the tracking labels.
		mExhibitor = MesseLeipzigApp.getInstance().exhibitor;


		headerText= (TextView)rootView.findViewById(R.id.headerText);
		headerText .setText(getString(R.string.ExhibitorContact_Header) + " "+ mExhibitor.getName());

		mSalutation = (Spinner)rootView.findViewById(R.id.exhibitorContactSalutation);
		// Listeners are attached before any text or selection is set, so the prefill and restore
		// below already run setSendButtonEnabled through onTextChanged.
		mSalutation.setOnItemSelectedListener(this);
		mSalutation.setAdapter(salutationAdapter);
		mName = (EditText)rootView.findViewById(R.id.exhibitorContactName);
		mName.addTextChangedListener(this);
		mCompany = (EditText)rootView.findViewById(R.id.exhibitorContactCompany);
		mCompany.addTextChangedListener(this);
		mMail = (EditText)rootView.findViewById(R.id.exhibitorContactMail);
		mMail.addTextChangedListener(this);
		mDateView = (TextView)rootView.findViewById(R.id.exhibitorContactDate);
		mDateView.addTextChangedListener(this);
		mDateView.setOnClickListener(this);
		mNote = (EditText)rootView.findViewById(R.id.exhibitorContactNote);
		mNote.addTextChangedListener(this);
		mCancelButton = (Button)rootView.findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(this);
		mSendButton = (Button)rootView.findViewById(R.id.exhibitorContactSendButton);
		mSendButtonBackground = mSendButton.getBackground();
		mSendButtonTextColors = mSendButton.getTextColors();
		mSendButton.setOnClickListener(this);
		mSaveFormData = (ToggleButton)rootView.findViewById(R.id.SaveFormDataToggle);
		// As on the phone form: with the dash contacts screen a click opens My profile there.
		if (getResources().getBoolean(R.bool.show_dash_contacts)) {
			mSaveFormData.setOnClickListener(this);
		} else mSaveFormData.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					UserManager.getInstance().setSalutation(mSalutation.getSelectedItemPosition());
					UserManager.getInstance().setLastName(mName.getText().toString());
					UserManager.getInstance().setMail(mMail.getText().toString());
					UserManager.getInstance().setCompany(mCompany.getText().toString());
					UserManager.getInstance().commit();
				} else {
					UserManager.getInstance().reset();
				}
			}
		});
		// Prefill from the stored profile first, so after recreation the bundle values below
		// overwrite it.
		mSalutation.setSelection(UserManager.getInstance().getSalutation());
		mName.setText(UserManager.getInstance().getFullName());
		mCompany.setText(UserManager.getInstance().getCompany());
		mMail.setText(UserManager.getInstance().getMail());

		// restore state
		if (saveInstanceState != null) {
			mSalutation.setSelection(saveInstanceState.getInt(KEY_SALUATION));
			mName.setText(saveInstanceState.getString(KEY_NAME));
			mCompany.setText(saveInstanceState.getString(KEY_COMPANY));
			mMail.setText(saveInstanceState.getString(KEY_MAIL));
			// The shown date text and mDate are restored. The send button check reads this text, not
			// mDate.
			mDateView.setText(saveInstanceState.getString(KEY_DATE));
			mDate = (Date) saveInstanceState.getSerializable(KEY_DATE_VALUE);
			mNote.setText(saveInstanceState.getString(KEY_NOTE));
		}

		// Runs after prefill and restore; when it changes the toggle's checked state, the checked
		// listener fires as well and stores or resets the profile in non-dash mode.
		checkStatus();


		return rootView;
	}




	@Override
	public void onDateTimePicked(DateTimePickerDialog pickerDialog,
								 Date date) {

		// Builds text such as the DATE_STYLE_DATE_ONLY date, " - ", the short locale time and a
		// suffix string; setting it fires onTextChanged, so a picked date lets the send check
		// pass.
		String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date
				.getTime());
		String dateTimeDetails = String.format("%s - %s", DateTime.toString(
				date, DateTime.DATE_STYLE_DATE_ONLY), time + " "
				+ getActivity().getString(R.string.Time_Events_Header_Display));

		mDateView.setText(dateTimeDetails);
		mDate = date;
	}



	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selection changes re-check send and color the shown salutation; this can also run for
		// the initial selection made after setAdapter.
		setSendButtonEnabled();

		setTextColor();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides any keyboard open on the dialog's window, then re-syncs the save toggle with the
		// field contents.
		imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);

		checkStatus();


		trackScreen(getString(R.string.Tracking_ExhibitorContactFormFragment) + " - "+ mExhibitor.getName());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(KEY_SALUATION, mSalutation.getSelectedItemPosition());
		outState.putString(KEY_NAME, mName.getText().toString());
		outState.putString(KEY_COMPANY, mCompany.getText().toString());
		outState.putString(KEY_MAIL, mMail.getText().toString());
		outState.putString(KEY_DATE, mDateView.getText().toString());
		outState.putSerializable(KEY_DATE_VALUE, mDate);
		outState.putString(KEY_NOTE, mNote.getText().toString());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setSendButtonEnabled();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}



	public void trackScreen(String view) {
		// No-op once the fragment has no activity or for a null label, so callers need not check
		// either.
		if (getActivity() == null || view == null) {
			return;
		}
		MesseLeipzigApp.fromActivity(getActivity()).trackScreen(getActivity(), view);
	}




	private void checkStatus() {

		// ArrayAdapter item ids equal positions, so this checks the toggle when any of name, mail
		// or company has text or a salutation past position 0 is chosen.
		if (mName.length() > 0 || mMail.length() >0 || mCompany.length() >0 || mSalutation.getSelectedItemId() > 0) {
			mSaveFormData.setChecked(true);
		} else {

			mSaveFormData.setChecked(false);
		}
	}

	private void sendMail() {

		// The request is stored before the mail app is opened, so it exists even if the chooser is
		// left without sending.
		final ContactRequest request = new ContactRequest(mExhibitor);
		request.setSenderSalutation(mSalutation.getSelectedItemPosition());
		request.setSenderName(mName.getText().toString());
		request.setSenderCompany(mCompany.getText().toString());
		request.setSenderMailAddress(mMail.getText().toString());
		request.setDate(mDate);
		request.setMessage(mNote.getText().toString());

		// save the request
		ContactRequestManager.getInstance().addContactRequest(request);


		// Prepare the e-mail

		final String body = getString(
				R.string.ExhibitorContact_Body,
				getResources().getStringArray(R.array.Salutation)[mSalutation
						.getSelectedItemPosition()], request.getSenderName(),
				request.getSenderCompany(), request.getSenderMailAddress(),
				request.getISO8601Date(), request.getMessage());

		// The body above indexes the same string array the adapter was built from by spinner
		// position. The message/rfc822 type targets mail clients; the exhibitor is the recipient
		// and the sender's own address goes in CC.
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { mExhibitor.getEmail() });
		emailIntent.putExtra(Intent.EXTRA_CC,
				new String[] { request.getSenderMailAddress() });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ExhibitorContact_Subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		// The dialog closes and the origin's onContinue runs before the chooser starts, so the
		// origin refreshes with the new request already saved.
		dismiss();
		//go to origin and refresh
		Fragment origin = (mTargetFragment != null) ? mTargetFragment : getParentFragment();
		if (origin instanceof ExhibitorsDetailRootFragmentTablet) {
			((ExhibitorsDetailRootFragmentTablet)origin).onContinue();
		}


		startActivity(Intent.createChooser(emailIntent, getString(R.string.ExhibitorContact_Mail)));

	}

	private void setSendButtonEnabled() {
		// Salutation position 0 counts as no choice; e.g. position 2 with all four texts filled
		// enables send, while a blank date text disables it whatever mDate holds.
		boolean enabled = (mSalutation.getSelectedItemPosition() != 0)
				&& !TextUtils.isEmpty(mName.getText().toString())
				&& !TextUtils.isEmpty(mCompany.getText().toString())
				&& !TextUtils.isEmpty(mMail.getText().toString())
				&& !TextUtils.isEmpty(mDateView.getText().toString());

		mSendButton.setEnabled(enabled);
		if (enabled) {
			// The enabled state gets the main color and white text; the disabled branch restores
			// the inflated drawable and colors rather than a fixed style.
			mSendButton.setBackgroundColor(getResources().getColor(
					R.color.main_color));
			mSendButton.setTextColor(Color.parseColor("#ffffff"));
		} else {
			mSendButton.setBackgroundDrawable(mSendButtonBackground);
			mSendButton.setTextColor(mSendButtonTextColors);
		}
	}

	private void setTextColor() {

		// getSelectedView can be null before the spinner has laid out its selection.
		TextView chosenText = ((TextView) mSalutation.getSelectedView());
		if (chosenText != null) {
			chosenText.setTextColor(getResources().getColor(R.color.main_color));
		}
	}

	private void showDatePicker() {

		// The picker is limited to the fair's start and end dates from the configuration and opens
		// on the current mDate; its result comes back through onDateTimePicked.
		Date start = MesseLeipzigApp.getInstance().getFairConfiguration().getStartDate();
		Date end = MesseLeipzigApp.getInstance().getFairConfiguration().getEndDate();

		final DateTimePickerDialog picker = new DateTimePickerDialog();
		picker.setOnDateTimeDialogResultListener(this);
		picker.setMinDate(start);
		picker.setMaxDate(end);
		picker.setDate(mDate);
		picker.show(getActivity().getSupportFragmentManager(), "");

	}

}
