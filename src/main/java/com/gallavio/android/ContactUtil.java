/*
 * Reads e-mail data from the Android contacts provider. It supports three tasks: finding the
 * display name for one address with a fallback, a prefix search over names and addresses sorted by
 * name, and turning a picked e-mail row's URI into its address. queryByEmail and searchEmails
 * return their cursors open, so callers must close them; the other methods close the cursors they
 * open.
 */
package com.gallavio.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.permissions.Permissions;

import com.gallavio.util.Log;

import java.util.HashMap;

public class ContactUtil {

    private static HashMap<Long, String> displayNameHashMap = new HashMap<>();


    /**
     * Uses the provider's filter URI with the address appended, encoded with Uri.encode so
     * characters such as '@' or '/' stay inside one path segment. The resulting cursor holds only
     * the contact id and display name columns.
     */
    public static Cursor queryByEmail(Context context, String email) {
        Uri uri = Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                Uri.encode(email));
        return context.getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME}, null, null, null);
    }



    /**
     * Returns null when the contacts permission is missing or no row matches; otherwise returns
     * the display name from the first matching row.
     */
    private static String lookupDisplayName(Context context, String email) {

        if (!Permissions.PermissionChecker.of(context).hasContactsPermission()){
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = ContactUtil.queryByEmail(context, email);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    /**
     * Example: for an address that no contact holds, or when the permission is denied, the lookup
     * gives null and the supplied default is returned unchanged.
     */
    public static String getDisplayNameOrDefault(Context context, String email, String defaultDisplayName) {

        String displayName = lookupDisplayName(context, email);
        return displayName != null ? displayName : defaultDisplayName;
    }



    /**
     * A null term leaves selection and arguments null, so every e-mail row is returned. Otherwise
     * a term such as "an" becomes "an%" for both columns, matching rows whose name or address
     * starts with it.
     */
    public static Cursor searchEmails(Context context, String s) {
        String selection = null;
        String[] selectionArgs = null;
        String[] projection = {
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA,
        };
        if (s != null) {
            selection = ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " LIKE ? OR " +
                    ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?";
            selectionArgs = new String[]{s + "%", s + "%"};
        }
        return context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " ASC");
    }

    /**
     * The URI's last path segment is used as the e-mail row's _id, and only the first matching
     * row's address is read. Any exception on the way is logged at trace level, and the method
     * then returns null.
     */
    public static String getEmailFromUri(Context context, Uri data) {

        String email = null;
        try {

            String lastPathSegment = data.getLastPathSegment();
            String whereClause = "_id=?";
            Cursor cursor2 = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, whereClause, new String[]{lastPathSegment}, null);
            int emailIdx = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            // let's just get the first email
            if (cursor2.moveToFirst()) {
                email = cursor2.getString(emailIdx);
                Log.trace("ContactUtil", "Got email: " + email);
            } else {
                Log.trace("ContactUtil", "No results");
            }
            cursor2.close();
        } catch (Exception exc) {
            Log.trace("ContactUtil", "Failed to get email data " + exc.getMessage());
        }

        return email;
    }


}
