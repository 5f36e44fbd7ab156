/*
 * Robolectric tests for MainActivity's address-book calls, run against a stub contacts provider
 * that is registered before each test. They add and delete contacts by name or insert raw provider
 * rows, then read back the JSON array from getAddressbook. The checks cover pinyin ordering, the
 * per-entry fields, repeated names, empty input, and which phone, email and organization rows
 * appear.
 */
package com.cydelix.tangphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.ContactsProvider;

public class AddressbookTest extends AppTestBase {

    @Before
    public void setUpContacts() {
        // The stub provider is registered before launch, so the activity started there already
        // resolves ContactsContract.AUTHORITY to it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        launch(null);
    }

    @Test
    public void addedContactsComeBackSortedByPinyinAndDeleteRemovesOne() throws Exception {
        // Expected order: the Latin name comes first, followed by the pinyin keys "lisi" and then
        // "zhangsan", so 李四 ends up in the middle even though it was added second.
        MainActivity.addNewContacts("张三", "13800000001");
        MainActivity.addNewContacts("李四", "13800000002");
        MainActivity.addNewContacts("Amy Lee", "13800000003");
        JSONArray book = new JSONArray(MainActivity.getAddressbook());
        assertEquals(3, book.length());
        assertEquals("Amy Lee", book.getJSONObject(0).getString("name"));
        // For a Latin name, nameAbb holds the initials "AL". For 李四, nameAbb holds the Chinese
        // name itself, and letters holds its pinyin.
        assertEquals("AL", book.getJSONObject(0).getString("nameAbb"));
        JSONObject lisi = book.getJSONObject(1);
        assertEquals("lisi", lisi.getString("letters"));
        assertEquals("李四", lisi.getString("nameAbb"));
        // The phone array is compared as exact JSON text, so the key order (phoneType before
        // phoneNumber) and the "mobileNumber" label are both part of what is checked.
        assertEquals("[{\"phoneType\":\"mobileNumber\",\"phoneNumber\":\"13800000002\"}]", lisi.getJSONArray("phone").toString());
        assertEquals("zhangsan", book.getJSONObject(2).getString("letters"));

        // Deletion goes by name, and the two remaining entries keep their earlier relative order.
        MainActivity.deleteContacts("李四");
        book = new JSONArray(MainActivity.getAddressbook());
        assertEquals(2, book.length());
        assertEquals("Amy Lee", book.getJSONObject(0).getString("name"));
        assertEquals("张三", book.getJSONObject(1).getString("name"));
    }

    @Test
    public void sameNameAddsToThatContactAndEmptyInputAddsNothing() throws Exception {
        // Adding the same name again does not create a second entry, and an empty name or an empty
        // number adds nothing, so only one entry is left. Its first listed phone is the number
        // from the second add.
        MainActivity.addNewContacts("王五", "13800000004");
        MainActivity.addNewContacts("王五", "13900000005");
        MainActivity.addNewContacts("", "13900000006");
        MainActivity.addNewContacts("赵六", "");
        JSONArray book = new JSONArray(MainActivity.getAddressbook());
        assertEquals(1, book.length());
        assertEquals("13900000005", book.getJSONObject(0).getJSONArray("phone").getJSONObject(0).getString("phoneNumber"));
    }

    /**
     * Writes raw data1 and data2 columns. For phone, email and organization rows these columns
     * hold the value and the type code.
     */
    private void insert(long rawId, String mimeType, String data1, int type) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        values.put("data1", data1);
        values.put("data2", type);
        app.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    @Test
    public void contactShowsTwoMainPhonesOneEmailAndItsCompany() throws Exception {
        // The raw contact is inserted with empty values, and its id is parsed from the returned
        // URI so the name and data rows can point to it.
        long rawId = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, rawId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, "Bo");
        name.put(StructuredName.FAMILY_NAME, "Chen");
        app.getContentResolver().insert(Data.CONTENT_URI, name);
        // There are four phones (home, work, mobile, work fax) and two emails. Only two phones may
        // appear, the fax number 444 must be absent, and only one email may appear. The test does
        // not say which two phones or which email are kept.
        insert(rawId, Phone.CONTENT_ITEM_TYPE, "111", Phone.TYPE_HOME);
        insert(rawId, Phone.CONTENT_ITEM_TYPE, "222", Phone.TYPE_WORK);
        insert(rawId, Phone.CONTENT_ITEM_TYPE, "333", Phone.TYPE_MOBILE);
        insert(rawId, Phone.CONTENT_ITEM_TYPE, "444", Phone.TYPE_FAX_WORK);
        insert(rawId, Email.CONTENT_ITEM_TYPE, "bo@home.example", Email.TYPE_HOME);
        insert(rawId, Email.CONTENT_ITEM_TYPE, "bo@work.example", Email.TYPE_WORK);
        insert(rawId, Organization.CONTENT_ITEM_TYPE, "Cydelix", Organization.TYPE_CUSTOM);
        JSONObject bo = new JSONArray(MainActivity.getAddressbook()).getJSONObject(0);
        assertEquals("Bo Chen", bo.getString("name"));
        assertEquals(2, bo.getJSONArray("phone").length());
        assertFalse(bo.getJSONArray("phone").toString().contains("444"));
        assertEquals(1, bo.getJSONArray("email").length());
        assertEquals("Cydelix", bo.getString("companyName"));
    }
}
