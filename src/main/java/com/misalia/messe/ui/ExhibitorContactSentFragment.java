/*
 * Shows one stored contact request, looked up by id in ContactRequestManager: a created-at line,
 * the recipient company and date details, and the message. Tapping the created-at line shows or
 * hides the details, the calendar icon opens a calendar event edit for the request's date, and
 * delete removes the request after a confirmation dialog. The id comes from the constructor, with
 * -1 from the no-arg one, and is saved in the Bundle so a recreated instance loads the same
 * request.
 */
package com.misalia.messe.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.manager.ContactRequestManager;
import com.misalia.messe.model.ContactRequest;
import com.misalia.utils.DateTime;

import java.util.Calendar;

public class ExhibitorContactSentFragment extends BaseFragment implements View.OnClickListener
{
    public static final String KEY_ID = "id";

    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000), used as the calendar event's length.
     */
    private static long DEFAULT_EVENT_DURATION = 60 * 60 * 1000;

    private ContactRequest mRequest;
    
    private TextView mCreatedAt;
    private ImageView mAddToCalendar;
    private TextView mDetails;
    private TextView mMessage;
    private TextView mDelete;
    
    /**
     * The id to look up; it is -1 when built through the no-arg constructor, until a saved Bundle
     * supplies the real one.
     */
    private long mContactId;
    
    /**
     * Starts false, so the first tap on the created-at line makes the details and the message
     * visible.
     */
    private boolean mShowVisible;
    
    public ExhibitorContactSentFragment()
    {
    	mContactId = -1;
    }
    
    public ExhibitorContactSentFragment(long id)
    {
    	mContactId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A recreated instance comes through the no-arg constructor with -1, so the saved id
        // replaces it here.
        if (savedInstanceState != null)
        {
            mContactId = savedInstanceState.getLong(KEY_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.exhibitor_contact_sent_activity, container, false);
        ((DashboardActivity)getActivity()).changeTitle(getString(R.string.Exhibitor_ContactRequestForm));

        if (savedInstanceState != null)
        {
        	mContactId = savedInstanceState.getLong(KEY_ID);
        }

        // The code below dereferences mRequest without a check, so the id has to match a stored
        // request.
        mRequest = ContactRequestManager.getInstance().getContactRequest(mContactId);

        mCreatedAt = (TextView) view.findViewById(R.id.exhibitorContact_Sent_CreatedAt);
        mCreatedAt.setOnClickListener(this);
        
        mAddToCalendar = (ImageView) view.findViewById(R.id.exhibitorContact_Sent_AddToCalendar);
        mAddToCalendar.setOnClickListener(this);
        mDetails = (TextView) view.findViewById(R.id.exhibitorContact_Sent_Details);
        mMessage = (TextView) view.findViewById(R.id.exhibitorContact_Sent_Message);
        mDelete = (TextView) view.findViewById(R.id.deleteRequest);
        mDelete.setOnClickListener(this);

        // The details text joins two formatted strings: the recipient company line and the request
        // date in ISO 8601 form.
        String details =
                getString(R.string.ExhibitorContact_Sent_Company, mRequest.getRecipientCompany()) +
                getString(R.string.ExhibitorContact_Sent_Date, mRequest.getISO8601Date());
        String createdAtString = DateTime.toString(mRequest.getCreatedAt(), DateTime.DATE_STYLE_DATETIME); 

        mCreatedAt.setText(getString(R.string.ExhibitorContact_Sent_CreatedAt, createdAtString));
        mDetails.setText(details);
        mMessage.setText(mRequest.getMessage());

        return view;
    }
	
    @Override
    public void onResume()
    {
    	super.onResume();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The loaded request's id is saved, or the pending id when no request was loaded.
		outState.putLong(KEY_ID, mRequest != null ? mRequest.id : mContactId);
	}
    
    private void confirmDeleteContactRequest()
    {
        showSimpleQueryDialog(
                R.string.Exhibitor_ContactRequest,
                R.string.Exhibitor_ContactRequest_ConfirmDelete,
                R.string.Delete,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	if (!isResumed())
                        {
                            return;
                        }

                        // After removal, the top back-stack entry is popped and the frame is
                        // replaced by a new ExhibitorDetailFragment without adding a back-stack
                        // entry.
                        ContactRequestManager.getInstance().removeContactRequest(mRequest);

                        // go back to the exhibitor details
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ExhibitorDetailFragment fragment = new ExhibitorDetailFragment();
                        ft.replace(R.id.frame_container, fragment, fragment.getClass().getName());
                        fm.popBackStack();
                        ft.commit();
                    }
                }
        );
    }

	@Override
	public void onClick(View v)
	{
		if (v == mAddToCalendar)
		{
			addToCalendar();
		}
		else if (v == mCreatedAt)
		{
			toggleDetails();
		}
		
		// This is a separate if rather than else-if; since v can match only one view, still only
		// one action runs.
		if (v == mDelete)
		{
		    confirmDeleteContactRequest();
		}
	}

	private void addToCalendar()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mRequest.getDate());
		long beginTime = calendar.getTimeInMillis();
		// For example, a request dated 10:00 gives an event from 10:00 to 11:00.
		long endTime = beginTime + DEFAULT_EVENT_DURATION;

		Intent intent = new Intent(Intent.ACTION_EDIT);
		// An edit intent for a calendar event item, prefilled with the begin and end times and the
		// recipient company as the title.
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("beginTime", beginTime);
		intent.putExtra("endTime", endTime);
		intent.putExtra("title", mRequest.getRecipientCompany());
		startActivity(intent);
	}
	
	private void toggleDetails()
	{
		// Both views switch together, driven by the one flag.
		mShowVisible = !mShowVisible;

		mDetails.setVisibility(mShowVisible ? View.VISIBLE : View.GONE);
		mMessage.setVisibility(mShowVisible ? View.VISIBLE : View.GONE);	
	}
}
