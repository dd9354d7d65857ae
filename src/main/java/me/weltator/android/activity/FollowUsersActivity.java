/*
 * A list screen that serves as one step of a registration wizard, showing users through a
 * UserListLoader adapter. The menu's next or confirm action calls onClickNext, which reports the
 * intent's "wizard_step" as done to the server and then starts whatever step the response lists
 * first. Back presses go to a DoubleBackExit handler, and its exit listener is the only path to
 * the default back behaviour.
 */
package me.weltator.android.activity;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseListActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.header.DoubleBackExit;
import me.weltator.android.header.ExitListener;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.util.WizardNavigator;

public class FollowUsersActivity extends BaseListActivity<UserListLoader> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        adapter = new UserListLoader(this);
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle(getString(R.string.actionbar_register_follow_user));
        // Home and up are turned off so that a wizard step offers no action bar navigation away
        // from the flow.
        getCustomActionBar().setDisplayHomeAsUpEnabled(false);
        getCustomActionBar().setDisplayShowHomeEnabled(false);
        getCustomActionBar().setHomeButtonEnabled(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.f_list_no_refresh;
    }

    @Override
    protected int getMenuId() {
        // A missing "last" extra counts as false, so only an explicit true picks the highlighted
        // confirm menu instead of the plain next menu.
        if (getIntent().getBooleanExtra("last", false)) {
            return R.menu.highlighted_confirm;
        }
        else {
            return R.menu.just_next;
        }
    }

    @Override
    protected int getListViewId() {
        return R.id.list_view;
    }

    @Override
    protected boolean isListEnabled() {
        return true;
    }

    public void onClickNext(View v) {
        showLoading();
        // The server reply to "wizard/done" carries the remaining steps under "next", and those
        // steps drive what opens next.
        ApiClient.requestWithCallback(
                "wizard/done",
                ApiClient.newParams().addParam("done", getIntent().getStringExtra("wizard_step")),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(DataMap response) {
                        hideLoading();
                        List<String> nextSteps = response.getStringList("next");
                        // An empty "next" list gives a null step. The flag is true when at most
                        // one step remains: ["a","b"] starts "a" with false, ["a"] starts "a" with
                        // true, and [] passes null with true.
                        String nextStep = nextSteps.size() > 0 ? nextSteps.get(0) : null;
                        WizardNavigator.startWizardStep(getContext(), nextStep, nextSteps.size() <= 1);
                        // Finishing removes this step from the back stack once the next one has
                        // started.
                        finish();
                    }

                    @Override
                    public void onError(Meta meta) {
                        hideLoading();
                        // The error code is appended only when meta is non-null, so a null meta
                        // shows the message with nothing after it.
                        ToastUtil.show(getContext(), "关注用户失败 " + (meta != null ? meta.getCode() : ""));
                    }
                }
        );
    }

    /**
     * The listener calls FollowUsersActivity.super.onBackPressed, which bypasses the override
     * below and avoids routing back into the handler.
     */
    DoubleBackExit backPressHandler = new DoubleBackExit()
            .setExitListener(new ExitListener() {
                @Override
                public void onExit() {
                    FollowUsersActivity.super.onBackPressed();
                }
            });

    @Override
    public void onBackPressed() {
        backPressHandler.handleBackPress(this);
    }

    @Override
    public String toString() {
        // The screen name comes from a string resource, and the activities here send toString() as
        // the source-activity extra when they launch other screens.
        return getString(R.string.follow_user_activty);
    }
}
