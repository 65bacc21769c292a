package com.soldaro.tmpush.mail.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.mail.Address;
import com.soldaro.tmpush.mail.Message;
import com.soldaro.tmpush.mail.MessagingException;
import com.soldaro.tmpush.search.LocalSearch;
import com.soldaro.tmpush.search.SearchSpecification.Attribute;
import com.soldaro.tmpush.search.SearchSpecification.SearchCondition;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The messages of one account, kept in an SQLite database of its own.
 */
public class LocalStore {
    private static final int DB_VERSION = 1;
    private static final String[] EMAILED_CONTACTS_PROJECTION = { "_id", "display_name", "data1" };
    private static final HashMap<String, LocalStore> sInstances = new HashMap<String, LocalStore>();

    private final String mAccountUuid;
    private final File mDatabaseFile;
    private final SQLiteOpenHelper mHelper;

    public static synchronized LocalStore getInstance(Account account, Context context) throws MessagingException {
        LocalStore store = sInstances.get(account.getUuid());
        if (store == null) {
            store = new LocalStore(account, context);
            sInstances.put(account.getUuid(), store);
        }
        return store;
    }

    /**
     * Closes the account's store and deletes its database.
     */
    public static synchronized void removeInstance(Account account, Context context) {
        LocalStore store = sInstances.remove(account.getUuid());
        if (store != null) {
            store.mHelper.close();
        }
        context.deleteDatabase(account.getUuid() + ".db");
    }

