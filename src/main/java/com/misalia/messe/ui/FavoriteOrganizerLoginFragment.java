/*
 * Login form for synchronising favorites. Name and password are prefilled from SyncManager in
 * onResume, and the sync button is enabled only while both fields hold text. A tap stores the
 * credentials in SyncManager, commits them, starts a sync and locks the inputs. The fragment
 * receives the sync callbacks as SyncManager's listener from onResume until onDestroy. On success
 * the screen closes through a back press; on an error a message is shown and input is unlocked.
 */
package com.misalia.messe.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.Response;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.connection.FavoriteSyncResponse;
import com.misalia.messe.manager.SyncManager;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

public class FavoriteOrganizerLoginFragment extends BaseFragment implements
		TextWatcher, SyncManager.SynchronizationListener {
	private TextView mErrorMessage;
	private EditText mUserName;
	private EditText mPassword;
	private TextView mRegisterUrl;

	private Button syncButton;

	/**
	 * Runs after each edit: the button turns grey if either field is empty, otherwise it gets the
	 * main colour and its label and enabled state are refreshed.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if ((mUserName.length() > 0) && (mPassword.length() > 0)) {
			syncButton.setBackgroundColor(getResources().getColor(
					R.color.main_color));
			enableButtonsAndOptions();
		} else {
			syncButton.setBackgroundColor(Color.parseColor("#999999"));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Sees the text before the edit and greys the button only when both fields are empty;
		// afterTextChanged runs later and decides the final colour.
		if ((mUserName.length() == 0) && (mPassword.length() == 0)) {
			syncButton.setBackgroundColor(Color.parseColor("#999999"));
		} else {
			syncButton.setBackgroundColor(getResources().getColor(
					R.color.main_color));
			enableButtonsAndOptions();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, final Bundle savedInstanceState) {
		View rootView;

		if (isTablet()) {
			rootView = inflater.inflate(
					R.layout.credentials_account_activity_tablet, container,
					false);
			ActionBar ab = (ActionBar) rootView.findViewById(R.id.actionBar);
			ActionBar.init(ab, R.string.FavoritesOrganizer_Title);
			ab.setLeftImage(R.drawable.ic_ac_back);
			ab.getLeftImageView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					((TabletActivity) getActivity()).backPress();

				}
			});
		} else {
			rootView = inflater.inflate(R.layout.credentials_account_activity,
					container, false);
			// On phones the host must be DashboardActivity; the title change and drawer lock
			// happen only when the current dashboard item is FavoritesFragment.
			DashboardActivity dashboard = (DashboardActivity) getActivity();
			if (dashboard.getCurrentItemName().equals(
					FavoritesFragment.class.getName())) {
				dashboard.changeTitle(getActivity().getString(
						R.string.FavoritesOrganizer_Title));
				dashboard.disableNavigationDrawer();
			}
		}

		mErrorMessage = (TextView) rootView
				.findViewById(R.id.credentialsErrorMessage);

		mUserName = (EditText) rootView.findViewById(R.id.credentialsUserName);

		mPassword = (EditText) rootView.findViewById(R.id.credentialsPassword);

		mRegisterUrl = (TextView) rootView
				.findViewById(R.id.credentialsRegisterUrl);

		mRegisterUrl.setText(MesseLeipzigApp.getRegisterURL());

		syncButton = (Button) rootView.findViewById(R.id.syncButton);
		// Stays disabled until onResume fills the fields and enableButtonsAndOptions checks them.
		syncButton.setEnabled(false);

		syncButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any earlier error is cleared and the progress dialog shown before the sync
				// starts, so the error or success callback has a dialog to dismiss.
				showError(null);
				showProgressDialog();
				accept();
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mUserName.setText(SyncManager.getInstance().getUserName());

		mPassword.setText(SyncManager.getInstance().getPassword());

		mUserName.addTextChangedListener(this);
		mPassword.addTextChangedListener(this);

		SyncManager.getInstance().setListener(this);
		// Sets the button label and enabled state from the prefilled credentials.
		enableButtonsAndOptions();

		// If a sync is still running, for example one started before the screen was left, the
		// fields stay locked until a callback unlocks them.
		allowUserInput(!SyncManager.getInstance().isSynchronizing());

		trackScreen(getString(R.string.Tracking_MyOrganizerLogin));

		// While this form is visible, the window resizes for the keyboard; onPause switches back
		// to panning.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onPause() {
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		closeKeyboard();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Sync callbacks must not reach a fragment that is gone; a new one registers in onResume.
		SyncManager.getInstance().setListener(null);
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onSyncCompleted(int requestedBy) {
		// Views are touched only when the fragment is resumed and its button exists; this callback
		// does not dismiss the progress dialog.
		if (isResumed() && (syncButton != null)) {
			allowUserInput(true);
			syncButton.setEnabled(true);
		}
	}

	@Override
	public void onSyncError(int error, Response response) {
		dismissProgressDialog();

		String errorMessage;

		// 401 / 403: the server rejected the credentials
		if ((error == 401) || (error == 403)) {
			errorMessage = getString(R.string.FavoritesManager_AuthFailed);
		} else {
			// Any other code is formatted into a generic message, e.g. 500 ends up inside the
			// UnknownError text.
			errorMessage = getString(R.string.FavoritesManager_UnknownError,
					error);
		}
		showError(errorMessage);

		allowUserInput(true);
		syncButton.setEnabled(true);
	}

	@Override
	public void onSyncSuccess(FavoriteSyncResponse response) {

		dismissProgressDialog();

		// After a successful sync the login screen is popped, as long as the fragment is still
		// attached to an activity.
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}

	}

	/**
	 * A null or empty text hides the message; before the view is created the call does nothing.
	 */
	protected void showError(String err) {
		if (mErrorMessage == null) {
			return;
		}
		mErrorMessage.setText(err);
		mErrorMessage.setVisibility(TextUtils.isEmpty(err) ? View.GONE
				: View.VISIBLE);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		enableButtonsAndOptions();
	}

	/**
	 * Uses the user name field's window token to hide the keyboard for the whole window.
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mUserName.getWindowToken(), 0);
	}

	/**
	 * Locks the form, then stores, commits and synchronises in that order, so the sync runs with
	 * the credentials just entered; the result comes back through the listener methods.
	 */
	private void accept() {

		allowUserInput(false);
		syncButton.setEnabled(false);

		String name = mUserName.getText().toString();
		String pass = mPassword.getText().toString();

		SyncManager.getInstance().setUserName(name);
		SyncManager.getInstance().setPassword(pass);
		SyncManager.getInstance().commit();
		SyncManager.getInstance().synchronize();
	}

	private void allowUserInput(boolean allow) {
		mUserName.setEnabled(allow);
		mPassword.setEnabled(allow);
	}

	private void enableButtonsAndOptions() {
		String name = mUserName.getText().toString();
		String pass = mPassword.getText().toString();

		// The label reads "Login" only when SyncManager can synchronise and has no sync date yet;
		// in every other case it reads "Synchronise".
		syncButton.setText(SyncManager.getInstance().canSynchronize()
				&& (SyncManager.getInstance().getSyncDate() == null) ? R.string.FavoritesOrganizer_Login
				: R.string.FavoritesOrganizer_Synchonize);

		// An empty name or password disables the button; the grey background for that case is set
		// by the text watcher methods.
		if ((name.length() == 0) || (pass.length() == 0)) {
			syncButton.setEnabled(false);
		} else {
			syncButton.setBackgroundColor(getResources().getColor(
					R.color.main_color));
			syncButton.setEnabled(true);
		}
	}
}
