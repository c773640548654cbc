/*
 * Keeps one user's contact-form data, a salutation code plus fourteen text fields, in memory and
 * saves it to the app's default SharedPreferences. A lazily created singleton builds one
 * preference key per field in its constructor, inserting the current fair configuration's content
 * id, so each fair keeps its own values. Setters change only memory, and commit() writes every
 * field at once. Only getCompany, getFullName, getMail and getSalutation call load(), which fills
 * all fields from preferences on its first run. reset() clears the fields, saves that state and
 * drops the singleton.
 */
package com.misalia.messe.manager;

import android.content.SharedPreferences;

import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.FairConfiguration;

import java.util.Locale;

public class UserManager {

	/**
	 * Key templates in which %1$s takes the fair's content id; with content id 7 the city key
	 * becomes com.misalia.messeDd.manager.UserManager.7.sCity.
	 */
	public static final String KEY_FORM_SALUTATION = "com.misalia.messeDd.manager.UserManager.%1$s.sSalutation";
	public static final String KEY_FORM_FIRST_NAME = "com.misalia.messeDd.manager.UserManager.%1$s.sFirstName";
	public static final String KEY_FORM_LAST_NAME = "com.misalia.messeDd.manager.UserManager.%1$s.sLastName";
	public static final String KEY_FORM_COMPANY = "com.misalia.messeDd.manager.UserManager.%1$s.sCompany";
	public static final String KEY_FORM_POSITION = "com.misalia.messeDd.manager.UserManager.%1$s.sPosition";
	public static final String KEY_FORM_BIRTHDATE = "com.misalia.messeDd.manager.UserManager.%1$s.sBirthDate";
	public static final String KEY_FORM_STREET = "com.misalia.messeDd.manager.UserManager.%1$s.sStreet";
	public static final String KEY_FORM_POSTAL_CODE = "com.misalia.messeDd.manager.UserManager.%1$s.sPostalCode";
	public static final String KEY_FORM_CITY = "com.misalia.messeDd.manager.UserManager.%1$s.sCity";
	public static final String KEY_FORM_COUNTRY = "com.misalia.messeDd.manager.UserManager.%1$s.sCountry";
	public static final String KEY_FORM_MOBILE_PHONE = "com.misalia.messeDd.manager.UserManager.%1$s.sMobilePhone";
	public static final String KEY_FORM_PHONE = "com.misalia.messeDd.manager.UserManager.%1$s.sPhone";
	public static final String KEY_FORM_FAX = "com.misalia.messeDd.manager.UserManager.%1$s.sFax";
	public static final String KEY_FORM_MAIL = "com.misalia.messeDd.manager.UserManager.%1$s.sMail";
	public static final String KEY_FORM_WEBSITE = "com.misalia.messeDd.manager.UserManager.%1$s.sWebsite";

	/**
	 * Created by the first getInstance() call and set back to null by reset(), so the next
	 * getInstance() builds a fresh object that reads from preferences again.
	 */
	private static UserManager sInstance;

	/**
	 * Per-fair preference keys, fixed when the instance is constructed; a different content id
	 * takes effect only in a newly built instance.
	 */
	private final String mKeyFormSalutation;
	private final String mKeyFormFirstName;
	private final String mKeyFormLastName;
	private final String mKeyFormCompany;
	private final String mKeyFormPosition;
	private final String mKeyFormBirthDate;
	private final String mKeyFormStreet;
	private final String mKeyFormPostalCode;
	private final String mKeyFormCity;
	private final String mKeyFormCountry;
	private final String mKeyFormMobilePhone;
	private final String mKeyFormPhone;
	private final String mKeyFormFax;
	private final String mKeyFormMail;
	private final String mKeyFormWebsite;
	
	/**
	 * Set once by load() and never cleared on this instance; reset() discards the whole instance
	 * rather than clearing this flag.
	 */
	private boolean mLoaded;
	
	/**
	 * 0 when no value is stored, and -1 once reset() has written its cleared state.
	 */
	private int mSalutation;
	
	private String mFirstName;
	private String mLastName;
	private String mCompany;
	private String mPosition;
	private String mBirthDate;
	private String mStreet;
	private String mPostalCode;
	private String mCity;
	private String mCountry;
	private String mMobilePhone;
	private String mPhone;
	private String mFax;
	private String mMail;
	private String mWebsite;
	
