/*
 * Holder for vote rows. It binds the voter, the time and the post author, plus a line naming the
 * followed users who voted, built as a SpannableString with one ConfigManager user span per name.
 * bindFollowedVotes measures candidate text with the view's paint against the available width.
 * buildSpanTextLimited tries to fit every name with one template; if any name does not fit,
 * buildSpanText keeps only the names that fit, using the other template. Clicks open the post or
 * reply, the voter, or the post author.
 */
package me.weltator.android.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.activity.PostActivity;
import me.weltator.android.activity.ReplyActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.FeedVoteEntity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.post.PostSummaryItem;
import me.weltator.android.util.ConfigManager;
import me.weltator.android.util.DateFormatter;

class VoteItem extends PostSummaryItem {

    final FeedAdapter adapter;

    VoteItem(FeedAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        super.bindData();

        FeedVoteEntity entity = (FeedVoteEntity)this.entity;
        // Time, avatar and name come from the vote entity, meaning the voting user, while
        // post_author comes from the voted post's user.
        this.setText(R.id.user_status, context.getString(R.string.vote_post_reply));
        this.setText(R.id.time, DateFormatter.INSTANCE.format(entity.createTime));
        this.loadImage(R.id.avatar, entity.user.avatar);
        this.setText(R.id.user_name, entity.user.nickName);
        this.setText(R.id.post_author, entity.post.user.nickName);

        // The "postAuthor" name pairs with onClickPostAuthor below.
        this.bindClick(R.id.post_author, "postAuthor");
        this.bindFollowedVotes(entity.user, entity.iFollowVotes);
        if (adapter.itemHeights != null) {

            adapter.postFooterPadding(view, position, 0);
        }
    }

