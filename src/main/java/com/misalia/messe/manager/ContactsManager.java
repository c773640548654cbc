/*
 * Manages saved contact persons in two collections: an id-keyed sparse array that is written to a
 * JSON file in the cache directory, and a list of the same contacts for callers. The singleton
 * loads the file once on creation and builds the list from the array. Add and remove update both
 * collections and rewrite the file. checkAddContact shows dialogs with a caller-supplied context
 * that is held only during that call. A contact whose ID is already stored gets an information
 * dialog; any other gets a confirmation whose positive button adds it.
 */
package com.misalia.messe.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.LongSparseArray;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.ContactPersonData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsManager {

    public static ContactsManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContactsManager();
        }
        return sInstance;
    }

    private static final String FILE_POSTFIX = "_contacts.json";
    private static final String JSON_CONTACTS = "exhibitors";

    private static ContactsManager sInstance;

    /**
     * Nulls the instance's array before dropping it, so code still holding the old instance sees a
     * null array.
     */
    public static void reset() {
        if (sInstance != null) {
            sInstance.clearCache();
            sInstance = null;
        }
    }

    /**
     * This empty list is replaced in the constructor by the list built from the loaded array.
     */
    private List<ContactPersonData> mContactsList = new ArrayList<ContactPersonData>();
    /**
     * Keyed by contact ID. LongSparseArray keeps its keys sorted, so toList returns contacts in
     * ascending ID order.
     */
    private LongSparseArray<ContactPersonData> mFinalList = new LongSparseArray<ContactPersonData>();
    private File mFile;
    /**
     * Set only while checkAddContact runs; the dialog helpers read it, so they must be called
     * inside that method.
     */
    private Context dialogContext;

    private ContactsManager() {
        FairConfiguration fairData = MesseLeipzigApp.getInstance().getFairConfiguration();
        Context context = MesseLeipzigApp.getInstance();

        if (fairData != null && fairData.getContentId() != null) {
            String cacheId = fairData.getContentId() + "_" + context.getString(R.string.culture) + FILE_POSTFIX;
            mFile = new File(context.getCacheDir(), cacheId);
        }

        load();
        // Built after load so the list matches the file; from then on both collections are updated
        // side by side.
        this.mContactsList = toList(mFinalList);
    }

    /**
     * An ID already present is replaced in the array, but the contact is still appended to the
     * list, so the list can then hold two entries for that ID.
     */
    public void addContact(ContactPersonData contact) {
        mFinalList.put(contact.getID(), contact);
        mContactsList.add(contact);
        save();
    }

    /**
     * Looks the contact up by ID in the array, not the list, to choose between the two dialogs.
     */
    public void checkAddContact(final ContactPersonData contact, Context dialogContext) {
        this.dialogContext = dialogContext;
        ContactPersonData savedContact = mFinalList.get(contact.getID());
        if (savedContact != null) {
            if (savedContact.getID() == contact.getID()) {
                contactAlreadyExists(contact.getFirstName(), contact.getLastName());
            }
        } else {
            confirmAddContact(contact);
        }
        // Cleared once the dialog is shown; the confirm button's later click only calls
        // addContact, which never reads this field.
        this.dialogContext = null;
    }

    public void clearCache() {
        mFinalList = null;
    }

    public List<ContactPersonData> getContacts() {
        return mContactsList;
    }

    /**
     * The list entry is removed with List.remove, which matches by equals, while the array entry
     * is removed by ID; null is ignored.
     */
    public void removeContact(ContactPersonData contact) {
        if (contact != null) {
            mContactsList.remove(contact);
            mFinalList.remove(contact.getID());
            save();
        }
    }

    /**
     * Writes the whole array under the exhibitors key, overwriting the file as UTF-8; any
     * exception, including the one a null file raises, is logged and returns false.
     */
    public synchronized boolean save() {
        FileOutputStream stream = null;
        try {
            JSONObject json = new JSONObject();
            ContactPersonData.write(json, JSON_CONTACTS, mFinalList);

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

    /**
     * Returns null for a null array; otherwise a new list with one value per key in key order.
     * Example: keys 7 and 3 give the contact for 3 first, then the one for 7.
     */
    public List<ContactPersonData> toList(LongSparseArray<ContactPersonData> array) {
        if (array == null) {
            return null;
        }
        List<ContactPersonData> list = new ArrayList<ContactPersonData>(array.size());

        for (int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }

        return list;
    }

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

    private void confirmAddContact(final ContactPersonData contact) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ContactsManager.this.addContact(contact);
            }
        };
        // First and last name are joined with one space and fill the placeholder of the dialog
        // text resource.
        String name = contact.getFirstName() + " " + contact.getLastName();
        String msg = dialogContext.getString(R.string.AddContact_Text, name);
        showSimpleQueryDialog(R.string.AddContact_DialogTitle,
                msg, R.string.Add_To_Contacts, listener);
    }

    private void contactAlreadyExists(String firstName, String lastName) {
        String name = firstName + " " + lastName;
        String msg = dialogContext.getString(R.string.Contact_Exists, name);
        showSimpleOkDialog(R.string.Contacts_Exists_Header, msg,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * A missing file or null file leaves the array empty; each element of the exhibitors array is
     * handed to ContactPersonData.read with the target array, and open or parse errors are logged,
     * not thrown.
     */
    private synchronized void load() {
        if (mFile == null || !mFile.exists()) {
            return;
        }

        try {
            FileInputStream in = new FileInputStream(mFile);
            String json = Utils.convertStreamToString(in);
            JSONObject list = new JSONObject(json);
            JSONArray contactsJson = list.optJSONArray(JSON_CONTACTS);
            for (int i = 0; i < contactsJson.length(); i++) {
                JSONObject jsonObject = contactsJson.optJSONObject(i);
                ContactPersonData.read(mFinalList, jsonObject);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void showSimpleOkDialog(int title, String text,
                                      DialogInterface.OnClickListener onClickListener) {
        // The positive button label is the literal "OK", and the caller's listener handles the
        // click.
        AlertDialog dialog = new AlertDialog.Builder(dialogContext)
                .setPositiveButton("OK", onClickListener).setMessage(text)
                .create();
        // A title id of 0 means the dialog is shown without a title.
        if (title != 0) {
            dialog.setTitle(title);
        }
        dialog.show();
    }

    protected void showSimpleQueryDialog(int title, String text, int okTextId,
                                         DialogInterface.OnClickListener onYesClickListener) {
        // Not cancelable, so the user has to choose a button; cancel has no listener and only
        // closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(dialogContext)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(okTextId, onYesClickListener)
                .setCancelable(false)
                .setMessage(text)
                .create();
        if (title != 0) {
            dialog.setTitle(title);
        }
        dialog.show();
    }

}
