// Stand-in for the device's contacts database (authority "com.android.contacts"), for the tests
// only: Robolectric has no contacts provider. It keeps the numbers inserted into it and answers a
// PhoneLookup filter query with one row for each stored number equal to the looked-up one once
// both are normalized.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private final List<String> numbers = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Stores values' PhoneLookup.NUMBER. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        numbers.add(values.getAsString(ContactsContract.PhoneLookup.NUMBER));
        return ContentUris.withAppendedId(uri, numbers.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID});
        String wanted = PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment());
        for (int i = 0; i < numbers.size(); i++) {
            if (PhoneNumberUtils.normalizeNumber(numbers.get(i)).equals(wanted)) {
                cursor.addRow(new Object[]{i + 1});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
