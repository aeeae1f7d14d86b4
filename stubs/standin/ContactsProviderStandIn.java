/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority "com.android.contacts"),
 * which Robolectric does not have. It serves the columns the app's queries read:
 * - Phone.CONTENT_URI (data/phones[/#]): _id, contact_id, display_name, data1 (the number),
 *   data2 (type), account_type, photo_uri, photo_thumb_uri;
 * - Contacts.CONTENT_URI (contacts[/#]): _id, display_name, photo_uri, photo_thumb_uri, lookup;
 * - PhoneLookup.CONTENT_FILTER_URI (phone_lookup/<number>): _id (the contact), display_name,
 *   number, type, photo_uri, photo_thumb_uri, lookup; numbers match as the phone matches them
 *   (digits only, a leading trunk 0 or country code ignored when at least 7 digits agree).
 * Selections, their arguments and the sort order are run for real (SQLite), so "like" searches
 * filter. Other contacts URIs answer an empty cursor. It holds no contact of its own: rows are
 * given with addContact and removed with clear (they live for the whole JVM, so a test clears
 * them first).
 * Registered by the tests and the start command:
 *   Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {

    /** account_type of the rows given without one: the app lists com.google and phone accounts. */
    public static final String DEFAULT_ACCOUNT_TYPE = "com.google";

    private static final List<ContentValues> ROWS = new ArrayList<>();
    private static int version;
    private static ContactsProviderStandIn instance;

    private SQLiteDatabase db;
    private int dbVersion = -1;

    /**
     * Adds a contact with one mobile number in the default account; returns its contact id.
     */
    public static long addContact(String name, String number) {
        return addContact(name, number, DEFAULT_ACCOUNT_TYPE, null);
    }

    public static long addContact(String name, String number, String accountType, String photoUri) {
        long contactId;
        synchronized (ROWS) {
            contactId = ROWS.size() + 1;
            ContentValues row = new ContentValues();
            row.put("_id", contactId);
            row.put("contact_id", contactId);
            row.put("display_name", name);
            row.put("data1", number);
            row.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            row.put("account_type", accountType);
            row.put("photo_uri", photoUri);
            row.put("photo_thumb_uri", photoUri);
            row.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            ROWS.add(row);
            version++;
        }
        notifyContactsChanged();
        return contactId;
    }

    public static void clear() {
        synchronized (ROWS) {
            ROWS.clear();
            version++;
        }
        notifyContactsChanged();
    }

    private static void notifyContactsChanged() {
        ContactsProviderStandIn provider = instance;
        if (provider != null && provider.getContext() != null) {
            provider.getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        }
    }

    @Override
    public boolean onCreate() {
        instance = this;
        return true;
    }

    private synchronized SQLiteDatabase database() {
        synchronized (ROWS) {
            if (db == null || !db.isOpen() || dbVersion != version) {
                // A new database for the new rows; cursors of the old one stay readable.
                db = SQLiteDatabase.create(null);
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT,"
                        + " data2 INTEGER, account_type TEXT, photo_uri TEXT, photo_thumb_uri TEXT, mimetype TEXT)");
                // The lookup column is just the contact id here, while the real contacts provider
                // gives an opaque lookup key string that is not the contact id.
                db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, photo_uri, photo_thumb_uri,"
                        + " contact_id AS lookup, 1 AS has_phone_number FROM phones GROUP BY contact_id");
                db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type,"
                        + " photo_uri, photo_thumb_uri, contact_id AS lookup FROM phones");
                for (ContentValues row : ROWS) {
                    db.insert("phones", null, row);
                }
                dbVersion = version;
            }
            return db;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        Cursor cursor;
        if (segments.size() >= 2 && "data".equals(segments.get(0)) && "phones".equals(segments.get(1))) {
            String id = segments.size() > 2 ? segments.get(2) : null;
            cursor = query("phones", id, projection, selection, selectionArgs, sortOrder);
        } else if (segments.size() >= 1 && "contacts".equals(segments.get(0)) && segments.size() <= 2) {
            String id = segments.size() > 1 ? segments.get(1) : null;
            cursor = query("contacts", id, projection, selection, selectionArgs, sortOrder);
        } else if (segments.size() == 2 && "phone_lookup".equals(segments.get(0))) {
            cursor = lookup(segments.get(1), projection, selection, selectionArgs, sortOrder);
        } else {
            // Every other path gives an empty cursor here, while the real contacts provider
            // answers its other URIs, such as raw contacts, data rows of other kinds and groups,
            // with rows of their own.
            cursor = new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    private Cursor query(String table, String id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (id != null) {
            selection = TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
            selectionArgs = prepend(id, selectionArgs);
        }
        return database().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private Cursor lookup(String number, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> matches = new ArrayList<>();
        Cursor all = database().query("phones", new String[]{"data1"}, null, null, null, null, null);
        while (all.moveToNext()) {
            String candidate = all.getString(0);
            if (numbersMatch(number, candidate) && !matches.contains(candidate)) {
                matches.add(candidate);
            }
        }
        all.close();
        if (matches.isEmpty()) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        StringBuilder in = new StringBuilder("number IN (");
        for (int i = 0; i < matches.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        in.append(")");
        String where = TextUtils.isEmpty(selection) ? in.toString() : in + " AND (" + selection + ")";
        List<String> args = new ArrayList<>(matches);
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        return database().query("phone_lookup", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    static boolean numbersMatch(String a, String b) {
        String x = significantDigits(a);
        String y = significantDigits(b);
        if (x.isEmpty() || y.isEmpty()) {
            return false;
        }
        if (x.equals(y)) {
            return true;
        }
        String shorter = x.length() < y.length() ? x : y;
        String longer = x.length() < y.length() ? y : x;
        return shorter.length() >= 7 && longer.endsWith(shorter);
    }

    private static String significantDigits(String number) {
        String digits = number == null ? "" : Uri.decode(number).replaceAll("[^0-9]", "");
        return digits.replaceFirst("^0+", "");
    }

    private static String[] prepend(String first, String[] rest) {
        String[] all = new String[(rest == null ? 0 : rest.length) + 1];
        all[0] = first;
        if (rest != null) {
            System.arraycopy(rest, 0, all, 1, rest.length);
        }
        return all;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the real provider returns the MIME type of each contacts URI, a
        // directory type for a list and an item type for a single row.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned, while the real provider inserts the row and
        // returns its URI; rows reach this provider only through addContact.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted and 0 is reported, while the real provider removes the matching rows;
        // clear is the only way to drop rows here.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is changed and 0 is reported, while the real provider updates the matching rows
        // and returns how many it changed.
        return 0;
    }
}