    private LocalStore(Account account, Context context) throws MessagingException {
        mAccountUuid = account.getUuid();
        mDatabaseFile = context.getDatabasePath(mAccountUuid + ".db");
        mHelper = new SQLiteOpenHelper(context, mAccountUuid + ".db", null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, folder_id INTEGER, uid TEXT, "
                        + "subject TEXT, sender_address TEXT, sender_name TEXT, to_list TEXT, date INTEGER, "
                        + "read INTEGER, flagged INTEGER, preview TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS folders");
                db.execSQL("DROP TABLE IF EXISTS messages");
                onCreate(db);
            }
        };
        getDatabase();
    }

    private SQLiteDatabase getDatabase() throws MessagingException {
        try {
            return mHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new MessagingException("Unable to open the local store " + mDatabaseFile, e);
        }
    }

    public long getSize() {
        return mDatabaseFile.length();
    }

    public LocalFolder getFolder(String name) {
        return new LocalFolder(name);
    }

    public List<LocalFolder> getFolders() throws MessagingException {
        List<LocalFolder> folders = new ArrayList<LocalFolder>();
        Cursor cursor = getDatabase().rawQuery("SELECT name FROM folders ORDER BY name", null);
        try {
            while (cursor.moveToNext()) {
                folders.add(new LocalFolder(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return folders;
    }

    public int getUnreadMessageCount() throws MessagingException {
        return count("SELECT COUNT(*) FROM messages WHERE read = 0", null);
    }

    public int getFlaggedMessageCount() throws MessagingException {
        return count("SELECT COUNT(*) FROM messages WHERE flagged = 1", null);
    }

    private int count(String sql, String[] args) throws MessagingException {
        Cursor cursor = getDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The messages of this store that the search allows: its folders (all when it names none) and
     * each condition.
     */
    public List<LocalMessage> searchForMessages(LocalSearch search) throws MessagingException {
        StringBuilder where = new StringBuilder("1");
        List<String> args = new ArrayList<String>();
        if (!search.getFolderNames().isEmpty()) {
            where.append(" AND f.name IN (");
            for (String folder : search.getFolderNames()) {
                where.append(args.isEmpty() ? "?" : ",?");
                args.add(folder);
            }
            where.append(")");
        }
        for (SearchCondition condition : search.getConditions()) {
            String column;
            switch (condition.field) {
            case SUBJECT: column = "m.subject"; break;
            case SENDER: column = "m.sender_address"; break;
            case READ: column = "m.read"; break;
            case FLAGGED: column = "m.flagged"; break;
            default: column = "f.name"; break;
            }
            if (condition.attribute == Attribute.CONTAINS) {
                where.append(" AND ").append(column).append(" LIKE ?");
                args.add("%" + condition.value + "%");
            } else {
                where.append(" AND ").append(column)
                        .append(condition.attribute == Attribute.EQUALS ? " = ?" : " != ?");
                args.add(condition.value);
            }
        }
        return queryMessages(where.toString(), args.toArray(new String[args.size()]));
    }

    private List<LocalMessage> queryMessages(String where, String[] args) throws MessagingException {
        List<LocalMessage> messages = new ArrayList<LocalMessage>();
        Cursor cursor = getDatabase().rawQuery("SELECT m.uid, m.subject, m.sender_address, m.sender_name, "
                + "m.date, m.read, f.name FROM messages m "
                + "JOIN folders f ON m.folder_id = f.id WHERE " + where + " ORDER BY m.date DESC", args);
        try {
            while (cursor.moveToNext()) {
                LocalMessage message = new LocalMessage();
                message.mUid = cursor.getString(0);
                message.mSubject = cursor.getString(1);
                message.mFrom = new Address(cursor.getString(2), cursor.getString(3));
                message.mDate = cursor.isNull(4) ? null : new Date(cursor.getLong(4));
                message.mRead = cursor.getInt(5) == 1;
                message.mFolderName = cursor.getString(6);
                message.mAccountUuid = mAccountUuid;
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * The distinct sender addresses of the local messages whose name or address holds the
     * constraint, with the columns that Contacts reads: _id, display_name, data1.
     */
    public Cursor searchEmailedContacts(CharSequence constraint, String[] projection) throws MessagingException {
        String like = "%" + constraint + "%";
        String columns = (projection == null) ? "*" : android.text.TextUtils.join(",", projection);
        return getDatabase().rawQuery("SELECT " + columns + " FROM (SELECT MIN(id) AS "
                + EMAILED_CONTACTS_PROJECTION[0] + ", sender_name AS " + EMAILED_CONTACTS_PROJECTION[1]
                + ", sender_address AS " + EMAILED_CONTACTS_PROJECTION[2] + " FROM messages "
                + "WHERE sender_address LIKE ? OR sender_name LIKE ? GROUP BY sender_address) "
                + "ORDER BY display_name", new String[] { like, like });
    }

    /**
     * A folder of the local store, created when the first message is stored in it.
     */
    public class LocalFolder {
        private final String mName;
        private long mFolderId = -1;

        LocalFolder(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        private long getFolderId() throws MessagingException {
            if (mFolderId == -1) {
                SQLiteDatabase db = getDatabase();
                ContentValues values = new ContentValues();
                values.put("name", mName);
                db.insertWithOnConflict("folders", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                Cursor cursor = db.rawQuery("SELECT id FROM folders WHERE name = ?", new String[] { mName });
                try {
                    cursor.moveToFirst();
                    mFolderId = cursor.getLong(0);
                } finally {
                    cursor.close();
                }
            }
            return mFolderId;
        }

        public boolean hasMessage(String uid) throws MessagingException {
            return count("SELECT COUNT(*) FROM messages WHERE folder_id = ? AND uid = ?",
                    new String[] { String.valueOf(getFolderId()), uid }) > 0;
        }

        public LocalMessage storeMessage(String uid, String subject, Address from, String toList, Date date,
                boolean read, boolean flagged, String preview) throws MessagingException {
            ContentValues values = new ContentValues();
            values.put("folder_id", getFolderId());
            values.put("uid", uid);
            values.put("subject", subject);
            values.put("sender_address", from == null ? null : from.getAddress());
            values.put("sender_name", from == null ? null : from.getPersonal());
            values.put("to_list", toList);
            values.put("date", date == null ? null : date.getTime());
            values.put("read", read ? 1 : 0);
            values.put("flagged", flagged ? 1 : 0);
            values.put("preview", preview);
            getDatabase().insert("messages", null, values);
            List<LocalMessage> stored = queryMessages("m.folder_id = ? AND m.uid = ?",
                    new String[] { String.valueOf(getFolderId()), uid });
            return stored.get(0);
        }

        public void clearAllMessages() throws MessagingException {
            try {
                getDatabase().delete("messages", "folder_id = ?", new String[] { String.valueOf(getFolderId()) });
            } catch (SQLiteException e) {
                throw new MessagingException("Unable to clear folder " + mName, e);
            }
        }

        /**
         * Forgets the cached folder id; the next use looks it up again.
         */
        public void close() {
            mFolderId = -1;
        }
    }

    public static class LocalMessage extends Message {
        private String mUid;
        private String mSubject;
        private Address mFrom;
        private Date mDate;
        private boolean mRead;
        private String mFolderName;
        private String mAccountUuid;

        @Override
        public String getUid() {
            return mUid;
        }

        @Override
        public String getSubject() {
            return mSubject;
        }

        @Override
        public Address getFrom() {
            return mFrom;
        }

        @Override
        public Date getSentDate() {
            return mDate;
        }

        @Override
        public boolean isRead() {
            return mRead;
        }

        public String getFolderName() {
            return mFolderName;
        }

        public String getAccountUuid() {
            return mAccountUuid;
        }
    }
}
