/*
 * Renders one comment in a game timeline: the avatar, the formatted time, and a message whose
 * leading names are colored, clickable spans that open that user. Those names are the author and,
 * if present, the first mentioned user. Tapping the avatar opens the author's profile. Tapping
 * reply focuses the host's comment box, which requires the context to be a GameTimerShaftActivity.
 * A long press by the comment's author or the timeline's owner offers a delete, which calls the
 * server and broadcasts the removed entity's id and type.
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
import android.widget.EditText;
import android.widget.TextView;

import me.weltator.android.R;
import me.weltator.android.activity.GameTimerShaftActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.GameCommentEntity;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.ConfigManager;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.ToastUtil;
import org.apache.commons.lang3.StringUtils;

public class GameCommentHolder extends EntityViewHolder<GameCommentEntity> {

    public GameCommentHolder(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        // avatar
        loadImage(R.id.avatar, entity.comment.user.avatar);

        // time
        setText(R.id.time, DateFormatter.INSTANCE.format(entity.comment.createTime));

        String prefix = entity.comment.user.nickName;
        // Only the first entry of ats is used. A null or empty list leaves ids null, which selects
        // the single-author layout below.
        String ids = (entity.comment.ats != null && entity.comment.ats.size() > 0) ? entity.comment.ats.get(0).nickName : null;
        // message
        final TextView messageView = (TextView) findView(R.id.text);
        // LinkMovementMethod lets the ClickableSpans set below receive taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        String infix = StringUtils.isEmpty(ids) ? "" : " 回复 ";
        // With a reply target the text is author + " 回复 " + target + ":", so author "A" and target
        // "B" give "A 回复 B:". Without one, the author is formatted through the username string
        // resource.
        String postfix = StringUtils.isEmpty(ids) ? context.getString(R.string.username, prefix) : prefix + infix + ids + ":";
        String text = postfix + entity.comment.content;

        SpannableString span = new SpannableString(text);

        if (!StringUtils.isEmpty(ids)) {
            ClickableSpan prefixUserSpan = ConfigManager.INSTANCE.createUserSpan(context, entity.comment.user.id);
            ClickableSpan infixUserSpan = ConfigManager.INSTANCE.createUserSpan(context, entity.comment.ats.get(0).id);
            span.setSpan(new ForegroundColorSpan(0xff333333), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new AbsoluteSizeSpan((int) messageView.getTextSize()), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(prefixUserSpan, 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The target starts after the author plus the four-character infix (space, two
            // characters, space) and runs to the end of postfix. For "A 回复 B:" that is indices 5
            // to 7, "B:", colon included. Changing the infix means changing this offset.
            span.setSpan(new ForegroundColorSpan(0xff333333), prefix.length() + 4, postfix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new AbsoluteSizeSpan((int) messageView.getTextSize()), prefix.length() + 4, postfix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(infixUserSpan, prefix.length() + 4, postfix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Without a target, the whole formatted author label is colored and clickable, but no
            // size span is applied.
            ClickableSpan userSpan = ConfigManager.INSTANCE.createUserSpan(context, entity.comment.user.id);
            span.setSpan(new ForegroundColorSpan(0xff333333), 0, postfix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(userSpan, 0, postfix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        messageView.setText(span);

        bindClick(R.id.avatar, "avatar");
        bindClick(R.id.reply_comment,"comment");
    }

    @Override
    public void onItemClick() {

    }

    public void onClickAvatar(View v) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("id", entity.comment.user.id);
        // The source extra carries the calling activity's toString(); the cast needs the context
        // to be an Activity.
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }

    public void onClickComment(View v) {
        EditText mCommentEditView = ((GameTimerShaftActivity) context).getCommentEditText();
        mCommentEditView.requestFocus();
        ((BaseActivity) context).setSoftInputShown(true);
        mCommentEditView.setHint(context.getString(R.string.comment_other_hint, entity.comment.user.nickName));
        // The edit text's tag holds the author's id, pairing the reply target with the hint that
        // names them.
        mCommentEditView.setTag(entity.comment.user.id);
    }

    @Override
    protected boolean onLongClick() {
        // 自己的时间轴 || 自己的评论
        if (entity.comment != null && entity.comment.user != null && (StringUtils.equals(entity.comment.user.id, TicketStore.userId) || StringUtils.equals(entity.belongUserId, TicketStore.userId))) {
            DialogUtil.showDialog(context, R.layout.dialog_delete_game_timershaft_comment, new int[]{R.id.delete_reply}, new View.OnClickListener[]{

                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // On success it toasts, broadcasts action_entity_deleted with this
                            // entity's id and type, then dismisses the dialog. On failure it only
                            // toasts a network error and dismisses.
                            ApiClient.requestWithCallback("usergame/comment/del", ApiClient.newParams().addParam("commentId",entity.comment.id), new ResponseCallback() {
                                @Override
                                public void onSuccess(DataMap data) {
                                    //发送评论删除的广播
                                    ToastUtil.show(context, context.getString(R.string.comment_has_deleted));
                                    context.sendBroadcast(new Intent().setAction("action_entity_deleted").putExtra("entity_id",entity.id).putExtra("entity_type", entity.getEntityType()));
                                    DialogUtil.getDialog().dismiss();
                                }

                                @Override
                                public void onError(Meta meta) {
                                    ToastUtil.show(context, context.getString(R.string.net_error));
                                    DialogUtil.getDialog().dismiss();
                                }
                            });

                        }
                    }
            });
        }


        // The superclass result is returned whether or not the dialog was shown.
        return super.onLongClick();
    }
}
