/*
 * Shows a grid of six share targets for one post. Each target's click is routed to a handler that
 * builds a ShareEntity from the post, adjusts the title where needed, and passes it to a platform
 * share builder. The handler then logs an analytics event named by a string resource and dismisses
 * the dialog. The "more" target instead opens the system chooser with plain text. The handlers
 * cast the context to BaseActivity or Activity, so the dialog must be created with such a context.
 */
package me.weltator.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.share.QQShareBuilder;
import me.weltator.android.framework.share.WeChatShareBuilder;
import me.weltator.android.framework.share.WeiboShareBuilder;
import me.weltator.android.util.FileUtils;

public class ShareDialog extends Dialog implements View.OnClickListener{

    private PostEntity post;
    private Context context;

    private ShareListener listener;

    public ShareDialog (Context context, PostEntity post, ShareListener listener) {
        super(context);
        this.post = post;
        this.context = context;
        this.listener = listener;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// requestFeature must come before setContentView, which is why the window setup comes
		// first.
		setContentView(R.layout.d_post_comment_share);
        View shareQQ = findViewById(R.id.share_qq);
        View shareQzone = findViewById(R.id.share_qzone);
        View shareWeixin = findViewById(R.id.share_weixin);
        View shareWeibo = findViewById(R.id.share_weibo);
        View shareFriend = findViewById(R.id.share_friend);
        View shareMore = findViewById(R.id.share_more);
        shareQQ.setOnClickListener(this);
        shareQzone.setOnClickListener(this);
        shareWeibo.setOnClickListener(this);
        shareWeixin.setOnClickListener(this);
        shareFriend.setOnClickListener(this);
        shareMore.setOnClickListener(this);
	}

    @Override
    public void onClick(View view) {
        // Each id is bound to exactly one handler, and clicks from any other id are ignored.
        switch (view.getId()) {
            case R.id.share_qq:
                onClickShareQQ(view);
                break;
            case R.id.share_qzone:
                onClickShareQzone(view);
                break;
            case R.id.share_weixin:
                onClickShareWeChat(view);
                break;
            case R.id.share_friend:
                onClickShareWeChatTimeline(view);
                break;
            case R.id.share_weibo:
                onClickShareWeibo(view);
                break;
            case R.id.share_more:
                onClickShareMore(view);
                break;
            default:
                break;
        }
    }

    /**
     * Differs from onClickShareQQ only in calling enableQzoneFlag on the builder.
     */
    public void onClickShareQzone (View button) {
        ShareEntity entity = buildShareEntity(post);
        if (entity != null) {
            // Prefix the title with the post's only game, cut to 12 characters
            String shareTitle = post.title;
            // The prefix is added only when there is exactly one game. For a 15-character name
            // "ABCDEFGHIJKLMNO", the title becomes "《ABCDEFGHIJKL...》" followed by the post title.
            // A 5-character name is kept whole.
            if (post.games != null && post.games.size() == 1) {
            	String userName = StringUtils.left(post.games.get(0).name, 12);
            	// If StringUtils.left returns fewer characters than the full name, "..." is appended.
            	String userNameExtend = (userName.length() < post.games.get(0).name.length() ? userName + "..." : userName);
            	shareTitle = "《" + userNameExtend + "》" + shareTitle;
            }
            entity.title = shareTitle;
            // The cast throws ClassCastException if the dialog was created with a context that is
            // not a BaseActivity.
            new QQShareBuilder((BaseActivity) context)
            		.setTitle(entity.title)
                    .setSummary(entity.summary)
                    .setImageUrl(entity.imageUrl)
                    .setTargetUrl(entity.url)
                    .enableQzoneFlag()
                    .share();
        }
        
        // Logging and dismissal run even when buildShareEntity returned null.
        FlurryAgent.logEvent(context.getString(R.string.share_qqzone));
        dismiss();
    }

    public void onClickShareQQ (View button) {
        ShareEntity entity = buildShareEntity(post);
        Log.d("debug", "-----shareEntity --- " + entity);
        if (entity != null) {
            // Prefix the title with the post's only game, cut to 12 characters
            String shareTitle = post.title;
            if (post.games != null && post.games.size() == 1) {
            	String userName = StringUtils.left(post.games.get(0).name, 12);
            	String userNameExtend = (userName.length() < post.games.get(0).name.length() ? userName + "..." : userName);
            	shareTitle = "《" + userNameExtend + "》" + shareTitle;
            }
            entity.title = shareTitle;
            new QQShareBuilder((BaseActivity) context)
            		.setTitle(entity.title)
                    .setSummary(entity.summary)
                    .setImageUrl(entity.imageUrl)
                    .setTargetUrl(entity.url)
                    .share();
        }
        FlurryAgent.logEvent(context.getString(R.string.share_qq));
        dismiss();
    }

