/*
 * Keeps app-wide settings in static fields, filled from the shared preferences in onCreate and put
 * back by save onto an editor the caller supplies. Because the fields are static, the getters
 * return the initial values below until onCreate has run. Setters change only memory until save is
 * called and the caller's editor is committed.
 */
package com.soldaro.tmpush;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * Holds the app-wide settings as statics. onCreate reads them from the app's preferences and
 * save writes them back, so a saved setting survives a restart.
 */
public class TmPush extends Application {
    /**
     * The running application, for classes that need a Context.
     */
    public static TmPush app = null;

    public enum Theme {
        LIGHT,
        DARK,
        USE_GLOBAL
    }

    public enum NotificationHideSubject {
        ALWAYS,
        NEVER
    }

    /**
     * These initial values match the defaults onCreate passes to the preferences, except the
     * attachment path, which falls back there to the external storage directory.
     */
    private static NotificationHideSubject sNotificationHideSubject = NotificationHideSubject.NEVER;
    private static boolean mThreadedViewEnabled = true;
    private static boolean mQuietTimeEnabled = false;
    private static String mAttachmentDefaultPath = "";
    private static int mContactNameColor = 0xff00008f;
    private static int mMigrateServer = 0;
    private static long mLastUpdateTime = 0;
    private static boolean mHideSpecialAccounts = false;
    /**
     * MessageList passes this straight to TextView.setTextSize, which reads it as scaled pixels,
     * so 16 means 16sp.
     */
    private static int mMessageListTextSize = 16;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so TmPush.app is non-null from the start of onCreate on.
        app = this;
        SharedPreferences prefs = Preferences.getPreferences(this).getPreferences();
        // valueOf needs the stored text to be exactly a constant name such as "NEVER"; any other
        // stored value makes it throw IllegalArgumentException.
        sNotificationHideSubject = NotificationHideSubject.valueOf(prefs.getString("notificationHideSubject",
                NotificationHideSubject.NEVER.name()));
        mThreadedViewEnabled = prefs.getBoolean("threadedView", true);
        mQuietTimeEnabled = prefs.getBoolean("quietTimeEnabled", false);
        mAttachmentDefaultPath = prefs.getString("attachmentdefaultpath",
                Environment.getExternalStorageDirectory().toString());
        // The default equals the first colour that ColorPickerDialog offers.
        mContactNameColor = prefs.getInt("registeredNameColor", 0xff00008f);
        mMigrateServer = prefs.getInt("migrateServer", 0);
        mLastUpdateTime = prefs.getLong("lastUpdateTime", 0);
        mHideSpecialAccounts = prefs.getBoolean("hideSpecialAccounts", false);
        mMessageListTextSize = prefs.getInt("messageListTextSize", 16);
    }

    /**
     * Only puts values onto the editor; nothing reaches storage until the caller commits or
     * applies it, and the keys are the ones onCreate reads.
     */
    public static void save(SharedPreferences.Editor editor) {
        // The enum is stored by its name, the form that valueOf in onCreate reads back.
        editor.putString("notificationHideSubject", sNotificationHideSubject.name());
        editor.putBoolean("threadedView", mThreadedViewEnabled);
        editor.putBoolean("quietTimeEnabled", mQuietTimeEnabled);
        editor.putString("attachmentdefaultpath", mAttachmentDefaultPath);
        editor.putInt("registeredNameColor", mContactNameColor);
        editor.putInt("migrateServer", mMigrateServer);
        editor.putLong("lastUpdateTime", mLastUpdateTime);
        editor.putBoolean("hideSpecialAccounts", mHideSpecialAccounts);
        editor.putInt("messageListTextSize", mMessageListTextSize);
    }

    public static NotificationHideSubject getNotificationHideSubject() {
        return sNotificationHideSubject;
    }

    public static void setNotificationHideSubject(NotificationHideSubject mode) {
        sNotificationHideSubject = mode;
    }

    public static boolean isThreadedViewEnabled() {
        return mThreadedViewEnabled;
    }

    public static void setThreadedViewEnabled(boolean enable) {
        mThreadedViewEnabled = enable;
    }

    public static boolean getQuietTimeEnabled() {
        return mQuietTimeEnabled;
    }

    public static void setQuietTimeEnabled(boolean quietTimeEnabled) {
        mQuietTimeEnabled = quietTimeEnabled;
    }

    public static String getAttachmentDefaultPath() {
        return mAttachmentDefaultPath;
    }

    public static void setAttachmentDefaultPath(String attachmentDefaultPath) {
        mAttachmentDefaultPath = attachmentDefaultPath;
    }

    public static int getContactNameColor() {
        return mContactNameColor;
    }

    public static void setContactNameColor(int contactNameColor) {
        mContactNameColor = contactNameColor;
    }

    public static int getMigrateServer() {
        return mMigrateServer;
    }

    public static void setMigrateServer(int migrateServer) {
        mMigrateServer = migrateServer;
    }

    public static long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public static void setLastUpdateTime(long lastUpdateTime) {
        mLastUpdateTime = lastUpdateTime;
    }

    public static boolean isHideSpecialAccounts() {
        return mHideSpecialAccounts;
    }

    public static int getMessageListTextSize() {
        return mMessageListTextSize;
    }

    public static void setMessageListTextSize(int size) {
        mMessageListTextSize = size;
    }
}
