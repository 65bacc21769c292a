/*
 * Lets the user subscribe to or unsubscribe from one of two products. onCreate binds the views and
 * calls buildView, which starts a background phone-number lookup (displayZHGDInfo) and pairs two
 * buttons with the first two products from FreeTrafficSDK.getSubedProducts. If a product is
 * already subscribed, its button becomes an unsubscribe action; otherwise both buttons lead to
 * onSubBtnClick. That shows either the number-entry block with the SMS-code flow or the
 * number-confirm block. Every action path ends in subOrUnSub, which shows a toast and closes the
 * screen. mZHGDSubInfo and isFirstGetNumber are written by the lookup thread and read by the click
 * handlers.
 */
package com.soldaro.tmpush.activity.duomi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.soldaro.tmpush.R;
import com.soldaro.tmpush.activity.TmPushActivity;
import com.soldaro.tmpush.activity.TmPushActivityCommon;
import com.soldaro.tmpush.helper.StringUtils;
import com.soldaro.tmpush.helper.Utility;
import com.soldaro.tmpush.helper.duomi.FreeTrafficSDK;
import com.soldaro.tmpush.helper.duomi.SubedProductInfo;
import com.soldaro.tmpush.helper.zhgd.GetZHGDSubInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SubFreeTrafficActivity extends TmPushActivity {

	/**
	 * 第一视图（输入号码（如没获取号码时），发送获取短信的按钮）
	 */
	private View mVerifyPhoneBlockView;
	private EditText mPhoneNumEdit;
	private Button mSubButton1;
	private Button mSubButton2;
	private Button mEditButton;
	private Button mConfirmButton;

	private View mSubBlockView;
	private Button mGetCodeButton;
	private Button mConfirmCodeButton;
	private EditText mVerifyCodeEdit;

	/**
	 * 是否首次获取本机号码
	 */
	private boolean isFirstGetNumber = false;

	private GetZHGDSubInfo.SubInfo mZHGDSubInfo;

	/**
	 * 第二视图（确认号码（如获取到本机号码时视图））
	 */
	private View mConfirmPhoneBlockView;
	
	/**
	 * Set by onSubBtnClick. The edit, confirm and confirm-code handlers read it, so those blocks
	 * are only reached after a product button was clicked.
	 */
	private SubedProductInfo mClickedProduct;
	
	private TextView mDescriptionView;
	
	/**
	 * 显示号码及订购信息
	 */
	private TextView mPhoneInfoView;

	/**
	 * 发验证码，计数器
	 */
	private Timer timer;

	public static void actionSubFreeTraffic(Context context) {
		Intent i = new Intent(context, SubFreeTrafficActivity.class);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duomi_sub_free_traffic);

		mVerifyPhoneBlockView = findViewById(R.id.verify_phone_block);
		mConfirmPhoneBlockView = findViewById(R.id.confirm_phone_block);
		mSubBlockView = findViewById(R.id.sub_block);

		mPhoneNumEdit = (EditText) findViewById(R.id.phone_num);
		mVerifyCodeEdit = (EditText) findViewById(R.id.verify_code);

		mGetCodeButton = (Button) findViewById(R.id.get_code);
		mConfirmCodeButton = (Button) findViewById(R.id.confirm_code);
		mEditButton = (Button) findViewById(R.id.edit);
		mConfirmButton = (Button) findViewById(R.id.confirm);
		mPhoneInfoView = (TextView) findViewById(R.id.phone_info);
		mDescriptionView = (TextView) findViewById(R.id.description);

		mSubButton1 = (Button) findViewById(R.id.sub_1);
		mSubButton2 = (Button) findViewById(R.id.sub_2);

		initializeActionBar();

		buildView();
	}

	/**
	 * 设置actionBar
	 */
	private void initializeActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.action_bar_bd));
		TmPushActivityCommon.paddingLeftForHomeUp14(this);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_custom);
		((TextView) actionBar.getCustomView()
				.findViewById(R.id.actionbar_title_first))
				.setText(R.string.duomi_product_btn);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.tmpush_ic_ab_back);
	}

	public static final int REQUEST_CODE_PRODUCT_NOT_EXIST = 1;
	
	/**
	 * Maps each of the two product buttons to its product. It is filled in buildView and searched
	 * by getSubedProductBtn.
	 */
	private Map<Button, SubedProductInfo> subedProductInfoBtnMap;
	/**
	 * 构建界面
	 */
	private void buildView() {

		// The lookup finishes later on another thread, so the handlers below read mZHGDSubInfo
		// only when clicked, not now.
		displayZHGDInfo();

		// 初始化UI
		subedProductInfoBtnMap = new HashMap<Button, SubedProductInfo>();
		Map<String, SubedProductInfo> subedProducts = FreeTrafficSDK
				.getSubedProducts(this, true);
		// Button order follows the iteration order of the returned map's values. At least two
		// products are required, or get(1) throws IndexOutOfBoundsException.
		final List<SubedProductInfo> subedProductInfos = new ArrayList<SubedProductInfo>(
				subedProducts.values());
		subedProductInfoBtnMap.put(mSubButton1, subedProductInfos.get(0));
		subedProductInfoBtnMap.put(mSubButton2, subedProductInfos.get(1));
		
		mSubButton1.setText("订购" + subedProductInfoBtnMap.get(mSubButton1).getProductName());
		mSubButton2.setText("订购" + subedProductInfoBtnMap.get(mSubButton2).getProductName());
		
		mSubButton1.setBackgroundResource(R.drawable.btn_sub);
		mSubButton2.setBackgroundResource(R.drawable.btn_sub);
		
		// If any product is subscribed, both buttons are disabled and only that product's button
		// is re-enabled, now as an unsubscribe action.
		Button subedProductBtn = getSubedProductBtn();
		if(subedProductBtn != null){
			mSubButton1.setEnabled(false);
			mSubButton2.setEnabled(false);
			final SubedProductInfo subedProduct = subedProductInfoBtnMap.get(subedProductBtn);
			subedProductBtn.setText("退订" + subedProduct.getProductName());
			subedProductBtn.setBackgroundResource(R.drawable.btn_unsub);
			subedProductBtn.setEnabled(true);
			subedProductBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The number comes from the background lookup. It is null if the lookup has
					// not finished or found nothing.
					subOrUnSub(subedProduct.getProductId(), mZHGDSubInfo == null ? null : mZHGDSubInfo.getNumber(), false);
				}
			});
			
			// 已订购产品的描述，用户数上限超过100时显示为“无限”
			// For example, a limit of 150 shows "无限" and a limit of 100 shows "100".
			String s = subedProduct.getUserCountLimit() > 100 ? "无限" : String.valueOf(subedProduct.getUserCountLimit());
			mDescriptionView.setText(Html.fromHtml(getString(R.string.duomi_product_sub_descrption, subedProduct.getProductName(), s)));
		}else{
			// No product is subscribed. A product in UNSUBED state gets the reopen label, and each
			// button opens the phone flow for its own product.
			for (final Map.Entry<Button, SubedProductInfo> productBtnE : subedProductInfoBtnMap.entrySet()) {
				final SubedProductInfo currProduct = productBtnE.getValue();
				if (SubedProductInfo.SubStatusEnum.UNSUBED.equals(currProduct.getSubStatusEnum())) {
					productBtnE.getKey().setText("重新开通" + currProduct.getProductName());
				}
				
				productBtnE.getKey().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSubBtnClick(currProduct);
					}
				});
				// The same general description is set on every pass, so the result does not depend
				// on the number of products.
				mDescriptionView.setText(Html.fromHtml(getString(R.string.duomi_product_descrption)));
			}
		}

		setOnOtherBtnsClick();
	}

	/**
	 * 显示输入号码视图
	 * @param subedProductInfo
	 */
	private void displayVerifyPhoneBlock(SubedProductInfo subedProductInfo) {
		mVerifyPhoneBlockView.setVisibility(View.VISIBLE);
		mConfirmPhoneBlockView.setVisibility(View.GONE);
		mSubBlockView.setVisibility(View.GONE);
		mPhoneInfoView.setVisibility(View.GONE);
	}

	/**
	 * 显示号码确认视图
	 * @param subedProductInfo
	 */
	private void displayConfirmPhoneBlock(SubedProductInfo subedProductInfo) {
		mConfirmPhoneBlockView.setVisibility(View.VISIBLE);
		mVerifyPhoneBlockView.setVisibility(View.GONE);
		mSubBlockView.setVisibility(View.GONE);
		// The caller only reaches this when mZHGDSubInfo is non-null, which the number in this
		// text requires.
		mPhoneInfoView.setVisibility(View.VISIBLE);

		mPhoneInfoView.setText(Html.fromHtml(getString(R.string.duomi_product_phone_confirm,
				mZHGDSubInfo.getNumber(), subedProductInfo.getProductName())));
	}

	private void onSubBtnClick(SubedProductInfo subedProductInfo) {
		/**
		 * 如果获取到号码信息并且不是首次获取号码，显示确认号码视图
		 * 
		 * 获取不到号码信息或者是首次获取号码，显示输入号码视图
		 */
		mClickedProduct = subedProductInfo;
		// Even when a number was found, the first lookup forces manual entry and SMS verification
		// instead of one-tap confirmation.
		if (mZHGDSubInfo == null || isFirstGetNumber) {
			// 输入号码视图
			displayVerifyPhoneBlock(subedProductInfo);
		} else {
			// 确认号码视图
			displayConfirmPhoneBlock(subedProductInfo);
		}
	}

	/**
	 * 设置其他按钮行为
	 */
	private void setOnOtherBtnsClick() {
		mEditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayVerifyPhoneBlock(mClickedProduct);
			}
		});

		mConfirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button sits in the confirm block, which onSubBtnClick shows only when
				// mZHGDSubInfo is non-null.
				subOrUnSub(mClickedProduct.getProductId(), mZHGDSubInfo.getNumber(), true);
			}
		});

		// Created on the main thread from onCreate, so countdown messages from the timer thread
		// update the button there.
		final Handler getCodeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.what is the number of seconds left. The first tick, after one second, shows
				// 60; sixty ticks later it is 0, which restores the button and stops the timer.
				if (msg.what > 0) {
					mGetCodeButton.setText(String.valueOf(msg.what) + "秒后重发");
					mGetCodeButton.setEnabled(false);
				} else {
					mGetCodeButton.setText(R.string.unicom_get_sms_code);
					mGetCodeButton.setEnabled(true);
					// 倒计时结束，停止计数器
					if (timer != null) {
						timer.cancel();
					}
				}
			}
		};

		mGetCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneNumber = mPhoneNumEdit.getText().toString().trim();

				if (!StringUtils.isNullOrEmpty(phoneNumber)
						&& Utility.isUnicomPhone(phoneNumber)) {
					// 发送短信验证码，并倒计时
					timer = new Timer();
					timer.schedule(new TimerTask() {
						int i = 60;

						public void run() {
							Message msg = new Message();
							// Sends the current count and then decrements it, so the values run
							// 60, 59, down to 0.
							msg.what = i--;
							getCodeHandler.sendMessage(msg);
						}
					}, 1000, 1000);

					// A null result means the code was sent; otherwise the error's description is
					// shown.
					FreeTrafficSDK.SubErrResultEnum errResult = FreeTrafficSDK.sendLoginCode(
							SubFreeTrafficActivity.this, phoneNumber);
					if (errResult != null) {
						Toast.makeText(SubFreeTrafficActivity.this, errResult.getDescription(),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(SubFreeTrafficActivity.this, "请您填写订购所属的联通手机号码",
						Toast.LENGTH_LONG).show();
				}
			}
		});

		/**
		 * 确认验证码
		 */
		mConfirmCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String verifyCode = mVerifyCodeEdit.getText().toString().trim();
				if (StringUtils.isNullOrEmpty(verifyCode)) {
					Toast.makeText(SubFreeTrafficActivity.this, "请您填写完整短信验证码",
							Toast.LENGTH_LONG).show();
				} else {
					// Subscription after SMS verification uses the typed number, not the detected
					// one.
					String phoneNumber = mPhoneNumEdit.getText().toString().trim();
					// 验证短信验证码
					FreeTrafficSDK.SubErrResultEnum errResult = FreeTrafficSDK.checkLoginCode(
							SubFreeTrafficActivity.this, phoneNumber, verifyCode);

					if (errResult != null) {
						Toast.makeText(SubFreeTrafficActivity.this, errResult.getDescription(),
								Toast.LENGTH_LONG).show();
					} else {
						// 验证码没问题，直接订购
						subOrUnSub(mClickedProduct.getProductId(), phoneNumber, true);
					}
				}
			}
		});
	}

	private void displayZHGDInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				// 首次获取本机号码时从服务器获取，否则读取本地保存的信息
				isFirstGetNumber = GetZHGDSubInfo.isFirstGetNumber(SubFreeTrafficActivity.this);
				if (isFirstGetNumber) {
					mZHGDSubInfo = GetZHGDSubInfo.getSubInfo_remote(SubFreeTrafficActivity.this,
							false);
				} else {
					mZHGDSubInfo = GetZHGDSubInfo.getSubInfo_local(SubFreeTrafficActivity.this);
				}
				// View updates must run on the UI thread, so they are posted back here.
				runOnUiThread(new Runnable() {
					public void run() {
						if (mZHGDSubInfo != null) {
							mPhoneNumEdit.setText(mZHGDSubInfo.getNumber());
						}
						// The phone info line is shown only when the detected number already has
						// the ZHGD subscription.
						if (mZHGDSubInfo != null && mZHGDSubInfo.isHasSubZHGD()) {
							mPhoneInfoView.setVisibility(View.VISIBLE);
							mPhoneInfoView.setText(Html.fromHtml(getString(R.string.zhgd_sub_info, mZHGDSubInfo.getNumber())));
						} else {
							mPhoneInfoView.setVisibility(View.GONE);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * 返回已订购产品对应的按钮
	 * @return 被订购了的按钮，没有则返回null
	 */
	private Button getSubedProductBtn(){
		// Returns the first SUBED product's button in HashMap iteration order, or null when none
		// is subscribed.
		for (final Map.Entry<Button, SubedProductInfo> productBtnE : subedProductInfoBtnMap.entrySet()) {
			if (SubedProductInfo.SubStatusEnum.SUBED.equals(productBtnE.getValue().getSubStatusEnum())) {
				return productBtnE.getKey();
			}
		}
		return null;
	}
	
	/**
	 * 订购或者退订，并返回显示结果
	 * @param productId
	 * @param callNumber
	 * @param sub true：订购；false：退订
	 */
	public void subOrUnSub(String productId, String callNumber, boolean sub){
		// A null errResult from either call means success; otherwise its description becomes the
		// toast text.
		FreeTrafficSDK.SubErrResultEnum errResult = null;
		if(sub){	// 订购
			errResult = FreeTrafficSDK.subProduct(SubFreeTrafficActivity.this,
					productId, callNumber);
		}else{		// 退订
			errResult = FreeTrafficSDK.unSubProduct(SubFreeTrafficActivity.this,
					productId, callNumber);
		}
		
		String result = "";
		if (errResult != null) {
			result = errResult.getDescription();
		} else {
			result = sub ? "订购成功" : "退订成功";
		}
		
		Toast.makeText(SubFreeTrafficActivity.this, result,
				Toast.LENGTH_LONG).show();
		// The screen closes after every attempt, whether it succeeded or failed.
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				goBack();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a running countdown so it does not keep posting to the handler after the activity
		// is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void goBack() {
		onBackPressed();
		finish();
	}
}
