package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts, a host program that
 * Robolectric does not have), backed by SQLite: raw contacts, their data rows and contacts (one
 * per raw contact). A structured name's display name is made from its parts. No photos.
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name makes SQLiteOpenHelper keep the database in memory, so all contacts are lost
        // when the process ends, unlike Android's provider, which keeps them on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, display_name TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i);
                }
                db.execSQL(data.append(')').toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a uri names, for writes: data or raw_contacts; null for others. */
    private static String table(Uri uri) {
        String path = uri.getPath();
        return "/data".equals(path) || "/raw_contacts".equals(path) ? path.substring(1) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = "/contacts".equals(uri.getPath())
                ? "(SELECT contact_id AS _id, display_name FROM raw_contacts)" : table(uri);
        if (table == null) {
            return null;
        }
        return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if ("raw_contacts".equals(table(uri))) {
            long id = db.insert("raw_contacts", "contact_id", values);
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            db.update("raw_contacts", contact, "_id=?", new String[] {String.valueOf(id)});
            return ContentUris.withAppendedId(uri, id);
        }
        if (!"data".equals(table(uri))) {
            return null;
        }
        String rawContactId = values.getAsString("raw_contact_id");
        try (Cursor raw = db.query("raw_contacts", new String[] {"contact_id"}, "_id=?",
                new String[] {rawContactId}, null, null, null)) {
            if (!raw.moveToFirst()) {
                return null;
            }
            values.put("contact_id", raw.getLong(0));
        }
        if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
            setDisplayName(db, rawContactId, values);
        }
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    private static void setDisplayName(SQLiteDatabase db, String rawContactId, ContentValues values) {
        if (TextUtils.isEmpty(values.getAsString(StructuredName.DISPLAY_NAME))) {
            StringBuilder name = new StringBuilder();
            for (String part : new String[] {StructuredName.PREFIX, StructuredName.GIVEN_NAME,
                    StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX}) {
                String value = values.getAsString(part);
                if (!TextUtils.isEmpty(value)) {
                    name.append(name.length() > 0 ? " " : "").append(value);
                }
            }
            values.put(StructuredName.DISPLAY_NAME, name.toString());
        }
        ContentValues contact = new ContentValues();
        contact.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
        db.update("raw_contacts", contact, "_id=? AND display_name IS NULL", new String[] {rawContactId});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        return table == null ? 0 : helper.getWritableDatabase().delete(table, selection, selectionArgs);
    }

    /** The app never updates contacts: nothing is changed. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Android's provider applies the values to the matching rows and returns how many rows it
        // changed.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Android's provider returns the MIME type of a contacts, raw contacts or data URI, while
        // this stub gives null for every URI.
        return null;
    }
}
