/*
 * Sends clicks on congress items and congress persons to their detail fragments. On tablets the
 * detail replaces the right pane and is added to the back stack. On phones an existing back-stack
 * entry for the same detail class and id is popped first. The new fragment then replaces
 * frame_container, with its class name as both the tag and the back-stack name.
 */
package com.misalia.messe.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.CongressAdapter;
import com.misalia.messe.adapter.CongressPersonAdapter;
import com.misalia.messe.ui.tablet.TabletActivity;

/**
 * Congress base fragment class
 *
 */
public class CongressBaseFragment extends BaseFragment implements CongressPersonAdapter.OnPersonClickListener, CongressAdapter.OnCongressClickListener {
	
	@Override
	public void onItemClick(int id) {
		CongressDetailsFragment fragment = CongressDetailsFragment.newInstance(id);
		showFragment(fragment);
	}

	@Override
	public void onPersonClick(int personId) {
		CongressPersonDetailsFragment fragment = CongressPersonDetailsFragment.newInstance(personId);
		showFragment(fragment);
	}
	
	private void showFragment(Fragment fragment) {
		
		if (getActivity() instanceof TabletActivity) {
			((TabletActivity) getActivity()).replaceRightFragmentWithBackstack(fragment);
		} else {
			// Popping first keeps the phone back stack from holding two detail screens for the
			// same id.
			popBackStack(fragment);
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frame_container, fragment, fragment.getClass().getName());
			ft.addToBackStack(fragment.getClass().getName());
			ft.commit();
		}
		
	}
	
	private void popBackStack(Fragment fragment) {
		if (fragment == null) {
			return;
		}
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		FragmentManager fm = activity.getSupportFragmentManager();
		if (fm == null) {
			return;
		}
		
		// This finds the fragment that showFragment stored under this class-name tag.
		Fragment parent = fm.findFragmentByTag(fragment.getClass().getName());
		if (parent != null) {
			String argument = null;
			
			if (fragment instanceof CongressDetailsFragment) {
				argument = "congress_id";
			} else if (fragment instanceof CongressPersonDetailsFragment){
				argument = "person_id";
			}
			
			// Pops only when both fragments carry arguments and their ids match. For example,
			// opening congress 7 while a congress 7 detail exists pops that entry, and the fresh
			// one is added after it.
			if (!TextUtils.isEmpty(argument) && parent.getArguments() != null   &&
					fragment.getArguments() != null && 
					parent.getArguments().getInt(argument) == fragment.getArguments().getInt(argument)) {
				// Inclusive pop removes the entry with this name and every entry above it.
				fm.popBackStack(fragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	}

}
