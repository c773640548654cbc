/*
 * Shows one contact person. The data is not taken from the arguments but from a field on the
 * application object, which onCreate reads; if that field is empty, onCreate restarts and finishes
 * the activity. onCreateView picks the tablet or phone layout, binds the views and calls handleUI.
 * handleUI fills in the name, position, photo and address, and adds one row each for phone, fax,
 * email and website. The maps button opens the shown address, and every click is sent to tracking.
 */
package com.misalia.messe.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.manager.UIHelper;
import com.misalia.messe.model.ContactPersonData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the contact person stored in the application's contactPerson field. That field is cleared
 * when this fragment is destroyed, except across a configuration change.
 */
public class ContactPersonDetailsFragment extends BaseFragment implements View.OnClickListener {

    private TextView mNameText;
    private TextView mNameDetailText;
    private CircularImageView mLogoImage;

    private LinearLayout mContactGroup;
    
    private TextView mAddressHeaderText;
    private LinearLayout mAddressGroup;
    private TextView mAddressText;
    private TextView mMapsButton;

    /**
     * Null means onCreate found no contact person and asked the activity to finish. onCreateView
     * and onResume then skip this screen's content.
     */
    private ContactPersonData mContactPerson;

    /**
     * Shared by every contact row and rebuilt on each handleUI call.
     */
    private LinearLayout.LayoutParams params;

    private String url;
    private final boolean hasProfilPic = false;

