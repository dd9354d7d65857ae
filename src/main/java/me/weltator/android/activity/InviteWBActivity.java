/*
 * Shows the invited Weibo friend's avatar and name from the extras and fills an editable
 * invitation text built from that name; the done action posts whatever text is in the box at that
 * moment to Weibo, and blank text stops with a toast instead.
 */
package me.weltator.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.share.WeiboShareBuilder;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.ToastUtil;

/**
 * Invites a Weibo friend who is not on the app yet: a Weibo post that mentions them, with text
 * the user may change. Extras from UserFollowItem: id, name and avatar of the friend.
 */
public class InviteWBActivity extends BaseActivity {

    /**
     * Read only when the user sends, so the user's edits, not the initial text, are what gets
     * posted.
     */
    private EditText inviteText;

    @Override
    protected int getLayoutId() {
        return R.layout.a_invite_wb;
    }

    @Override
    protected int getMenuId() {
        return R.menu.just_done;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle(R.string.hact1_invite_title);
        String name = getIntent().getStringExtra("name");
        ImageLoader.INSTANCE.displayImage(getIntent().getStringExtra("avatar"), (ImageView) findViewById(R.id.avatar));
        ((TextView) findViewById(R.id.user_name)).setText(name);
        inviteText = (EditText) findViewById(R.id.invite_text);
        // The friend's name is formatted into the starting invitation, which the user may then
        // change or clear.
        inviteText.setText(getString(R.string.hact1_invite_text, name));
    }

    public void onClickDone(View view) {
        String text = inviteText.getText().toString();
        // isBlank also holds for whitespace-only text, so "   " shows the empty-text toast and
        // nothing is shared.
        if (StringUtils.isBlank(text)) {
            ToastUtil.show(this, getString(R.string.hact1_invite_empty));
            return;
        }
        new WeiboShareBuilder(this).setText(text).setLink("").share();
    }

    @Override
    public String toString() {
        return getString(R.string.hact1_invite_wb_activity);
    }
}
