/*
 * Receives the result of an authorization request made through the Tencent SDK, either from the
 * launching intent or from a later one. A successful authorization code is sent to the server to
 * log in or to bind an account; the static loginMode flag, set elsewhere, picks which. A progress
 * dialog stays up while the request chain runs. A login that fails with the user-not-exist code
 * falls back to registration with the same code. Login and registration then both fetch and open
 * the next wizard step, while binding publishes the user and sends a broadcast. Every branch of
 * onResp ends in finish(), either directly or inside a request callback.
 */
package me.weltator.android.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import org.apache.commons.lang3.StringUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.net.error.ResultCode;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.DesDecryptor;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.util.WizardNavigator;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Static, so onNewIntent reuses the instance that the last onCreate built; each onCreate
	 * replaces it.
	 */
	private static IWXAPI wxApi;

	/**
	 * Read in onResp: true logs in and false binds. loginWithWeChat clears it before its request,
	 * so a later successful authorization binds unless the flag is set again.
	 */
	public static boolean loginMode;
	/**
	 * Holds the "user" sub-map of the last successful bind response, shared statically with other
	 * code.
	 */
	public static DataMap currentUser;

	/**
	 * Holds at most one dialog: showProgressDialog dismisses the old one before it creates
	 * another, and onDestroy dismisses whatever is left.
	 */
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_wechat);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		showProgressDialog();
		// The app id given to the factory is decrypted at runtime by DesDecryptor instead of
		// written as a literal; handleIntent then parses the intent and calls back onReq or onResp
		// on this activity.
		wxApi = WXAPIFactory.createWXAPI(this, DesDecryptor.INSTANCE.decrypt("5FA25FD2146251D24DF86BAF5CE7F98DB4600ECF31886F5D", "YOUR_DECRYPT_KEY"), true);
		wxApi.handleIntent(getIntent(), this);
	}

	public void showProgressDialog() {
		if (pd != null) {
			pd.dismiss();
		}

		// Indeterminate and cancelable, so the user can close it with back while a request is
		// still running.
		pd = ProgressDialog.show(this, null, getString(R.string.prompt_wait), true);
		pd.setCancelable(true);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests coming from the SDK are only logged and the activity stays open.
		Log.d("WXEntryActivity", "onReq");

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("WXEntryActivity", "onResp");

		Bundle bundle = new Bundle();
		// The bundle is used only for the debug log of its "login" key, which defaults to false.
		resp.toBundle(bundle);
		Log.d("debug", " -- " + bundle.getBoolean("login", false));

		String openId;
		// Only errCode 0 goes on; -4, -2, -3, -1 and any other value each cancel the dialog and
		// finish.
		switch (resp.errCode) {
			case -4:
				pd.cancel();
				finish();
				break;

			case -2:
				pd.cancel();
				finish();
				break;

			case -3:
			case -1:
			default:
				pd.cancel();
				finish();
				break;

			case 0:
				if (resp instanceof SendAuth.Resp) {
					// Despite the variable name, this is the authorization code, sent as the
					// "code" parameter; a blank code or a non-auth response closes the activity.
					openId = ((SendAuth.Resp) resp).code;
					if (StringUtils.isNotBlank(openId)) {
						// Login
						if (loginMode) {
							loginWithWeChat(openId);
						} else {
							// binding
							bindWeChat(openId);
						}

					} else {
						pd.cancel();
						finish();
					}
				} else {
					pd.cancel();
					finish();
				}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent; the result is dispatched
		// through the same static wxApi.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	private void bindWeChat(String code) {
		ApiClient.requestWithCallback("bind/wechat",
				ApiClient.newParams().addParam("code", code),
				new ResponseCallback() {
					@Override
					public void onSuccess(DataMap response) {
						// The broadcast carries no extras, so receivers read the bound user from
						// currentUser.
						Intent bindWeChatSucceedIntent = new Intent(
								"bind_weixin_success");
						currentUser = response.getSubMap("user");
						sendBroadcast(bindWeChatSucceedIntent);
						finish();
					}

					@Override
					public void onError(Meta errorMeta) {
						ToastUtil.showError(WXEntryActivity.this, errorMeta);
						finish();
					}
				});
	}

	private void loginWithWeChat(final String code) {
		// Cleared before the request, so the flag is already false in every callback below.
		WXEntryActivity.loginMode = false;
		ApiClient.requestWithCallback("login/wechat",
				ApiClient.newParams().addParam("code", code),
				new ResponseCallback() {
					@Override
					public void onSuccess(DataMap userEntity) {
						// The ticket is saved before wizard/next is requested; that request sends
						// no parameters of its own.
						String userTicket = userEntity.getString("ticket");
						TicketStore.saveTicket(WXEntryActivity.this, userTicket);
						ApiClient.requestWithCallback("wizard/next",
								ApiClient.newParams(),
								new ResponseCallback() {

									@Override
									public void onSuccess(DataMap response) {
										List<String> nextSteps = response
												.getStringList("next");
										// The first entry is the step to open, or null when the
										// list is empty; the flag is true when at most one step
										// remains. Examples: ["a","b"] gives "a", false; ["a"]
										// gives "a", true; [] gives null, true.
										String nextStep = nextSteps.size() > 0 ? nextSteps
												.get(0) : null;

										WizardNavigator.startWizardStep(
												WXEntryActivity.this, nextStep,
												nextSteps.size() <= 1);
										finish();
									}

									@Override
									public void onError(Meta errorMeta) {
										ToastUtil.showError(WXEntryActivity.this,
												errorMeta);
										finish();
									}
								});
					}

					@Override
					public void onError(Meta errorMeta) {
						if (errorMeta != null) {
							// Only the user-not-exist code leads to registration; any other code
							// shows a toast and finishes.
							if (errorMeta.getCode() == ResultCode.UserNotExist
									.getCode()) {
								// Registration reuses the same authorization code and, on success,
								// repeats login's ticket-then-wizard path.
								ApiClient.requestWithCallback("register/wechat",
										ApiClient.newParams().addParam("code", code),
										new ResponseCallback() {
											@Override
											public void onSuccess(
													DataMap userEntity) {
												final String userTicket = userEntity
														.getString("ticket");
												TicketStore.saveTicket(WXEntryActivity.this,
														userTicket);
												ApiClient.requestWithCallback("wizard/next",
														ApiClient.newParams(),
														new ResponseCallback() {

															@Override
															public void onSuccess(
																	DataMap response) {
																List<String> nextSteps = response
																		.getStringList("next");
																String nextStep = nextSteps.size() > 0 ? nextSteps
																		.get(0) : null;

																WizardNavigator
																		.startWizardStep(
																				WXEntryActivity.this,
																				nextStep,
																				nextSteps
																						.size() <= 1);
																finish();
															}

															@Override
															public void onError(
																	Meta errorMeta) {
																ToastUtil.showError(
																		WXEntryActivity.this,
																		errorMeta);
																finish();
															}
														});
											}

											@Override
											public void onError(Meta errorMeta) {
												ToastUtil.showError(WXEntryActivity.this,
														errorMeta);
												finish();
											}
										});

							} else {
								ToastUtil.showError(WXEntryActivity.this, errorMeta);
								finish();
							}
						} else {
							// A null meta is still passed to ToastUtil before finishing.
							ToastUtil.showError(WXEntryActivity.this, errorMeta);
							finish();
						}
					}

				});
	}
}
