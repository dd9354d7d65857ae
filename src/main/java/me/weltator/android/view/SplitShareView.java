/*
 * Turns a tick on Weibo into a bind: the Weibo SDK's single sign-on yields an OAuth2 token, and
 * its token and uid are sent to the app's "bind/weibo" API. Only when that call succeeds is the
 * bound flag saved in UserPrefs and the box ticked, so later clicks skip the sign-in. The
 * SsoHandler made for a sign-in is kept in a field because the sign-in screen answers through the
 * activity, which hands the result back through handleActivityResult. The WeChat box needs no
 * account and only keeps its state.
 */
package me.weltator.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import me.weltator.android.R;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.UserPrefs;
import me.weltator.android.util.DesDecryptor;
import me.weltator.android.util.ToastUtil;

/**
 * The "sync to" choices under an editor: Weibo and the WeChat timeline. Choosing Weibo while no
 * Weibo account is bound first signs in to Weibo and binds the account; the hosting activity must
 * pass every onActivityResult on to {@link #handleActivityResult}.
 */
public class SplitShareView extends LinearLayout {

    private CheckBox weiboBox;
    private CheckBox weixinBox;
    /**
     * Null until the first Weibo sign-in starts; each new sign-in replaces it, so results go only
     * to the latest one.
     */
    private SsoHandler ssoHandler;

    public SplitShareView(Context context) {
        this(context, null);
    }

    public SplitShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.v_split_share, this, true);
        weiboBox = (CheckBox) findViewById(R.id.sync_weibo);
        weixinBox = (CheckBox) findViewById(R.id.sync_weixin);
        weiboBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking Weibo needs a bound account: the tick waits for the sign-in.
                if (weiboBox.isChecked() && !UserPrefs.getBindWeibo(getContext())) {
                    // The click has already turned the box on, so it is turned off again here and
                    // stays off unless the bind below succeeds.
                    weiboBox.setChecked(false);
                    bindWeibo();
                }
            }
        });
    }

    public boolean isWeiboSelected() {
        return weiboBox.isChecked();
    }

    public boolean isWeixinSelected() {
        return weixinBox.isChecked();
    }

    /**
     * Hands the Weibo sign-in screen's result to the sign-in in progress, if any.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Before any sign-in has started there is no handler, and the result is dropped.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void bindWeibo() {
        WeiboAuth.AuthInfo authInfo = new WeiboAuth.AuthInfo(getContext(), DesDecryptor.INSTANCE.decrypt(
                "B4B738D75EE049A7DF7F8607311EFEE2", "YOUR_DES_KEY"), "http://redirect.example",
                "email,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // The cast needs the view to have been inflated with an Activity as its context, since the
        // sign-in screen is started from it.
        ssoHandler = new SsoHandler((Activity) getContext(), new WeiboAuth(getContext(), authInfo));
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                // A token that cannot be parsed or is not a valid session counts as a failed bind
                // and gets the same toast as the other failures.
                Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(bundle);
                if (accessToken == null || !accessToken.isSessionValid()) {
                    ToastUtil.show(getContext(), R.string.bind_failture);
                    return;
                }
                // The token and uid are handed to the server; locally only the flag that an
                // account is bound is kept.
                ApiClient.requestWithCallback("bind/weibo", ApiClient.newParams()
                        .addParam("access_token", accessToken.getToken())
                        .addParam("uid", accessToken.getUid()), new ResponseCallback() {
                    @Override
                    public void onSuccess(DataMap data) {
                        // The flag is stored before the box is ticked, so the next click on a
                        // ticked box finds the account bound and does not sign in again.
                        UserPrefs.setBindWeibo(getContext(), true);
                        weiboBox.setChecked(true);
                    }

                    @Override
                    public void onError(Meta meta) {
                        // On failure the box stays unticked and the flag unset, so the next tick
                        // tries the whole bind again.
                        ToastUtil.show(getContext(), R.string.bind_failture);
                    }
                });
            }

            @Override
            public void onWeiboException(WeiboException e) {
                ToastUtil.show(getContext(), R.string.bind_failture);
            }

            // A cancelled sign-in leaves Weibo unticked.
            @Override
            public void onCancel() {
            }
        });
    }
}
