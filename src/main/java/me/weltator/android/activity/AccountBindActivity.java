/*
 * Shows and changes which Douban, Weibo and WeChat accounts are linked to the signed-in user.
 * onCreate first paints the buttons from per-user SharedPreferences. If a ticket exists, it then
 * fetches the user from the "user" endpoint and repaints from that; otherwise it finishes. Each
 * bind or unbind goes through a confirm dialog or a provider auth flow, then an ApiClient call. On
 * success that call replaces `user`, calls the matching refresh*View to set the bound flag and
 * button, and writes that provider's keys back to preferences. The WeChat bind result arrives as a
 * "bind_weixin_success" broadcast to AccountBindReceiver, and the Douban game count reloads on
 * every onResume.
 */
package me.weltator.android.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import me.weltator.android.R;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.bean.type.AccountType;
import me.weltator.android.dialog.ActionListener;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.header.DoubanLoginDialog;
import me.weltator.android.header.LoginCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.storage.WeiboTokenStore;
import me.weltator.android.util.DesDecryptor;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.wxapi.WXEntryActivity;
import org.apache.commons.lang3.StringUtils;

/**
 * 用户账号绑定界面
 */
public class AccountBindActivity extends BaseActivity {

    /**
     * The bound flags decide whether a click unbinds (confirm dialog) or binds (auth flow).
     * restorePrefs seeds them from preferences, and refreshBoundFlags and the refresh*View methods
     * recompute them from the loaded user.
     */
    private boolean doubanBound = false;
    private boolean weixinBound = false;
    private boolean weiboBound = false;
    /**
     * True whenever gameCount is not -1. It is saved as "is_move_douban" so restorePrefs can
     * choose the game list label before the network answers.
     */
    private boolean doubanMovable = false;
    /**
     * Filled from the "count" field of game/douban/info. The value -1 selects the non-clickable
     * label in refreshGameList, and any other value selects the clickable one.
     */
    int gameCount = 0;
    private TextView weixinBindButton;
    private TextView weiboBindButton;
    private TextView doubanBindButton;
    TextView weiboNameView;
    private TextView doubanNameView;
    TextView weixinNameView;
    private TextView gameListView;
    /**
     * Stays null until loadUserInfo succeeds. Every successful bind, unbind or user/update
     * replaces it with a new UserEntity built from the response's "user" sub-map.
     */
    UserEntity user;
    /**
     * Both fields point at the "weltator_preference" file. Every key is prefixed with the user id,
     * so if loadUserId yields 42 the Weibo flag lives under "42bind_weibo" and other users on the
     * device keep their own values.
     */
    private SharedPreferences prefs;
    private Editor prefsEditor;
    private BroadcastReceiver bindReceiver;

    /**
     * Set only when a Weibo bind is started, and reassigned on each attempt. onActivityResult
     * forwards results to it only when it is non-null.
     */
    private SsoHandler ssoHandler = null;

    @Override
    protected int getLayoutId() {
        return R.layout.a_account_bind;
    }

