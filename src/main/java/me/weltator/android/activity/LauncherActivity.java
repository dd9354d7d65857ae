/*
 * Routes the user from the entry screen according to login state. With no stored ticket it shows
 * WeChat and Weibo login buttons. With a ticket and a finished wizard it opens HomeActivity.
 * Otherwise it asks the server for the next wizard step and opens it. The Weibo path chains
 * login/weibo, then register/weibo on a UserNotExist error, then wizard/next, saving each returned
 * ticket before the wizard request. On creation it also sends a one-time home-screen shortcut
 * broadcast, and a receiver closes this screen when a did_enter_home broadcast arrives.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.net.error.ResultCode;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.storage.WeiboTokenStore;
import me.weltator.android.util.DesDecryptor;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.util.WizardNavigator;
import me.weltator.android.wxapi.WXEntryActivity;

@SuppressLint("SetJavaScriptEnabled")
public class LauncherActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Assigned only in the no-ticket branch of onCreate, so both stay null on the other two paths.
     */
    private Button wechatButton, weiboButton;
    /**
     * Kept as a field so onActivityResult can hand the SSO result back to it; it stays null until
     * a Weibo login is started.
     */
    private SsoHandler ssoHandler = null;

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cleared here and set in onStart so async server callbacks can skip navigation while this
        // screen is not visible.
        started = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        started = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, which runs on every creation, so the
        // receiver is always registered by the time this runs.
        unregisterReceiver(homeReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getCustomActionBar().hide();
        configureWindow();
        createShortcut();
        // The action string must match the one homeReceiver checks in onReceive, or the screen
        // would never close itself.
        registerReceiver(homeReceiver, new IntentFilter("did_enter_home"));

        // Three-way routing: no ticket means show login buttons; a ticket plus a completed wizard
        // means go home; a ticket with an incomplete wizard means ask the server where to resume.
        if (!TicketStore.hasTicket()) {
            showViewById(R.id.wechat);
            wechatButton = (Button) findViewById(R.id.wechat);
            wechatButton.setOnClickListener(this);

            showViewById(R.id.weibo);
            weiboButton = (Button) findViewById(R.id.weibo);
            weiboButton.setBackgroundResource(R.drawable.login_login_btn);
            weiboButton.setOnClickListener(this);
        } else if (WizardNavigator.isWizardCompleted(this)) {
            Intent homeIntent = new Intent(getContext(), HomeActivity.class);
            // The extra carries this screen's name from toString, so the target can tell it was
            // opened from here.
            homeIntent.putExtra(getString(R.string.source_activity), toString());
            startActivity(homeIntent);
        } else {
            ApiClient.requestWithCallback("wizard/next", ApiClient.newParams(), new ResponseCallback() {

                @Override
                public void onSuccess(DataMap data)
                {
                    List<String> nextList = data.getStringList("next");
                    // An empty list gives a null step. The third argument is true only when at
                    // most one step is listed: ["a"] gives ("a", true), ["a","b"] gives ("a",
                    // false) and [] gives (null, true).
                    String next = nextList.size() > 0 ? nextList.get(0) : null;
                    WizardNavigator.startWizardStep(getContext(), next, nextList.size() > 1 ? false : true);
                    // Finishing removes the launcher from the back stack once the wizard step is
                    // opened.
                    finish();
                }

                @Override
                public void onError(Meta meta)
                {
                    // A failed request still opens the wizard, with no step and false.
                    WizardNavigator.startWizardStep(getContext(), null, false);
                    finish();
                }
            });
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.a_launcher;
    }

    private void startWeiboLogin(View v)
    {
        // Builds the Weibo auth info from a decrypted credential, a redirect URL and a
        // comma-separated scope string; DesDecryptor runs each time a Weibo login starts.
        WeiboAuth.AuthInfo authInfo = new WeiboAuth.AuthInfo(getContext(),
                DesDecryptor.INSTANCE.decrypt("B4D82075F9B90BBA1D76E609E4D96CE0", "YOUR_DECRYPT_KEY"),
                "http://app.example", "email,friendships_groups_read," +
                "friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        WeiboAuthListener listener = new WeiboAuthListener() {

            @Override
            public void onComplete(Bundle values)
            {
                // parseAccessToken can yield null or an expired token; in either case this
                // callback ends without a message or a spinner.
                final Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
                if (accessToken != null && accessToken.isSessionValid()) {
                    // The token is stored locally before the server login, so it stays saved even
                    // if login/weibo fails.
                    WeiboTokenStore.save(LauncherActivity.this, accessToken);
                    showLoading();
                    // Exchanges the Weibo token and uid for a server ticket; a UserNotExist error
                    // falls through to registration in onError below.
                    ApiClient.requestWithCallback("login/weibo",
                            ApiClient.newParams().addParam("access_token", accessToken.getToken()).addParam("uid", accessToken.getUid()),
                            new ResponseCallback() {
                                @Override
                                public void onSuccess(DataMap data)
                                {
                                    // The ticket is saved before wizard/next is requested, so
                                    // TicketStore already holds it when that call is made.
                                    TicketStore.saveTicket(getContext(), data.getString("ticket"));
                                    ApiClient.requestWithCallback("wizard/next", ApiClient.newParams(), new ResponseCallback() {

                                        @Override
                                        public void onSuccess(DataMap data)
                                        {
                                            hideLoading();
                                            // If the screen was stopped meanwhile, the spinner is
                                            // hidden but no wizard step opens and the launcher
                                            // stays.
                                            if (started) {
                                                List<String> nextList = data.getStringList("next");
                                                String next = nextList.size() > 0 ? nextList.get(0) : null;
                                                WizardNavigator.startWizardStep(getContext(), next, nextList.size() > 1 ? false : true);
                                                finish();
                                            }
                                        }

                                        @Override
                                        public void onError(Meta meta)
                                        {
                                            hideLoading();
                                            ToastUtil.show(getContext(), "登录失败 " + meta.getCode());
                                        }
                                    });
                                }

                                @Override
                                public void onError(Meta meta)
                                {
                                    hideLoading();
                                    // Only UserNotExist triggers registration with the same token
                                    // and uid; any other non-null meta shows a generic failure
                                    // toast.
                                    if (meta != null && meta.getCode() == ResultCode.UserNotExist.getCode()) {
                                        // The spinner is already hidden at this point, so
                                        // returning here leaves no loading state behind.
                                        if (!started) {
                                            return;
                                        }
                                        showLoading();
                                        // Registration sends the same token and uid plus a fixed
                                        // credit value, then follows the same ticket-then-wizard
                                        // sequence as login.
                                        ApiClient.requestWithCallback("register/weibo",
                                                ApiClient.newParams().addParam("access_token", accessToken.getToken())
                                                        .addParam("uid", accessToken.getUid())
                                                        .addParam("credit", "not_necessary"), new ResponseCallback() {
                                            @Override
                                            public void onSuccess(DataMap data)
                                            {
                                                // As in the login path, the ticket is stored before
                                                // wizard/next is requested.
                                                TicketStore.saveTicket(LauncherActivity.this, data.getString("ticket"));
                                                ApiClient.requestWithCallback("wizard/next", ApiClient.newParams(), new ResponseCallback() {

                                                    @Override
                                                    public void onSuccess(DataMap data)
                                                    {
                                                        hideLoading();
                                                        List<String> nextList = data.getStringList("next");
                                                        String next = nextList.size() > 0 ? nextList.get(0) : null;
                                                        // Same step rule as in onCreate: an empty list gives
                                                        // null, and true means at most one step is listed.
                                                        WizardNavigator.startWizardStep(getContext(), next, nextList.size() > 1 ? false : true);
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onError(Meta meta)
                                                    {
                                                        hideLoading();
                                                        ToastUtil.show(getContext(), "注册失败 " + meta.getCode());
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(Meta meta)
                                            {
                                                hideLoading();
                                                ToastUtil.show(getContext(), "注册失败 " + meta.getCode());
                                            }
                                        });
                                    } else if (meta != null) {
                                        ToastUtil.show(getContext(), "登录失败");
                                    }
                                }
                            });
                }
            }

            @Override
            public void onWeiboException(WeiboException e)
            {
                // Errors raised by the Weibo SDK itself end in one fixed toast; no server request
                // is made.
                ToastUtil.show(getContext(), "微博登录失败");
            }

            // Cancelling the authorization is ignored; the login buttons simply remain.
            @Override
            public void onCancel()
            {
            }
        };
        WeiboAuth sinaAuth = new WeiboAuth(this, authInfo);
        // Replacing the field here means onActivityResult always forwards to the handler of the
        // most recent login attempt.
        ssoHandler = new SsoHandler(this, sinaAuth);
        ssoHandler.authorize(listener);
    }

    /**
     * Set in onStart and cleared in onStop; read by the Weibo callbacks before they navigate.
     */
    boolean started;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (ssoHandler != null) {
            // SSO authorization returns through an activity result, so the listener in
            // startWeiboLogin fires only after this forward.
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Opens RequestInvideCodeActivity with a page URL and this screen's name as extras.
     */
    public void onClickAbout(View v)
    {
        Intent intent = new Intent(getContext(), RequestInvideCodeActivity.class);
        intent.putExtra("url", "http://site.example/request_invite_code.html");
        intent.putExtra(getString(R.string.source_activity), toString());
        startActivity(intent);
    }

    /**
     * Counts back presses inside the exit window; 0 means no recent press.
     */
    int backPressCount;

    @Override
    public void onBackPressed()
    {
        // The first press shows a toast and schedules a reset to 0 after 1500 ms; a second press
        // within that window exits through the default back handling.
        if (backPressCount == 0) {
            backPressCount++;
            ToastUtil.show(this, "再次点击退出");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    backPressCount = 0;
                }
            }, 1500L);
        } else if (backPressCount >= 1) {
            super.onBackPressed();
        }
    }

    @Override
    public String toString()
    {
        // The value returned here is what this screen sends as the source-activity extra.
        return getString(R.string.launcher_activity);
    }

    BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Finishes the launcher when did_enter_home arrives, even if the navigation started
            // elsewhere.
            if (intent.getAction().equals("did_enter_home")) {
                LauncherActivity.this.finish();
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.wechat:
                // The WeChat app id is decrypted on each tap and registered with the API before
                // the auth request is built.
                String wechatAppId = DesDecryptor.INSTANCE.decrypt("5FA25FD2146251D24DF86BAF5CE7F98DB4600ECF31886F5D", "YOUR_DECRYPT_KEY");
                com.tencent.mm.sdk.openapi.IWXAPI wache = com.tencent.mm.sdk.openapi.WXAPIFactory.createWXAPI(this, wechatAppId, false);
                wache.registerApp(wechatAppId);

                com.tencent.mm.sdk.modelmsg.SendAuth.Req req = new com.tencent.mm.sdk.modelmsg.SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The state combines a fixed prefix with the current time in milliseconds, so each
                // request carries a different value.
                req.state = "from_ytw" + "_" + System.currentTimeMillis();
                WXEntryActivity.loginMode = true;

                boolean res = wache.sendReq(req);
                // The sendReq result is only logged; a false result gives the user no feedback.
                Log.d("wechat", "res:" + res);
                break;
            case R.id.weibo:
                startWeiboLogin(v);
                break;
            default:
                break;
        }
    }

    private boolean isShortcutCreated()
    {
        // Either record is enough; the flag file is read only when the preference is false,
        // through the short-circuiting or.
        return getSharedPreferences("weltator_preference", Context.MODE_PRIVATE).getBoolean("hasCreateShortcut", false) ||
                readShortcutFlag();
    }

    private boolean readShortcutFlag()
    {
        // mkdir creates only the last directory level; a failure here shows up as a caught
        // exception when the file is opened.
        if (!FileUtils.dir.exists()) {
            FileUtils.dir.mkdir();
        }
        File f = new File(FileUtils.dir, "shortcut.dat");
        try {
            FileInputStream fis = new FileInputStream(f);
            BufferedReader bw = new BufferedReader(new InputStreamReader(fis));
            String str = bw.readLine();
            bw.close();
            fis.close();

            // Only the first line counts, and Boolean.valueOf accepts "true" in any letter case; a
            // missing file throws and the method returns false.
            if (str != null && Boolean.valueOf(str)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void writeShortcutFlag()
    {
        if (!FileUtils.dir.exists()) {
            FileUtils.dir.mkdir();
        }
        File f = new File(FileUtils.dir, "shortcut.dat");
        try {
            FileOutputStream fos = new FileOutputStream(f);
            PrintWriter pw = new PrintWriter(fos);
            // Writes "true" with no line break, replacing any earlier content, which
            // readShortcutFlag reads back as its first line.
            pw.write(String.valueOf(true));
            pw.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createShortcut()
    {
        // 只在第一次创建快捷方式
        if (!isShortcutCreated()) {
            Log.d("debug", " ---- uninstall---- ");

            // Legacy launcher broadcast; whether a shortcut appears depends on the installed home
            // app.
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra("duplicate", false);

            // 快捷方式的标题
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

            // 快捷方式的图标
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                    this, R.drawable.ic_launcher);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

            // 快捷方式的动作
            Intent intent = new Intent(this, getClass()).setAction(Intent.ACTION_MAIN);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

            // 不允许重复创建快捷方式
            shortcut.putExtra("duplicate", false);

            sendBroadcast(shortcut);

            SharedPreferences preferences = getSharedPreferences("weltator_preference", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("hasCreateShortcut", true);
            // Both the preference and the flag file are written, so either one alone later makes
            // isShortcutCreated return true.
            editor.commit();

            writeShortcutFlag();
        } else {
            Log.d("debug", " ---- install---- ");
        }
    }
}
