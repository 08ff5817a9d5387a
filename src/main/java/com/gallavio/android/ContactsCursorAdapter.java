/*
 * Shows email contacts as dropdown rows of name and address, backed by a Cursor. newView inflates
 * a row and stores its two TextViews in a ContactViewHolder tag, and bindView reads that tag back
 * to fill the row. Each filter constraint becomes a fresh query through ContactUtil.searchEmails,
 * run on a background thread.
 */
package com.gallavio.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.gallavio.zefiro.R;

public class ContactsCursorAdapter extends CursorAdapter {

    /**
     * Holds a row's views so bindView can skip findViewById; newView sets it as the row's tag.
     */
    public static class ContactViewHolder {
        public TextView attributeView;
        public TextView nameView;
    }

    private Context context;

    public ContactsCursorAdapter(Context mContext, Cursor mCursor) {
        // The false argument turns off automatic requery when the data changes.
        super(mContext, mCursor, false);
        this.context = mContext;
    }

    @Override
    public void bindView(View view, Context mContext, Cursor mCursor) {
        final ContactViewHolder holder = (ContactViewHolder) view.getTag();
        final String name = mCursor.getString(mCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
        final String contact = mCursor.getString(mCursor
                .getColumnIndex(
                    ContactsContract.CommonDataKinds.Email.DATA));

        // Null columns are shown as empty text, so a reused row never keeps the previous contact's
        // value.
        holder.nameView.setText((name == null) ? "" : name);
        holder.attributeView.setText((contact == null) ? "" : contact);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // The text for a chosen suggestion is the email address, not the display name.
        int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
        return cursor.getString(column);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.chipsmultiautocompleteviewdropdownlistitems,
                viewGroup,
                false);
        final ContactViewHolder holder = new ContactViewHolder();
        holder.nameView = view.findViewById(R.id.name);
        holder.attributeView = view.findViewById(R.id.attribute);

        view.setTag(holder);
        return view;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is passed on as null.
        String filter = constraint != null ? constraint.toString() : null;
        return ContactUtil.searchEmails(context, filter);
    }
}
