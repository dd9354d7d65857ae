package me.weltator.android.util;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import me.weltator.android.R;
import me.weltator.android.activity.UserActivity;

public enum ConfigManager {
    INSTANCE;

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A span that opens the user's page; drawn without the link underline.
     */
    public ClickableSpan createUserSpan(final Context context, final String userId) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(context, UserActivity.class);
                intent.putExtra("id", userId);
                intent.putExtra(context.getString(R.string.source_activity), context.toString());
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
    }

    /**
     * A category or platform name in the link colour. The text keeps its length, since callers
     * place their spans by the plain name's length.
     */
    public CharSequence processCategoryName(String name) {
        SpannableString text = new SpannableString(name);
        text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.normal_blue_color)),
                0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
