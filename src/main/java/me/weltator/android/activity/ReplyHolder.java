/*
 * Binds one reply row: avatar, formatted time, and a line that begins with the author's name, or
 * "author 回复 target:" when the reply mentions someone, followed by the content. The names carry
 * clickable user spans from ConfigManager, so the text view needs LinkMovementMethod. The avatar
 * opens the author's UserActivity, and the comment button points the activity's input at the
 * author. A long press can open a dialog whose delete button leads to DeleteClickListener.
 */
package me.weltator.android.activity;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import me.weltator.android.R;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.ConfigManager;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.DialogUtil;
import org.apache.commons.lang3.StringUtils;

class ReplyHolder extends EntityViewHolder<PostEntity> {

    final ReplyAdapter adapter;

    ReplyHolder(ReplyAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        loadImage(R.id.avatar, this.entity.user.avatar);
        setText(R.id.time, DateFormatter.INSTANCE.format(this.entity.createTime));
        TextView textView = (TextView) findView(R.id.text);
        // Without this movement method the ClickableSpans set below would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String mainName = this.entity.user.nickName;
        String commentName;
        // Only the first entry of ats is taken as the reply target.
        if (this.entity.ats != null && this.entity.ats.size() > 0) {
            commentName = this.entity.ats.get(0).nickName;
        } else {
            commentName = null;
        }
        String userNames;
        // An empty or null target name falls back to the single-name prefix.
        if (!StringUtils.isEmpty(commentName)) {
            userNames = new StringBuilder(String.valueOf(mainName)).append(" 回复 ").append(commentName).append(":").toString();
        } else {
            // With no target, the prefix comes from the username string resource formatted with
            // the author's name, so its length depends on that resource.
            userNames = adapter.activity.getString(R.string.username, new Object[]{mainName});
        }
        String comment = new StringBuilder(String.valueOf(userNames)).append(this.entity.content).toString();
        SpannableString styledContent = new SpannableString(comment);
        ClickableSpan mainSpan;
        if (!StringUtils.isEmpty(commentName)) {
            mainSpan = ConfigManager.INSTANCE.createUserSpan(adapter.activity.getContext(), this.entity.user.id);
            ClickableSpan commentSpan = ConfigManager.INSTANCE.createUserSpan(adapter.activity.getContext(), this.entity.ats.get(0).id);
            // For mainName "Tom" and target "Ann", userNames is "Tom 回复 Ann:" (length 11). The
            // author spans cover [0,3) and the target spans cover [7,11), the colon included.
            styledContent.setSpan(new ForegroundColorSpan(-13421773), 0, mainName.length(), 33);
            styledContent.setSpan(new AbsoluteSizeSpan((int) textView.getTextSize()), 0, mainName.length(), 33);
            styledContent.setSpan(mainSpan, 0, mainName.length(), 33);
            // The offset 4 is the length of the " 回复 " separator appended above. Changing that
            // text means changing this offset.
            styledContent.setSpan(new ForegroundColorSpan(-13421773), mainName.length() + 4, userNames.length(), 33);
            styledContent.setSpan(new AbsoluteSizeSpan((int) textView.getTextSize()), mainName.length() + 4, userNames.length(), 33);
            styledContent.setSpan(commentSpan, mainName.length() + 4, userNames.length(), 33);
        } else {
            mainSpan = ConfigManager.INSTANCE.createUserSpan(adapter.activity.getContext(), this.entity.user.id);
            // With no target, the whole prefix, including any text the username resource adds,
            // gets the colour, size and author link.
            styledContent.setSpan(new ForegroundColorSpan(-13421773), 0, userNames.length(), 33);
            styledContent.setSpan(new AbsoluteSizeSpan((int) textView.getTextSize()), 0, userNames.length(), 33);
            styledContent.setSpan(mainSpan, 0, userNames.length(), 33);
        }
        textView.setText(styledContent);
        bindClick(R.id.avatar, "avatar");
        bindClick(R.id.reply_comment, "comment");
    }

    /**
     * Tapping the row itself does nothing. Replying goes through the comment button.
     */
    @Override
    public void onItemClick() {
    }

    /**
     * Puts the author's nickname in the input hint and the author's id in its tag, then focuses
     * and opens the input.
     */
    public void onClickComment(View view) {
        adapter.activity.commentInput.setHint(adapter.activity.getString(R.string.comment_other_hint, new Object[]{this.entity.user.nickName}));
        adapter.activity.commentInput.setTag(this.entity.user.id);
        adapter.activity.commentInput.requestFocus();
        adapter.activity.toggleCommentInput(true);
    }

    public void onClickAvatar(View view) {
        Intent intent = new Intent(adapter.activity.getContext(), UserActivity.class);
        intent.putExtra("id", this.entity.user.id);
        intent.putExtra(adapter.activity.getString(R.string.source_activity), adapter.activity.toString());
        // The extras pass the author id under "id" and the activity's toString under the
        // source_activity key.
        startActivity(intent);
    }

    @Override
    protected boolean onLongClick() {
        // only the author of the reply may delete it
        if (!(this.entity == null || this.entity.user == null || !StringUtils.equals(this.entity.user.id, TicketStore.userId))) {
            DialogUtil.showDialog(context, R.layout.dialog_long_click_comment, new int[]{R.id.delete_reply}, new View.OnClickListener[]{new DeleteClickListener(this)});
        }
        // The return value always comes from the superclass, whether or not the dialog was shown.
        return super.onLongClick();
    }
}
