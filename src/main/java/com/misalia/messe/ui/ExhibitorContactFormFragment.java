/*
 * Collects a visitor's salutation, name, company, mail, date and note, and turns them into a
 * contact request for the exhibitor held by the application singleton. The fields are prefilled
 * from UserManager by setInputData, and after recreation they are overwritten from the saved
 * Bundle. Every text change and spinner selection re-runs setSendButtonEnabled. On send, the
 * request is stored in ContactRequestManager, the form is swapped for
 * ExhibitorContactSentFragment, and a mail chooser opens with the composed text. The toggle either
 * saves or clears the user data, or, when the show_dash_contacts flag is set, opens the contacts
 * screen instead.
 */
package com.misalia.messe.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.misalia.messe.ui.dialogs.DateTimePickerDialog;
import com.misalia.utils.DateTime;

import java.text.DateFormat;
import java.util.Date;

public class ExhibitorContactFormFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		TextWatcher, DateTimePickerDialog.OnDateTimeDialogResultListener
{
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreateView; KEY_DATE holds the
	 * displayed date text, while KEY_DATE_VALUE holds the Date object itself.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_COMPANY = "company";
	private static final String KEY_MAIL = "mail";
	private static final String KEY_DATE = "date";
	private static final String KEY_NOTE = "note";
	private static final String KEY_SALUATION = "salutation";
	private static final String KEY_DATE_VALUE = "dateValue";

    private Spinner mSalutation;
    private EditText mName;
    private EditText mCompany;
    private EditText mMail;
    private TextView mDateView;
    private EditText mNote;
    private Button mSendButton;
    /**
     * The send button's own background is captured before any colour is applied, so that
     * setSendButtonEnabled can restore it after setBackgroundColor has replaced it.
     */
    private Drawable mSendButtonBackground;
    /**
     * The picked date and time, or null until one is picked or restored; it goes into the request
     * and is also the picker's initial value.
     */
    private Date mDate;
    private ToggleButton mSaveFormData;
    /**
     * Set when the view is rebuilt from saved state, so that the next onResume skips setInputData
     * once and keeps the restored edits; onResume clears it again.
     */
    private boolean mRestoredState;
    
    private ExhibitorMainData mExhibitor;

    private TextView headerText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View view = inflater.inflate(R.layout.exhibitor_contact_form_activity, container, false);
        ((DashboardActivity)getActivity()).changeTitle(getString(R.string.Exhibitor_ContactRequest));

        // Position 0 of the Salutation array counts as no choice in setSendButtonEnabled, and
        // sendMail indexes this same array by the selected position.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, getResources().getStringArray(R.array.Salutation));
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        // The exhibitor must already be set here, because the header, the tracking calls and
        // sendMail all dereference it.
        mExhibitor = MesseLeipzigApp.getInstance().exhibitor;
        
        headerText = (TextView) view.findViewById(R.id.headerText);
        headerText.setText(getString(R.string.ExhibitorContact_Header) + " " + mExhibitor.getName());

        mSalutation = (Spinner) view.findViewById(R.id.exhibitorContactSalutation);
        mSalutation.setOnItemSelectedListener(this);
        mSalutation.setAdapter(adapter);
        
        mName = (EditText) view.findViewById(R.id.exhibitorContactName);
        mName.addTextChangedListener(this);
        
        mCompany = (EditText) view.findViewById(R.id.exhibitorContactCompany);
        mCompany.addTextChangedListener(this);

        mMail = (EditText) view.findViewById(R.id.exhibitorContactMail);
        mMail.addTextChangedListener(this);
        
        mDateView = (TextView) view.findViewById(R.id.exhibitorContactDate);
        // Watching the date view's text lets the send button react when onDateTimePicked fills it
        // in.
        mDateView.addTextChangedListener(this);
        mDateView.setOnClickListener(this);
        
        mNote = (EditText) view.findViewById(R.id.exhibitorContactNote);
        mNote.addTextChangedListener(this);

        mSendButton = (Button) view.findViewById(R.id.exhibitorContactSendButton);
        mSendButtonBackground = mSendButton.getBackground();
        mSendButton.setOnClickListener(this);
        
