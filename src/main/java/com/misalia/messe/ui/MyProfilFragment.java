/*
 * Lets the user edit the stored profile and save it through the UserManager singleton.
 * onCreateView looks up every view and listener first, then loads the stored values, and then lets
 * any saved instance state override them, so edits in progress survive recreation. Each text
 * change or spinner selection re-runs setSaveButtonEnabled, which enables the create button only
 * when a salutation beyond the first entry is chosen and all text fields are non-empty. A click on
 * the birthday view opens a date-only picker whose result is written back as text, and a click on
 * the enabled button copies every field into UserManager and commits.
 */
package com.misalia.messe.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.manager.UserManager;
import com.misalia.messe.ui.dialogs.DateTimePickerDialog;
import com.misalia.utils.DateTime;

import java.util.Date;

public class MyProfilFragment extends BaseFragment implements TextWatcher, View.OnClickListener,
		AdapterView.OnItemSelectedListener, DateTimePickerDialog.OnDateTimeDialogResultListener {

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreateView reads back, so each pair must
	 * keep the same constant.
	 */
	private static final String KEY_SALUATION = "salutation";
	private static final String KEY_FIRST_NAME = "firstName";
	private static final String KEY_LAST_NAME = "lastName";
	private static final String KEY_COMPANY = "company";
	private static final String KEY_POSITION = "position";
	private static final String KEY_BIRTHDATE = "birthDate";
	private static final String KEY_STREET = "street";
	private static final String KEY_POSTAL_CODE = "postalCode";
	private static final String KEY_CITY = "city";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_MOBILE_PHONE = "mobilePhone";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_FAX = "fax";
	private static final String KEY_MAIL = "mail";
	private static final String KEY_WEBSITE = "website";

	private Spinner mSalutation;
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mCompany;
	private EditText mPosition;
	/**
	 * A plain TextView filled only by the date picker; its formatted text, not mBirthDate, is what
	 * gets checked, saved and restored.
	 */
	private TextView DateView;
	private EditText mStreet;
	private EditText mPostalCode;
	private EditText mCity;
	private EditText mCountry;
	private EditText mMobilePhone;
	private EditText mPhone;
	private EditText mFax;
	private EditText mMail;
	private EditText mWebsite;

	private LinearLayout createButton;
	/**
	 * Kept so the disabled state can restore the layout's own background after setBackgroundColor
	 * has replaced it.
	 */
	private Drawable mCreateButtonBackground;

	/**
	 * Only presets the picker; null until a date is picked in this view's lifetime, and also after
	 * recreation, because it is not put in the Bundle.
	 */
	private Date mBirthDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_profil_fragment, container, false);

		String[] spinnerData = getResources().getStringArray(R.array.Salutation);
		ArrayAdapter<String> salutationAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_list_item, spinnerData);
		salutationAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		mSalutation = (Spinner) view.findViewById(R.id.myProfilSalutation);
		// Selection changes count as edits: onItemSelected re-runs the button check just like a
		// text change.
		mSalutation.setOnItemSelectedListener(this);
		mSalutation.setAdapter(salutationAdapter);

		mFirstName = (EditText) view.findViewById(R.id.myProfilFirstName);
		mFirstName.addTextChangedListener(this);
		mLastName = (EditText) view.findViewById(R.id.myProfilName);
		mLastName.addTextChangedListener(this);
		mCompany = (EditText) view.findViewById(R.id.myProfilCompany);
		mCompany.addTextChangedListener(this);
		mPosition = (EditText) view.findViewById(R.id.myProfilPosition);
		mPosition.addTextChangedListener(this);
		DateView = (TextView) view.findViewById(R.id.myProfilBirthday);
		DateView.setOnClickListener(this);
		// The watcher is needed even though this view is not typed into: setText from the picker
		// or from restored state must re-evaluate the button.
		DateView.addTextChangedListener(this);
		mStreet = (EditText) view.findViewById(R.id.myProfilStreet);
		mStreet.addTextChangedListener(this);
		mPostalCode = (EditText) view.findViewById(R.id.myProfilPostalCode);
		mPostalCode.addTextChangedListener(this);
		mCity = (EditText) view.findViewById(R.id.myProfilCity);
		mCity.addTextChangedListener(this);
		mCountry = (EditText) view.findViewById(R.id.myProfilCountry);
		mCountry.addTextChangedListener(this);
		mMobilePhone = (EditText) view.findViewById(R.id.myProfilMobilePhone);
		mMobilePhone.addTextChangedListener(this);
		mPhone = (EditText) view.findViewById(R.id.myProfilPhone);
		mPhone.addTextChangedListener(this);
		mFax = (EditText) view.findViewById(R.id.myProfilFax);
		mFax.addTextChangedListener(this);
		mMail = (EditText) view.findViewById(R.id.myProfilMail);
		mMail.addTextChangedListener(this);
		mWebsite = (EditText) view.findViewById(R.id.myProfilWeb);
		mWebsite.addTextChangedListener(this);

		createButton = (LinearLayout) view.findViewById(R.id.createProfil);
		// Read before any call to setSaveButtonEnabled changes the background, so it holds the
		// layout's original drawable.
		mCreateButtonBackground = createButton.getBackground();
		createButton.setOnClickListener(this);

		// Stored values are loaded only after every view and createButton have been looked up,
		// because each setText below fires afterTextChanged, and setSaveButtonEnabled reads all of
		// them.
		mSalutation.setSelection(UserManager.getInstance().getSalutation());
		mFirstName.setText(UserManager.getInstance().getFirstName());
		mLastName.setText(UserManager.getInstance().getLastName());
		mCompany.setText(UserManager.getInstance().getCompany());
		mPosition.setText(UserManager.getInstance().getPosition());
		DateView.setText(UserManager.getInstance().getBirthDate());
		mStreet.setText(UserManager.getInstance().getStreet());
		mPostalCode.setText(UserManager.getInstance().getPostalCode());
		mCity.setText(UserManager.getInstance().getCity());
		mCountry.setText(UserManager.getInstance().getCountry());
		mMobilePhone.setText(UserManager.getInstance().getMobilePhone());
		mPhone.setText(UserManager.getInstance().getPhone());
		mFax.setText(UserManager.getInstance().getFax());
		mMail.setText(UserManager.getInstance().getMail());
		mWebsite.setText(UserManager.getInstance().getWebsite());

		// Saved state is applied after the stored values, so unsaved edits win over UserManager
		// after a rotation.
		if (savedInstanceState != null) {
			mSalutation.setSelection(savedInstanceState.getInt(KEY_SALUATION));
			mFirstName.setText(savedInstanceState.getString(KEY_FIRST_NAME));
			mLastName.setText(savedInstanceState.getString(KEY_LAST_NAME));
			mCompany.setText(savedInstanceState.getString(KEY_COMPANY));
			mPosition.setText(savedInstanceState.getString(KEY_POSITION));
			DateView.setText(savedInstanceState.getString(KEY_BIRTHDATE));
			mStreet.setText(savedInstanceState.getString(KEY_STREET));
			mPostalCode.setText(savedInstanceState.getString(KEY_POSTAL_CODE));
			mCity.setText(savedInstanceState.getString(KEY_CITY));
			mCountry.setText(savedInstanceState.getString(KEY_COUNTRY));
			mMobilePhone.setText(savedInstanceState.getString(KEY_MOBILE_PHONE));
			mPhone.setText(savedInstanceState.getString(KEY_PHONE));
			mFax.setText(savedInstanceState.getString(KEY_FAX));
			mMail.setText(savedInstanceState.getString(KEY_MAIL));
			mWebsite.setText(savedInstanceState.getString(KEY_WEBSITE));
		}
		return view;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Any selection, including the first entry, triggers the check; the check itself treats
		// position 0 as no salutation.
		setSaveButtonEnabled();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit in any watched field re-checks all fields, not just the one that changed.
		setSaveButtonEnabled();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index is kept, so restoring depends on the Salutation array keeping the same
		// order.
		outState.putInt(KEY_SALUATION, mSalutation.getSelectedItemPosition());
		outState.putString(KEY_FIRST_NAME, mFirstName.getText().toString());
		outState.putString(KEY_LAST_NAME, mLastName.getText().toString());
		outState.putString(KEY_COMPANY, mCompany.getText().toString());
		outState.putString(KEY_POSITION, mPosition.getText().toString());
		outState.putString(KEY_BIRTHDATE, DateView.getText().toString());
		outState.putString(KEY_STREET, mStreet.getText().toString());
		outState.putString(KEY_POSTAL_CODE, mPostalCode.getText().toString());
		outState.putString(KEY_CITY, mCity.getText().toString());
		outState.putString(KEY_COUNTRY, mCountry.getText().toString());
		outState.putString(KEY_MOBILE_PHONE, mMobilePhone.getText().toString());
		outState.putString(KEY_PHONE, mPhone.getText().toString());
		outState.putString(KEY_FAX, mFax.getText().toString());
		outState.putString(KEY_MAIL, mMail.getText().toString());
		outState.putString(KEY_WEBSITE, mWebsite.getText().toString());
	}

	@Override
	public void onClick(View v) {
		// Compared by identity because only these two views register this fragment as click
		// listener.
		if (v == DateView) {
			showDatePicker();
		} else if (v == createButton) {
			// Reached only while setSaveButtonEnabled has enabled the button, that is, with every
			// field filled in.
			saveFormData();
			Toast.makeText(getActivity(), R.string.MyProfil_Created, Toast.LENGTH_LONG).show();
		}
	}

	private void saveFormData() {
		// The salutation is stored as the spinner index, matching the setSelection call that loads
		// it.
		UserManager.getInstance().setSalutation(mSalutation.getSelectedItemPosition());
		UserManager.getInstance().setFirstName(mFirstName.getText().toString());
		UserManager.getInstance().setLastName(mLastName.getText().toString());
		UserManager.getInstance().setCompany(mCompany.getText().toString());
		UserManager.getInstance().setPosition(mPosition.getText().toString());
		// The birth date is stored as the displayed, formatted text and not as a Date.
		UserManager.getInstance().setBirthDate(DateView.getText().toString());
		UserManager.getInstance().setStreet(mStreet.getText().toString());
		UserManager.getInstance().setPostalCode(mPostalCode.getText().toString());
		UserManager.getInstance().setCity(mCity.getText().toString());
		UserManager.getInstance().setCountry(mCountry.getText().toString());
		UserManager.getInstance().setMobilePhone(mMobilePhone.getText().toString());
		UserManager.getInstance().setPhone(mPhone.getText().toString());
		UserManager.getInstance().setFax(mFax.getText().toString());
		UserManager.getInstance().setMail(mMail.getText().toString());
		UserManager.getInstance().setWebsite(mWebsite.getText().toString());

		// Called once, after all fifteen setters have run.
		UserManager.getInstance().commit();
	}

	private void setSaveButtonEnabled() {
		// Stays false unless every condition holds; for example, salutation at position 2 with an
		// empty website still leaves the button disabled.
		boolean enable = false;

		// Position 0 counts as no salutation chosen; TextUtils.isEmpty rejects empty text but
		// accepts text of only spaces.
		if (mSalutation.getSelectedItemPosition() != 0 && !TextUtils.isEmpty(mFirstName.getText().toString())
				&& !TextUtils.isEmpty(mLastName.getText().toString())
				&& !TextUtils.isEmpty(mCompany.getText().toString())
				&& !TextUtils.isEmpty(mPosition.getText().toString())
				&& !TextUtils.isEmpty(DateView.getText().toString())
				&& !TextUtils.isEmpty(mStreet.getText().toString())
				&& !TextUtils.isEmpty(mPostalCode.getText().toString())
				&& !TextUtils.isEmpty(mCity.getText().toString())
				&& !TextUtils.isEmpty(mCountry.getText().toString())
				&& !TextUtils.isEmpty(mMobilePhone.getText().toString())
				&& !TextUtils.isEmpty(mPhone.getText().toString())
				&& !TextUtils.isEmpty(mFax.getText().toString())
				&& !TextUtils.isEmpty(mMail.getText().toString())
				&& !TextUtils.isEmpty(mWebsite.getText().toString())) {
			enable = true;
		}
		createButton.setEnabled(enable);
		if (enable) {
			// Enabled shows the main color; the disabled branch restores the drawable saved in
			// onCreateView.
			createButton.setBackgroundColor(getResources().getColor(R.color.main_color));
		} else {
			createButton.setBackgroundDrawable(mCreateButtonBackground);
		}
	}

	private void showDatePicker() {
		DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();
		dateTimePickerDialog.setShowDateOnly(true);
		dateTimePickerDialog.setOnDateTimeDialogResultListener(this);
		dateTimePickerDialog.setMinDate(null);
		dateTimePickerDialog.setMaxDate(null);
		// Preselects the last date picked here; null when none has been picked yet.
		dateTimePickerDialog.setDate(mBirthDate);
		dateTimePickerDialog.show(getActivity().getSupportFragmentManager(), "");
	}

	@Override
	public void onDateTimePicked(DateTimePickerDialog dateTimePickerDialog, Date date) {
		// setText fires afterTextChanged, so picking a date can enable the button on its own.
		DateView.setText(DateTime.toString(date, DateTime.DATE_STYLE_DATE_ONLY));
		mBirthDate = date;
	}

}
