/*
 * First screen of the app. On creation it runs a one-time server migration over the stored
 * accounts, then either forwards to the account list when accounts exist or shows a swipeable
 * three-image welcome with a create-account button. The migration's progress is a status held in
 * TmPush and saved to shared preferences. Status 0 registers each account for push in parallel
 * threads and clears and resyncs the inboxes of accounts outside auto-push domains. Status 1 only
 * clears and resyncs every inbox, and status 2 skips the work. The outcome of each pass sets the
 * next status, so failed steps run again on a later launch.
 */
package com.soldaro.tmpush.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.Preferences;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.TmPush;
import com.soldaro.tmpush.activity.Accounts;
import com.soldaro.tmpush.activity.TmPushActivity;
import com.soldaro.tmpush.controller.MessagingController;
import com.soldaro.tmpush.helper.NetHelper;
import com.soldaro.tmpush.helper.TmPushService;
import com.soldaro.tmpush.mail.MessagingException;
import com.soldaro.tmpush.mail.store.LocalStore;
import com.lorrazo.xpstat.bistore.XPStat;

import java.util.ArrayList;
import java.util.List;

public class WelcomeMessage extends TmPushActivity implements View.OnClickListener, View.OnTouchListener, ViewSwitcher.ViewFactory {
	private ImageButton mCreateAccountBtn;
	private ImageSwitcher mImageSwitcher;
	/**
	 * Index into mImageIds of the image on screen. It stays between 0 and length-1 because onTouch
	 * only steps when a neighbouring image exists.
	 */
	private int mImgIndex = 0;
	/**
	 * X positions of the last touch down and touch up, compared in onTouch to tell a swipe's
	 * direction.
	 */
	private int downX,upX;
	private Integer[] mImageIds = {
		R.drawable.wel_img1,
		R.drawable.wel_img2,
		R.drawable.wel_img3,
	};
	private Preferences mPreferences;
	/**
	 * Both flags start true and are only cleared on failure. successMigrateServer is written from
	 * the registration threads and read after they have been joined.
	 */
	private boolean successMigrateServer = true;
	private boolean successReloadInbox = true;

