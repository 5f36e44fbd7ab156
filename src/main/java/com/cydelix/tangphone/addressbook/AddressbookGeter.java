/*
 * Reads the device contacts through the Android contacts provider, merges their data rows into one
 * Contactor per raw contact, and returns them as a JSON array string; it can also add a contact
 * with a name and mobile number and delete a contact by display name. getAddressbook drives the
 * read: it clears the cached list, calls loadPhoneAddressbook to fill and sort contactsList, then
 * turns each entry into JSON through parseContactsName, getPhones and getEmails. getPhoneNumber
 * supplies a fallback name or sort key when a contact has no usable name. A single shared instance
 * keeps the Context it was first created with and the list from the last load.
 */
package com.cydelix.tangphone.addressbook;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressbookGeter
{
    /**
     * Context used for every provider call; it is fixed by the first getInstance call, so later
     * callers' contexts are ignored.
     */
    private Context mContext = null;

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static AddressbookGeter instance = null;
    
    /**
     * Key in each JSON contact object holding the sort key, which is the pinyin of the name or a
     * phone number standing in for it.
     */
    private static final String CONTACTSNAME_PINYIN = "letters";

    private static final String CONTACTSNAME = "name";
    
    /**
     * Key for the short label built by parseContactsName.
     */
    private static final String CONTACTSNAME_ABBREV = "nameAbb";

    /**
     * Key for the JSON array produced by getPhones.
     */
    private static final String PHONE = "phone";

    /**
     * Key for the JSON array produced by getEmails.
     */
    private static final String EMAIL = "email";

    private static final String COMPANY_NAME = "companyName";
    
    /**
     * The next constants are the keys of each email JSON object and the type names stored in
     * Contactor.emails, which also become the emailType values in the output.
     */
    private static final String EMAIL_ADDRESS = "emailAddress";

    private static final String EMAIL_TYPE = "emailType";
    
    private static final String EMAIL_WORK = "workEmail";
    
    private static final String EMAIL_CUSTOME = "customEmail";
    
    private static final String EMAIL_HOME = "homeEmail";
    
    private static final String EMAIL_OTHER = "otherEmail";
    
    private static final String EMAIL_MOBILE = "mobileEmail";


    /**
     * The next constants are the keys of each phone JSON object and the type names stored in
     * Contactor.phones, one slot per provider phone type that is read.
     */
    private static final String PHONE_NUMBER = "phoneNumber";

    private static final String PHONE_TYPE = "phoneType";

    private static final String PHONE_HOME = "homeNumber";

    private static final String PHONE_MOBILE = "mobileNumber";

    private static final String PHONE_WORK = "workNumber";
    
    private static final String PHONE_WORKMOBILE_NUMBER = "workMobileNumber";
    
    private static final String PHONE_OTHER = "otherNumber";
    
    private static final String PHONE_QUICK_NUMBER = "quickNumber";
    
    private static final String PHONE_PAGER_NUMBER = "pagerNumber";
    
    private static final String PHONE_HOMEFAX_NUMBER = "homeFaxNumber";
    
    private static final String PHONE_WORKFAX_NUMBER = "workFaxNumber";
    
    private static final String PHONE_COMPANYMAIN_NUMBER = "companyMainNumber";

    /**
     * Entries from the last load, keyed by raw contact id and sorted by sort key; getAddressbook
     * clears it before each reload.
     */
    private List<Entry<String, Contactor>> contactsList = null;

    private String[] PHONES_PROJECTION = new String[]
    {
            Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID 
    };
    
    

    private AddressbookGeter(Context context)
    {
        mContext = context;
    }

    /**
     * Returns the same instance on every call; the context argument only matters on the first
     * call.
     */
    public static AddressbookGeter getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new AddressbookGeter(context);
        }

        return instance;
    }

    /**
     * Always reports true without checking or asking for any permission.
     */
    public boolean requestPermission()
    {
        return true;
    }

    /**
     * Builds contactsList from every row of the contacts Data table. Rows come sorted by
     * RAW_CONTACT_ID, so all rows of one raw contact are consecutive and a new Contactor is
     * started whenever the id changes. Name, phone, email and organization rows each fill their
     * part of that Contactor. Afterwards, contacts without a name borrow a phone number as name
     * and key, and the list is sorted by key.
     */
    private void loadPhoneAddressbook()
    {
        Map<String, Contactor> contactors = new HashMap<String, Contactor>();
        if (contactors != null)
        {
            contactors.clear();
            Cursor cursor = null;
            try
            {
                ContentResolver resolver = mContext.getContentResolver();
                // Null projection fetches all columns, since name, phone, email and organization
                // columns are all read from the same rows depending on MIMETYPE.
                cursor = resolver.query(Data.CONTENT_URI, null,
                        null, null, Data.RAW_CONTACT_ID);
                if (cursor == null)
                    return;
                int oldrid = -1;
                Contactor contactor = null;
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                    	// True only on the first row of each raw contact; the Contactor is put
                    	// into the map on that row, and later rows of the same raw contact fill
                    	// the already stored object by reference.
                    	boolean bIsNewContacts = false;
                        int contactsId = cursor.getInt(cursor
                                .getColumnIndex(Data.RAW_CONTACT_ID));
                        // Example: rows with raw ids 5, 5, 8 give one Contactor for 5 built from
                        // two rows and a fresh one for 8.
                        if (oldrid != contactsId)
                        {
                            contactor = new Contactor();
                        	bIsNewContacts = true;
                            oldrid = contactsId;
                        }
                        String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
                        if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
                        {
                                String contactsName = cursor.getString(cursor
                                        .getColumnIndex(StructuredName.DISPLAY_NAME));
                                // With no display name the structured parts are joined in family,
                                // middle, given order with no separator, skipping null parts.
                                if(contactsName == null || contactsName.length() <=0)                                        
                                {
                                    String firstName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
                                    String middleName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME));
                                    String lastname = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
                                    contactsName = (firstName != null ? firstName : "") + (middleName != null ? middleName : "")
                                            + (lastname != null ? lastname : "");
                                }
                                if(contactsName != null && contactsName.length() > 0)
                                {
                                	// The pinyin becomes the sort key; checkKey then replaces it
                                	// with a phone number when it does not start with an ASCII
                                	// letter or digit.
                                	String strPinyin = PinyinUtil.hanziToPinyin(contactsName);
	                                if(strPinyin != null && strPinyin.length() > 0)
	                                {
		                                contactor.setContactsName(contactsName);
		                                contactor.setPinyinKey(strPinyin);                                	
		                                checkKey(contactor);
	                                }
	                                else
	                                {
	                                	// Clearing the flag on an empty pinyin or empty name keeps
	                                	// this raw contact out of the map; it only has that effect
	                                	// when the name row is the first row read for the raw
	                                	// contact.
	                                	bIsNewContacts = false;
	                                }
                                }
                                else
                                {
                                	bIsNewContacts = false;
                                }
                         }
                        if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType))
                        {
                            // Each handled type has its own slot in phones, so a second number of
                            // the same type overwrites the first; types not listed here are
                            // dropped.
                            int phoneType = cursor.getInt(cursor
                                    .getColumnIndex(Phone.TYPE));
                            if (phoneType == CommonDataKinds.Phone.TYPE_MOBILE)
                            {
                                String cellNumber = cursor
                                        .getString(cursor
                                                .getColumnIndex(Phone.NUMBER));
                                if (cellNumber.length() > 0)
                                {
                                    contactor.phones.put(PHONE_MOBILE, cellNumber);
                                }
                            }
                            if (phoneType == CommonDataKinds.Phone.TYPE_HOME)
                            {
                                String homeNumber = cursor
                                        .getString(cursor
                                                .getColumnIndex(Phone.NUMBER));
                                if (homeNumber.length() > 0)
                                {
                                    contactor.phones.put(PHONE_HOME, homeNumber);
                                }
                            }
                            if (phoneType == CommonDataKinds.Phone.TYPE_WORK)
                            {
                                String workNumber = cursor
                                        .getString(cursor
                                                .getColumnIndex(Phone.NUMBER));
                                if (workNumber.length() > 0)
                                {
                                    contactor.phones.put(PHONE_WORK, workNumber);
                                }
                            }
                            if (phoneType == CommonDataKinds.Phone.TYPE_FAX_WORK)
                            {
                            	String workFaxNumber = cursor
                                        .getString(cursor
                                                .getColumnIndex(Phone.NUMBER));
                                if (workFaxNumber.length() > 0)
                                {
                                    contactor.phones.put(PHONE_WORKFAX_NUMBER, workFaxNumber);
                                }
                            }
                            if (phoneType == CommonDataKinds.Phone.TYPE_FAX_HOME)
                            {
                            	String homeFaxNumber = cursor
                                        .getString(cursor
                                                .getColumnIndex(Phone.NUMBER));
                                if (homeFaxNumber.length() > 0)
                                {
                                    contactor.phones.put(PHONE_HOMEFAX_NUMBER, homeFaxNumber);
                                }
                            }
                            if (phoneType == CommonDataKinds.Phone.TYPE_PAGER)
                            {
                            	String pagerNumber = cursor
                                        .getString(cursor
                                                .getColumnIndex(Phone.NUMBER));
                                if (pagerNumber.length() > 0)
                                {
                                    contactor.phones.put(PHONE_PAGER_NUMBER, pagerNumber);
                                }
                            }
                            if (phoneType == CommonDataKinds.Phone.TYPE_CALLBACK)
                            {
                            	String quickNumber = cursor
                                        .getString(cursor
                                                .getColumnIndex(Phone.NUMBER));
                                if (quickNumber.length() > 0)
                                {
                                    contactor.phones.put(PHONE_QUICK_NUMBER, quickNumber);
                                }
                            }
                            if (phoneType == CommonDataKinds.Phone.TYPE_COMPANY_MAIN)
                            {
                            	String companyMainNumber = cursor
                                        .getString(cursor
                                                .getColumnIndex(Phone.NUMBER));
                                if (companyMainNumber.length() > 0)
                                {
                                    contactor.phones.put(PHONE_COMPANYMAIN_NUMBER, companyMainNumber);
                                }
                            }
                            if (phoneType == CommonDataKinds.Phone.TYPE_WORK_MOBILE)
                            {
                            	String workMobileNumber = cursor
                                        .getString(cursor
                                                .getColumnIndex(Phone.NUMBER));
                                if (workMobileNumber.length() > 0)
                                {
                                    contactor.phones.put(PHONE_WORKMOBILE_NUMBER, workMobileNumber);
                                }
                            }
                            if (phoneType == CommonDataKinds.Phone.TYPE_OTHER)
                            {
                            	String otherNumber = cursor
                                        .getString(cursor
                                                .getColumnIndex(Phone.NUMBER));
                                if (otherNumber.length() > 0)
                                {
                                    contactor.phones.put(PHONE_OTHER, otherNumber);
                                }
                            }
                        }
                        if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType))
                        {
                            // Only custom, home, work, mobile and other emails are kept, one per
                            // type, with a later row of the same type replacing an earlier one.
                            int emailType = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                            if(emailType == CommonDataKinds.Email.TYPE_CUSTOM)
                            {
                            	String customEmail =  cursor.getString(cursor.getColumnIndex(Email.DATA));
	                            if (customEmail.length() > 0)
	                            {
	                                 contactor.emails.put(EMAIL_CUSTOME, customEmail);
	                            }
                            }
                            else if(emailType == CommonDataKinds.Email.TYPE_HOME)
                            {
                            	String homeEmail = cursor.getString(cursor.getColumnIndex(Email.DATA));
                            	if (homeEmail.length() > 0)
	                            {
	                                 contactor.emails.put(EMAIL_HOME, homeEmail);
	                            }
                            }
                            else if(emailType == CommonDataKinds.Email.TYPE_WORK)
                            {
                            	String workEmail = cursor.getString(cursor.getColumnIndex(Email.DATA));
                            	if (workEmail.length() > 0)
	                            {
	                                 contactor.emails.put(EMAIL_WORK, workEmail);
	                            }
                            }
                            else if(emailType == CommonDataKinds.Email.TYPE_MOBILE)
                            {
                            	String mobileEmail = cursor.getString(cursor.getColumnIndex(Email.DATA));
                            	if (mobileEmail.length() > 0)
	                            {
	                                 contactor.emails.put(EMAIL_MOBILE, mobileEmail);
	                            }
                            }
                            else if(emailType == CommonDataKinds.Email.TYPE_OTHER)
                            {
                            	String otherEmail = cursor.getString(cursor.getColumnIndex(Email.DATA));
                            	if (otherEmail.length() > 0)
	                            {
	                                 contactor.emails.put(EMAIL_OTHER, otherEmail);
	                            }
                            }
                        }
                        if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) 
                        {                       		
                        	int orgType = cursor.getInt(cursor.getColumnIndex(Organization.TYPE));
                        	// Only organization rows of custom type supply the company name; the
                        	// last such row wins.
                        	if(orgType == CommonDataKinds.Organization.TYPE_CUSTOM)
                        	{
	                        	String company = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
	                        	contactor.companyName = company;
                        	}
                        }
                        if (bIsNewContacts)
                        {
                            // The id used here is the raw contact id appended to the Contacts URI;
                            // when a photo stream opens, its URI is only printed.
                            Uri uri = ContentUris.withAppendedId(
                                    Contacts.CONTENT_URI, contactsId);
                            InputStream input = Contacts
                                    .openContactPhotoInputStream(resolver, uri);
                            if(input != null)
                            {
                            	System.out.println("Contact photo path: "+uri.toString());
                            }
                        }
                        if(bIsNewContacts)
                        {
                        	// The map key is the raw contact id as text, which is also the key of
                        	// each entry in contactsList.
                        	String strContactsId = Integer.toString(contactsId);
                        	if(contactor != null && strContactsId != null && strContactsId.length() > 0)
                        	{
                        		contactors.put(strContactsId, contactor);
                        	}
                        }

                    }
                    cursor.close();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                if (cursor != null)
                {
                    cursor.close();
                }
            }
       }
	    
       // Second pass over the collected contacts: one with no name gets the number chosen by
       // getPhoneNumber as both name and sort key, which is an empty string when it has no home,
       // work, mobile or other number.
       if(contactors != null && !contactors.isEmpty())
       {
           for (Entry<String, Contactor> contactEntry : contactors.entrySet())
           {
	    	   if(contactEntry != null)
	    	   {
	               Contactor contactor = contactEntry.getValue();
	               if(contactor != null)
	               {
	            	   String strContactsName = contactor.getContactsName();
	          		   if(TextUtils.isEmpty(strContactsName))
	          		   {
	          		       String strPhoneNumber = getPhoneNumber(contactor.phones);
	          		       contactor.setContactsName(strPhoneNumber);
	          		       contactor.setPinyinKey(strPhoneNumber);
		          		}
	               	}
	    	   }
           }
           contactsList = new ArrayList<Map.Entry<String, Contactor>>(contactors.entrySet());
           if(contactsList != null && !contactsList.isEmpty())
           {
        	   // Sets the process-wide system property before sorting, so it stays set for every
        	   // later sort in the process.
        	   System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
               Collections.sort(contactsList, new Comparator<Map.Entry<String, Contactor>>() {
            	   // Orders ascending by sort key with String.compareTo, e.g. "li" before "wang";
            	   // a pair where either key is null compares as equal.
            	   public int compare(Entry<String, Contactor> arg0, Entry<String, Contactor> arg1) {
            		   int i = 0;
            	       if(arg0 != null && arg1 != null && arg0.getValue() != null && arg1.getValue() != null && 
            	    		   arg0.getValue().getPinyinKey() != null && arg1.getValue().getPinyinKey() != null)
            	       {
            	    	   String str1 = arg0.getValue().getPinyinKey();
	            	       String str2 = arg1.getValue().getPinyinKey();
	            	       i = str1.compareTo(str2) == 0 ? 0 : (str1.compareTo(str2) > 0 ? 1 : -1);
            	       }
            		   return i;
            	   }
               });
           }
      }
    	
 }
    
    /**
     * Runs while the name row is read, so phones holds only phone rows of this raw contact that
     * were read before it and the replacement may be an empty string. Example: a key of "+86..."
     * or one starting with a symbol fails the pattern and is replaced; "zhang" or "3com" is kept.
     */
    private void checkKey(Contactor contactor)
    {
    	if(contactor != null)
    	{
    		String comp = contactor.getPinyinKey();
    		if(TextUtils.isEmpty(comp))
    		{
    			return;
    		}
    		Pattern pattern=Pattern.compile("^[A-Za-z0-9].*");
            boolean isValid = pattern.matcher(comp).matches();
            if(!isValid)
            {
            	String strPhoneNumber = getPhoneNumber(contactor.phones);
       		    contactor.setPinyinKey(strPhoneNumber);
            }
    	}
    }

    /**
     * Reloads the contacts on every call and returns them as a JSON array string, or "[]" when
     * nothing was loaded. Each object carries name, nameAbb, phone, email, companyName and
     * letters; org.json leaves out a key whose value is null, so companyName is absent for
     * contacts without one. A contact whose JSON building throws is skipped and the rest are still
     * returned.
     */
    public String getAddressbook()
    {
    	if (contactsList != null && !contactsList.isEmpty()) 
        {
        	// Clearing first means a load that finds no contacts leaves this list empty, so stale
        	// entries are never returned.
        	contactsList.clear();
        }
    	
    	loadPhoneAddressbook();

        JSONArray contactArr = new JSONArray();
        if(contactsList != null && !contactsList.isEmpty())
        {
            for (Entry<String, Contactor> contactEntry : contactsList)
            {
                try
                {
                    JSONObject contactObj = new JSONObject();
                    String strNameAbbrev = parseContactsName(contactEntry.getValue().contactsName);
                    contactObj.put(CONTACTSNAME, contactEntry.getValue().contactsName);
                    contactObj.put(CONTACTSNAME_ABBREV, strNameAbbrev);
        		    Map<String, String> phones = contactEntry.getValue().phones;
                    if (phones != null)
                    {
                        contactObj.put(PHONE, getPhones(phones));
                    }
                    Map<String, String> emails = contactEntry.getValue().emails;
                    if (emails != null)
                    {
                        contactObj.put(EMAIL, getEmails(emails));
                    }
                    contactObj.put(COMPANY_NAME, contactEntry.getValue().companyName);
                    contactObj.put(CONTACTSNAME_PINYIN, contactEntry.getValue().getPinyinKey());
                    contactArr.put(contactObj);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
           Log.d("getAddressbook from android native: ",contactArr.toString());
        }
        return contactArr.toString();
    }	
    
    /**
     * Returns one number for use as a fallback name or key, chosen among other, home, work and
     * mobile numbers only. Because the candidates sit in a HashMap, which one is returned when
     * several exist follows HashMap iteration order, not the order of the puts. Returns an empty
     * string for a null or empty map or when none of those four types is present.
     */
    public String getPhoneNumber(Map<String, String> phones)
    {
    	String strPhoneNumber = "";
        if (phones != null && phones.size() > 0)
        {
        	Map<String, String> realPhones = new HashMap<String, String>();
        	String strNumber = phones.get(PHONE_OTHER);
            if(strNumber != null && strNumber.length() > 0)
            {
                realPhones.put(PHONE_OTHER, strNumber);
            }
            
            strNumber = phones.get(PHONE_HOME);
            if(strNumber != null && strNumber.length() > 0)
            {
                realPhones.put(PHONE_HOME, strNumber);
            }
            
            strNumber = phones.get(PHONE_WORK);
            if(strNumber != null && strNumber.length() > 0)
            {
                realPhones.put(PHONE_WORK, strNumber);
            }
            
            strNumber = phones.get(PHONE_MOBILE);
            if(strNumber != null && strNumber.length() > 0)
            {
                realPhones.put(PHONE_MOBILE, strNumber);
            }
            
            if(realPhones.size() > 0)
            {
                Iterator<Entry<String, String>> iterator = realPhones.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Entry<String, String> entry = iterator.next();
                    strPhoneNumber = entry.getValue();
                    break;
                }
            }
        }
        return strPhoneNumber;
    }
    
    /**
     * Builds the phone JSON array of objects with phoneType and phoneNumber. When any home, other,
     * mobile or work number exists, at most two of them are emitted, picked in HashMap iteration
     * order. Otherwise every stored number of the remaining types, such as fax or pager, is
     * emitted with no limit.
     */
    public JSONArray getPhones(Map<String, String> phones)
    {
        JSONArray phoneArr = new JSONArray();
        if (phones != null && phones.size() > 0)
        {
            Map<String, String> realPhones = new HashMap<String, String>();
            String strNumber = phones.get(PHONE_HOME);
            if(strNumber != null && strNumber.length() > 0)
            {
                realPhones.put(PHONE_HOME, strNumber);
            }
            
            strNumber = phones.get(PHONE_OTHER);
            if(strNumber != null && strNumber.length() > 0)
            {
                realPhones.put(PHONE_OTHER, strNumber);
            }
            
            strNumber = phones.get(PHONE_MOBILE);
            if(strNumber != null && strNumber.length() > 0)
            {
                realPhones.put(PHONE_MOBILE, strNumber);
            }
            
            strNumber = phones.get(PHONE_WORK);
            if(strNumber != null && strNumber.length() > 0)
            {
                realPhones.put(PHONE_WORK, strNumber);
            }
            int nIndex = 1;
            if(realPhones.size() > 0)
            {
                Iterator<Entry<String, String>> iterator = realPhones.entrySet().iterator();
                while (iterator.hasNext())
                {
                    // nIndex starts at 1 and is checked before reading, so the loop stops after
                    // two entries.
                    if(nIndex > 2)
                    {
                        break;
                    }
                    Entry<String, String> entry = iterator.next();
                    try
                    {
                        JSONObject phoneObj = new JSONObject();
                        phoneObj.put(PHONE_TYPE, entry.getKey());
                        phoneObj.put(PHONE_NUMBER, entry.getValue());
                        phoneArr.put(phoneObj);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    nIndex++;
                }
            }
            else
            {
            	Iterator<Entry<String, String>> iterator = phones.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Entry<String, String> entry = iterator.next();
                    try
                    {
                        JSONObject phoneObj = new JSONObject();
                        phoneObj.put(PHONE_TYPE, entry.getKey());
                        phoneObj.put(PHONE_NUMBER, entry.getValue());
                        phoneArr.put(phoneObj);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return phoneArr;
    }

    /**
     * Builds the email JSON array of objects with emailType and emailAddress. When a home, custom,
     * other or work address exists, only one of them is emitted, picked in HashMap iteration
     * order; otherwise every stored address, in practice the mobile one, is emitted.
     */
    public JSONArray getEmails(Map<String, String> emails)
    {
        JSONArray emailArr = new JSONArray();
        if (emails != null && emails.size() > 0)
        {
            Map<String, String> realEmails = new HashMap<String, String>();
            String strEmail = emails.get(EMAIL_HOME);
            if(strEmail != null && strEmail.length() > 0)
            {
                realEmails.put(EMAIL_HOME, strEmail);
            }
            
            strEmail = emails.get(EMAIL_CUSTOME);
            if(strEmail != null && strEmail.length() > 0)
            {
            	realEmails.put(EMAIL_CUSTOME, strEmail);
            }
            
            strEmail = emails.get(EMAIL_OTHER);
            if(strEmail != null && strEmail.length() > 0)
            {
                realEmails.put(EMAIL_OTHER, strEmail);
            }
            
            strEmail = emails.get(EMAIL_WORK);
            if(strEmail != null && strEmail.length() > 0)
            {
            	realEmails.put(EMAIL_WORK, strEmail);
            }

            int nIndex = 1;
            if(realEmails.size() > 0)
            {
                Iterator<Entry<String, String>> iterator = realEmails.entrySet().iterator();
                while (iterator.hasNext())
                {
                    // Starting at 1 and breaking once past 1 limits the output to a single email.
                    if(nIndex > 1)
                    {
                        break;
                    }
                    Entry<String, String> entry = iterator.next();
                    try
                    {
                        JSONObject emailObj = new JSONObject();
                        emailObj.put(EMAIL_TYPE, entry.getKey());
                        emailObj.put(EMAIL_ADDRESS, entry.getValue());
                        emailArr.put(emailObj);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    nIndex++;
                }
            }
            else
            {
            	Iterator<Entry<String, String>> iterator = emails.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Entry<String, String> entry = iterator.next();
                    try
                    {
                    	 JSONObject emailObj = new JSONObject();
                         emailObj.put(EMAIL_TYPE, entry.getKey());
                         emailObj.put(EMAIL_ADDRESS, entry.getValue());
                         emailArr.put(emailObj);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return emailArr;
    }
    
    /**
     * Makes a two-character label from a name. Names of ASCII letters only (spaces and other
     * symbols allowed) take leading letters: "John Smith" gives "JS", "John " gives "J", "Alice"
     * gives "Al". Any name containing a CJK ideograph or a digit takes its last two characters,
     * e.g. "Bob7" gives "b7". A one-character name is returned unchanged and an empty or null name
     * gives "".
     */
    public String parseContactsName(String strContactsName)
    {
        if(TextUtils.isEmpty(strContactsName))
        {
            return "";
        }
        
        boolean isHaveChina = false;
        boolean isHaveLetter = false;
        boolean isHaveDigit = false;
        boolean isHaveSpace = false;
        
        try
        {
            // Only a space after the first character counts; a leading space gives position 0 and
            // the name is treated as having no space.
            int nPos = strContactsName.indexOf(" ");
            if(nPos > 0)
            {
                isHaveSpace = true;
            }
            int nLen = strContactsName.length();
            int nIndex = 0;
            for(int i = 0;i < strContactsName.length();i++)
            {
                String retContent = strContactsName.substring(i,i+1);
                // Each character is tested on its own against the common CJK ideograph range,
                // ASCII letters and ASCII digits.
                boolean isChina = retContent.matches("[\u4e00-\u9fa5]");
                boolean isLetter = retContent.matches("[a-zA-Z]");
                boolean isDigit = retContent.matches("[0-9]");
                if(isHaveChina == false && isChina == true)
                {
                    isHaveChina = true;
                }
                if(isHaveDigit == false && isDigit == true)
                {
                    isHaveDigit = true;
                }
                if(isHaveLetter == false && isLetter == true)
                {
                    isHaveLetter = true;
                }
                
                if(isChina)
                {
                    nIndex += 2;
                }
                else
                {
                    nIndex += 1;
                }
            }
            
            String strResult = "";
            if(isHaveSpace)
            {
                // nPos+1 below nLen means at least one character follows the first space, so its
                // first character can be taken as the second initial.
                if(isHaveLetter && !isHaveChina && !isHaveDigit)
                {
                    if(nPos+1 < nLen)
                    {
                        strResult = strContactsName.substring(0,1)+strContactsName.substring(nPos+1,nPos+2);
                    }
                    else
                    {
                        strResult = strContactsName.substring(0,1);
                    }
                }
                else
                {
                    if(nLen>=2)
                    {
                        strResult = strContactsName.substring(nLen-2,nLen);
                    }
                    else
                    {
                        strResult = strContactsName;
                    }
                }
            }
            else
            {
                if(isHaveLetter && !isHaveChina && !isHaveDigit)
                {
                    if(nLen>=2)
                    {
                        strResult = strContactsName.substring(0,2);
                    }
                    else
                    {
                        strResult = strContactsName;
                    }
                }
                else
                {
                    if(nLen>=2)
                    {
                        strResult = strContactsName.substring(nLen-2,nLen);
                    }
                    else
                    {
                        strResult = strContactsName;
                    }
                }
            }
               
            return strResult;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only when the parsing above throws; falls back to the first character.
        return strContactsName.substring(0,1);
    }
    
    /**
     * Adds a given name and a mobile number to the raw contact whose display name equals name
     * exactly, or to a newly inserted empty raw contact when none matches. When a match exists the
     * rows are added alongside its existing data, so calling twice with the same arguments adds
     * duplicate rows. Does nothing if either argument is empty or the raw contact insert fails.
     */
    public void AddNewContacts(String name, String num)
    {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(num))
            return;

        long rawContactId;
        Uri rawContactUri;
        ContentValues values = new ContentValues();

        rawContactId = isHaveContacts(name);
        if (rawContactId <= 0)
        {
            // 可以通过values来设置一些字段。
            try
            {
                rawContactUri = mContext.getContentResolver().insert(
                        RawContacts.CONTENT_URI, values);
            } catch (Exception e)
            {
                e.printStackTrace();
                return;
            }

            // The new raw contact id is taken from the last path segment of the returned URI and
            // must be positive before any data rows are attached to it.
            rawContactId = ContentUris.parseId(rawContactUri);
            if (rawContactId <= 0)
                return;
        }

        // 姓名
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, name);
        mContext.getContentResolver().insert(Data.CONTENT_URI, values);

        // 号码
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, num);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        mContext.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /**
     * Deletes the raw contacts and data rows of the first contact whose display name matches
     * exactly. When no contact matches, the id is "0". Failures of the batch are printed.
     */
    public void deleteContact(String contactName)
    {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String id = getContactID(contactName);
        
        // Both deletes run in one provider batch, first the raw contacts and then their data rows,
        // each selected by the same contact id.
        ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                .withSelection(RawContacts.CONTACT_ID + "=" + id, null).build());

        ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(Data.CONTACT_ID + "=" + id, null).build());
        try
        {
            mContext.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a contact by exact display name and returns the _ID of the first row the provider
     * returns, or "0" when none matches.
     */
    public String getContactID(String name)
    {
        String id = "0";
        Cursor cursor = mContext.getContentResolver().query(
                Contacts.CONTENT_URI, new String[]
                { Contacts._ID }, Contacts.DISPLAY_NAME + "=?",
                new String[] { name }, null);
        if (cursor.moveToNext())
        {
            id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
        }
        cursor.close();
        return id;
    }
    
    /**
     * Scans every Data row in raw contact id order and returns the raw contact id of the first
     * name row whose display name equals the argument exactly and case-sensitively, or -1 when no
     * row matches or the query returns null.
     */
    private long isHaveContacts(String strContactsName)
    {
    	long contactid = -1;
    	ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(Data.CONTENT_URI, null,
                null, null, Data.RAW_CONTACT_ID);
        if(cursor != null)
        {
            while (cursor.moveToNext())
            {
                String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) 
                {
                    String contactsName = cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME));
                    if(!TextUtils.isEmpty(contactsName))
                    {
                    	if(strContactsName.compareTo(contactsName) == 0)
                    	{
                    		contactid = cursor.getInt(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
                    		break;
                    	}
                    }
                }
            }
            cursor.close();
        }
    	return contactid;
    }
}
