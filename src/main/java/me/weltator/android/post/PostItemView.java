/*
 * Fills one list row from a PostEntity: floor, summary, author, time, summary medias sized to the
 * row width, the vote icon and a clickable voter line. bindData does the layout work and binds
 * named clicks for the onClick* handlers. Vote, share, comment, user and edit open dialogs or
 * other activities, while delete and report call the API and answer with toasts. A more button
 * shows a menu overlay on the activity's decor view, kept in moreMenuView and reused until the
 * next bind. The context must be an activity, and several handlers cast it to BaseActivity.
 */
package me.weltator.android.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.List;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.activity.NewPostActivity;
import me.weltator.android.activity.ReplyActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.activity.VotePostUsersActivity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.bean.PostSectionEntity;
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
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.DimenUtil;
import me.weltator.android.util.ProgressDialogManager;
import me.weltator.android.util.ToastUtil;
import org.apache.commons.lang3.StringUtils;

public class PostItemView extends EntityViewHolder<PostEntity> {
    /**
     * Overlay menu attached to the activity's decor view; null until the first more tap after each
     * bind, then reused and moved on later taps.
     */
    private View moreMenuView;

    public PostItemView(Context context) {
        super(context);
    }

    @Override
    public void bindData() {
        // Floor number with a fixed suffix; the summary is requested with 140 and the medias below
        // with 3.
        setText(R.id.floor, entity.floor + "楼");
        setText(R.id.summary_text, entity.getSummaryText(140));
        loadImage(R.id.avatar, entity.user.avatar);
        setText(R.id.author_name, entity.user.nickName);
        setText(R.id.time, DateFormatter.INSTANCE.format(entity.createTime));

        ViewGroup layout = (ViewGroup) view.findViewById(R.id.summary_images);
        List<PostSectionEntity> postSection = entity.getSummaryMedias(3);
        Log.d("debug", "postSection------ " + postSection.size());
        if (postSection.size() > 0) {
            // Images share the row width after removing the row's horizontal padding and a 5dp gap
            // between each pair of neighbours.
            int spacing = DimenUtil.INSTANCE.dpToPx(5);
            // Example: available width 1080, paddings 30 and 30, gap 15 and three medias give
            // maxWidth 1080 - 60 - 30 = 990 and width 330 per image.
            int maxWidth = getAvailableWidth() - view.getPaddingLeft() - view.getPaddingRight() - spacing * (postSection.size() - 1);
            int width = maxWidth / postSection.size();
            // A single media gets its own size fitted into a box; several share one height and
            // take MATCH_PARENT width.
            boolean isSingleMedia = postSection.size() == 1;
            int height = 0;

            if (isSingleMedia) {
                // The single image may be at most width minus the normal padding wide and 8/9 of
                // width high; the larger ratio of media size to limit decides the scale.
                int moreOrLess = context.getResources().getDimensionPixelOffset(R.dimen.normal_padding);
                PostSectionEntity postSection1 = postSection.get(0);
                float rate1 = postSection1.mediaWidth / (float)(width - moreOrLess);
                float rate2 = postSection1.mediaHeight / ((width)  * 8 / 9f);
                // Example: width 900, padding 30, media 1740x600 give rate1 1740/870 = 2 and rate2
                // 600/800 = 0.75, so moreRate 2 shrinks it to 870x300.
                float moreRate = Math.max(rate1, rate2);
                if (moreRate > 1) {
                    Log.d("debug",width + " --moreRate1 " + moreRate);
                    height = (int)(postSection1.mediaHeight/moreRate);
                    width = (int)(postSection1.mediaWidth/moreRate);
                    Log.d("debug",width + " --moreRate2 " + moreRate);

                }else {
                    // A media that already fits both limits keeps its own pixel size and is not
                    // enlarged.
                    height = postSection1.mediaHeight;
                    width = postSection1.mediaWidth;
                }
            }else {
                if (postSection.size() > 0) {
                    // use the smallest height among the scaled medias
                    for (PostSectionEntity p : postSection) {
                        // Medias with a zero or negative size are skipped, and height 0 means none
                        // counted yet. Example at width 330: 600x400 scales to 220 and 400x800 to
                        // 660, so height is 220. If all are skipped height stays 0.
                        if (p.mediaWidth > 0 && p.mediaHeight > 0 && (height == 0 || p.mediaHeight * 1.0 / p.mediaWidth * width < height)) {
                            height = (int)(p.mediaHeight * 1.0 / p.mediaWidth * width);
                        }
                    }
                }
            }

            // Index into the medias; it moves on only when an ImageView child is filled, so other
            // child views do not consume a media.
            int postSectionPos = 0;
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof ImageView) {
                    // ImageView children left over once every media is placed are hidden.
                    if (postSection.size() > postSectionPos) {
                        ImageView imageView = (ImageView) child;
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        // The single image gets the exact computed width, with zero margin and
                        // weight so the layout does not resize it.
                        if (isSingleMedia) {
                            params.width = width;
                            params.leftMargin = 0;
                            params.weight = 0;
                        } else {
                            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        }
                        // Height 0 means no usable media size, so the height from the layout is
                        // kept.
                        if (height > 0) {
                            params.height = height;
                        }
                        imageView.setLayoutParams(params);
                        PostSectionEntity section = postSection.get(postSectionPos);
                        // The image field is used first and the video preview only when it is
                        // null; only a 32-character value is loaded, with the computed width added
                        // as the w query parameter, otherwise a grey placeholder is shown.
                        String imageHash = section.image != null ? section.image : section.videoPreview;
                        boolean hasImage = imageHash != null && imageHash.length() == 32;
                        if (hasImage) {
                            loadImage(imageView, imageHash + "?w=" + width);
                        }else {
                            imageView.setImageResource(R.drawable.bg_empty_grey);
                        }
                        Log.d("debug",imageView.getMeasuredHeight()+" height ");
                        postSectionPos++;
                        child.setVisibility(View.VISIBLE);
                    } else {
                        child.setVisibility(View.GONE);
                    }
                }
            }
        }else {
            layout.setVisibility(View.GONE);

        }

        // Vote icon and voter line depend on entity fields and are refreshed again after a vote
        // result.
        updateVoteButton();
        updateVoterList();

        bindClick(R.id.post_comment_comment, "comment");
        bindClick(R.id.post_comment_vote, "vote");
        // Both the avatar and the author name use the user click.
        bindClick(R.id.avatar, "user");
        bindClick(R.id.author_name, "user");
        bindClick(R.id.post_comment_share, "share");
        bindClick(R.id.post_comment_more,"more");
        // The more menu is built for one entity, so a row bound again gets a new one. The old one
        // leaves the window after the layout pass, which may be the one binding this row.
        if (moreMenuView != null) {
            final View oldMenu = moreMenuView;
            oldMenu.post(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) oldMenu.getParent()).removeView(oldMenu);
                }
            });
            moreMenuView = null;
        }
    }

    private void showVoteDialog(PostEntity entity, VoteListener vl) {
        new VoteDialog(context, entity, vl).show();
    }

    private void showShareDialog(PostEntity entity, ShareListener sl) {
        new ShareDialog(context, entity, sl).show();
    }

    /**
     * Voted takes precedence over devoted; with neither flag the neutral icon is shown.
     */
    final void updateVoteButton() {
        ImageButton vote = (ImageButton) findView(R.id.post_comment_vote);
        if (entity.ivote) vote.setImageResource(R.drawable.icon_post_has_voted);
        else if (entity.idevote) vote.setImageResource(R.drawable.icon_post_has_devoted);
        else vote.setImageResource(R.drawable.icon_post_no_vote);
    }

    /**
     * The vote result replaces the bound entity with the post returned by the server, so later
     * clicks and refreshes use the new counts and flags; an analytics event is logged only when
     * the result is a vote or a devote.
     */
    public void onClickVote(View view) {
        showVoteDialog(entity, new VoteListener() {
            @Override
            public void onVoteResult(DataMap data) {
                entity = new PostEntity(data.getSubMap("post"));
                updateVoteButton();
                updateVoterList();

                if (entity.ivote) {
                    FlurryAgent.logEvent(context.getString(R.string.vote_reply));
                } else if (entity.idevote) {
                    FlurryAgent.logEvent(context.getString(R.string.devote_reply));
                }
            }
        });
    }

    /**
     * Opens the author's profile, passing the user id and the current activity's toString as the
     * source; the cast needs a BaseActivity context.
     */
    public void onClickUser(View view) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("id", entity.user.id);
        intent.putExtra(context.getString(R.string.source_activity), ((BaseActivity)context).toString());
        context.startActivity(intent);
    }

    /**
     * Opens the reply screen for this post with the reply flag set; openReply opens the same
     * screen with the post content instead of that flag.
     */
    public void onClickComment(View view) {
        Intent intent = new Intent(context, ReplyActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra("reply", true);
        intent.putExtra(context.getString(R.string.source_activity), ((Activity)context).toString());
        context.startActivity(intent);
    }

    /**
     * The share dialog gets no listener, so nothing in this row reacts to a share.
     */
    public void onClickShare(View view) {
        showShareDialog(entity, null);
    }

    @Override
    public void openReply() {
        Intent intent = new Intent(context, ReplyActivity.class);
        intent.putExtra("id", entity.id);
        intent.putExtra("content", entity.content);
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }

    /**
     * Positions the menu beside the tapped button from its screen coordinates: location[0] is the
     * on-screen x and location[1] the y, which feed screenVerticalOffset and
     * screenHorizontalOffset as named.
     */
    public void onClickMore(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Log.d("debug", "screen location " + location[1]);
		int screenVerticalOffset = location[0];
		int screenHorizontalOffset = location[1];
		RelativeLayout.LayoutParams lpForLinearLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpForLinearLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int shaderPadding = context.getResources().getDimensionPixelSize(R.dimen.shader_padding_width);
		int margin2px= context.getResources().getDimensionPixelSize(R.dimen.two_dp);
		// Button in the upper part: the menu is top-aligned, with topMargin set to the button's y
		// minus the shadow padding.
		if (hasSpaceBelow(screenHorizontalOffset)) {
			lpForLinearLayout.topMargin = screenHorizontalOffset
					- shaderPadding;
			lpForLinearLayout.bottomMargin =margin2px;
			lpForLinearLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else {
			// Otherwise the menu is bottom-aligned so its bottom, with its shadow padding, meets
			// the button's bottom; the gap is kept at least 2dp.
			int bottomHeight= MyApplication.screenHeight- screenHorizontalOffset- view.getMeasuredHeight()- shaderPadding;
			lpForLinearLayout.topMargin =margin2px;
			if(bottomHeight<=margin2px) bottomHeight=margin2px;
			lpForLinearLayout.bottomMargin =bottomHeight;
			lpForLinearLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		// Right edge lined up with the button's right edge less the shadow padding; the menu takes
		// half the screen width less 2dp.
		lpForLinearLayout.rightMargin = MyApplication.screenWidth
				- screenVerticalOffset - view.getMeasuredWidth() - shaderPadding;
		lpForLinearLayout.width = MyApplication.screenWidth / 2 - margin2px;
		// The menu is inflated and added to the decor view once per bind. Later calls only move it
		// and show it again.
		if (null == moreMenuView) {
			moreMenuView = LayoutInflater.from(context).inflate(
					R.layout.d_breviary_reply_more_actions, null);
			// The dialog child carries the position computed above; ownership compares the author
			// id with TicketStore.userId through a null-safe equality, and the mask view closes
			// the menu in both cases.
			LinearLayout dialog = (LinearLayout) moreMenuView
					.findViewById(R.id.dialog);
			dialog.setPadding(shaderPadding, shaderPadding, shaderPadding, shaderPadding);
			dialog.setLayoutParams(lpForLinearLayout);
			// the author may edit or delete, others may only report
			if (StringUtils.equals(entity.user.id, TicketStore.userId)) {
                moreMenuView.findViewById(R.id.maskView).setOnClickListener(this);
                moreMenuView.findViewById(R.id.delete_reply).setOnClickListener(this);
                moreMenuView.findViewById(R.id.edit_reply).setOnClickListener(this);
				moreMenuView.findViewById(R.id.report_reply).setVisibility(View.GONE);
			} else {
                moreMenuView.findViewById(R.id.maskView).setOnClickListener(this);
				moreMenuView.findViewById(R.id.delete_reply).setVisibility(View.GONE);
				moreMenuView.findViewById(R.id.edit_reply).setVisibility(View.GONE);
				moreMenuView.findViewById(R.id.report_reply).setOnClickListener(this);
            }
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			// Full-screen overlay on the decor view, which needs an Activity context whose decor
			// view is a FrameLayout.
			FrameLayout decorView = (FrameLayout) ((Activity) context)
					.getWindow().getDecorView();
			decorView.addView(moreMenuView, lp);
		} else {
			// Later taps reapply the new position and padding to the existing menu and only make
			// it visible; the listeners chosen on the first tap stay.
			LinearLayout dialog = (LinearLayout) moreMenuView
					.findViewById(R.id.dialog);
			dialog.setPadding(shaderPadding, shaderPadding, shaderPadding, shaderPadding);
			dialog.setLayoutParams(lpForLinearLayout);
			showView(moreMenuView);
    		}
        }

    /**
     * Compares the button's y within the area below the action bar and tab bar against half that
     * area's height; true means the menu opens downward. Example: screen 1920, bars 150 each, 10dp
     * as 30: maxHeight 1560, half 780; y 700 gives 370 and true, y 1500 gives 1170 and false.
     */
    private boolean hasSpaceBelow(int screenHorizontalOffset) {
        int maxHeight = (int)(MyApplication.screenHeight - ((BaseActivity)context).getCustomActionBar().getHeight() - context.getResources().getDimensionPixelSize(R.dimen.tab_height) - 2 * DensityUtil.INSTANCE.dpToPx(10f));
        int realHeight = (int)(screenHorizontalOffset - ((BaseActivity)context).getCustomActionBar().getHeight() - context.getResources().getDimensionPixelSize(R.dimen.tab_height) - DensityUtil.INSTANCE.dpToPx(10f));
        return maxHeight / 2 > realHeight;
    }

    @Override
    public void onClick(View view) {
        // The base handling runs first; each menu action below hides the overlay before acting,
        // and the mask view only hides it.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.maskView:
                hideView(moreMenuView);
                break;
            case R.id.edit_reply:
                hideView(moreMenuView);
                onClickEditReply(view);
                break;
            case R.id.delete_reply:
                hideView(moreMenuView);
                onClickDeleteReply(view);
                break;
            case R.id.report_reply:
                hideView(moreMenuView);
                onClickReportReply(view);
                break;
        }
    }

    /**
     * Hidden when nobody voted. Otherwise the names that fit one line go into a single text, and
     * the whole text is one clickable span that opens the voter list for this post.
     */
    final void updateVoterList() {
        TextView view = (TextView) findView(R.id.vote_persons_view);
        if (entity.votedCount <= 0) {
            hideView(view);
        } else {
            showView(view);
            // Line width is the screen width less the view's padding and 10 more pixels; the paint
            // copies the view's text size so measuring matches drawing.
            int availableWidth = MyApplication.screenWidth - view.getPaddingLeft() - view.getPaddingRight() - 10;
            Log.d("debug", "---------" + availableWidth);
            Paint paint = new Paint();
            paint.setTextSize(view.getTextSize());
            List<UserEntity> voters = entity.votes;
            String listText = "";
            // When the total count exceeds the voters sent with the post, the more form is used
            // straight away; otherwise the less form is tried first.
            if (entity.votedCount > voters.size()) {
                listText = buildVoterListMore(availableWidth, paint, voters);
            } else {
                listText = buildVoterListLess(availableWidth, paint, voters);
            }
            ClickableSpan clickableSpanPic = new ClickableSpan() {//设置点击事件

                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, VotePostUsersActivity.class);
                    Log.d("debug", "-----click-----");
                    intent.putExtra("id", entity.id);
                    intent.putExtra(context.getString(R.string.user_activity),((BaseActivity)context).toString());
                    startActivity(intent);
                }

                @Override//去掉下划线
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            };
            SpannableString spanableInfoPic = new SpannableString(listText);
            spanableInfoPic.setSpan(clickableSpanPic, 0, listText.length(), 0);
            //添加点击事件
            view.setText(spanableInfoPic);
            // Without LinkMovementMethod the span would not receive taps.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The first name is always added; each further name is added only while the measured width of
     * the candidate text stays below the line width, and the first name that does not fit ends the
     * list. The count suffix is appended after measuring. With no voters the text is only the
     * suffix.
     */
    private String buildVoterListMore(int availableWidth, Paint paint, List<UserEntity> voters) {
        String listText = "";
        String votePeopleListMore = context.getString(R.string.vote_people_list_more, entity.votedCount);
        for (int i = 0; i < voters.size(); i++) {
            if (i == 0) {
                listText += voters.get(i).nickName;
            } else {
                if (paint.measureText("，" + voters.get(i).nickName + listText) < availableWidth) {
                    listText += "，" + voters.get(i).nickName;
                } else {
                    break;
                }
            }
        }
        listText += votePeopleListMore;
        return listText;
    }

    /**
     * Same fitting as buildVoterListMore, but if any name does not fit the text is rebuilt from
     * scratch in the more form. Example: voters A, B, C with count 3 where C does not fit yields
     * A，B followed by the more suffix.
     */
    private String buildVoterListLess(int availableWidth, Paint paint, List<UserEntity> voters) {
        String listText = "";
        String votePeopleListLess = context.getString(R.string.vote_people_list_less, entity.votedCount);
        for (int i = 0; i < voters.size(); i++) {
            if (i == 0) {
                listText += voters.get(i).nickName;
            } else {
                if (paint.measureText("，" + voters.get(i).nickName + listText) < availableWidth) {
                    listText += "，" + voters.get(i).nickName;
                } else {
                    return buildVoterListMore(availableWidth, paint, voters);
                }
            }
        }
        listText += votePeopleListLess;
        return listText;
    }

    /**
     * After confirmation a progress dialog covers the request and both outcomes hide it. On
     * success a broadcast carries the entity id and type for listening screens; this row itself is
     * not changed here.
     */
    public void onClickDeleteReply(View view) {
        DialogUtil.showConfirmDialog(context, "确认删除回复？", new ActionListener() {
            @Override
            public void onAction() {
                ProgressDialogManager.INSTANCE.show(PostItemView.this.context);
                ApiClient.requestWithCallback("post/del", ApiClient.newParams()
                        .addParam("postId", entity.id), new ResponseCallback() {
                    @Override
                    public void onSuccess(DataMap dataMap) {
                        ProgressDialogManager.INSTANCE.hide();
                        FlurryAgent.logEvent(context.getString(R.string.delete_reply));
                        ToastUtil.show(context, "回复已删除");
                        ((BaseActivity) PostItemView.this.context).sendBroadcast(new Intent().setAction("action_entity_deleted")
                                .putExtra("entity_id", entity.id)
                                .putExtra("entity_type", entity.getEntityType()));
                    }

                    @Override
                    public void onError(Meta meta) {
                        ProgressDialogManager.INSTANCE.hide();
                        ToastUtil.show(context, "删除回复失败");
                    }
                });
            }
        }, null);
    }

    /**
     * The entity is handed to NewPostActivity through its static setter before the activity
     * starts; the intent carries the id and has_title false.
     */
    public void onClickEditReply(View view) {
        NewPostActivity.setEditEntity(entity);
        Intent intent = new Intent(context, NewPostActivity.class);
        intent.putExtra("id", entity.id).putExtra("has_title", false);
        intent.putExtra(context.getString(R.string.reply_activity), ((BaseActivity) context).toString());
        FlurryAgent.logEvent(context.getString(R.string.edit_reply));
        ((BaseActivity) context).startActivity(intent);
    }

    public void onClickReportReply(View view) {
        // Reset to 0 to match the item checked by default in the dialog below.
        selectedReportIndex = 0;
        // Report types are fetched on each tap and copied into an array for the single-choice
        // list; OK sends the chosen type with the post id and closes the dialog at once without
        // waiting for the report response.
        ApiClient.requestWithCallback("report/type", ApiClient.newParams(), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap dataMap) {
                List<String> res = dataMap.getStringList("reporttype");
                final String[] reportTypes = new String[res.toArray().length];
                for (int i = 0; i < res.toArray().length; i++) {
                    reportTypes[i] = (String)res.toArray()[i];
                }
                new AlertDialog.Builder(context)
                        .setTitle(null)
                        .setSingleChoiceItems(reportTypes, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedReportIndex = which;
                            }
                        })
                        .setPositiveButton(context.getString(R.string.prompt_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String type = reportTypes[selectedReportIndex];
                                ApiClient.requestWithCallback("report", ApiClient.newParams()
                                                .addParam("postId", entity.id)
                                                .addParam("type", type),

                                        new ResponseCallback() {
                                            @Override
                                            public void onSuccess(DataMap dataMap) {
                                                ToastUtil.show(context, context.getString(R.string.post_report_success));
                                            }

                                            @Override
                                            public void onError(Meta meta) {
                                                ToastUtil.show(context, context.getString(R.string.net_error));
                                            }
                                        });
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.prompt_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

            @Override
            public void onError(Meta meta) {
                ToastUtil.show(context, context.getString(R.string.net_error));
            }
        });
    }

    /**
     * Chosen report type index, written by the single-choice listener and read by the OK button;
     * shared by every report dialog opened from this row.
     */
    int selectedReportIndex;
}