    /**
     * Opens UserActivity for the voted post's author, while onClickUser opens the voter. No
     * source_activity extra is added here.
     */
    @SuppressLint("unused")
    public void onClickPostAuthor(View view) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("id", ((FeedVoteEntity)entity).post.user.id);
        context.startActivity(intent);
    }

    private void bindFollowedVotes(UserEntity author, List<UserEntity> iFollowUsers) {
        TextView followedPostsView = (TextView) findView(R.id.followed_votes);
        if (iFollowUsers.size() <= 0) {
            hideView(followedPostsView);
        } else {
            showView(followedPostsView);

            // An empty list hides the line. Otherwise the width is the screen width minus the
            // parent's horizontal padding and 10 more pixels. The Paint copies the view's text
            // size and typeface so that measured widths match what the view draws.
            int desiredWidth = MyApplication.screenWidth - ((ViewGroup)followedPostsView.getParent()).getPaddingLeft()
                    - ((ViewGroup)followedPostsView.getParent()).getPaddingRight() - 10;
            Paint paint = new Paint();
            paint.setTextSize(followedPostsView.getTextSize());
            paint.setTypeface(followedPostsView.getTypeface());

            followedPostsView.setText(buildSpanTextLimited(desiredWidth, paint, iFollowUsers));
            // LinkMovementMethod lets the user spans respond to taps.
            followedPostsView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    // lists as many users as fit into the desired width
    private SpannableString buildSpanText(int desiredWidth, Paint paint, List<UserEntity> iFollowUsers) {
        // allUsers collects the names joined by "，". tip is the template formatted with an empty
        // name list, so it supplies the fixed text for measuring.
        String allUsers = "";
        String tip = context.getString(R.string.followed_votes, "");
        List<ClickableSpanHolder> holders = new ArrayList<>();
        for (int i = 0; i < iFollowUsers.size(); ++i) {
            ClickableSpanHolder holder = new ClickableSpanHolder(adapter);
            // The first user is always kept, at offset 0 in allUsers, whatever its width.
            if (i == 0) {
                allUsers += iFollowUsers.get(i).nickName;
                holder.position = 0;
                holder.text = iFollowUsers.get(i).nickName;
                holder.span = ConfigManager.INSTANCE.createUserSpan(context, iFollowUsers.get(i).id);
                holders.add(holder);
            } else {
                Rect bounds = new Rect();
                // Each test measures the separator, the candidate name, the names kept so far and
                // the fixed text together, which is the full line width if the name is added.
                String measureString = "，" + iFollowUsers.get(i).nickName + allUsers + tip;
                paint.getTextBounds(measureString, 0, measureString.length(), bounds);
                // The first name that does not fit ends the list, so later and possibly shorter
                // names are not tried.
                if (bounds.width() < desiredWidth) {
                    // The +1 skips the separator. Example: with "Ann" kept, "Bo" gets position 4
                    // and allUsers becomes "Ann，Bo".
                    holder.position = allUsers.length() + 1;
                    holder.text = iFollowUsers.get(i).nickName;
                    holder.span = ConfigManager.INSTANCE.createUserSpan(context, iFollowUsers.get(i).id);
                    holders.add(holder);
                    allUsers += "，" + iFollowUsers.get(i).nickName;
                } else {
                    break;
                }
            }
        }
        SpannableString spannableString = new SpannableString(context.getString(R.string.followed_votes, allUsers));
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.deep_black_color)), 4, spannableString.length() - 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Log.d("debug", spannableString.toString() + " ------source -----  ");
        for (int i = 0; i < holders.size(); ++i) {
            ClickableSpanHolder holder = holders.get(i);
            Log.d("debug", holder.text + " -----span ------ ");
            // Adding 4 to a position within allUsers gives its index in the formatted string, so
            // "Bo" at 4 spans 8 to 10.
            spannableString.setSpan(holder.span, holder.position + 4,
                    holder.position + 4 + holder.text.length(), 0);
        }
        return spannableString;
    }

    // lists all users, falling back to buildSpanText when they do not fit
    private SpannableString buildSpanTextLimited(int desiredWidth, Paint paint, List<UserEntity> iFollowUsers) {
        String allUsers = "";
        // Same loop as buildSpanText, but measured with the followed_vote template. The fit test
        // here and the one after a fallback therefore use different fixed text.
        String tip = context.getString(R.string.followed_vote, "");
        List<ClickableSpanHolder> holders = new ArrayList<>();
        for (int i = 0; i < iFollowUsers.size(); ++i) {
            ClickableSpanHolder holder = new ClickableSpanHolder(adapter);
            if (i == 0) {
                holder.position = 0;
                holder.text = iFollowUsers.get(i).nickName;
                holder.span = ConfigManager.INSTANCE.createUserSpan(context, iFollowUsers.get(i).id);
                holders.add(holder);
                allUsers += iFollowUsers.get(i).nickName;
            } else {
                Rect bounds = new Rect();
                String measureString = "，" + iFollowUsers.get(i).nickName + allUsers + tip;
                paint.getTextBounds(measureString, 0, measureString.length(), bounds);
                Log.d("debug", desiredWidth + " --- " + bounds.width());
                if (bounds.width() < desiredWidth) {
                    holder.position = allUsers.length() + 1;
                    holder.text = iFollowUsers.get(i).nickName;
                    holder.span = ConfigManager.INSTANCE.createUserSpan(context, iFollowUsers.get(i).id);
                    holders.add(holder);
                    allUsers += "，" + iFollowUsers.get(i).nickName;
                } else {
                    // A single name that does not fit discards the spans built so far and restarts
                    // with buildSpanText, which measures again with its own template.
                    return buildSpanText(desiredWidth, paint, iFollowUsers);
                }
            }
        }
        Log.d("debug", context.getString(R.string.followed_vote, allUsers));
        SpannableString spannableString = new SpannableString(context.getString(R.string.followed_vote, allUsers));
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.deep_black_color)), 4, spannableString.length() - 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        for (int i = 0; i < holders.size(); ++i) {
            ClickableSpanHolder holder = holders.get(i);
            spannableString.setSpan(holder.span, holder.position + 4,
                    holder.position + 4 + holder.text.length(), 0);
        }
        return spannableString;
    }

    @Override
    public void onItemClick() {
        // A null parentId opens the post in PostActivity, otherwise ReplyActivity. Both intents
        // carry the id and the current activity's toString as source_activity, and the cast
        // requires context to be an Activity.
        if (getPost().parentId == null) {
            Intent intent = new Intent(context, PostActivity.class).putExtra("id", getPost().id);
            intent.putExtra(this.context.getString(R.string.source_activity), ((Activity)this.context).toString());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, ReplyActivity.class).putExtra("id", getPost().id);
            intent.putExtra(this.context.getString(R.string.source_activity), ((Activity)this.context).toString());
            context.startActivity(intent);
        }
    }

    @Override
    public void onClickUser(View view) {
        // Opens the voting user taken from the vote entity, not the post's author.
        FeedVoteEntity entity = (FeedVoteEntity)this.entity;
        Intent intent = new Intent(context, UserActivity.class).putExtra("id", entity.user.id);
        intent.putExtra(this.context.getString(R.string.source_activity), ((Activity)this.context).toString());
        context.startActivity(intent);
    }
}