        mSaveFormData = (ToggleButton)view.findViewById(R.id.SaveFormDataToggle);
        // When the flag is false, checking the toggle saves the fields to UserManager and
        // unchecking it resets UserManager; when the flag is true, a click goes to onClick and
        // opens the contacts screen.
        if (!getResources().getBoolean(R.bool.show_dash_contacts))
        {
            mSaveFormData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					saveFormData(isChecked);
				}
			});
        }
        else
        {
        	mSaveFormData.setOnClickListener(this);
		}
        
        // Stored user data is applied first, so any saved instance state below overwrites it and
        // the user's unsaved edits win.
        setInputData();

        if (savedInstanceState != null)
        {
        	mSalutation.setSelection(savedInstanceState.getInt(KEY_SALUATION));
        	mName.setText(savedInstanceState.getString(KEY_NAME));
        	mCompany.setText(savedInstanceState.getString(KEY_COMPANY));
        	mMail.setText(savedInstanceState.getString(KEY_MAIL));
        	mDateView.setText(savedInstanceState.getString(KEY_DATE));
        	mNote.setText(savedInstanceState.getString(KEY_NOTE));
        	mDate = (Date) savedInstanceState.getSerializable(KEY_DATE_VALUE);
        	mRestoredState = true;
        }
        
        // setChecked runs the checked-change listener only when the state actually changes, so
        // this sync can itself call saveFormData and write or reset the user data.
        checkStatus();
        
        return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_SALUATION, mSalutation.getSelectedItemPosition());
		outState.putString(KEY_NAME, mName.getText().toString());
		outState.putString(KEY_COMPANY, mCompany.getText().toString());
		outState.putString(KEY_MAIL, mMail.getText().toString());
		outState.putString(KEY_DATE, mDateView.getText().toString());
		outState.putString(KEY_NOTE, mNote.getText().toString());
		outState.putSerializable(KEY_DATE_VALUE, mDate);
	}
	
	@Override
	public void onClick(View v)
	{
		// Ignoring clicks while the fragment is not resumed keeps a send, picker or transaction
		// from starting during a lifecycle transition.
		if (!isResumed())
        {
            return;
        }
		
		if (v == mSendButton)
		{
			sendMail();
			trackScreen(getString(R.string.Tracking_ExhibitorContactSendFragment) + " - " + mExhibitor.getName());
		}
		else if (v == mDateView)
		{
		    showDatePicker();
		}
		
		else if (v == mSaveFormData)
		{
			// This branch is reached only when the toggle got the click listener, that is, when
			// show_dash_contacts is true; it pushes ContactsFragment, built around a new
			// MyProfilFragment, onto the back stack.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			
			MyProfilFragment baseFragment = new MyProfilFragment();
			
			ContactsFragment fragment = new ContactsFragment(baseFragment);
			ft.replace(R.id.frame_container, fragment, fragment.getClass().getName());
			ft.addToBackStack(null);
			
			ft.commit();
		}
	}
	
	@Override
	public void onDateTimePicked(DateTimePickerDialog dialog, Date dateTime)
	{
		// The display text is the date in date-only style, then " - ", then the short time
		// followed by a localized suffix string.
		DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
		String time = tf.format(dateTime.getTime());
		time = time + " " + getActivity().getString(R.string.Time_Events_Header_Display);
		String s = DateTime.toString(dateTime, DateTime.DATE_STYLE_DATE_ONLY);
		s = String.format("%s - %s", s, time);
		mDateView.setText(s);
		// mDate carries the real value into the request; the text only serves display and the
		// send-button check.
		mDate = dateTime;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// A new selection re-evaluates the send button and recolours the spinner's visible item.
		setSendButtonEnabled();
		setTextColor();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
		
		// Refill from stored user data on resume unless the view was just restored, then sync the toggle.
		if (!mRestoredState)
		{
			setInputData();
		}
		mRestoredState = false;
		// The toggle is synced after any refill, so it reflects whichever values now sit in the
		// fields.
		checkStatus();
		
		trackScreen(getString(R.string.Tracking_ExhibitorContactFormFragment) + " - " + mExhibitor.getName());
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		setSendButtonEnabled();
	}

    private void checkStatus()
    {
    	// For an ArrayAdapter the item id equals the position, so a value above 0 means a
    	// salutation other than the first is chosen.
    	if ((mName.length() > 0) || (mMail.length() > 0) || (mCompany.length() > 0) || (mSalutation.getSelectedItemId() > 0))
    	{
    		mSaveFormData.setChecked(true);
    	}
    	else
    	{
    		mSaveFormData.setChecked(false);
		}
    }

    private void saveFormData(boolean checked)
    {
    	// User Data
    	if (checked)
    	{
    		UserManager.getInstance().setSalutation(mSalutation.getSelectedItemPosition());
    		UserManager.getInstance().setLastName(mName.getText().toString());
    		UserManager.getInstance().setMail(mMail.getText().toString());
    		UserManager.getInstance().setCompany(mCompany.getText().toString());

    		UserManager.getInstance().commit();
    	}
    	else
    	{
    		// Unchecking the toggle discards the stored user data instead of saving the current
    		// fields.
    		UserManager.getInstance().reset();
    	}
    }

    private void sendMail()
    {
    	if (!isResumed())
    	{
    		return;
    	}
    	
        ContactRequest request = new ContactRequest(mExhibitor);
        request.setSenderSalutation(mSalutation.getSelectedItemPosition());
        request.setSenderName(mName.getText().toString());
        request.setSenderCompany(mCompany.getText().toString());
        request.setSenderMailAddress(mMail.getText().toString());
        request.setDate(mDate);
        request.setMessage(mNote.getText().toString());

        // The request is stored before the mail is built, so its id can be handed to the sent
        // screen below.
        ContactRequestManager.getInstance().addContactRequest(request);

        String[] salutation = getResources().getStringArray(R.array.Salutation);

    	// text message
    	String message = getString(R.string.ExhibitorContact_Body,
                salutation[mSalutation.getSelectedItemPosition()],
    			request.getSenderName(),
    			request.getSenderCompany(),
    			request.getSenderMailAddress(),
    			request.getISO8601Date(),
    			request.getMessage());
    	
    	// share intent
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	// The message/rfc822 type targets apps that handle mail; the exhibitor is the recipient
    	// and the sender gets a CC.
    	sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mExhibitor.getEmail()});
        sendIntent.putExtra(Intent.EXTRA_CC, new String[]{request.getSenderMailAddress()});
        
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ExhibitorContact_Subject));
    	sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        // replace the form with the sent request
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        BaseFragment fragment = new ExhibitorContactSentFragment(request.id);
        ft.replace(R.id.frame_container, fragment, fragment.getClass().getName());
        ft.addToBackStack(fragment.getClass().getName());
        // popBackStack and commit are both queued and run in that order: the current top
        // back-stack entry is popped first, then the sent screen is added with its own entry.
        fm.popBackStack();
        ft.commit();

        // open the mail chooser after the fragment transaction
    	String title = getString(R.string.ExhibitorContact_Mail);
    	// The chooser starts after both transactions are queued, and shows the
    	// ExhibitorContact_Mail title.
    	Intent chooseIntent = Intent.createChooser(sendIntent, title);
    	startActivity(chooseIntent);
    }
    
    private void setInputData()
    {
    	// Setting the text here fires the text watchers, so the send button updates to the
    	// prefilled values.
    	mSalutation.setSelection(UserManager.getInstance().getSalutation());
        mName.setText(UserManager.getInstance().getFullName());
        mCompany.setText(UserManager.getInstance().getCompany());
        mMail.setText(UserManager.getInstance().getMail());
    }
    
	private void setSendButtonEnabled()
	{
	    // Sending needs a salutation other than position 0 plus non-empty name, company, mail and
	    // date text; the note is optional.
	    boolean enabled =
	            mSalutation.getSelectedItemPosition() != 0 &&
	            !TextUtils.isEmpty(mName.getText().toString()) &&
	            !TextUtils.isEmpty(mCompany.getText().toString()) &&
	            !TextUtils.isEmpty(mMail.getText().toString()) &&
                !TextUtils.isEmpty(mDateView.getText().toString());
	    mSendButton.setEnabled(enabled);
	    if (enabled)
	    {
            mSendButton.setBackgroundColor(getResources().getColor(R.color.main_color));
        } else
        {
            mSendButton.setBackgroundDrawable(mSendButtonBackground);
        }
	}
	
	private void setTextColor()
	{
        // getSelectedView can be null before the spinner has laid out its item, hence the check.
        TextView text = (TextView)mSalutation.getSelectedView();
        if (text != null)
        {
        	int color = getResources().getColor(R.color.main_color);
            text.setTextColor(color);
        }
	}
	
	private void showDatePicker()
	{
        // The picker is bounded by the fair's start and end dates, opens at mDate, and reports
        // back to onDateTimePicked.
        Date startDate = MesseLeipzigApp.getInstance().getFairConfiguration().getStartDate();
        Date endDate = MesseLeipzigApp.getInstance().getFairConfiguration().getEndDate();

        DateTimePickerDialog dialog = new DateTimePickerDialog();
        dialog.setOnDateTimeDialogResultListener(this);
        dialog.setMinDate(startDate);
        dialog.setMaxDate(endDate);
        dialog.setDate(mDate);
        dialog.show(getActivity().getSupportFragmentManager(), "");
	}
}