	private LinearLayout mExportContact;
	/**
	 * Read only in onCreateView, so setShowExport must be called before the view is created. By
	 * default the export row is hidden.
	 */
	private boolean showExport = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContactPerson = getFairApplication().contactPerson;
        if (mContactPerson == null) {
            Log.e("ContactPersonDetailsActivity", "no contact person set");
            restartFair();
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        if (isTablet()) {
            view = inflater.inflate(R.layout.contact_person_details_activity_tablet, container, false);

            ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar);
            ActionBar.init(actionBar, R.string.Exhibitor_ContactPersons);
            actionBar.setLeftImage(R.drawable.ic_ac_back);
            actionBar.getLeftImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TabletActivity) getActivity()).backPress();
                }
            });
        } else {
            // The phone path casts the host to DashboardActivity without checking, so on phones
            // this fragment must be hosted there.
            view = inflater.inflate(R.layout.contact_person_details_activity, container, false);
            ((DashboardActivity) getActivity()).changeTitle(getString(R.string.Exhibitor_ContactPersons));
            ((DashboardActivity) getActivity()).disableNavigationDrawer();
        }

        mNameText = (TextView) view.findViewById(R.id.nameText);
        mNameDetailText = (TextView) view.findViewById(R.id.nameDetailText);
        mLogoImage = (CircularImageView) view.findViewById(R.id.logoImage);
        mContactGroup = (LinearLayout) view.findViewById(R.id.contactGroup);
        mAddressHeaderText = (TextView) view.findViewById(R.id.addressHeaderText);
        mAddressGroup = (LinearLayout) view.findViewById(R.id.Adress);
        mAddressText = (TextView) view.findViewById(R.id.addressText);
        mMapsButton = (TextView) view.findViewById(R.id.mapsButton);
        mMapsButton.setTextColor(getHighlightColor());
        mMapsButton.setOnClickListener(this);
        
        mAddressText.setTag(R.id.tracking, R.string.Tracking_Click_AddressGroup);
        
        mExportContact = (LinearLayout) view.findViewById(R.id.exportContact);
        // The click listener is attached only when the row is shown.
        if(showExport) {
        	mExportContact.setVisibility(View.VISIBLE);
        	mExportContact.setOnClickListener(this);
        } else {
        	mExportContact.setVisibility(View.GONE);
        }
        
        if (mContactPerson != null) {
            handleUI();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContactPerson != null) {
            trackScreen(getString(R.string.Tracking_ContactPersonDetailsFragment) + " - " + mContactPerson.getFullName());
        }
    }
        
    @Override
    public void onDestroy() {
    	// A detached fragment counts as finally destroyed. Only a configuration change keeps the
    	// shared contact for the recreated fragment.
    	if (getActivity() == null || !getActivity().isChangingConfigurations()) {
    		getFairApplication().contactPerson = null;
    	}
    	super.onDestroy();
    }
        
    private void handleUI() {
    			// First "Anna", last "Meyer" and title "Dr." give "Dr. Anna Meyer".
    			String fullName = String.format("%s %s", mContactPerson.getFirstName(), mContactPerson.getLastName());
						
				if(mContactPerson.getAkadTitle().length() > 0){
					fullName = String.format("%s %s", mContactPerson.getAkadTitle(), fullName);
				}
				
				mNameText.setText(fullName);	
				
				// Position and department go on two lines. If one is empty, its line stays blank.
				// If both are empty, the layout's text is kept.
				if(mContactPerson.getPosition().length()>0 || mContactPerson.getDepartment().length()>0){		
					mNameDetailText.setText(String.format("%s\n%s", mContactPerson.getPosition(), mContactPerson.getDepartment()));				
				}

                // The placeholder is set first, so it stays when there is no photo URL.
                mLogoImage.setImageResource(R.drawable.ic_list_no_contact);
                if(mContactPerson.getPhotoUrl() != null && mContactPerson.getPhotoUrl().length() > 0) {
                	// The stored photo path is turned into a full URL by getFairUrl before
                	// ImageLoader loads it into the round image.
                	url = MesseLeipzigApp.getFairUrl(mContactPerson.getPhotoUrl());
                	ImageLoader.getInstance().displayImage(url, mLogoImage);
                }
 
				// The address block is shown when any one of the five parts has text.
				if((mContactPerson.getPostcodeBox() != null && mContactPerson.getPostcodeBox().length() > 0) ||
						(mContactPerson.getAddress() != null && mContactPerson.getAddress().length() > 0) ||
						(mContactPerson.getPostcodeCity() != null && mContactPerson.getPostcodeCity().length() > 0) ||
						(mContactPerson.getCity() != null && mContactPerson.getCity().length() > 0) ||
						(mContactPerson.getCountry() != null && mContactPerson.getCountry().length() > 0)
					){
										
					// Three lines: street address, then postcode and city, then country.
					String address = String.format("%s\n%s %s\n%s", mContactPerson.getAddress(), mContactPerson.getPostcodeCity(), mContactPerson.getCity(), mContactPerson.getCountry());
					
					if(mContactPerson.getPostBox().length() > 0){
						// A PO box adds a line with the localized label before its number.
						address = String.format("%s\n%s %s", address, getString(R.string.Exhibitor_ContactPOBox), mContactPerson.getPostBox());								
					}
					
					if(mContactPerson.getPostcodeBox() != null && mContactPerson.getPostcodeBox().length() > 0){
						// A postcode box adds a line of that postcode followed by the city again.
						address = String.format("%s\n%s %s", address, mContactPerson.getPostcodeBox(), mContactPerson.getCity());
					}
					
					mAddressText.setText(address);
				}else{
					// The header and group are hidden along with the text, so no empty address
					// section remains.
					mAddressText.setVisibility(View.GONE);
					mAddressGroup.setVisibility(View.GONE);
					mAddressHeaderText.setVisibility(View.GONE);
				}
		        
				// Clearing first keeps repeated calls from duplicating rows.
				mContactGroup.removeAllViews();
		        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPixelsFromDp(48));
		        // Each row is 48dp tall, with a 1dp top margin.
		        params.setMargins(0, getPixelsFromDp(1), 0, 0);
		        
		        // Rows appear only for values that have text, in the order phone, fax, email,
		        // website. Fax uses a plain view without the highlight color.
		        if(mContactPerson.getPhone().length() > 0){
		        	mContactGroup.addView(UIHelper.createFonView(getActivity(), mContactPerson.getPhone(), getHighlightColor()), params);
				}
		        
		        if(mContactPerson.getFax().length() > 0){
		        	mContactGroup.addView(UIHelper.createView(getActivity(), mContactPerson.getFax()), params);
				}
		        
		        if(mContactPerson.getEmail().length() > 0){
		        	mContactGroup.addView(UIHelper.createMailView(getActivity(), mContactPerson.getEmail(), getHighlightColor()), params);
				}
		        
		        if(mContactPerson.getWebsite().length() > 0){
		        	mContactGroup.addView(UIHelper.createWebView(getActivity(), mContactPerson.getWebsite(), getHighlightColor()), params);
				}
    }
    
    private int getPixelsFromDp(int dp){
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. 48dp at density 1.5 gives
        // 72px, and 1dp at 2.75 gives 3px.
        return (int) (dp * scale + 0.5f);
    }

    public void setShowExport(boolean showExport) {
        this.showExport = showExport;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Every click is tracked before dispatch, including the export row, which takes no further
        // action here.
        trackClick(getString(R.string.Tracking_ContactPersonDetailsFragment), id);

        if (id == R.id.mapsButton) {
            // The maps search uses the displayed multi-line address text.
            UIHelper.doOpenMaps(getActivity(), mAddressText.getText().toString());
        }
    }
}
