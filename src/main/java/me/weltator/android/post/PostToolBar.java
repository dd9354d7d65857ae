/*
 * Renders the action bar under a post or reply. It sets the vote icon, builds a clickable line of
 * voter nicknames, and shows a "more" popup with edit, delete or report entries. bindData draws
 * the icon and the voter line from the wrapped PostEntity, and a vote result replaces that entity
 * and redraws both. The popup is inflated once into the activity's decor view and kept in
 * moreView; later presses reuse it with fresh layout params. onClick hides the popup before
 * running the chosen action, which goes through a confirm or choice dialog, an ApiClient request,
 * or NewPostActivity.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.activity.NewPostActivity;
import me.weltator.android.activity.VotePostUsersActivity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.bean.ToolBarEntity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.dialog.ActionListener;
import me.weltator.android.dialog.ShareDialog;
import me.weltator.android.dialog.ShareListener;
import me.weltator.android.dialog.VoteDialog;
import me.weltator.android.dialog.VoteListener;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.ProgressDialogManager;
import me.weltator.android.util.ToastUtil;

/**
 * Holder bound to a ToolBarEntity; every action reads the PostEntity inside it through
 * entity.getEntity(), so a replaced entity is seen by all later clicks.
 */
public class PostToolBar extends EntityViewHolder<ToolBarEntity> {
    /**
     * Root of the popup, including its full-screen mask. It is null until the first onClickMore.
     * After that it is cached, so the post-or-reply layout and which buttons are wired stay as
     * they were at first inflation.
     */
    private View moreView;

    public PostToolBar(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        bindClick(R.id.post_comment_vote, "vote");
        bindClick(R.id.post_comment_more, "more");
        bindClick(R.id.post_comment_share, "share");
        // Only posts hide the comment button; replies keep it visible.
        if (entity.getEntity().isPost()) {
            hideView(R.id.post_comment_comment);
        }
        // Both the icon and the voter line are derived only from the current entity, so they are
        // redrawn together whenever the entity changes.
        updateVoteButton();
        updateVoters();
    }

    @Override
    public void onItemClick() {

    }

    //按钮的响应处理
    public void onClickVote(View view) {
        showVoteDialog(entity.getEntity(), new VoteListener() {
            @Override
            public void onVoteResult(DataMap result) {

                // The response's "post" sub-map replaces the wrapped entity, so ivote, idevote,
                // votedCount and votes all come from the server before the icon and voter line are
                // redrawn.
                entity.setEntity(new PostEntity(result.getSubMap("post")));
                updateVoteButton();
                updateVoters();

                // The vote event wins if ivote is set, otherwise the devote event. When neither
                // flag is set (a vote withdrawn), nothing is logged.
                if (entity.getEntity().ivote) {
                    FlurryAgent.logEvent(context.getString(R.string.vote_post));
                } else if (entity.getEntity().idevote) {
                    FlurryAgent.logEvent(context.getString(R.string.devote_post));
                }
            }
        });
    }

    public void onClickShare(View view) {
        // No listener is passed, so nothing here reacts to the share outcome.
        showShareDialog(entity.getEntity(), null);
    }

    public void onClickMore(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location); // 返回按钮在屏幕上的 x 坐标和 y 坐标

        Log.d("debug", "screen location " + location[1]);

        int x = location[0];
        int y = location[1];
        // shader_padding_width is used both as the dialog's padding and as a subtraction from its
        // margins, so the padded shadow sits outside the button's edges while the content lines up
        // with them.
        int shader_padding_width = context.getResources().getDimensionPixelSize(R.dimen.shader_padding_width);
        int min_margin_top = context.getResources().getDimensionPixelSize(R.dimen.two_dp);