    public void onClickShareWeChat (View button) {
        ShareEntity entity = buildShareEntity(post);
        if (entity != null) {
            // Prefix the title with the post's only game, cut to 12 characters
            String shareTitle = post.title;
            if (post.games != null && post.games.size() == 1) {
            	String userName = StringUtils.left(post.games.get(0).name, 12);
            	String userNameExtend = (userName.length() < post.games.get(0).name.length() ? userName + "..." : userName);
            	shareTitle = "《" + userNameExtend + "》" + shareTitle;
            }
            entity.title = shareTitle;
            
            // This conversation share and onClickShareWeChatTimeline differ only in the
            // setTimeline call.
            new WeChatShareBuilder((BaseActivity) context)
                    .setTitle(entity.title)
                    .setDescription(entity.summary)
                    .setImageUrl(entity.imageUrl)
                    .setTargetUrl(entity.url)
                    .share();

        }
        FlurryAgent.logEvent(context.getString(R.string.share_weixin));
        dismiss();
    }

    public void onClickShareWeChatTimeline (View button) {
        ShareEntity entity = buildShareEntity(post);
        if (entity != null) {
            // Prefix the title with the post's only game, cut to 12 characters
            String shareTitle = post.title;
            if (post.games != null && post.games.size() == 1) {
            	String userName = StringUtils.left(post.games.get(0).name, 12);
            	String userNameExtend = (userName.length() < post.games.get(0).name.length() ? userName + "..." : userName);
            	shareTitle = "《" + userNameExtend + "》" + shareTitle;
            }
            entity.title = shareTitle;
            
            new WeChatShareBuilder((BaseActivity) context)
                    .setTitle(entity.title)
                    .setDescription(entity.summary)
                    .setImageUrl(entity.imageUrl)
                    .setTimeline()
                    .setTargetUrl(entity.url)
                    .share();

        }
        FlurryAgent.logEvent(context.getString(R.string.share_friend_circle));
        dismiss();
    }

    public void onClickShareWeibo (View button) {

        ShareEntity entity = buildShareEntity(post);
        if (entity != null) {
            // Unlike the other handlers, this one keeps the unprefixed post title, puts the author
            // and title into a fixed text template, and passes every game name as a hashtag.
            new WeiboShareBuilder((BaseActivity) context)
                    .setText("分享一篇 " + entity.author + " 的文章《" + entity.title + "》")
                    .setLink("（分享自@示例应用，文章链接：" + entity.url + "）")
                    .setImageUrl(entity.imageUrl)
                    .setHashTags(entity.gameNames)
                    .share();
        }
        FlurryAgent.logEvent(context.getString(R.string.share_weibo));
        dismiss();
    }

    public void onClickShareMore (View button) {

        // The extra text is three formatted resource strings joined together: the post title, a
        // summary produced by getSummaryText(100), and the post id.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
        		context.getString(R.string.format_article, post.title) + 
        		context.getString(R.string.share_summary, post.getSummaryText(100)) +
        		context.getString(R.string.share_post_url, post.id));
        // Starts the chooser in a new task. Unlike the other handlers, this one logs no analytics
        // event.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((Activity) context).startActivity(Intent.createChooser(shareIntent, context.getString(R.string.app_name)));
        dismiss();
    }



    public ShareEntity buildShareEntity(PostEntity event) {

        // A null post yields null, which every caller treats as "skip sharing but still log and
        // dismiss".
        if (event == null || !(event instanceof PostEntity)) return null;
        ShareEntity entity = new ShareEntity(ShareDialog.this);
        entity.title = event.title;
        entity.summary = event.getSummaryText(100, ' ');
        // The link is the post id appended to a fixed base address.
        entity.url = "http://web.example/post/" + event.id;
        entity.imageUrl = FileUtils.getImageUrl(event.getImage());
        entity.gameNames = new ArrayList<String>();
        // event.user is dereferenced without a check, so a post with no user throws here.
        entity.author = event.user.nickName;
        // gameNames is an empty list, never null, when the post has no games.
        if (event.games != null) {
            for (GameEntity game : event.games) {
                entity.gameNames.add(game.name);
            }
        }
        return entity;
    }

}
