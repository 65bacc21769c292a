/*
 * Creates an account from a typed name and password. onClick appends the domain from the intent,
 * stores an IMAP store URI on port 143 and saves the account, then on a new thread registers it
 * with TmPushService and asks MessagingController to sync the inbox, while the screen opens
 * Accounts and finishes without waiting.
 */
package com.soldaro.tmpush.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.activity.Accounts;
import com.soldaro.tmpush.activity.TmPushActivity;
import com.soldaro.tmpush.activity.TmPushActivityCommon;
import com.soldaro.tmpush.controller.MessagingController;
import com.soldaro.tmpush.helper.StringUtils;
import com.soldaro.tmpush.helper.TmPushService;
import com.soldaro.tmpush.mail.ServerSettings;
import com.soldaro.tmpush.mail.Store;

/**
 * Address and password of a new account on the chosen domain. The domain ("@qq.com" etc.) is
 * shown after the name field; with "" the whole address is typed.
 */
public class AccountSetupBasics extends TmPushActivity implements View.OnClickListener {
    private static final String EXTRA_DOMAIN = "domain";
    private static final int IMAP_PORT = 143;

    private String mDomain;
    private EditText mEmailView;
    private EditText mPasswordView;

    public static void actionNewAccount(Context context, String domain) {
        Intent i = new Intent(context, AccountSetupBasics.class);
        i.putExtra(EXTRA_DOMAIN, domain);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_basics);
        mDomain = getIntent().getStringExtra(EXTRA_DOMAIN);
        if (mDomain == null) {
            mDomain = "";
        }
        mEmailView = (EditText) findViewById(R.id.account_email);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        ((TextView) findViewById(R.id.account_domain)).setText(mDomain);
        Button next = (Button) findViewById(R.id.next);
        next.setOnClickListener(this);
        TmPushActivityCommon.initializeActionBar(this, getSupportActionBar(), getText(R.string.account_setup_basics_title));
    }

    @Override
    public void onClick(View v) {
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // The address is trimmed but the password is not, so spaces in a password are kept; if
        // either is empty a toast shows and nothing is created.
        if (StringUtils.isNullOrEmpty(email) || StringUtils.isNullOrEmpty(password)) {
            Toast.makeText(this, R.string.account_setup_basics_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        email = email + mDomain;

        Preferences preferences = Preferences.getPreferences(this);
        final Account account = preferences.newAccount();
        account.setDescription(email);
        account.setEmail(email);
        // The host is "imap." followed by element 1 of StringUtils.splitEmail(email); the password
        // is carried inside the store URI.
        account.setStoreUri(Store.createStoreUri(new ServerSettings("imap",
                "imap." + StringUtils.splitEmail(email)[1], IMAP_PORT, email, password)));
        // Saved before the thread starts, so the account is already in Preferences when
        // registration and sync use it.
        account.save(preferences);

        // Registering posts to the push proxy, so it runs off the main thread; the inbox is synced
        // after it.
        new Thread(new Runnable() {
            public void run() {
                TmPushService.createPushAccount(account, false);
                // synchronizeMailbox only queues work on the controller's own thread, so this
                // thread ends soon after registration returns.
                MessagingController.getInstance(getApplication()).synchronizeMailbox(account,
                        account.getInboxFolderName(), null, null);
            }
        }).start();

        startActivity(new Intent(this, Accounts.class));
        // finish takes this form off the back stack, so going back from Accounts does not return
        // to it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home closes the form directly instead of going through onBackPressed as the base
            // class does.
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
