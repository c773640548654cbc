/*
 * Lists the stored contacts from ContactsManager in a list with sticky headers, sorted and grouped
 * by name. Typing in the search box filters the adapter. A tap opens a details fragment for the
 * contact, with export shown, in the activity's main container. A long press asks for
 * confirmation, then removes the contact from both the adapter and the manager.
 */
package com.misalia.messe.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.ContactsAdapter;
import com.misalia.messe.manager.ContactsManager;
import com.misalia.messe.model.ContactPersonData;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;

public class ContactsListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private StickyListHeadersListView mListView;
	private EditText mSearchText;
	private ContactsAdapter mListAdapter;
	private ArrayList<ContactPersonData> mList;

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
		View mRoot  = mInflater.inflate(R.layout.contacts_list_fragment, container, false);

		mSearchText = (EditText) mRoot.findViewById(R.id.inputSearch);
		mListView = (StickyListHeadersListView) mRoot.findViewById(R.id.list);

		// The cast requires getContacts to return an ArrayList; any other List type throws
		// ClassCastException here.
		mList = (ArrayList<ContactPersonData>) ContactsManager.getInstance().getContacts();
		mListAdapter = new ContactsAdapter(this.getActivity(), mList);
		mListAdapter.sort(ContactPersonData.SortByName.DEFAULT, ContactsAdapter.GROUP_BY_NAME);

		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				// Filters on every text change, so each keystroke reapplies the search to the
				// adapter.
				sortingAndSearch(cs);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		return mRoot ;
	}

	protected void sortingAndSearch(CharSequence cs) {
		if (mListAdapter != null) {
			// The guard skips filtering if text changes before the adapter exists.
			mListAdapter.getFilter().filter(cs);
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores taps when the fragment is not resumed, because committing a transaction after
		// the state is saved throws IllegalStateException.
		if (!isResumed()) {
			return;
		}
		
		ContactPersonData contact = mListAdapter.getItem(position);
		// The chosen contact reaches the details screen through a shared field on the application
		// object, not through fragment arguments.
		this.getFairApplication().contactPerson = contact;
		FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
		ContactPersonDetailsFragment newFragment = new ContactPersonDetailsFragment();
		newFragment.setShowExport(true);
		// Replaces the whole activity content container rather than this tab's content; the back
		// stack entry lets Back return to the list.
		transaction.replace(R.id.frame_container, newFragment, newFragment.getClass().getName());
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		showSimpleQueryDialog(0, R.string.Contacts_Remove, android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The item is looked up by position only when the user confirms, so the position
				// refers to the adapter's current, possibly filtered, contents.
				ContactPersonData person = mListAdapter.getItem(position);
				mListAdapter.remove(person);
				ContactsManager.getInstance().removeContact(person);
				mListAdapter.notifyDataSetChanged();
			}
		});
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

}
