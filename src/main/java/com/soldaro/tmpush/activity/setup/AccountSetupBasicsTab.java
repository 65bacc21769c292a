/*
 * Hosts the first step of account setup as a two-tab screen, with the domain picker fragment in
 * one tab and a help fragment in the other. A FragmentTabHost swaps each fragment into
 * R.id.realtabcontent. onCreate configures the action bar, sets the content view, adds the tabs,
 * and then styles each tab indicator by platform check and screen density. The action bar's custom
 * view carries a title and a button that opens a portal, either an installed app or a web page,
 * and finishes this activity. The home button only finishes this activity.
 */
package com.soldaro.tmpush.activity.setup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.activity.TmPushActivityCommon;
import com.soldaro.tmpush.helper.Utility;

public class AccountSetupBasicsTab extends SherlockFragmentActivity {
    /**
     * Starts the account setup tab screen.
     * @param context
     */
    public static void actionNewAccount(Context context) {
        Intent i = new Intent(context, AccountSetupBasicsTab.class);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeActionBar();
        setContentView(R.layout.account_setup_basics_tab);
        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, since it ties the host to the support fragment
        // manager and to the container that receives each tab's fragment.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        Resources res = getResources();
        // Both tabs are created from the fragment class with null arguments, so each fragment
        // builds its own content. The strings Domain and Help are the tab tags.
        tabHost.addTab(
            tabHost.newTabSpec("Domain").setIndicator(
                res.getText(R.string.account_setup_tab_domain)),
            AccountSetupBasicsDomain.class, null);
        tabHost.addTab(
            tabHost.newTabSpec("Help").setIndicator(
                res.getText(R.string.account_setup_tab_help)),
            HelpMessge.class, null);
        final TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);
        tabWidget.setStripEnabled(false);
        // Styles each indicator the host created, one per addTab call, so two here.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            final View tabWidgetView = tabWidget.getChildAt(i);
            tabWidgetView.setBackgroundResource(R.drawable.tab_bg);
            // Heights are raw pixel values written straight into the layout params. When
            // Utility.isVersion4Low returns true, medium density gets 40, low density 27 and any
            // other density 55. Otherwise every tab gets 85.
            if (Utility.isVersion4Low(this)) {
                switch (res.getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    tabWidgetView.getLayoutParams().height = 40;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    tabWidgetView.getLayoutParams().height = 27;
                    break;
                default:
                    tabWidgetView.getLayoutParams().height = 55;
                    break;
                }
            } else {
                tabWidgetView.getLayoutParams().height = 85;
            }

            // This relies on the indicator built by setIndicator with text containing a TextView
            // with android.R.id.title. setTextSize(17) is in scaled pixels.
            TextView tv = (TextView) tabWidgetView.findViewById(android.R.id.title);
            tv.setTextColor(res.getColor(R.color.purple_text_color));
            tv.setTextSize(17);
        }

    }

    /**
     * 设置Actionbar标题栏
     */
    private void initializeActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bd));
        TmPushActivityCommon.paddingLeftForHomeUp14(this);
        actionBar.setCustomView(R.layout.actionbar_custom);
        actionBar.setDisplayShowCustomEnabled(true);
        // The home button is enabled only when at least one account already exists. Otherwise a
        // different icon is shown and home taps are not delivered to onOptionsItemSelected.
        boolean homeButtonEnabled = Preferences.getPreferences(this).hasAccounts();
        actionBar.setHomeButtonEnabled(homeButtonEnabled);
        actionBar.setIcon(homeButtonEnabled ? R.drawable.tmpush_ic_ab_back
            : R.drawable.bg_btn_left);
        View customView = actionBar.getCustomView();
        TextView text = (TextView) customView.findViewById(R.id.actionbar_title_first);
        text.setText(R.string.account_setup_basics_domain_title);
        ImageButton buttonGotoPortal = (ImageButton) customView
                .findViewById(R.id.unicom_back_to_portal);
        buttonGotoPortal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPortal();
            }
        });
    }

    /**
     * 点击返回门户按钮前往门户<br>
     * 找到智慧工地，找不到就打开网站
     */
    private void goToPortal() {
        //找到智慧工地
        Intent appIntent = getPackageManager().getLaunchIntentForPackage("com.lorrazo.zhgd");
        // A null launch intent means no launchable activity was found for that package. An
        // ActivityNotFoundException from startActivity is swallowed, so control falls through to
        // the web-page fallback below.
        if (appIntent != null) {
            try {
                this.startActivity(appIntent);
                finish();
                return;
            } catch (ActivityNotFoundException e) {

            }
        }//找不到
        // The web fallback also finishes this activity, so pressing Back from the browser does not
        // return to setup.
        Intent portalIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://portal.example/mobile_pj/app_zhgd/index.html"));
        this.startActivity(portalIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity. Every other item is passed to the superclass, and
        // its result is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
