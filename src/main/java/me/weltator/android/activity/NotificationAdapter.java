/*
 * Supplies the paged list of notifications: each record is parsed into a NotificationEntity and
 * drawn with a single cell layout by an anonymous view holder. bindData builds the
 * sponsor-plus-prompt text with two click spans, sizes the unread dot to the cell and shows or
 * hides the quoted text, images and reply button. Taps on the name, avatar, reply button or body
 * first mark the entity read and hide the dot, then start a screen chosen from gotoType, passing
 * skipId as the id extra. Only onItemClick also reports the read state to the server, through the
 * message/read request, and only for a recognised gotoType.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import me.weltator.android.R;
import me.weltator.android.bean.NotificationEntity;
import me.weltator.android.bean.type.GotoType;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.DensityUtil;
import org.apache.commons.lang3.StringUtils;

class NotificationAdapter extends PagedEntityAdapter {

    /**
     * Owning screen; the cells use it for context, strings, the layout-listener helper,
     * resetDoubanGameFlag and the source_activity extra.
     */
    final NotificationActivity activity;

    public NotificationAdapter(final NotificationActivity activity) {
        super("message", "messages");
        this.activity = activity;
    }

    @Override
    protected Entity parseEntity(DataMap dataMap) {
        return new NotificationEntity(dataMap);
    }

    @Override
    protected void configureRequest(RequestParams params) {
        // NOTHING
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry){
        registry.registerType(Entity.ENTITY_TYPE_NOTIFICATION, R.layout.c_notification);
    }

    @Override
    protected EntityViewHolder<?> createCell(int cellType) {
        // Builds the same notification holder whatever cellType is passed, matching the single
        // type registered above.
        return new EntityViewHolder<NotificationEntity>(activity.getContext()) {
            @Override
            public void bindData() {
                // When StringUtils.isEmpty(entity.sponsorName) holds, the app name is shown as the sponsor
                // instead.
                final String sponsorName = (StringUtils.isEmpty(entity.sponsorName) ? activity.getString(R.string.app_name) : entity.sponsorName);
                // The trailing space separates name from prompt; it falls inside itemSpan's range,
                // not the name spans, because those end at sponsorName.length().
                final String title = sponsorName + " ";
                final TextView content = (TextView) findView(R.id.title_content);

                // Tapping the sponsor name opens that user's profile, like onClickAvatar, and
                // marks the notification read locally without calling message/read.
                final ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity.getContext(), UserActivity.class);
                        intent.putExtra("id", entity.sponsorId);
                        intent.putExtra(activity.getString(R.string.source_activity), activity.toString());
                        startActivity(intent);

                        entity.isRead = true;
                        findView(R.id.unreadmessage_flag).setVisibility(View.GONE);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Overriding without calling super skips ClickableSpan's default link
                        // colour and underline, so the name keeps the colour from the
                        // ForegroundColorSpan set below.
                        ds.setUnderlineText(false);
                    }
                };

                // 点击样式
                final ClickableSpan itemSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // A tap anywhere after the name, the separating space included, runs
                        // onItemClick.
                        onItemClick();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                };

                // 未读标记
                final View unreadFlag = findView(R.id.unreadmessage_flag);
                // Set on every bind so a reused cell shows this entity's read state, not the
                // previous one's.
                unreadFlag.setVisibility(entity.isRead ? View.GONE : View.VISIBLE);
                // A new listener is added on each bind; it waits for a layout pass, when the
                // cell's measured height is known, before sizing the dot.
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 圆点高度和cell一样高
                        int height = view.getMeasuredHeight();
                        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)unreadFlag.getLayoutParams();
                        param.height = height;
                        unreadFlag.setLayoutParams(param);
                        // Removing itself stops later layout passes from resizing the dot again
                        // and keeps listeners from piling up across rebinds; requestLayout then
                        // applies the new height.
                        NotificationActivity.removeLayoutListener(view, this);
                        view.requestLayout();
                    }
                });

                // origin
                if (StringUtils.isNotEmpty(entity.originText))
                    setValue(R.id.origin_text, entity.originText);
                else hideView(R.id.origin_text);
                // The quoted image and the prompt image share the rounding flag isRoundQuoteImage.
                if (StringUtils.isNotEmpty(entity.originImage))
                    loadOriginImage(entity.originImage, R.id.origin_image, entity.isRoundQuoteImage);
                else hideView(R.id.origin_image);

                if (StringUtils.isNotEmpty(entity.promptImage))
                    loadOriginImage(entity.promptImage, R.id.prompt_image, entity.isRoundQuoteImage);
                else hideView(R.id.prompt_image);


                if (entity.isShowReplyIcon) showView(R.id.do_reply);
                else hideView(R.id.do_reply);

                // The quote box hides only when both quote text and quote image are empty;
                // promptImage plays no part in this test.
                if (StringUtils.isEmpty(entity.originImage) && StringUtils.isEmpty(entity.originText))
                    hideView(R.id.origin_layout);
                else showView(R.id.origin_layout);

                setValue(R.id.avatar, entity.sponsorAvatar);
                setValue(R.id.time, DateFormatter.INSTANCE.format(entity.createTime));

                // The keys "avatar" and "reply" match the names of the onClickAvatar and
                // onClickReply handlers below.
                bindClick(R.id.avatar, "avatar");
                bindClick(R.id.do_reply, "reply");

                // For sponsor "Ann" and prompt "liked this", the text is "Ann liked this": range 0
                // to 3 gets the name colour and the profile span, range 3 to 14 gets itemSpan.
                SpannableString text = new SpannableString(TextUtils.concat(title, entity.promptText));
                text.setSpan(new ForegroundColorSpan(0xFF333333), 0, sponsorName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(clickableSpan, 0, sponsorName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(itemSpan, sponsorName.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setText(text);
                // LinkMovementMethod is what lets ClickableSpan taps fire in a TextView; without
                // it both spans would do nothing.
                content.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Uses a 5 dp corner radius when isRoundImage is set and square corners otherwise,
            // then loads the URL into that view with 27 dp and 25 dp size arguments converted to
            // pixels; the view must be a RoundedImageView or the cast fails.
            private void loadOriginImage(String url, int id, boolean isRoundImage) {
                float cornerRadius = isRoundImage ? DensityUtil.INSTANCE.dpToPx(5) : 0;

                RoundedImageView image = (RoundedImageView) findView(id);
                image.setCornerRadius(cornerRadius);
                loadImage(id, url, (int)DensityUtil.INSTANCE.dpToPx(27), (int)DensityUtil.INSTANCE.dpToPx(25));
            }

            // Marked unused for lint because nothing here calls it directly; its name pairs with
            // the "avatar" key given to bindClick. It opens the sponsor's profile with the owning
            // activity as source.
            @SuppressLint("unused")
            public void onClickAvatar(View v) {
                Intent intent = new Intent(activity.getContext(), UserActivity.class);
                intent.putExtra("id", entity.sponsorId);
                intent.putExtra(activity.getString(R.string.source_activity), activity.toString());

                startActivity(intent);

                entity.isRead = true;
                findView(R.id.unreadmessage_flag).setVisibility(View.GONE);
            }

            @SuppressLint("unused")
            public void onClickReply(View v) {
                // Read state is set before branching, so even a gotoType with no reply screen
                // marks the notification read; gotoType must be non-null because equals is called
                // on it.
                entity.isRead = true;
                findView(R.id.unreadmessage_flag).setVisibility(View.GONE);

                // Timeline notifications reply in GameTimerShaftActivity, and post or reply
                // notifications in ReplyActivity; each gets the sponsor as comment target, skipId
                // as id and reply set true.
                if (entity.gotoType.equals(GotoType.userGameTimeline.name())) {
                    Intent intent = new Intent(context, GameTimerShaftActivity.class);
                    intent.putExtra("commentNickName", entity.sponsorName);
                    intent.putExtra("commentId", entity.sponsorId);
                    intent.putExtra("id", entity.skipId);
                    intent.putExtra("reply", true);
                    // The holder's context is cast to Activity for the source value, so the holder
                    // must be built with an Activity context.
                    intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());

                    context.startActivity(intent);
                } else if (entity.gotoType.equals(GotoType.postReply.name()) || entity.gotoType.equals(GotoType.newPost.name())) {
                    Intent intent = new Intent(context, ReplyActivity.class);
                    intent.putExtra("commentNickName", entity.sponsorName);
                    intent.putExtra("commentId", entity.sponsorId);
                    intent.putExtra("id", entity.skipId);
                    intent.putExtra("reply", true);
                    intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());

                    context.startActivity(intent);
                }
            }

            // Marks the entity read locally, picks the target screen from gotoType, passes skipId
            // as id, then reports the read to the server. An unrecognised gotoType returns early,
            // so nothing opens and no message/read request is sent, though the dot is already
            // hidden.
            @Override
            public void onItemClick() {
                entity.isRead = true;
                findView(R.id.unreadmessage_flag).setVisibility(View.GONE);

                Intent intent = new Intent();

                if (entity.gotoType.equals(GotoType.doubanMove.name())) {
                    // The activity's douban flag is reset before the jump; the extras below,
                    // loadDoubanGame plus id, go to AttendGamesActivity.
                    activity.resetDoubanGameFlag();
                    
                    // 1，跳转到活动列表
                    intent.setComponent(new ComponentName(activity.getContext(), AttendGamesActivity.class));
                    // 2，活动列表进入后自动载入豆瓣游戏
                    intent.putExtra("loadDoubanGame", true);
                } else if (entity.gotoType.equals(GotoType.newUser.name())) {
                    intent.setComponent(new ComponentName(activity.getContext(), UserActivity.class));
                } else if (entity.gotoType.equals(GotoType.newPost.name())) {
                    intent.setComponent(new ComponentName(activity.getContext(), PostActivity.class));
                } else if (entity.gotoType.equals(GotoType.postReply.name())) {
                    intent.setComponent(new ComponentName(activity.getContext(), ReplyActivity.class));
                } else if (entity.gotoType.equals(GotoType.newGame.name())) {
                    intent.setComponent(new ComponentName(activity.getContext(), GameActivity.class));
                } else if (entity.gotoType.equals(GotoType.userGameTimeline.name())) {
                    intent.setComponent(new ComponentName(activity.getContext(), GameTimerShaftActivity.class));
                } else if (entity.gotoType.equals(GotoType.weibo.name())) {
                    intent.setComponent(new ComponentName(activity.getContext(), FollowWBFriendsActivity.class));
                } else {
                    return;
                }

                intent.putExtra("id", entity.skipId);
                intent.putExtra(activity.getString(R.string.source_activity), activity.toString());
                startActivity(intent);

                // 标记未读已读
                ApiClient.requestWithCallback("message/read", ApiClient.newParams().addParam("msgId", entity.id), new ResponseCallback() {
                    @Override
                    public void onSuccess(DataMap data) {
                    }

                    @Override
                    public void onError(Meta errCode) {
                    }
                });
            }
        };
    }
}