    @Override
    public String toString() {
        // This label is passed as the source-activity extra in clickGameList, so
        // AttendGamesActivity receives it through this toString.
        return getString(R.string.account_bind_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle("账号绑定");
        // Every view lookup has to happen before restorePrefs, because that method writes straight
        // into these TextViews.
        doubanBindButton = (TextView) findViewById(R.id.check_douban_bind);
        weiboBindButton = (TextView) findViewById(R.id.check_weibo_bind);
        weixinBindButton = (TextView) findViewById(R.id.check_weixin_bind);
        weiboNameView = (TextView) findViewById(R.id.weibo_name);
        doubanNameView = (TextView) findViewById(R.id.douban_name);
        weixinNameView = (TextView) findViewById(R.id.weixin_name);
        gameListView = (TextView) findViewById(R.id.game_list);
        // The editor is created once and reused by every save*Prefs call, each of which ends with
        // commit.
        prefs = getSharedPreferences("weltator_preference", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        bindReceiver = new AccountBindReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bind_weixin_success");
        // The receiver is registered before any request starts, so a WeChat bind broadcast can be
        // received while this screen exists. onDestroy unregisters it.
        registerReceiver(bindReceiver, intentFilter);
        // Cached bind state is painted right away, and loadUserInfo later overwrites it with
        // server data.
        restorePrefs();
        // Without a stored ticket no user can be requested, so the screen closes instead of
        // showing cached state.
        if (TicketStore.loadTicket(this) != null) {
            loadUserInfo();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check keeps unregisterReceiver from being called with null, and the field is
        // only assigned in onCreate.
        if (bindReceiver != null) {
            unregisterReceiver(bindReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so the game count is requested on first show and
        // again whenever the user comes back, for example from AttendGamesActivity.
        loadDoubanGames();
    }

    /**
     * 绑定微博点击事件
     *
     * @param view
     */
    public void clickBindWeibo(View view) {
        // The cached or refreshed weiboBound flag decides the branch: true asks to unbind, false
        // starts Weibo SSO authorization.
        if (weiboBound) {
            DialogUtil.showConfirmDialog(getContext(), getString(R.string.unbind_account_template, getString(R.string.weibo_account)),
                    new ActionListener() {

                        @Override
                        public void onAction() {
                            showLoading();
                            // Unbinding sends no parameters. The server answers with the updated
                            // user, which then drives refreshWeiboView and the saved preferences.
                            ApiClient.requestWithCallback("unbind/weibo", ApiClient.newParams(),
                                    new ResponseCallback() {

                                        @Override
                                        public void onSuccess(DataMap data) {
                                            hideLoading();
                                            user = new UserEntity(data.getSubMap("user"));
                                            AccountBindActivity.this.refreshWeiboView();
                                            saveWeiboPrefs();
                                        }

                                        @Override
                                        public void onError(Meta error) {
                                            ToastUtil.showError(AccountBindActivity.this, error);
                                            hideLoading();
                                        }
                                    });
                        }
                    }, null);
        } else {
            // The AuthInfo holds a decrypted app key, a redirect address and the comma-separated
            // permission scopes requested from Weibo.
            AuthInfo authInfo = new com.sina.weibo.sdk.auth.WeiboAuth.AuthInfo(getContext(), DesDecryptor.INSTANCE.decrypt(
                    "B4B738D75EE049A7DF7F8607311EFEE2", "YOUR_DES_KEY"), "http://redirect.example",
                    "email,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
            WeiboAuthListener weiboAuthListener = new WeiboAuthListener() {

                @Override
                public void onWeiboException(WeiboException exception) {
                    ToastUtil.show(getContext(), R.string.bind_failture);
                    Log.d("debug", " weibo exception ");
                }

                @Override
                public void onComplete(Bundle bundle) {
                    // A missing or expired token ends the flow with no request and no message to
                    // the user.
                    Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(bundle);
                    if (accessToken != null && accessToken.isSessionValid()) {
                        // The token is stored locally before the bind request, so it stays saved
                        // even if the server call fails.
                        WeiboTokenStore.save(AccountBindActivity.this, accessToken);
                        showLoading();
                        // The bind request sends the token and uid. The response holds the user
                        // with the Weibo fields filled in, and refreshWeiboView flips the button
                        // to unbind.
                        ApiClient.requestWithCallback(
                                "bind/weibo",
                                ApiClient.newParams().addParam("access_token", accessToken.getToken())
                                        .addParam("uid", accessToken.getUid()), new ResponseCallback() {

                                    @Override
                                    public void onSuccess(DataMap data) {
                                        hideLoading();
                                        user = new UserEntity(data.getSubMap("user"));
                                        AccountBindActivity.this.refreshWeiboView();
                                        saveWeiboPrefs();
                                    }

                                    @Override
                                    public void onError(Meta error) {
                                        hideLoading();
                                        ToastUtil.showError(AccountBindActivity.this, error);
                                    }
                                });
                    }
                }

                // A cancelled authorization leaves the screen and the flags unchanged.
                @Override
                public void onCancel() {
                }
            };
            // authorize may open another activity. Its result comes back through onActivityResult,
            // which is why the handler is kept in a field.
            WeiboAuth mWeiboAuth = new WeiboAuth(this, authInfo);
            ssoHandler = new SsoHandler(this, mWeiboAuth);
            ssoHandler.authorize(weiboAuthListener);
        }

    }

    public void clickBindDouban(View view) {
        // Binding and unbinding write into the loaded user, so they wait until it has arrived.
        if (user == null) {
            loadUserInfo();
            return;
        }
        if (doubanBound) {
            DialogUtil.showConfirmDialog(getContext(), getString(R.string.unbind_account_template, getString(R.string.douban_account)),
                    new ActionListener() {

                        @Override
                        public void onAction() {
                            // Unbinding clears the two fields that refreshDoubanView and
                            // refreshBoundFlags test. The whole user is then posted back, with
                            // false marking it as an unbind.
                            user.doubanId = "";
                            user.doubanName = "";
                            syncUserInfo(false);
                        }
                    }, null);
        } else {
            // When the dialog reports success, startDoubanBind fills the Douban fields and calls
            // syncUserInfo(true).
            startDoubanBind();
        }
    }

    public void clickGameList(View view) {
        Intent intent = new Intent(getContext(), AttendGamesActivity.class);
        // The extra tells AttendGamesActivity to load Douban games. The source-activity key is
        // resolved from a string resource.
        intent.putExtra("loadDoubanGame", true);
        intent.putExtra(getString(R.string.source_activity), toString());
        startActivity(intent);
    }

    public void clickBindWeixin(View view) {
        // Same pattern as the Weibo handler: when bound, a confirmed unbind replaces the user and
        // repaints only the WeChat row.
        if (weixinBound) {
            DialogUtil.showConfirmDialog(getContext(), getString(R.string.unbind_account_template, getString(R.string.weixin_account)),
                    new ActionListener() {

                        @Override
                        public void onAction() {
                            showLoading();
                            ApiClient.requestWithCallback("unbind/wechat", ApiClient.newParams(),
                                    new ResponseCallback() {

                                        @Override
                                        public void onSuccess(DataMap data) {
                                            hideLoading();
                                            user = new UserEntity(data.getSubMap("user"));
                                            AccountBindActivity.this.refreshWeixinView();
                                            saveWeixinPrefs();
                                        }

                                        @Override
                                        public void onError(Meta error) {
                                            hideLoading();
                                            ToastUtil.showError(AccountBindActivity.this, error);
                                        }
                                    });
                        }
                    }, null);
        } else {
            // The WeChat app id is decrypted at runtime, then used both to create the API object
            // and to register the app.
            String appKey = DesDecryptor.INSTANCE.decrypt(
                    "5FE6F90146F12A10ED31D7D74A3B5DAF7E06C8DB4E9F7292", "YOUR_DES_KEY");
            final IWXAPI api = WXAPIFactory.createWXAPI(this, appKey, false);
            api.registerApp(appKey);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The state value carries the current time in milliseconds, so each request gets a
            // distinct tag.
            req.state = "from_app_" + System.currentTimeMillis();
            // The static flag is cleared before sendReq, so it holds false when WeChat returns to
            // WXEntryActivity.
            WXEntryActivity.loginMode = false;
            // No callback is attached here; the outcome arrives later as the "bind_weixin_success"
            // broadcast.
            api.sendReq(req);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SSO 授权回调
        if (ssoHandler != null) {
            Log.d("debug", " ----request success--- ");
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 刷新绑定标志位
     */
    final void refreshBoundFlags() {
        // An account counts as bound only when both fields pass StringUtils.isNotEmpty. Unlike the
        // refresh*View methods, accountType is not consulted here.
        if (StringUtils.isNotEmpty(user.doubanName) && StringUtils.isNotEmpty(user.doubanId)) {
            doubanBound = true;
        } else {
            doubanBound = false;
        }
        if (StringUtils.isNotEmpty(user.wechatOpenId) && StringUtils.isNotEmpty(user.wechatName)) {
            weixinBound = true;
        } else {
            weixinBound = false;
        }
        if (StringUtils.isNotEmpty(user.weiboId) && StringUtils.isNotEmpty(user.weiboName)) {
            weiboBound = true;
        } else {
            weiboBound = false;
        }
    }

    /**
     * 加载豆瓣游戏信息
     */
    final void loadDoubanGames() {
        // The count parameter is sent as the string "5". Only the response's count is used here.
        ApiClient.requestWithCallback("game/douban/info", ApiClient.newParams().addParam("count", "5"),
                new ResponseCallback() {

                    @Override
                    public void onSuccess(DataMap data) {
                        // The response must contain both keys. Otherwise gameCount, the label and
                        // the saved prefs stay as they were.
                        if (data.containsKey("count") && data.containsKey("attent")) {
                            gameCount = data.getInt("count");
                            refreshGameList();
                            saveDoubanPrefs();
                        }
                    }

                    @Override
                    public void onError(Meta error) {
                    }
                });
    }

    /**
     * 启动豆瓣账号绑定界面
     */
    private void startDoubanBind() {
        // The dialog's callback writes the new name and id into the loaded user and posts it;
        // clickBindDouban makes sure user is non-null before this point.
        new DoubanLoginDialog(this).setCallback(new LoginCallback() {

            @Override
            public void onBound(final String doubanToken, final String doubanName, final String doubanId) {
                user.doubanName = doubanName;
                user.doubanId = doubanId;
                syncUserInfo(true);
            }

        }).show();
    }

    /**
     * 同步用户信息
     *
     * @param isBind 是绑定豆瓣
     */
    private void syncUserInfo(final boolean isBind) {
        showLoading();
        // The whole user is sent as a fastjson string, so unbind and bind differ only in the
        // Douban fields set beforehand.
        ApiClient.requestWithCallback("user/update",
                ApiClient.newParams().addParam("userinfo", com.alibaba.fastjson.JSON.toJSONString(user)), new ResponseCallback() {

                    @Override
                    public void onSuccess(DataMap data) {
                        user = new UserEntity(data.getSubMap("user"));
                        // After a bind, the stored "douban_game" key is removed and the
                        // bind-message flag is cleared. After an unbind, "douban_game" is stored
                        // as false instead.
                        if (isBind) {
                            removeDoubanGame();
                            clearBindMessageFlag();
                        } else {
                            resetDoubanGame();
                        }
                        loadDoubanGames();
                        // The view must be refreshed before saveDoubanPrefs, because the save
                        // reads doubanBound and the on-screen name and label.
                        AccountBindActivity.this.refreshDoubanView();
                        saveDoubanPrefs();
                        hideLoading();
                    }

                    @Override
                    public void onError(Meta meta) {
                        hideLoading();
                        ToastUtil.showError(AccountBindActivity.this, meta);
                        // Reload the user so the local Douban fields match the server again.
                        loadUserInfo();
                    }
                });
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        showLoading();
        // mini is sent as "true", and the user id comes from TicketStore.getUserId.
        ApiClient.requestWithCallback("user", ApiClient.newParams().addParam("mini", "true")
                .addParam("userId", TicketStore.getUserId(this)), new ResponseCallback() {

            @Override
            public void onSuccess(DataMap data) {
                Log.d("debug", data.toString());
                user = new UserEntity(data.getSubMap("user"));
                // The names are set before the refreshes because, when accountType is weibo or
                // wechat, that row's refresh leaves the name view alone and this text stays.
                weiboNameView.setText(user.weiboName != null ? user.weiboName : getString(R.string.init_weibo_name));
                weixinNameView.setText(user.wechatName != null ? user.wechatName : getString(R.string.init_weixin_name));
                refreshDoubanView();
                refreshWeiboView();
                refreshWeixinView();
                // This must run after the refresh*View calls. When the account type matches, those
                // methods leave weixinBound or weiboBound untouched, and this call then sets them
                // from the fields alone.
                refreshBoundFlags();
                // The saves come after the refreshes since they store the flags and view texts
                // those methods just set.
                saveDoubanPrefs();
                saveWeiboPrefs();
                saveWeixinPrefs();
                loadDoubanGames();
                Log.d("debug", user.weiboName + " weiboName " + user.weiboId);
                hideLoading();
            }

            @Override
            public void onError(Meta error) {
                hideLoading();
                // On failure the cached state from restorePrefs stays on screen and user stays
                // null.
                ToastUtil.show(getContext(), getString(R.string.net_error));
            }
        });
    }

    /**
     * 刷新豆瓣按钮对应的界面
     */
    final void refreshDoubanView() {
        // Both doubanName and doubanId must be non-empty. For example, a name with an empty id
        // counts as unbound and hides the game list.
        if (StringUtils.isNotEmpty(user.doubanName) && StringUtils.isNotEmpty(user.doubanId)) {
            doubanBound = true;
            // The Douban button is made visible in both branches; only its label, colour and the
            // game list visibility change.
            doubanBindButton.setVisibility(View.VISIBLE);
            gameListView.setVisibility(View.VISIBLE);
            doubanBindButton.setText(getString(R.string.btn_unbind_name));
            doubanBindButton.setTextColor(getResources().getColor(R.color.unbind_text_color));
            doubanNameView.setText(user.doubanName);
        } else {
            doubanBound = false;
            doubanBindButton.setVisibility(View.VISIBLE);
            gameListView.setVisibility(View.GONE);
            doubanBindButton.setTextColor(getResources().getColor(R.color.bind_text_color));
            doubanBindButton.setText(getString(R.string.btn_bind_name));
            doubanNameView.setText(getString(R.string.init_douban_name));
        }
    }

    /**
     * 刷新绑定微信按钮对应的界面
     */
    final void refreshWeixinView() {
        // When the user signed up through WeChat, the button and divider are hidden, and
        // weixinBound and the name view are left as they were.
        if (user.accountType.equals(AccountType.wechat.name())) {
            weixinBindButton.setVisibility(View.GONE);
            findViewById(R.id.weixin_split_line).setVisibility(View.GONE);
        } else if (StringUtils.isNotEmpty(user.wechatOpenId) && StringUtils.isNotEmpty(user.wechatName)) {
            weixinBound = true;
            weixinBindButton.setVisibility(View.VISIBLE);
            findViewById(R.id.weixin_split_line).setVisibility(View.VISIBLE);
            weixinBindButton.setText(getString(R.string.btn_unbind_name));
            weixinBindButton.setTextColor(getResources().getColor(R.color.unbind_text_color));
            weixinNameView.setText(user.wechatName);
        } else {
            weixinBound = false;
            weixinBindButton.setVisibility(View.VISIBLE);
            findViewById(R.id.weixin_split_line).setVisibility(View.VISIBLE);
            weixinBindButton.setTextColor(getResources().getColor(R.color.bind_text_color));
            weixinBindButton.setText(getString(R.string.btn_bind_name));
            weixinNameView.setText(getString(R.string.init_weixin_name));
        }
    }

    /**
     * 刷新绑定微博按钮对应的界面
     */
    final void refreshWeiboView() {
        // Mirrors refreshWeixinView: a Weibo account type hides the button and divider without
        // touching weiboBound.
        if (user.accountType.equals(AccountType.weibo.name())) {
            weiboBindButton.setVisibility(View.GONE);
            findViewById(R.id.weibo_split_line).setVisibility(View.GONE);
        } else if (StringUtils.isNotEmpty(user.weiboId) && StringUtils.isNotEmpty(user.weiboName)) {
            weiboBound = true;
            weiboBindButton.setVisibility(View.VISIBLE);
            findViewById(R.id.weibo_split_line).setVisibility(View.VISIBLE);
            weiboBindButton.setText(getString(R.string.btn_unbind_name));
            weiboBindButton.setTextColor(getResources().getColor(R.color.unbind_text_color));
            weiboNameView.setText(user.weiboName);
        } else {
            weiboBound = false;
            weiboBindButton.setVisibility(View.VISIBLE);
            findViewById(R.id.weibo_split_line).setVisibility(View.VISIBLE);
            weiboBindButton.setTextColor(getResources().getColor(R.color.bind_text_color));
            weiboBindButton.setText(getString(R.string.btn_bind_name));
            weiboNameView.setText(getString(R.string.init_weibo_name));
        }
    }

    /**
     * 刷新游戏列表TextView的内容
     */
    public void refreshGameList() {
        // Only -1 selects the disabled state. A count of 3, or 0, gives the clickable
        // btn_game_list label and sets doubanMovable to true.
        if (gameCount != -1) {
            gameListView.setText(getString(R.string.btn_game_list));
            gameListView.setTextColor(getResources().getColor(R.color.bind_text_color));
            gameListView.setClickable(true);
            doubanMovable = true;
        } else {
            // With -1 the label switches to btn_movint_game_list in the unbind colour, and clicks
            // are switched off.
            gameListView.setText(getString(R.string.btn_movint_game_list));
            gameListView.setTextColor(getResources().getColor(R.color.unbind_text_color));
            gameListView.setClickable(false);
            doubanMovable = false;
        }
    }

    /**
     * 保存豆瓣的账号绑定信息
     */
    final void saveDoubanPrefs() {
        // The texts currently on screen are saved, not user fields, so an unbound account saves
        // its placeholder name.
        prefsEditor.putBoolean(new StringBuilder().append(TicketStore.loadUserId(this)).append("bind_douban")
                .toString(), doubanBound);
        prefsEditor.putString(new StringBuilder().append(TicketStore.loadUserId(this)).append("douban_name")
                .toString(), doubanNameView.getText() + "");
        prefsEditor.putString(new StringBuilder().append(TicketStore.loadUserId(this)).append("game_list")
                .toString(), gameListView.getText() + "");
        prefsEditor.putBoolean(new StringBuilder().append(TicketStore.loadUserId(this)).append("is_move_douban")
                .toString(), doubanMovable);
        // commit writes synchronously; every save method finishes the same shared editor this way.
        prefsEditor.commit();
    }

    /**
     * 保存微博的账号绑定信息
     */
    final void saveWeiboPrefs() {
        prefsEditor.putString(new StringBuilder().append(TicketStore.loadUserId(this)).append("weibo_name")
                .toString(), weiboNameView.getText() + "");
        prefsEditor.putBoolean(new StringBuilder().append(TicketStore.loadUserId(this)).append("bind_weibo")
                .toString(), weiboBound);
        // The same "account_type" key is written by both saveWeiboPrefs and saveWeixinPrefs, and
        // restorePrefs reads it to decide which rows to paint.
        prefsEditor.putString(new StringBuilder().append(TicketStore.loadUserId(this)).append("account_type")
                .toString(), user.accountType);
        prefsEditor.commit();
    }

    /**
     * 保存微信的账号绑定信息
     */
    final void saveWeixinPrefs() {
        prefsEditor.putString(new StringBuilder().append(TicketStore.loadUserId(this)).append("weixin_name")
                .toString(), weixinNameView.getText() + "");
        prefsEditor.putBoolean(new StringBuilder().append(TicketStore.loadUserId(this)).append("bind_weixin")
                .toString(), weixinBound);
        prefsEditor.putString(new StringBuilder().append(TicketStore.loadUserId(this)).append("account_type")
                .toString(), user.accountType);
        prefsEditor.commit();
    }

    /**
     * 恢复用户绑定信息的初始化显示
     */
    private void restorePrefs() {
        // These keys match those written by the save*Prefs methods. With nothing stored yet, the
        // flags read false and the names fall back to the init_* strings.
        boolean isBindDouban = prefs.getBoolean(new StringBuilder().append(TicketStore.loadUserId(this)).append(
                "bind_douban").toString(), false);
        boolean isBindWeibo = prefs.getBoolean(new StringBuilder().append(TicketStore.loadUserId(this)).append(
                "bind_weibo").toString(), false);
        boolean isBindWeixin = prefs.getBoolean(new StringBuilder().append(TicketStore.loadUserId(this)).append(
                "bind_weixin").toString(), false);
        boolean isMoveDouban = prefs.getBoolean(new StringBuilder().append(TicketStore.loadUserId(this)).append(
                "is_move_douban").toString(), false);
        String weiboName = prefs.getString(new StringBuilder().append(TicketStore.loadUserId(this))
                .append("weibo_name").toString(), getString(R.string.init_weibo_name));
        String doubanName = prefs.getString(new StringBuilder().append(TicketStore.loadUserId(this))
                .append("douban_name").toString(), getString(R.string.init_douban_name));
        String weixinName = prefs.getString(new StringBuilder().append(TicketStore.loadUserId(this))
                .append("weixin_name").toString(), getString(R.string.init_weixin_name));
        // With nothing saved, the default here means the WeChat and Weibo blocks below run only if
        // StringUtils.isEmpty returns false for it.
        String whichAccountType = prefs.getString(new StringBuilder().append(TicketStore.loadUserId(this))
                .append("account_type").toString(), "");
        Log.d("debug", whichAccountType + " ----- ");
        doubanNameView.setText(doubanName);
        weiboNameView.setText(weiboName);
        weixinNameView.setText(weixinName);
        doubanBound = isBindDouban;
        weiboBound = isBindWeibo;
        weixinBound = isBindWeixin;
        // The Douban button is always shown, and only its label and colour depend on the cached
        // flag.
        doubanBindButton.setVisibility(View.VISIBLE);
        if (isBindDouban) {
            doubanBindButton.setText(getString(R.string.btn_unbind_name));
            doubanBindButton.setTextColor(getResources().getColor(R.color.unbind_text_color));
            gameListView.setVisibility(View.VISIBLE);
            // This mirrors refreshGameList from the cached doubanMovable value: true gives the
            // clickable label, false the btn_movint_game_list one. When Douban is unbound, the
            // game list visibility is left as the layout sets it.
            if (isMoveDouban) {
                gameListView.setText(getString(R.string.btn_game_list));
                gameListView.setTextColor(getResources().getColor(R.color.bind_text_color));
            } else {
                gameListView.setText(getString(R.string.btn_movint_game_list));
                gameListView.setTextColor(getResources().getColor(R.color.unbind_text_color));
            }
        } else {
            doubanBindButton.setTextColor(getResources().getColor(R.color.bind_text_color));
            doubanBindButton.setText(getString(R.string.btn_bind_name));
        }
        if (!StringUtils.isEmpty(whichAccountType)) {
            if (isBindWeixin) {
                weixinNameView.setText(weixinName);
                // When the cached account type matches the provider, the button and divider keep
                // their layout state and only the name is shown.
                if (!whichAccountType.equals(AccountType.wechat.name())) {
                    weixinBindButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.weixin_split_line).setVisibility(View.VISIBLE);
                    weixinBindButton.setText(getString(R.string.btn_unbind_name));
                    weixinBindButton.setTextColor(getResources().getColor(R.color.unbind_text_color));
                }
            } else {
                weixinBindButton.setVisibility(View.VISIBLE);
                findViewById(R.id.weixin_split_line).setVisibility(View.VISIBLE);
                weixinBindButton.setTextColor(getResources().getColor(R.color.bind_text_color));
                weixinBindButton.setText(getString(R.string.btn_bind_name));
                weixinNameView.setText(getString(R.string.init_weixin_name));
            }
            Log.d("debug", "is bind weibo " + isBindWeibo);
            if (isBindWeibo) {
                weiboNameView.setText(weiboName);
                Log.d("debug", "whichAccountType " + whichAccountType);
                // Same rule for Weibo: only accounts whose type is not weibo get the unbind button
                // from the cache.
                if (!whichAccountType.equals(AccountType.weibo.name())) {
                    weiboBindButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.weibo_split_line).setVisibility(View.VISIBLE);
                    weiboBindButton.setText(getString(R.string.btn_unbind_name));
                    weiboBindButton.setTextColor(getResources().getColor(R.color.unbind_text_color));
                }
            } else {
                weiboBindButton.setVisibility(View.VISIBLE);
                findViewById(R.id.weibo_split_line).setVisibility(View.VISIBLE);
                weiboBindButton.setTextColor(getResources().getColor(R.color.bind_text_color));
                weiboBindButton.setText(getString(R.string.btn_bind_name));
                weiboNameView.setText(getString(R.string.init_weibo_name));
            }
        }
    }

    /**
     * 清除绑定的通知标志位
     */
    final void clearBindMessageFlag() {
        // This opens its own editor on the same file and sets "<id>bind_message" to false. The id
        // comes from TicketStore.getUserId rather than loadUserId.
        SharedPreferences preferences = getSharedPreferences("weltator_preference", MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(new StringBuilder().append(TicketStore.getUserId(this)).append("bind_message")
                .toString(), false);
        editor.commit();
    }

    /**
     * 移除豆瓣的游戏信息
     */
    final void removeDoubanGame() {
        SharedPreferences preferences = getSharedPreferences("weltator_preference", MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Removing the key is different from storing false: after a bind "<id>douban_game" is
        // absent, while resetDoubanGame leaves it present and false.
        editor.remove(new StringBuilder().append(TicketStore.getUserId(this)).append("douban_game").toString());
        editor.commit();
    }

    /**
     * 重置豆瓣的游戏信息
     */
    final void resetDoubanGame() {
        SharedPreferences preferences = getSharedPreferences("weltator_preference", MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Called after a successful unbind, so "<id>douban_game" holds false until the next bind
        // removes it.
        editor.putBoolean(new StringBuilder().append(TicketStore.getUserId(this)).append("douban_game").toString(),
                false);
        editor.commit();
    }
}
