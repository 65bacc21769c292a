/*
 * Runs a LocalSearch received in its Intent against every account it names, or against all
 * accounts, then merges the hits and sorts them with MessageDateComparator. The hits are shown as
 * rows, grouped by subject when threaded view is on and the caller did not forbid it. The list is
 * the content of a SlidingMenu whose menu is AccountBehindMenuFragment; the Home button toggles
 * that menu, and the fragment's delete request comes back through the managed dialog below. Rows
 * and menu are rebuilt on every resume and after an account is deleted.
 */
package com.soldaro.tmpush.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.BaseAccount;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.TmPush;
import com.soldaro.tmpush.controller.MessageDateComparator;
import com.soldaro.tmpush.fragment.AccountBehindMenuFragment;
import com.soldaro.tmpush.mail.MessagingException;
import com.soldaro.tmpush.mail.store.LocalStore.LocalMessage;
import com.soldaro.tmpush.search.LocalSearch;
import com.soldaro.tmpush.view.NormailDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Shows the messages of a search, newest first, with the account menu behind them.
 */
public class MessageList extends TmPushActivity {
    private static final String EXTRA_SEARCH = "search";
    private static final String EXTRA_NO_THREADING = "no_threading";
    /**
     * The current account uuid when the search spans all accounts.
     */
    static final String ALL_ACCOUNTS = "allAccounts";

    private LocalSearch mSearch;
    private boolean mNoThreading;
    private SlidingMenu mSlidingMenu;
    private AccountBehindMenuFragment mMenuFragment;
    private ListView mListView;

