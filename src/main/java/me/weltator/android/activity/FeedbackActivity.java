/*
 * Sends free-text feedback to the "feedback" endpoint and closes the screen when the server
 * accepts it. A boolean intent extra chooses the title and the hint text shown in the input.
 */
package me.weltator.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import me.weltator.android.R;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ToastUtil;
import org.apache.commons.lang3.StringUtils;

public class FeedbackActivity extends BaseActivity {
    
    private EditText feedbackInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedbackInput = (EditText) findViewById(R.id.feedback);

        if (getIntent().getBooleanExtra("doubanGame", false)) {
            getCustomActionBar().setTitle("问题反馈");
            feedbackInput.setHint(R.string.submit_douban_problem);
        } else {
            getCustomActionBar().setTitle("意见反馈");
            feedbackInput.setHint(R.string.submit_problem);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a_feedback;
    }

    @Override
    protected int getMenuId() {
        return 0;
    }

    /**
     * The loading indicator is shown before validation, so the blank-input branch must hide it
     * again. A successful submit shows a thanks toast and closes the screen; a failure keeps the
     * text for another try.
     */
    public void onClickDone(View view) {
        String feedbackContent = feedbackInput.getText().toString();
        showLoading();
        if (StringUtils.isBlank(feedbackContent)) {
            ToastUtil.show(getContext(), "意见反馈不能为空");
            hideLoading();
        } else {
            ApiClient.requestWithCallback("feedback", ApiClient.newParams().addParam("feedback", feedbackContent), new ResponseCallback() {
                @Override
                public void onSuccess(DataMap data) {
                    hideLoading();
                    ToastUtil.show(getContext(), "感谢您的反馈！");
                    finish();
                }

                @Override
                public void onError(Meta error) {
                    hideLoading();
                    ToastUtil.show(getContext(), "提交失败");
                }
            });
        }
    }

    @Override
    public String toString() {
        return getString(R.string.feedback_activity);
    }
}
