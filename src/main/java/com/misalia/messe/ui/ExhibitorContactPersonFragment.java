/*
 * Lists the contact persons of the exhibitor held by the application. Tapping a person stores it
 * in the application's shared contactPerson field and opens ContactPersonDetailsFragment, in the
 * right pane on tablets or the main frame otherwise. If no exhibitor is set, onCreate restarts the
 * fair and finishes the activity, and onCreateView then returns no view. onDestroy clears the
 * shared selection unless the activity is only changing configuration, and onResume reads it for
 * tracking.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.adapter.ContactPersonAdapter;
import com.misalia.messe.model.ContactPersonData;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;

import java.util.List;

public class ExhibitorContactPersonFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    private ListView mList;
    private ExhibitorMainData mExhibitor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mExhibitor = getFairApplication().exhibitor;
        // Without an exhibitor nothing can be shown, so the error is logged, the fair is restarted
        // and the hosting activity is finished.
        if (mExhibitor == null)
        {
            Log.e("ExhibitorContactPersonActivity", "no exhibitor set");
            restartFair();
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        // This matches the missing-exhibitor case from onCreate, so no layout is inflated.
        if (mExhibitor == null)
        {
            return null;
        }
        
        List<ContactPersonData> persons = mExhibitor.getContactPersons();
        if (persons == null)
        {
            Log.e("ExhibitorContactPersonActivity", "persons empty");
            restartFair();
            getActivity().finish();
        }

        // The tablet layout carries its own ActionBar, whose back image calls
        // TabletActivity.backPress; on phones the DashboardActivity title is changed instead.
        if (isTablet())
        {
            view = inflater.inflate(R.layout.exhibitor_contact_person_activity_tablet, container, false);
            ActionBar bar = (ActionBar) view.findViewById(R.id.actionBar);
            ActionBar.init(bar, R.string.Exhibitor_ContactPersons);
            bar.setLeftImage(R.drawable.ic_ac_back);
            bar.getLeftImageView().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((TabletActivity)getActivity()).backPress();
				}
			});
        }
        else
        {
            view = inflater.inflate(R.layout.exhibitor_contact_person_activity, container, false);
            ((DashboardActivity)getActivity()).changeTitle(getString(R.string.Exhibitor_ContactPersons));
        }
        
        // set exhibitor name in header title
        TextView headerText = (TextView) view.findViewById(R.id.headerText);
        headerText.setText(mExhibitor.getName());
        
        mList = (ListView) view.findViewById(R.id.list);
        mList.setOnItemClickListener(this);
        mList.setAdapter(new ContactPersonAdapter(getActivity(), persons));
        
        return view;
    }
    
    @Override
    public void onDestroy()
    {
    	// The selection survives a rotation but is cleared on a real destroy, including when the
    	// fragment is already detached.
    	if (getActivity() == null || !getActivity().isChangingConfigurations())
    	{
    		getFairApplication().contactPerson = null;
    	}

    	super.onDestroy();
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
    {
    	if (!isResumed())
		{
    		return;
		}
    	
        ContactPersonData person = (ContactPersonData) adapter.getAdapter().getItem(position);
        // The tapped person is stored before the transaction; onResume later uses it for tracking,
        // and onDestroy clears it.
        getFairApplication().contactPerson = person;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ContactPersonDetailsFragment fragment = new ContactPersonDetailsFragment();

        int layoutId = R.id.frame_container;
        // On tablets the details open beside the list in the right container, not in place of it.
        if (isTablet())
        {
        	layoutId = R.id.rightContainer;
        }
    	
    	ft.replace(layoutId, fragment, fragment.getClass().getName());
        ft.addToBackStack(null);
        ft.commit();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// Tracking runs only once a person has been selected, for example when coming back from
    	// the details screen.
    	ContactPersonData data = getFairApplication().contactPerson;
    	if (data != null)
    	{
			trackScreen(getString(R.string.Tracking_ExhibitorContactPersonFragment) + " - " + data.getFullName());
		}
    }
}
