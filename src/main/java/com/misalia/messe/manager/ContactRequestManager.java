/*
 * Keeps contact requests in memory keyed by their id and mirrors them to a JSON file in the app
 * cache directory. The file is named from the fair's content id and the culture string. The lazily
 * created singleton loads the file once in its constructor, and each add or remove rewrites the
 * whole file. reset drops the instance, so the next getInstance builds a new one, recomputes the
 * file name from the current configuration and reads that file.
 */
package com.misalia.messe.manager;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ContactRequest;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRequestManager {

    public static ContactRequestManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContactRequestManager();
        }
        return sInstance;
    }

	private static final String FILE_POSTFIX = "_contact_requests.json";
	private static final String JSON_CONTACT_REQUESTS = "contactRequests";

	private static ContactRequestManager sInstance;

	public static void reset() {
        if (sInstance != null) {
            sInstance = null;
        }
    }

    /**
     * Keyed by request id; lookups by exhibitor use the exhibitor identifier as the key, so a
     * request is found for an exhibitor only when its id equals that identifier.
     */
    private final LongSparseArray<ContactRequest> mContactRequests = new LongSparseArray<ContactRequest>();
	/**
	 * Stays null when there is no fair configuration or content id; load then returns at once and
	 * the map stays empty.
	 */
	private File mFile;

	private ContactRequestManager() {
		final FairConfiguration fairData = MesseLeipzigApp.getInstance().getFairConfiguration();
		final Context context = MesseLeipzigApp.getInstance();

        if (fairData != null && fairData.getContentId() != null) {
            // Example: content id "123" and culture "de" give the file name
            // "123_de_contact_requests.json" in the cache directory.
            String cacheId = fairData.getContentId() + "_" + context.getString(R.string.culture) + FILE_POSTFIX;
            mFile = new File(context.getCacheDir(), cacheId);
        }

		load();
	}

	/**
	 * A null request is ignored; otherwise it replaces any stored request with the same id, and
	 * the file is rewritten.
	 */
	public void addContactRequest(ContactRequest request) {
		if (request != null) {
			addContactRequest(mContactRequests, request);
		}
	}

	public ContactRequest getContactRequest(ExhibitorMainData data) {
        return getContactRequest(mContactRequests, data.getIdentifier());
	}

    public ContactRequest getContactRequest(long id) {
        return getContactRequest(mContactRequests, id);
    }

	public boolean hasContactRequest(ExhibitorMainData data) {
		return hasContactRequest(mContactRequests, data.getIdentifier());
	}

	public void removeContactRequest(ContactRequest data) {
        if (data != null) {
            removeContactRequest(mContactRequests, data.id);
        }
	}

	private void addContactRequest(LongSparseArray<ContactRequest> contactRequests, ContactRequest contactRequest) {
		contactRequests.put(contactRequest.id, contactRequest);
		save();
	}

	/**
	 * Close failures are only logged, so they never change the result that save returns.
	 */
	private void close(Closeable stream) {
		if (stream == null) {
			return;
		}

		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    private ContactRequest getContactRequest(LongSparseArray<ContactRequest> contactRequests, long exhibitorId) {
        return contactRequests.get(exhibitorId);
	}

	private boolean hasContactRequest(LongSparseArray<ContactRequest> contactRequests, long exhibitorId) {
        return contactRequests.get(exhibitorId) != null;
	}

	/**
	 * A missing file leaves the map empty; open and JSON parse errors are logged, not thrown, so
	 * construction always completes.
	 */
	private synchronized void load() {
        if (mFile == null || !mFile.exists()) {
            return;
        }

		try {
			FileInputStream in = new FileInputStream(mFile);
			String json = Utils.convertStreamToString(in);
			JSONObject list = new JSONObject(json);
			JSONArray contactRequests = list.optJSONArray(JSON_CONTACT_REQUESTS);
            ContactRequest.read(mContactRequests, contactRequests);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A save happens only when an entry was actually stored, so removing an unknown id writes
	 * nothing.
	 */
	private void removeContactRequest(LongSparseArray<ContactRequest> contactRequests, long exhibitorId) {
        ContactRequest contactRequest = mContactRequests.get(exhibitorId);
        if (contactRequest != null) {
			mContactRequests.delete(exhibitorId);
			save();
		}
	}

	/**
	 * Serializes the full map under the contactRequests key and overwrites the file as UTF-8. Any
	 * exception, including the one a null file raises, is logged and makes this return false.
	 */
	private synchronized boolean save() {
		FileOutputStream stream = null;
		try {
			JSONObject json = new JSONObject();
            ContactRequest.write(json, JSON_CONTACT_REQUESTS, mContactRequests);

			stream = new FileOutputStream(mFile, false);
			byte[] data = json.toString().getBytes("UTF-8");
			stream.write(data);
			stream.flush();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close(stream);
		}
	}
}