	/**
	 * Builds the singleton lazily; the constructor reads the fair configuration from the
	 * application object, so that configuration must be available before the first call.
	 */
	public static UserManager getInstance()
	{
		if (null == sInstance)
		{
			sInstance = new UserManager();
		}
		return sInstance;
	}

	private UserManager()
	{
		// The same content id is formatted into all fifteen templates under a fixed English
		// locale.
		FairConfiguration configuration = MesseLeipzigApp.getInstance()
				.getFairConfiguration();

		mKeyFormSalutation = String.format(Locale.ENGLISH,
				KEY_FORM_SALUTATION, configuration.getContentId());
		mKeyFormFirstName = String.format(Locale.ENGLISH,
				KEY_FORM_FIRST_NAME, configuration.getContentId());
		mKeyFormLastName = String.format(Locale.ENGLISH,
				KEY_FORM_LAST_NAME, configuration.getContentId());
		mKeyFormCompany = String.format(Locale.ENGLISH,
				KEY_FORM_COMPANY, configuration.getContentId());
		mKeyFormPosition = String.format(Locale.ENGLISH,
				KEY_FORM_POSITION, configuration.getContentId());
		mKeyFormBirthDate = String.format(Locale.ENGLISH,
				KEY_FORM_BIRTHDATE, configuration.getContentId());
		mKeyFormStreet = String.format(Locale.ENGLISH,
				KEY_FORM_STREET, configuration.getContentId());
		mKeyFormPostalCode = String.format(Locale.ENGLISH,
				KEY_FORM_POSTAL_CODE, configuration.getContentId());
		mKeyFormCity = String.format(Locale.ENGLISH,
				KEY_FORM_CITY, configuration.getContentId());
		mKeyFormCountry = String.format(Locale.ENGLISH,
				KEY_FORM_COUNTRY, configuration.getContentId());
		mKeyFormMobilePhone = String.format(Locale.ENGLISH,
				KEY_FORM_MOBILE_PHONE, configuration.getContentId());
		mKeyFormPhone = String.format(Locale.ENGLISH,
				KEY_FORM_PHONE, configuration.getContentId());
		mKeyFormFax = String.format(Locale.ENGLISH,
				KEY_FORM_FAX, configuration.getContentId());
		mKeyFormMail = String.format(Locale.ENGLISH,
				KEY_FORM_MAIL, configuration.getContentId());
		mKeyFormWebsite = String.format(Locale.ENGLISH,
				KEY_FORM_WEBSITE, configuration.getContentId());
	}
	
	/**
	 * Writes the fifteen in-memory fields as they stand; if load() has not run on this instance,
	 * the stored values are replaced by whatever the fields hold, such as 0 and nulls.
	 */
	public void commit()
	{
		// All puts go into one editor so that the single commit below stores them together.
		SharedPreferences.Editor editor = MesseLeipzigApp.getInstance().editDefaultPreferences();
		editor.putInt(mKeyFormSalutation, mSalutation);
		editor.putString(mKeyFormFirstName, mFirstName);
		editor.putString(mKeyFormLastName, mLastName);
		editor.putString(mKeyFormCompany, mCompany);
		editor.putString(mKeyFormPosition, mPosition);
		editor.putString(mKeyFormBirthDate, mBirthDate);
		editor.putString(mKeyFormStreet, mStreet);
		editor.putString(mKeyFormPostalCode, mPostalCode);
		editor.putString(mKeyFormCity, mCity);
		editor.putString(mKeyFormCountry, mCountry);
		editor.putString(mKeyFormMobilePhone, mMobilePhone);
		editor.putString(mKeyFormPhone, mPhone);
		editor.putString(mKeyFormFax, mFax);
		editor.putString(mKeyFormMail, mMail);
		editor.putString(mKeyFormWebsite, mWebsite);
		// commit() writes synchronously and blocks until the preferences are stored.
		editor.commit();
	}
	
	/**
	 * Returns the field as held in memory without calling load(), so it shows a stored value only
	 * after a loading getter or a setter has run.
	 */
	public String getBirthDate()
	{
		return mBirthDate;
	}	

	public String getCity()
	{
		return mCity;
	}	

	public String getCompany()
	{
		// On first access this pulls every stored field into memory, not just the company.
		load();
		return mCompany;
	}

	public String getCountry()
	{
		return mCountry;
	}

	public String getFax()
	{
		return mFax;
	}

	public String getFirstName()
	{
		return mFirstName;
	}
	
