/*
 * A fragment that shows one contact person of an event, taken from the application object: photo,
 * name with title, position, address, phone and mail rows, and CV. onCreateView reads that person,
 * picks a header by contact type, inflates a tablet or phone layout, binds the views and lets
 * handleUI fill them. Without a person set it restarts the fair, finishes the activity and shows
 * nothing. The maps button opens the shown address in a maps app.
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
import com.misalia.messe.model.EventContactData;
import com.misalia.messe.ui.tablet.TabletActivity;
import com.misalia.messe.widget.ActionBar;
import com.misalia.utils.CircularImageView;
import com.misalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AuthorDetailsFragment extends BaseFragment implements View.OnClickListener{

    // UI
    private TextView mAddressText ;

    private TextView mAuthorName ;
    private CircularImageView mAuthorPhoto ;
    private TextView mNameDetailsText ;
    private TextView mAuthorCVText ;
    private TextView mAddressHeaderText ;
    private TextView mContactHeaderText ;
    private LinearLayout mContactGroup ;
    private TextView mMapsButton ;

    private LinearLayout mAddressGroup ;

    private LinearLayout.LayoutParams params;
    private EventContactData mAuthor;

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.mapsButton){
            // Passes the displayed address text, whose lines handleUI joins with newlines, to the
            // maps helper.
            UIHelper.doOpenMaps(getActivity(),mAddressText.getText().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shared state set before this fragment is shown; null means there is nothing to display.
        mAuthor = this.getFairApplication().author;
        if(mAuthor == null){
            Log.e("AuthorDetailActivity", "no author set");
            restartFair();
            getActivity().finish();
            return null;
        }
        // The same resource names the tablet action bar or the phone activity title.
        int headerTextStringId = getHeaderTextResId(mAuthor);
        View view;
        // Tablets get their own action bar whose back arrow calls the activity's back handling;
        // phones set the title on the host DashboardActivity.
        if (isTablet()){
            view = inflater.inflate(R.layout.author_details_activity_tablet, container, false);
            ActionBar actionBar = (ActionBar)view.findViewById(R.id.actionBar);
            ActionBar.init(actionBar, headerTextStringId);
            actionBar.setLeftImage(R.drawable.ic_ac_back);
            actionBar.getLeftImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TabletActivity)getActivity()).onBackPressed();
                }
            });
        } else {
            view = inflater.inflate(R.layout.author_details_activity, container, false);
            ((DashboardActivity) getActivity()).changeTitle(
                    getString(headerTextStringId));
        }

        mAuthorName = (TextView) view.findViewById(R.id.nameText);
        mAuthorPhoto = (CircularImageView) view.findViewById(R.id.logoImage);
        mNameDetailsText = (TextView)view.findViewById(R.id.nameDetailText);
        mAuthorCVText = (TextView)view.findViewById(R.id.cvText);
        mAddressHeaderText = (TextView)view.findViewById(R.id.addressHeaderText);
        mAddressGroup = (LinearLayout)view.findViewById(R.id.Adress);
        mAddressText = (TextView) view.findViewById(R.id.addressText);
        mMapsButton = (TextView) view.findViewById(R.id.mapsButton);
        mMapsButton.setOnClickListener(this);
        mContactHeaderText = (TextView)view.findViewById(R.id.contactHeaderText);
        mContactGroup = (LinearLayout)view.findViewById(R.id.contactGroup);

        handleUI();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards the case where onCreateView found no person and returned null.
        if (mAuthor != null)
            this.trackScreen(this.getString(R.string.Tracking_AuthorDetailsFragment)+" - "+mAuthor.getDisplayName());
    }

    private int getHeaderTextResId(EventContactData input)
    {
        // Types 1, 2 and 3 map to organizers, contributors and moderators; any other type or a
        // null input falls back to authors.
        if (input != null)
            switch (input.getType()) {
                case 1:
                    return R.string.Event_Organizers;
                case 2:
                    return R.string.Event_Contributors;
                case 3:
                    return R.string.Event_Moderators;
            }
        return R.string.Event_Authors;
    }

    private int getPixelsFromDp(int dp){
        // Rounds to the nearest pixel: 1dp at density 1.5 gives 1.5 + 0.5 = 2.0, so 2 pixels.
        final float scale = getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }

    private void handleUI(){
        // Relative photo paths are turned into full fair URLs; a placeholder image is used when
        // none results.
        String imageUri = MesseLeipzigApp.getFairUrl(mAuthor.getPhotoUrl());
        if(!Utils.isNullOrEmpty(imageUri)){
            ImageLoader.getInstance().displayImage(imageUri, mAuthorPhoto);
        } else {
            mAuthorPhoto.setImageResource(R.drawable.ic_list_no_contact);
        }
        // Title, position, phone and email are dereferenced without null checks, so they must be
        // non-null; a title such as "Dr" is put before "first last".
        String name = String.format("%s %s", mAuthor.getFirstName(), mAuthor.getLastName());
        String title = mAuthor.getTitle();

        if (title.length() > 0) {
            name = String.format("%s %s", title, name);
        }
        mAuthorName.setText(name);

        // Without a position the detail line keeps its inflated text.
        if(mAuthor.getPosition().length()>0){
            mNameDetailsText.setText(String.format("%s", mAuthor.getPosition()));
        }

        String address = "";

        // Present parts are joined by newlines and missing ones skipped, so street and city
        // without a postcode give "street\ncity".
        if((mAuthor.getAddress() != null) && (mAuthor.getAddress().length() > 0)){
            address = mAuthor.getAddress() + "\n";
        }
        if((mAuthor.getPostCode() != null) && (mAuthor.getPostCode().length() > 0)){
            address = address + mAuthor.getPostCode() + "\n";
        }
        if((mAuthor.getCity() != null) && (mAuthor.getCity().length() > 0)){
            address += mAuthor.getCity();
        }

        // With no address at all, its text, group and header are all hidden.
        if (address.length() == 0) {
            mAddressText.setVisibility(View.GONE);
            mAddressGroup.setVisibility(View.GONE);
            mAddressHeaderText.setVisibility(View.GONE);
        } else {
            mAddressText.setText(address);
        }

        // Clears earlier rows so a repeated fill does not duplicate phone or mail entries.
        mContactGroup.removeAllViews();
        int numberOfContactOptions = 0;
        // Each contact row is 48dp high with a 1dp top margin, and one LayoutParams object is
        // shared by every row.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getPixelsFromDp(48));
        params.setMargins(0, getPixelsFromDp(1), 0, 0);

        if(mAuthor.getPhone().length()>0){

            mContactGroup.addView(UIHelper.createFonView(getActivity(), mAuthor.getPhone(), getHighlightColor()),params);
            numberOfContactOptions ++;
        }

        if(mAuthor.getEmail().length()>0){
            mContactGroup.addView(UIHelper.createMailView(getActivity(), mAuthor.getEmail(), getHighlightColor()),params);
            numberOfContactOptions ++;
        }

        // The contact header is hidden when neither phone nor mail was added.
        if(numberOfContactOptions == 0)
            mContactHeaderText.setVisibility(View.GONE);

        // The CV is shown only when non-empty, otherwise its view is hidden.
        if (!Utils.isNullOrEmpty(mAuthor.getCvHtml())) {
            mAuthorCVText.setText(mAuthor.getCvHtml());
        } else {
            mAuthorCVText.setVisibility(View.GONE);
        }
    }
}