        // 1. 判断类型 (我的帖子、别人的帖子)
        // 2. 放到合适的位置
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 靠屏幕右边对齐
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // 判断是 top 还是 bottom
        if (hasRoomBelow(y)) {
            // The popup opens downward, with its top margin at the button's top minus the shadow
            // padding. For y = 800 and padding 12, topMargin is 788.
            lp.topMargin = y - shader_padding_width;
            lp.bottomMargin = min_margin_top;
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            // The popup opens upward, anchored to the screen bottom. The margin is the gap from
            // the button's bottom edge to the screen bottom, minus padding. For screenHeight 1920,
            // y 1500, button height 60 and padding 12, that is 1920 - 1500 - 60 - 12 = 348.
            int marginBottom = MyApplication.screenHeight - y - view.getMeasuredHeight() - shader_padding_width;
            lp.topMargin = min_margin_top;
            // A button near the bottom edge would give a small or negative margin, so it is
            // clamped up to min_margin_top.
            if (marginBottom <= min_margin_top) {
                marginBottom = min_margin_top;
            }
            lp.bottomMargin = marginBottom;
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // The first press inflates and attaches the popup; later presses only reposition and show
        // the cached view.
        if (moreView == null) {
            // 根据情况来加载 -- 帖子与回复的布局是不一样的
            if (entity.getEntity().isPost()) {
                moreView = LayoutInflater.from(context).inflate(R.layout.d_post_more_actions, null);

                // The mask covers the screen behind the dialog, so a tap outside the entries
                // reaches onClick and closes the popup.
                moreView.findViewById(R.id.maskView).setOnClickListener(this);

                // The branch taken on StringUtils.equals with the author id and TicketStore.userId wires delete
                // and edit and hides report. The other branch does the reverse.
                if (StringUtils.equals(entity.getEntity().user.id, TicketStore.userId)) {
                    moreView.findViewById(R.id.delete_post).setOnClickListener(this);
                    moreView.findViewById(R.id.edit_post).setOnClickListener(this);
                    moreView.findViewById(R.id.report_post).setVisibility(View.GONE);
                } else {
                    moreView.findViewById(R.id.delete_post).setVisibility(View.GONE);
                    moreView.findViewById(R.id.edit_post).setVisibility(View.GONE);
                    moreView.findViewById(R.id.report_post).setOnClickListener(this);
                }
            } else {
                // The reply layout has its own delete and edit ids but shares the report_post id
                // with the post layout, so one onClick case serves both.
                moreView = LayoutInflater.from(context).inflate(R.layout.d_reply_more_actions, null);

                moreView.findViewById(R.id.maskView).setOnClickListener(this);

                if (StringUtils.equals(entity.getEntity().user.id, TicketStore.userId)) {
                    moreView.findViewById(R.id.delete_reply).setOnClickListener(this);
                    moreView.findViewById(R.id.edit_reply).setOnClickListener(this);
                    moreView.findViewById(R.id.report_post).setVisibility(View.GONE);
                } else {
                    moreView.findViewById(R.id.delete_reply).setVisibility(View.GONE);
                    moreView.findViewById(R.id.edit_reply).setVisibility(View.GONE);
                    moreView.findViewById(R.id.report_post).setOnClickListener(this);
                }
            }

            LinearLayout dialog = (LinearLayout) moreView.findViewById(R.id.dialog);

            // 按钮右边缘到屏幕右边的距离
            lp.rightMargin = MyApplication.screenWidth - x - view.getMeasuredWidth() - shader_padding_width;
            // The dialog is fixed at half the screen width minus min_margin_top, whatever its
            // entries contain.
            lp.width = MyApplication.screenWidth / 2 - min_margin_top;
            dialog.setPadding(shader_padding_width, shader_padding_width , shader_padding_width , shader_padding_width);
            dialog.setLayoutParams(lp);

            // The popup is added over the whole decor view. This needs context to be an Activity
            // whose decor view is a FrameLayout.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            ((FrameLayout) ((Activity) context).getWindow().getDecorView()).addView(moreView, params);
        } else {

            // The button's on-screen y can change between presses (for example after scrolling),
            // so the params computed above are applied again before showing.
            LinearLayout dialog = (LinearLayout) moreView.findViewById(R.id.dialog);

            dialog.setPadding(shader_padding_width, shader_padding_width , shader_padding_width , shader_padding_width);

            lp.rightMargin = MyApplication.screenWidth - x - view.getMeasuredWidth() - shader_padding_width;
            lp.width = MyApplication.screenWidth / 2 - min_margin_top;
            dialog.setLayoutParams(lp);

            showView(moreView);
        }
    }

    private void showVoteDialog(PostEntity postEntity, VoteListener voteListener) {
        new VoteDialog(context, postEntity, voteListener).show();
    }

