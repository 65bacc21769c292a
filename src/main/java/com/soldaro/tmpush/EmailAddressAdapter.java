/*
 * Supplies recipient autocomplete rows: each filter pass searches device contacts and, for input
 * of two or more characters, appends addresses the account's local store records as emailed. Rows
 * show name and address, and a chosen row becomes a formatted address string.
 */
package com.soldaro.tmpush;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.util.Log;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.soldaro.tmpush.helper.Contacts;
import com.soldaro.tmpush.mail.Address;
import com.soldaro.tmpush.mail.MessagingException;

/*
 * An adapter for showing autocomplete results
 */
public class EmailAddressAdapter extends ResourceCursorAdapter
{
    private final Contacts mContacts;
    private Account mAccount;

    public EmailAddressAdapter(Context context, Account account)
    {
        // Starts with no cursor; the row layout must contain text1 and text2 views, which bindView
        // fills.
        super(context, R.layout.recipient_dropdown_item, null);
        mContacts = Contacts.getInstance(context.getApplicationContext());
        mAccount = account;
    }

    @Override
    public final String convertToString(Cursor cursor)
    {
        String name = mContacts.getName(cursor);
        String address = mContacts.getEmail(cursor);
        // A row without an email converts to an empty string, so picking it inserts nothing.
        return (address == null) ? "" : new Address(address, name).toString();
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
        TextView text1 = (TextView) view.findViewById(R.id.text1);
        TextView text2 = (TextView) view.findViewById(R.id.text2);
        text1.setText(mContacts.getName(cursor));
        text2.setText(mContacts.getEmail(cursor));
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
        Cursor cursor = mContacts.searchContacts(constraint);

        // Null, empty or one-character input searches contacts only.
        if (constraint != null && constraint.length() >= 2)
        {
            Cursor emailedContactsCursor = null;
            try
            {
                emailedContactsCursor = mAccount.getLocalStore().searchEmailedContacts(constraint, null);
            } catch (MessagingException e)
            {
                // On failure the emailed-contacts cursor stays null and is still passed into the
                // merge.
                Log.e("tmpush", "Cann't get emailed contacts", e);
            }
            // Contact matches come first, then emailed addresses; duplicates between them are
            // kept.
            cursor = new MergeCursor(new Cursor[]
            { cursor, emailedContactsCursor });
        }

        return cursor;
    }
}