    public static void actionDisplaySearch(Context context, LocalSearch search, boolean noThreading, boolean newTask) {
        Intent intent = new Intent(context, MessageList.class);
        // The search travels as a Serializable extra and is read back with getSerializableExtra in
        // onCreate.
        intent.putExtra(EXTRA_SEARCH, search);
        intent.putExtra(EXTRA_NO_THREADING, noThreading);
        if (newTask) {
            // With CLEAR_TOP, the screens above an existing MessageList in the task are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearch = (LocalSearch) getIntent().getSerializableExtra(EXTRA_SEARCH);
        mNoThreading = getIntent().getBooleanExtra(EXTRA_NO_THREADING, false);

        View content = getLayoutInflater().inflate(R.layout.message_list, null);
        mListView = (ListView) content.findViewById(R.id.message_list);
        FrameLayout menuFrame = new FrameLayout(this);
        // The frame needs this id before the fragment transaction below, which replaces whatever
        // sits in R.id.menu_frame.
        menuFrame.setId(R.id.menu_frame);
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMenu(menuFrame);
        mSlidingMenu.setContent(content);
        // The SlidingMenu, not the inflated layout, becomes the content view, which is why
        // mListView was looked up through content.
        setContentView(mSlidingMenu);

        mMenuFragment = new AccountBehindMenuFragment();
        mMenuFragment.setSlidingMenu(mSlidingMenu);
        List<String> uuids = mSearch.getAccountUuids();
        // Exactly one uuid marks that account as current; none or several mark the all-accounts
        // entry.
        mMenuFragment.setCurrentAccountUuid(uuids.size() == 1 ? uuids.get(0) : ALL_ACCOUNTS);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mMenuFragment).commit();

        // Home opens the account menu behind the list.
        TmPushActivityCommon.initializeActionBar(this, getSupportActionBar(), mSearch.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu's accounts are loaded anew, as they may have been edited meanwhile.
        mMenuFragment.refresh();
        // Rows are built on the main thread from every matching store each time the screen
        // resumes.
        mListView.setAdapter(new MessageAdapter(loadRows()));
    }

    /**
     * One row per message, or per thread when threaded view is on and the caller allows it. A
     * thread is the messages of one subject, Re: and Fwd: aside; its row is its newest message.
     */
    private List<List<LocalMessage>> loadRows() {
        List<LocalMessage> messages = new ArrayList<LocalMessage>();
        // Accounts come from Preferences, so a uuid named in the search that no longer has an
        // account adds nothing; searchAllAccounts takes every account.
        for (Account account : Preferences.getPreferences(this).getAccounts()) {
            if (mSearch.searchAllAccounts() || mSearch.getAccountUuids().contains(account.getUuid())) {
                try {
                    messages.addAll(account.getLocalStore().searchForMessages(mSearch));
                } catch (MessagingException e) {
                    // A failing account is logged and skipped, and the others still fill the list.
                    Log.e("tmpush", "Unable to search " + account.getDescription(), e);
                }
            }
        }
        Collections.sort(messages, new MessageDateComparator());

        boolean threaded = TmPush.isThreadedViewEnabled() && !mNoThreading;
        // Insertion order is kept, so rows follow the sort order and each row's first message is
        // the one that sorted first.
        LinkedHashMap<String, List<LocalMessage>> rows = new LinkedHashMap<String, List<LocalMessage>>();
        for (LocalMessage message : messages) {
            String key = threaded ? threadSubject(message.getSubject())
                    : message.getAccountUuid() + "/" + message.getFolderName() + "/" + message.getUid();
            if (!rows.containsKey(key)) {
                rows.put(key, new ArrayList<LocalMessage>());
            }
            rows.get(key).add(message);
        }
        return new ArrayList<List<LocalMessage>>(rows.values());
    }

    private static String threadSubject(String subject) {
        // Strips any run of leading Re:, Fw: or Fwd: prefixes in any case, then trims: "RE: fwd:
        // Lunch " gives "Lunch". Letter case after the prefixes is kept, so "lunch" makes a
        // separate thread, and every null subject falls into the one thread keyed by an empty
        // string.
        return (subject == null) ? "" : subject.replaceFirst("^(?i)((re|fwd?)\\s*:\\s*)+", "").trim();
    }

    class MessageAdapter extends ArrayAdapter<List<LocalMessage>> {
        MessageAdapter(List<List<LocalMessage>> rows) {
            super(MessageList.this, 0, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = (convertView != null) ? convertView
                    : getLayoutInflater().inflate(R.layout.message_list_item, parent, false);
            List<LocalMessage> thread = getItem(position);
            // The row shows the thread's first message, the one that sorted first.
            LocalMessage message = thread.get(0);
            boolean unread = false;
            for (LocalMessage m : thread) {
                // The row is bold when any message in it is unread, not only the shown one.
                unread |= !m.isRead();
            }
            TextView sender = (TextView) view.findViewById(R.id.sender);
            TextView subject = (TextView) view.findViewById(R.id.subject);
            TextView date = (TextView) view.findViewById(R.id.date);
            TextView count = (TextView) view.findViewById(R.id.thread_count);
            String personal = (message.getFrom() == null) ? null : message.getFrom().getPersonal();
            // Sender falls back from the display name to the bare address, and to blank when there
            // is no From.
            sender.setText(personal != null ? personal
                    : (message.getFrom() == null ? "" : message.getFrom().getAddress()));
            subject.setText(message.getSubject());
            date.setText(message.getSentDate() == null ? ""
                    : DateFormat.getDateFormat(MessageList.this).format(message.getSentDate()));
            count.setText(String.valueOf(thread.size()));
            // The count shows only for threads of two or more messages.
            count.setVisibility(thread.size() > 1 ? View.VISIBLE : View.GONE);
            Typeface face = unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            sender.setTypeface(face);
            subject.setTypeface(face);
            // Read on each bind, so a changed size shows on the next scroll or reload.
            sender.setTextSize(TmPush.getMessageListTextSize());
            subject.setTextSize(TmPush.getMessageListTextSize());
            return view;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home slides the account menu in or out instead of navigating up.
            mSlidingMenu.toggle();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks before the menu's selected account is deleted.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case AccountBehindMenuFragment.DIALOG_REMOVE_ACCOUNT:
            // Built once per id by the Activity's managed-dialog mechanism; the message naming the
            // account is set on each showing in onPrepareDialog.
            final NormailDialog dialog = new NormailDialog(this, R.style.NormailDialog);
            dialog.setTitle(R.string.account_delete_dlg_title);
            dialog.setCancelButtonListen(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOkButtonListen(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    BaseAccount account = mMenuFragment.getSelectedContextAccount();
                    // Only an Account is deleted; any other BaseAccount selected in the menu
                    // closes the dialog with no change.
                    if (account instanceof Account) {
                        Preferences.getPreferences(MessageList.this).deleteAccount((Account) account);
                        mMenuFragment.refresh();
                        // Rows are reloaded at once so messages of the deleted account leave the
                        // list.
                        mListView.setAdapter(new MessageAdapter(loadRows()));
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == AccountBehindMenuFragment.DIALOG_REMOVE_ACCOUNT) {
            BaseAccount account = mMenuFragment.getSelectedContextAccount();
            ((NormailDialog) dialog).setMessage(getString(R.string.account_delete_dlg_instructions_fmt,
                    account == null ? "" : account.getDescription()));
        }
        super.onPrepareDialog(id, dialog);
    }
}