    private void showShareDialog(PostEntity postEntity, ShareListener shareListener) {
        new ShareDialog(context, postEntity, shareListener).show();
    }

    //根据投票状态重新渲染投票按钮
    final void updateVoteButton() {
        // ivote is checked before idevote, so if both were set the voted icon would be shown.
        ImageButton voteBtn = (ImageButton) findView(R.id.post_comment_vote);

        if (entity.getEntity().ivote) {
            voteBtn.setImageResource(R.drawable.icon_post_has_voted);
        } else if (entity.getEntity().idevote) {
            voteBtn.setImageResource(R.drawable.icon_post_has_devoted);
        } else {
            voteBtn.setImageResource(R.drawable.icon_post_no_vote);
        }
    }


    //点赞的人的列表
    final void updateVoters() {
        TextView voteListView = (TextView) findView(R.id.vote_persons_view);

        // With no votes, or a negative count, the line is hidden and no text is built.
        if (entity.getEntity().votedCount <= 0) {
            hideView(voteListView);
            return;
        }

        showView(voteListView);

        // The width budget is the full screen width minus the view's horizontal padding and 10 px,
        // not the view's measured width.
        int maxWidth = MyApplication.screenWidth
                - voteListView.getPaddingLeft()
                - voteListView.getPaddingRight()
                - 10;

        Log.d("debug", "---------" + maxWidth);

        // The Paint copies the view's text size and typeface so getTextBounds measures names as
        // they will be drawn.
        final Paint p = new Paint();
        p.setTextSize(voteListView.getTextSize());
        p.setTypeface(voteListView.getTypeface());

        String voteString = "";

        List<UserEntity> voted = entity.getEntity().votes;
        // When the server counts more voters than the votes list holds, the "more" wording is used
        // straight away. Otherwise full names are tried, and that path can still fall back to the
        // truncated form.
        if (entity.getEntity().votedCount > voted.size()) {
            voteString = buildTruncatedVoters(maxWidth, p, voted);
        } else {
            voteString = buildVoterNames(maxWidth, p, voted);
        }

        // One span covers the whole string, so a tap anywhere on the line opens
        // VotePostUsersActivity. The post id goes under "id" and the calling activity's toString
        // under the user_activity key.
        ClickableSpan click = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(context,
                        VotePostUsersActivity.class);
                Log.d("debug", "-----click-----");
                intent.putExtra("id", entity.getEntity().id);

                intent.putExtra(
                        context.getString(R.string.user_activity),
                        ((BaseActivity) context).toString());
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Underlining is turned off so the clickable line keeps the plain text look.
                ds.setUnderlineText(false);
            }
        };

        SpannableString spanableInfo = new SpannableString(voteString);
        spanableInfo.setSpan(click, 0, voteString.length(), 0);

        voteListView.setText(spanableInfo);
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
        voteListView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Joins nicknames with a full-width comma and appends the vote_people_list_more string
     * formatted with votedCount. The first name is always added without measuring. Each later name
     * is measured together with the names so far and the postfix, and the loop stops at the first
     * one that reaches maxWidth. With maxWidth 600, a current width of 300, a postfix of 150 and a
     * new name plus comma of 160, 610 >= 600 ends the list. An empty list yields only the postfix.
     */
    private String buildTruncatedVoters(int maxWidth, Paint p, List<UserEntity> voted) {
        String voteString;
        String postfix = context.getString(R.string.vote_people_list_more, entity.getEntity().votedCount);

        voteString = "";
        for (int i = 0; i < voted.size(); i++) {
            if (i == 0) {
                voteString += voted.get(i).nickName;
            } else {
                Rect bounds = new Rect();
                String text = "，" + voted.get(i).nickName + voteString
                        + postfix;
                p.getTextBounds(text, 0, text.length(), bounds);

                Log.d("debug", maxWidth + " --- " + bounds.width());
                if (bounds.width() >= maxWidth) {
                    break;
                } else {
                    voteString += "，" + voted.get(i).nickName;
                }
            }
        }
        voteString += postfix;
        return voteString;
    }

    /**
     * Same measuring loop with the vote_people_list_less postfix. As soon as one name would
     * overflow, the partial string is dropped and the whole line is rebuilt by
     * buildTruncatedVoters, so an overflowing list always ends with the "more" wording.
     */
    private String buildVoterNames(int maxWidth, Paint p, List<UserEntity> voted) {
        String voteString;
        String postfix = context.getString(R.string.vote_people_list_less, entity.getEntity().votedCount);
        voteString = "";
        for (int i = 0; i < voted.size(); i++) {
            if (i == 0) {
                voteString += voted.get(i).nickName;
            } else {
                Rect bounds = new Rect();
                String text = "，" + voted.get(i).nickName + voteString
                        + postfix;
                p.getTextBounds(text, 0, text.length(), bounds);
                Log.d("debug", maxWidth + " --- " + bounds.width());
                if (bounds.width() >= maxWidth) {
                    return buildTruncatedVoters(maxWidth, p, voted);
                } else {
                    voteString += "，" + voted.get(i).nickName;
                }
            }
        }
        voteString += postfix;
        return voteString;
    }

    /**
     * Usable height is the screen minus the action bar, the tab bar and 20 dp; room is y minus the
     * action bar, the tab bar and 10 dp. It returns true when the button lies in the upper half of
     * that area. With screenHeight 1920, bars of 150 each and 10 dp = 30 px, half is 780; y = 900
     * gives room 570, so the popup opens downward.
     */
    private boolean hasRoomBelow(int y) {
        int screenHeight = (int) (MyApplication.screenHeight - ((BaseActivity) context).getCustomActionBar().getHeight() - context.getResources().getDimensionPixelSize(R.dimen.tab_height) - 2.0F * DensityUtil.INSTANCE.dpToPx(10.0F));
        int room = (int) (y - ((BaseActivity) context).getCustomActionBar().getHeight() - context.getResources().getDimensionPixelSize(R.dimen.tab_height) - DensityUtil.INSTANCE.dpToPx(10.0F));
        return (screenHeight / 2 > room) ? true : false;
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first, then the popup ids are matched. Ids not listed
        // do nothing here.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.maskView:
                // Each popup entry hides moreView before acting, so the popup is gone before any
                // dialog or new activity appears.
                hideView(moreView);
                break;
            case R.id.edit_reply:
                hideView(moreView);
                onClickEditReply(view);
                break;
            case R.id.delete_reply:
                hideView(moreView);
                onClickDeleteReply(view);
                break;
            case R.id.delete_post:
                hideView(moreView);
                onClickDeletePost(view);
                break;
            case R.id.edit_post:
                hideView(moreView);
                onClickEditPost(view);
                break;
            case R.id.report_post:
                hideView(moreView);
                onClickReportPost(view);
                break;
        }
    }

    /**
     * Asks for confirmation and, on OK, sends post/del with the post id. On success it shows a
     * toast, broadcasts action_entity_deleted with the entity's id and type so other screens can
     * drop it, then finishes the current activity.
     */
    public void onClickDeletePost(View view) {

        DialogUtil.showConfirmDialog(context,
                context.getString(R.string.delete_post_prompt),
                new ActionListener() {
                    @Override
                    public void onAction() {
                        // The progress dialog is shown before the request and hidden in both the
                        // success and the error callback.
                        ProgressDialogManager.INSTANCE.show(context);

                        ApiClient.requestWithCallback("post/del",
                                ApiClient.newParams().addParam("postId", entity.getEntity().id),
                                new ResponseCallback() {
                                    @Override
                                    public void onSuccess(DataMap result) {
                                        ProgressDialogManager.INSTANCE.hide();
                                        ToastUtil.show(context,
                                                context.getString(R.string.post_has_deleted));

                                        FlurryAgent.logEvent(context.getString(R.string.delete_post));

                                        context.sendBroadcast(new Intent()
                                                        .setAction("action_entity_deleted")
                                                        .putExtra("entity_id", entity.getEntity().id)
                                                        .putExtra("entity_type", entity.getEntity().getEntityType())
                                        );
                                        ((BaseActivity) context).finish();
                                    }

                                    @Override
                                    public void onError(Meta error) {
                                        ProgressDialogManager.INSTANCE.hide();
                                        ToastUtil.show(context,
                                                context.getString(R.string.net_error));
                                    }
                                }
                        );
                    }
                },
                null);

    }

    public void onClickEditPost(View view) {
        // The entity is handed to NewPostActivity through its static setter before the start,
        // alongside the id extra. Request code 2 identifies the result in the calling activity.
        NewPostActivity.setEditEntity(entity.getEntity());
        Intent intent = new Intent(context, NewPostActivity.class);
        intent.putExtra("id", entity.getEntity().id);
        intent.putExtra(
                context.getString(R.string.source_activity),
                ((BaseActivity) context).toString());

        FlurryAgent.logEvent(context.getString(R.string.edit_post));
        ((BaseActivity) context).startActivityForResult(intent,
                2);
    }

    // 举报回复需要先 获取举报类型 -- 列表展示 -- 然后选择或者取消
    int reportChoice;

    public void onClickReportPost(View view) {
        reportChoice = 0;
        // Two requests in sequence: report/type supplies the list of type labels, then the OK
        // button sends report with the post id and the chosen label.
        ApiClient.requestWithCallback("report/type", ApiClient.newParams(), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap result) {
                // The labels are copied into a String array because setSingleChoiceItems takes an
                // array, not a list.
                Object[] os = result.getStringList("reporttype").toArray();
                final String ss[] = new String[os.length];
                for (int i = 0; i < os.length; i++) {
                    ss[i] = (String) os[i];
                }
                new AlertDialog.Builder(context)
                        .setTitle(null)
                        .setSingleChoiceItems(ss, 0, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reportChoice = which;
                            }
                        })
                        .setPositiveButton(context.getString(R.string.prompt_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The label is read when OK is pressed, so the last item tapped is
                                // what gets reported.
                                final String sss = ss[reportChoice];
                                ApiClient.requestWithCallback("report", ApiClient.newParams().addParam("postId", entity.getEntity().id).addParam("type", sss), new ResponseCallback() {
                                    @Override
                                    public void onSuccess(DataMap result) {
                                        ToastUtil.show(context, context.getString(R.string.post_report_success));
                                    }

                                    @Override
                                    public void onError(Meta error) {
                                        ToastUtil.show(context, context.getString(R.string.net_error));
                                    }
                                });
                                // The dialog closes as soon as the request is sent; the success or
                                // error toast arrives later from the callback.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.prompt_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

            @Override
            public void onError(Meta error) {
                ToastUtil.show(context, context.getString(R.string.net_error));
            }
        });
    }

    /**
     * Reply deletion uses the same post/del endpoint and broadcast as post deletion, with its own
     * confirm and toast texts and a delete_reply event.
     */
    public void onClickDeleteReply(View view) {
        DialogUtil.showConfirmDialog(context,
                "确认删除回复？",
                new ActionListener() {
                    @Override
                    public void onAction() {
                        ProgressDialogManager.INSTANCE.show(context);
                        ApiClient.requestWithCallback("post/del",
                                ApiClient.newParams().addParam("postId", entity.getEntity().id),
                                new ResponseCallback() {
                                    @Override
                                    public void onSuccess(DataMap result) {
                                        ProgressDialogManager.INSTANCE.hide();
                                        FlurryAgent.logEvent(context.getString(R.string.delete_reply));
                                        ToastUtil.show(context,
                                                "回复已删除");
                                        ((BaseActivity) context).sendBroadcast(new Intent()
                                                        .setAction("action_entity_deleted")
                                                        .putExtra("entity_id", entity.getEntity().id)
                                                        .putExtra("entity_type", entity.getEntity().getEntityType())
                                        );
                                        ((BaseActivity) context).finish();
                                    }

                                    @Override
                                    public void onError(Meta error) {
                                        ProgressDialogManager.INSTANCE.hide();
                                        ToastUtil.show(context,
                                                "删除回复失败");
                                    }
                                }
                        );
                    }
                },
                null);

    }

    /**
     * Like onClickEditPost, but has_title is set to false and the caller's toString goes under the
     * reply_activity key.
     */
    public void onClickEditReply(View view) {
        NewPostActivity.setEditEntity(entity.getEntity());
        Intent intent = new Intent(context, NewPostActivity.class);
        intent.putExtra("id", entity.getEntity().id)
              .putExtra("has_title", false);
        intent.putExtra(
                context.getString(R.string.reply_activity),
                ((BaseActivity) context).toString());

        FlurryAgent.logEvent(context.getString(R.string.edit_reply));
        ((BaseActivity) context).startActivityForResult(intent,
                2);
    }
}