	/**
	 * Calls load(), then joins whichever name parts are set. First "X" and last "Y" give "X Y",
	 * only "X" gives "X", and neither gives null.
	 */
	public String getFullName()
	{
		load();
		if ((mFirstName != null) && (mLastName != null))
		{
			return mFirstName + " "+ mLastName;
		}
		else if (mFirstName != null)
		{
			return mFirstName;
		}
		else if (mLastName != null)
		{
			return mLastName;
		}
		return null;
	}

	public String getLastName()
	{
		return mLastName;
	}

	public String getMail()
	{
		load();
		return mMail;
	}

	public String getMobilePhone()
	{
		return mMobilePhone;
	}

	public String getPhone()
	{
		return mPhone;
	}

	public String getPosition()
	{
		return mPosition;
	}

	public String getPostalCode()
	{
		return mPostalCode;
	}

	public int getSalutation()
	{
		// load() supplies 0 if no salutation was ever stored.
		load();
		return mSalutation;
	}

	public String getStreet()
	{
		return mStreet;
	}

	public String getWebsite()
	{
		return mWebsite;
	}

	/**
	 * Clears sInstance first, so the caller can still use this object but later getInstance()
	 * calls build a new one. The commit writes -1 and nulls; putString with null removes a key, so
	 * a new instance's load() reads -1 for the salutation and null for each text field.
	 */
	public void reset()
	{
		sInstance = null;

		mSalutation = -1;
		mFirstName = null;
		mLastName = null;
		mCompany = null;
		mPosition = null;
		mBirthDate = null;
		mStreet = null;
		mPostalCode = null;
		mCity = null;
		mCountry = null;
		mMobilePhone = null;
		mPhone = null;
		mFax = null;
		mMail = null;
		mWebsite = null;
		
		commit();
	}

	public void setBirthDate(String birthDate)
	{
		 mBirthDate = birthDate;
	}

	public void setCity(String city)
	{
		mCity = city;
	}

	public void setCompany(String company)
	{
		mCompany = company;
	}

	public void setCountry(String country)
	{
		mCountry = country;
	}

	public void setFax(String fax)
	{
		mFax = fax;
	}
	
	public void setFirstName(String firstName)
	{
		mFirstName = firstName;
	}

	public void setLastName(String lastName)
	{
		mLastName = lastName;
	}
	
	public void setMail(String mail)
	{
		mMail = mail;
	}

	public void setMobilePhone(String mobilePhone)
	{
		mMobilePhone = mobilePhone;
	}

	public void setPhone(String phone)
	{
		mPhone = phone;
	}
	
	public void setPosition(String position)
	{
		mPosition = position;
	}

	public void setPostalCode(String postalCode)
	{
		mPostalCode = postalCode;
	}

	public void setSalutation(int salutation)
	{
		mSalutation = salutation;
	}
	
	public void setStreet(String street)
	{
		mStreet = street;
	}

	public void setWebsite(String website)
	{
		mWebsite = website;
	}

	/**
	 * Reads every field from the default preferences once per instance, using 0 and null for
	 * absent keys. Later calls return at once, so values set through setters are not overwritten
	 * by later loading getters.
	 */
	private void load()
	{
		if (!mLoaded)
		{

			SharedPreferences preferences = MesseLeipzigApp.getInstance()
					.getDefaultPreferences();

			mSalutation = preferences.getInt(mKeyFormSalutation, 0);
			mFirstName = preferences.getString(mKeyFormFirstName, null);
			mLastName = preferences.getString(mKeyFormLastName, null);
			mCompany = preferences.getString(mKeyFormCompany, null);
			mPosition = preferences.getString(mKeyFormPosition, null);
			mBirthDate = preferences.getString(mKeyFormBirthDate, null);
			mStreet = preferences.getString(mKeyFormStreet, null);
			mPostalCode = preferences.getString(mKeyFormPostalCode, null);
			mCity = preferences.getString(mKeyFormCity, null);
			mCountry = preferences.getString(mKeyFormCountry, null);
			mMobilePhone = preferences.getString(mKeyFormMobilePhone, null);
			mPhone = preferences.getString(mKeyFormPhone, null);
			mFax = preferences.getString(mKeyFormFax, null);
			mMail = preferences.getString(mKeyFormMail, null);
			mWebsite = preferences.getString(mKeyFormWebsite, null);

			mLoaded = true;
		}
	}

}
