/*
 * Serves the phone's contacts to Robolectric tests from an in-memory SQLite table of names and
 * numbers. install registers the provider, add fills rows in a chain, and query answers both
 * look-ups by number and general phone-row queries, while writes through the resolver change
 * nothing.
 */
package ml.quickemail.vsms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's address book, as its contacts provider answers the two queries the app makes:
 * all phone rows, and a look-up by number.
 */
public class PhoneContacts extends ContentProvider {

    private SQLiteDatabase db;

    public static PhoneContacts install() {
        // Registering under the contacts authority routes the app's contacts queries here, and
        // Robolectric runs onCreate before returning the instance.
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    public PhoneContacts add(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        db.insert("phones", null, values);
        return this;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The column names match Phone.DISPLAY_NAME and Phone.NUMBER (data1), so add can use the
        // contract's keys.
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A look-up URI ends with the number, e.g. phone_lookup/5550002, which must equal a stored
        // number exactly.
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            return db.rawQuery("SELECT _id, data1 AS number, display_name FROM phones WHERE data1 = ?",
                    new String[]{uri.getLastPathSegment()});
        }
        // Any other URI reads the same single table, whatever its path.
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
