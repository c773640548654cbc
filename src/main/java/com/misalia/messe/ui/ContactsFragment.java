/*
 * Builds a contacts screen with three tabs in a FragmentTabHost, run by this fragment's child
 * fragment manager: the contact list, a QR code scanner and the user's own profile. Each tab's tag
 * is its fragment class name, so a fragment handed to the constructor selects the matching tab
 * once the tabs exist. Tab headers are views built in code with an icon above a short label.
 */
package com.misalia.messe.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;

public class ContactsFragment extends BaseFragment {

	/**
	 * Fragment whose class picks the initially shown tab; when null, the tab host keeps its
	 * default selection.
	 */
	private Fragment fragmentActive;

	public ContactsFragment() {}

	public ContactsFragment(Fragment fragmentActive) {
		this.fragmentActive = fragmentActive;
	}

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
		View mRoot  = mInflater.inflate(R.layout.contact_fragment, container, false);

		mTabHost = (FragmentTabHost)mRoot.findViewById(android.R.id.tabhost);
		// setup must come before addTab; tab contents go into realtabcontent and live in the child
		// fragment manager, not the activity's.
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

		mTabHost.addTab(
				mTabHost.newTabSpec(ContactsListFragment.class.getName()).setIndicator(getTabIndicator(mTabHost.getContext(), R.string.MyProfil_Contacts, R.drawable.contacts_tab_selector)),
				ContactsListFragment.class, null);
		mTabHost.addTab(
				mTabHost.newTabSpec(QRCodeScannerFragment.class.getName()).setIndicator(getTabIndicator(mTabHost.getContext(), R.string.MyProfil_ContactScan, R.drawable.contacts_scan_tab_selector)),
				QRCodeScannerFragment.class, null);
		mTabHost.addTab(
				mTabHost.newTabSpec(MyProfilFragment.class.getName()).setIndicator(getTabIndicator(mTabHost.getContext(), R.string.MyProfil, R.drawable.contacts_my_profil_tab_selector)),
				MyProfilFragment.class, null);

		// Runs only after all three tabs are added, because the tag lookup needs them to exist.
		if (fragmentActive != null) chooseTabHost(fragmentActive);

		return mRoot;
	}

	/**
	 * Null until onCreateView runs, so chooseTabHost must not be called before the view is
	 * created.
	 */
	private FragmentTabHost mTabHost;

	private View getTabIndicator(Context context, int title, int icon) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
		// Clears any background drawable from the layout so the plain white color set next is the
		// only background.
		view.setBackgroundResource(0);
		view.setBackgroundColor(Color.parseColor("#ffffff"));
		view.setPadding(0, 5, 0, 5);

		TextView tv = (TextView) view.findViewById(R.id.textView);
		tv.setText(title);
		// Puts the icon in the top slot, so the label sits under its icon.
		tv.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(icon), null, null);
		tv.setGravity(Gravity.BOTTOM);
		// The single-argument setTextSize uses scaled pixels (sp).
		tv.setTextSize(12);
		tv.setTextColor(Color.parseColor("#808080"));
		return view;
	}

	protected void chooseTabHost(Fragment fragment) {
		// Matches the tags given in onCreateView, for example ContactsListFragment's full class
		// name selects the first tab.
		String tag = fragment.getClass().getName();
		mTabHost.setCurrentTabByTag(tag);
	}
}
