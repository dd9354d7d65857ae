/*
 * Renders one reply in a post's comment list and handles taps on it. bindData fills the avatar and
 * formatted time, then builds a single text line from a name prefix plus the content. Each name in
 * the prefix gets a dark color, the view's own text size and a clickable span for that user.
 * Tapping the avatar opens the author's user screen. A long press by the reply's own author offers
 * deletion, which calls the server and then broadcasts the removal. All of this reads the
 * inherited entity and context fields.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import me.weltator.android.R;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.ConfigManager;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.ToastUtil;
import org.apache.commons.lang3.StringUtils;

/**
 * 评论楼层
 */
public class PostItem extends EntityViewHolder<PostEntity> {

    public PostItem(Context context) {
        super(context);
    }

    /**
     * Holds nothing of its own, so there is nothing to release.
     */
    @Override
    public void release() {

    }

    @Override
    public void bindData() {
        loadImage(R.id.avatar, entity.user.avatar);
        setText(R.id.time, DateFormatter.INSTANCE.format(entity.createTime));
        TextView textView = (TextView)findView(R.id.text);
        // LinkMovementMethod lets taps reach the ClickableSpans added below; without it the names
        // are styled but do not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String userName = entity.user.nickName;
        // Only the first entry of ats counts as the reply target; a null or empty list, or an
        // empty nickname there, selects the plain prefix.
        String replyName = entity.ats != null && entity.ats.size() > 0 ? entity.ats.get(0).nickName : null;
        String prefix = null;
        if (!StringUtils.isEmpty(replyName)) {
            // Example: userName "Ann" and replyName "Bo" give "Ann 回复 Bo:", ten characters, so the
            // name spans cover 0–3 and 7–10 and the content begins at index 10.
            prefix = userName + " 回复 " + replyName + ":";
        } else {
            // Without a reply target the prefix comes from the username string resource, and the
            // else branch styles all of it, including any text the resource adds around the name.
            prefix = context.getString(R.string.username, userName);
        }
        String validText = prefix + entity.content;
        SpannableString spannableString = new SpannableString(validText);
        // Uses the same test as the prefix choice, so the span offsets always match the layout of
        // the prefix built above.
        if (!StringUtils.isEmpty(replyName)) {
            ClickableSpan clickableSpan1 = ConfigManager.INSTANCE.createUserSpan(context, entity.user.id);
            ClickableSpan clickableSpan2 = ConfigManager.INSTANCE.createUserSpan(context, entity.ats.get(0).id);
            spannableString.setSpan(new ForegroundColorSpan(0xFF333333), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // AbsoluteSizeSpan with an int takes pixels and getTextSize returns pixels, so the
            // name stays at the view's current size.
            spannableString.setSpan(new AbsoluteSizeSpan((int)textView.getTextSize()), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(clickableSpan1, 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The second set of spans runs from userName.length() + 4, past " 回复 ", to the end of
            // the prefix, including the colon. With userName "Ann", it starts at index 7.
            spannableString.setSpan(new ForegroundColorSpan(0xFF333333), userName.length() + 4, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan((int)textView.getTextSize()), userName.length() + 4, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(clickableSpan2, userName.length() + 4, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // A single clickable span over the whole prefix opens the author.
            ClickableSpan clickableSpan1 = ConfigManager.INSTANCE.createUserSpan(context, entity.user.id);
            spannableString.setSpan(new ForegroundColorSpan(0xFF333333), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan((int)textView.getTextSize()), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(clickableSpan1, 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
        // Registers the avatar view for clicks under the key "avatar", the same suffix as
        // onClickAvatar.
        bindClick(R.id.avatar, "avatar");
    }

    /**
     * Opens the author's profile with the user id under "id"; the cast requires context to be an
     * Activity, whose toString is passed under the source_activity key.
     */
    public void onClickAvatar(View view) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("id", entity.user.id);
        intent.putExtra(context.getString(R.string.source_activity), ((Activity)context).toString());
        context.startActivity(intent);
    }

    @Override
    protected boolean onLongClick() {
        // The delete dialog opens only when the entity and its user exist and the StringUtils.equals
        // check against TicketStore.userId passes.
        if (entity != null && entity.user != null
                && StringUtils.equals(entity.user.id, TicketStore.userId)) {
            // The delete_reply button is paired by position with the single listener in the array.
            DialogUtil.showDialog(context,
                    R.layout.dialog_long_click_comment,
                    new int[] { R.id.delete_reply },
                    new View.OnClickListener[] {
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deletes by the reply's id; on both success and error a toast
                                    // is shown and the shared dialog is dismissed.
                                    ApiClient.requestWithCallback("post/del", ApiClient.newParams()
                                                    .addParam("postId", entity.id),
                                            new ResponseCallback() {
                                                @Override
                                                public void onSuccess(DataMap response) {
                                                    ToastUtil.show(context, "评论已删除");
                                                    // The broadcast carries the id and entity type so
                                                    // any registered receiver can tell which entity was
                                                    // removed.
                                                    context.sendBroadcast(new Intent()
                                                            .setAction("action_entity_deleted")
                                                            .putExtra("entity_id", entity.id)
                                                            .putExtra("entity_type",
                                                                    entity.getEntityType()));
                                                    DialogUtil.getDialog().dismiss();
                                                }

                                                @Override
                                                public void onError(Meta error) {
                                                    ToastUtil.show(context, "删除评论失败");
                                                    DialogUtil.getDialog().dismiss();
                                                }
                                            });
                                }
                            }
                    });
        }
        // Returns the superclass result whether or not the dialog was shown.
        return super.onLongClick();
    }

}