	public static void showWelcomeMessage(Context context) {
		Intent i = new Intent(context, WelcomeMessage.class);
		context.startActivity(i);
	}
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // 无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPreferences = Preferences.getPreferences(this);
        // The migration runs on the calling thread before the accounts check, and onCreate waits
        // until every registration thread has ended.
        disposalInboxMessages();
        Account[] accounts = mPreferences.getAccounts();
		if (accounts.length > 0) {
			// if had accounts to direct to Accounts activity. 
			startActivity(new Intent(this, Accounts.class));
			finish();
		} else {
			fillView();
		}
    }
	
	/**
	 * 处理收件箱邮件
	 * 状态 0：为每个邮箱注册推送邮箱，非推送域名邮箱清空收件箱并重新加载
	 * 状态 1：清空收件箱并重新加载
	 * 状态 2：已处理，不再处理
	 */
	private void disposalInboxMessages(){
		int migrateServerStatus = TmPush.getMigrateServer();
		if(migrateServerStatus!=2){// 未切换服务器才处理
			Account[] accounts = mPreferences.getAccounts();
			// With no accounts the else branch below sets the status straight to 2.
			if(accounts != null && accounts.length != 0){
				List<Thread> registrations = new ArrayList<Thread>();
				for(final Account account : accounts){
					// 注册推送邮箱
					if(migrateServerStatus == 0){
						Thread registration = new Thread(new Runnable() {
							public void run() {
								TmPushService.ProxyPushAccountResult result = TmPushService.createPushAccount(account, true);
								// Any result other than SUCESS marks the whole registration pass
								// as failed.
								if(!result.equals(TmPushService.ProxyPushAccountResult.SUCESS)){
									// 注册服务器邮箱失败
									successMigrateServer = false;
								}
							}
						});
						registration.start();
						registrations.add(registration);
					}
					
					// Status 1 reloads every account's inbox. Status 0 reloads only accounts whose
					// email is not in an auto-push domain.
					if(migrateServerStatus == 1
							|| (migrateServerStatus == 0 && !TmPushService.isAutoPushDomain(account.getEmail()))){
						// 清空收件箱并重新加载
						String inboxFolderName = account.getInboxFolderName();
						LocalStore.LocalFolder localFolder = null;
						try {
							LocalStore localStore = account.getLocalStore();
							localFolder = localStore.getFolder(inboxFolderName);
							localFolder.clearAllMessages();
						} catch (MessagingException e) {
							// 清空收件箱失败
							successReloadInbox = false;
							// A failed clear skips the resync for this account only. finally still
							// closes the folder, and the loop goes on with the next account.
							continue;
						} finally{
							if(localFolder != null){
								localFolder.close();
							}
						}
						MessagingController controller = MessagingController.getInstance(getApplication());
						// New-mail notification is turned off around the synchronizeMailbox call
						// and then set to true, whatever its earlier value.
						account.setNotifyNewMail(false);
						controller.synchronizeMailbox(account, inboxFolderName, null, null);
						account.setNotifyNewMail(true);
					}
				}
				
				// The status is decided once every registration has ended.
				for(Thread registration : registrations){
					try {
						registration.join();
					} catch (InterruptedException e) {
						successMigrateServer = false;
					}
				}
				// Example: all registrations succeed but one inbox clear throws, so the status
				// becomes 1 and the next launch only reloads inboxes. Any registration failure or
				// interrupted join gives 0, which repeats the full pass.
				if(successMigrateServer && successReloadInbox){
					saveDisposalInboxMessagesStatus(2);
				}else if(successMigrateServer && !successReloadInbox){
					saveDisposalInboxMessagesStatus(1);
				}else{
					saveDisposalInboxMessagesStatus(0);
				}
			}else{
				saveDisposalInboxMessagesStatus(2);	
			}
		}
	}
	
	private void saveDisposalInboxMessagesStatus(int status){
		TmPush.setMigrateServer(status);
		SharedPreferences.Editor editor = mPreferences.getPreferences().edit();
		TmPush.save(editor);
		// apply writes the preferences asynchronously, unlike the commit used in Prefs.
		editor.apply();
	}

	private void fillView() {
		setContentView(R.layout.welcome_message);
        // 欢迎图片
        mImageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher);
        mImageSwitcher.setFactory(this);
        
        mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        
        // Starts at mImgIndex, which is 0 on a fresh activity.
        mImageSwitcher.setImageResource(mImageIds[mImgIndex]);
        mImageSwitcher.setOnTouchListener(this);
        
        mCreateAccountBtn = (ImageButton) findViewById(R.id.create_account_btn); 
        mCreateAccountBtn.setOnClickListener(this);
        
        //统计活跃
        XPStat.statEvent(this, NetHelper.getSimOperator(this));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.create_account_btn:
			AccountSetupBasicsTab.actionNewAccount(this);
			// Finishing takes this screen off the back stack once account setup starts.
			this.finish();
			break;
		}
	}

	@Override
	public View makeView() {
		ImageView iView = new ImageView(this); 
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER); 
		iView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		iView.setBackgroundColor(Color.BLACK);
		return iView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = true;
		if(event.getAction() == MotionEvent.ACTION_DOWN){
            downX = (int) event.getX();
		} else if(event.getAction() == MotionEvent.ACTION_UP){
            upX = (int) event.getX();
            // A move of more than 50 pixels to the right goes back one image and hides the button.
            // Example: down at 100 and up at 220 gives 120, so index 2 becomes 1.
            if (upX - downX > 50) {// 前一个
            	if(mImgIndex > 0){
            		mImageSwitcher.setImageResource(mImageIds[--mImgIndex]);
            		mCreateAccountBtn.setVisibility(View.GONE);
            	}
            } else if (downX - upX > 50) {// 下一个
            	if(mImgIndex < mImageIds.length -1){
            		mImageSwitcher.setImageResource(mImageIds[++mImgIndex]);
            		if(mImgIndex == mImageIds.length -1){
            			mCreateAccountBtn.setVisibility(View.VISIBLE);
            		}
            	}
            }
		} else {
            // Down and up return true so the switcher keeps receiving the gesture. Every other
            // action, such as a move, is left unconsumed.
            result = false;
        }
		return result;
	}
	
	
}
