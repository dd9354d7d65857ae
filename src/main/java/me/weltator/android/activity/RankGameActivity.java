/*
 * Lets the user mark a game as want-to-play (0), playing (1) or played (2), with a star rating, a
 * comment of up to 140 characters and tags, then posts it to "game/attent". Starting values come
 * either from the static pendingEntity, which is consumed once, or from intent extras. onCreate
 * loads them, fills the views and seeds an analytics map. The done action flags what was filled
 * in, logs it to Flurry and submits the mark. On success it optionally shares to the WeChat
 * timeline, returns RESULT_OK and finishes. Back asks for confirmation only when an existing entry
 * was changed.
 */
package me.weltator.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.dialog.ActionListener;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.framework.share.WeChatShareBuilder;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.StringUtil;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.view.ActionBar;
import me.weltator.android.view.SplitShareView;
import me.weltator.android.view.TagEditText;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加游戏
 */
public class RankGameActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private String gameId;
    /**
     * Status code: 0 want to play, 1 playing, 2 played. It is -1 when opened from extras without a
     * "status" extra.
     */
    private int status;

    private String gameName;
    private String comment;
    private float rating;
    private String icon;
    private String author;

    private Drawable checkDrawable;
    private Drawable uncheckDrawable;
    private final int maxCommentLength = 140;
    private RatingBar ratingBar;
    private TagEditText tagInput;
    private EditText commentInput;
    private TextView leftCountText;
    private TextView completeText;
    private RadioButton isPlayingButton;
    private RadioButton wantPlayButton;
    private RadioButton hasPlayedButton;
    private View moreView;
    private ArrayList<String> tags;
    /**
     * Flurry event parameters keyed by string resources, with every value stored as a string such
     * as "true", "false" or the status number.
     */
    private Map<String, String> markData;
    /**
     * Static hand-off set by the caller before launch. loadFromIntent moves it into entity and
     * clears it, so it applies to a single launch.
     */
    public static UserGameEntity pendingEntity;
    /**
     * Non-null only when launched through pendingEntity. Its presence enables the unsaved-change
     * check and seeds rating and comment.
     */
    UserGameEntity entity;
    SplitShareView shareView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        tagInput = (TagEditText) findViewById(R.id.btn_add_tag);
        commentInput = (EditText) findViewById(R.id.comment);
        shareView = (SplitShareView) findViewById(R.id.shareView);
        leftCountText = (TextView) findViewById(R.id.leftnum);

        isPlayingButton = (RadioButton) findViewById(R.id.is_playing);
        wantPlayButton = (RadioButton) findViewById(R.id.want_play);
        hasPlayedButton = (RadioButton) findViewById(R.id.has_played);
        commentInput.addTextChangedListener(this);
        isPlayingButton.setOnClickListener(this);
        hasPlayedButton.setOnClickListener(this);
        wantPlayButton.setOnClickListener(this);
        tagInput.setOnClickListener(this);
        
        // loadFromIntent replaces this list, possibly with null from the extras, which applyTags
        // handles by resetting the tag view.
        tags = new ArrayList<String>();
        markData = new HashMap<String, String>();
        // Loading must come first, because bindViews, fillMarkMap, applyTags and the title all
        // read the fields it sets.
        loadFromIntent();
        bindViews();
        fillMarkMap(markData);
        applyTags(tags);

        getCustomActionBar().setTitle("「" + gameName + "」");
    }

    @Override
    protected boolean createMenu(ActionBar actionBar) {
        super.createMenu(actionBar);
        completeText = (TextView) viewFinder.findItemView(R.id.complete_comment);
        uncheckDrawable = getResources().getDrawable(R.drawable.actionbar_check_unable);
        checkDrawable = getResources().getDrawable(R.drawable.actionbar_check);

        return true;
    }

    private void bindViews() {
        // An explicit "rating" extra overrides the stored rating. Without an entity the rating
        // defaults to 0.
        if (entity != null) {
            ratingBar.setRating(
                    getIntent().getFloatExtra("rating", entity.rating)
            );
        } else {
            ratingBar.setRating(getIntent().getFloatExtra("rating", 0));
        }
        // Only an existing entity's comment gets the cursor moved to its end. A comment from
        // extras leaves the cursor at the start.
        if (entity != null && entity.comment != null) {
            commentInput.setText(entity.comment);
            commentInput.setSelection(entity.comment.length());
        } else if (comment != null) {
            commentInput.setText(comment);
        } else {
            commentInput.setText("");
        }

        // 想玩状态下不显示评分
        if (status == 0) {
            hideViewById(R.id.rating_bar_wrapper);
        }
        selectStatus(status);
    }

    private void loadFromIntent() {
        if (pendingEntity != null) {
            entity = pendingEntity;
            pendingEntity = null;

            gameId = entity.game.id;

            // Integer.MIN_VALUE marks an absent extra, so any status passed explicitly, even 0,
            // wins over entity.type.
            if (getIntent().getIntExtra("status", Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                status = getIntent().getIntExtra("status", Integer.MIN_VALUE);
            } else {
                status = entity.type;
            }

            gameName = entity.game.name;
            comment = entity.comment;
            icon = entity.game.icon;
            author = entity.user.nickName;
            // The cast requires entity.tags to be an ArrayList at runtime; any other List type
            // throws ClassCastException.
            tags = (ArrayList<String>) entity.tags;
        } else {
            gameId = getIntent().getStringExtra("id");
            status = getIntent().getIntExtra("status", -1);
            gameName = getIntent().getStringExtra("name");
            tags = getIntent().getStringArrayListExtra("tags");
            comment = getIntent().getStringExtra("comment");
            icon = getIntent().getStringExtra("icon");
            author = getIntent().getStringExtra("author");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a_rank_game;
    }

    @Override
    protected int getMenuId() {
        return R.menu.just_done;
    }

    /**
     * Records status and gameId as they are at load time, with every feature flag starting as
     * "false". Later status clicks do not update the user-type value.
     */
    private void fillMarkMap(Map<String, String> markData) {
        markData.put(getString(R.string.mark_game_user_type), status + "");
        markData.put(getString(R.string.mark_game_comment), "false");
        markData.put(getString(R.string.mark_game_id), gameId);
        markData.put(getString(R.string.mark_game_star), "false");
        markData.put(getString(R.string.mark_game_tag), "false");
        markData.put(getString(R.string.mark_game_syn_weibo), "false");
        markData.put(getString(R.string.mark_game_syn_weixin), "false");
    }

    /**
     * Only ever switches flags to "true". Comment and tags count as filled when their text is
     * non-empty, and the rating when it is above zero.
     */
    private void addSelectedMarks(Map<String, String> markData) {
        if (shareView.isWeiboSelected()) {
            this.markData.put(getString(R.string.mark_game_syn_weibo), "true");
        }
        if (shareView.isWeixinSelected()) {
            this.markData.put(getString(R.string.mark_game_syn_weixin), "true");
        }
        if (!StringUtils.isEmpty(commentInput.getText())) {
            markData.put(getString(R.string.mark_game_comment), "true");
        }
        if (!StringUtils.isEmpty(tagInput.getText())) {
            markData.put(getString(R.string.mark_game_tag), "true");
        }
        if (ratingBar.getRating() > 0) {
            markData.put(getString(R.string.mark_game_star), "true");
        }
    }

    /**
     * Marks are added before logging so the event reflects the final input, and the request is
     * sent last.
     */
    public void onClickDone(View v) {
        addSelectedMarks(markData);
        FlurryAgent.logEvent(getString(R.string.mark_game_succeful), markData);
        submitAttention();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 101 matches the request started in onClickAddTag, and the returned "tags" list
        // replaces the displayed tags. Every result, including this one, is also passed to
        // shareView.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> tags = data.getStringArrayListExtra("tags");
                applyTags(tags);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
        shareView.handleActivityResult(requestCode, resultCode, data);
    }

    private void applyTags(ArrayList<String> tags) {
        if (tags != null) {
            tagInput.setTags(tags);
            tagInput.refreshTags();
        } else {
            tagInput.resetTags();
        }
    }

    /**
     * Builds the request. "data" holds type and comment, plus rating unless the status is 0, and
     * tags are space-joined. For example, status 2, rating 4, comment "fun" and tags [a, b] send
     * rating 4 and tags "a b". A "share=weibo" parameter is added when Weibo is selected.
     */
    private void submitAttention() {
        JSONObject jsonData = new JSONObject();
        String formatTags = "";

        // comment and rating are refreshed from the views here, so the share text built later
        // matches what was submitted.
        comment = commentInput.getText().toString();
        rating = ratingBar.getRating();

        try {
            jsonData.put("type", status);
            jsonData.put("comment", comment);
            if (status != 0) {
                jsonData.put("rating", rating);
            }
            formatTags = StringUtil.join(tagInput.getTags(), " ");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams params = ApiClient.newParams()
                .addParam("gameId", gameId)
                .addParam("data", jsonData.toString())
                .addParam("tags", formatTags);

        if (shareView.isWeiboSelected()) {
            params.addParam("share", "weibo");
        }
        
        // On success the WeChat share runs before RESULT_OK is set and the screen closes. On error
        // a toast is shown and the screen closes without setting a result.
        ApiClient.requestWithCallback("game/attent", params, new ResponseCallback() {
            @Override
            public void onSuccess(DataMap response) {
                hideLoading();
                // 分享到微信朋友圈
                if (shareView.isWeixinSelected()) {
                    shareToWeixinCircle(RankGameActivity.this, entity);                    
                }
                Intent intent = new Intent(getContext(), GameActivity.class);
                Log.d("debug", "intent set result ");
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(Meta meta) {
                hideLoading();
                ToastUtil.show(getContext(), "收藏失败");
                finish();
            }
        });
    }

    /**
     * Sends the game id and current tags, and uses this screen's toString as the source name. The
     * chosen tags come back through onActivityResult with code 101.
     */
    public void onClickAddTag(View view) {
        Intent intent = new Intent(this, GameTagActivity.class);
        intent.putExtra("id", gameId);
        intent.putExtra("tags", tagInput.getTags());
        intent.putExtra(getString(R.string.source_activity), toString());
        startActivityForResult(intent, 101);
    }

    /**
     * The analytics event is logged after the share call. buildShareData never returns null, so
     * the null check always passes.
     */
    private void shareToWeixinCircle(Context context, UserGameEntity entity) {
        RankGameInfo shareData = buildShareData();
        if (shareData != null){
            new WeChatShareBuilder(context)
            .setTitle(shareData.title)
            .setDescription(shareData.subtitle)
            .setImageUrl(shareData.iconUrl)
            .setTimeline()
            .setTargetUrl(shareData.summary)
            .share();
        }
        FlurryAgent.logEvent(context.getString(R.string.share_friend_circle));
    }

    @Override
    public void onBackPressed() {
        if (hasUnsavedChanges()) {
            DialogUtil.showConfirmDialog(getContext(), getString(R.string.giveup_modify_alert_title), new ActionListener() {
                @Override
                public void onAction() {
                    RankGameActivity.super.onBackPressed();
                }
            }, null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * New entries (entity null) never count as changed. Otherwise it compares rating, comment,
     * status against entity.type, and tags through FileUtils.isSameList. A null stored comment
     * equals an empty input.
     */
    private boolean hasUnsavedChanges() {
        if (entity == null) {
            return false;
        }
        if (ratingBar.getRating() != entity.rating) {
            Log.d("debug", "rating");
            return true;
        } else {
            String newComment = commentInput.getText().toString();
            if (entity.comment == null) {
                if (StringUtils.isNotEmpty(newComment)) {
                    return true;
                }
            } else if (!commentInput.getText().toString().equals(entity.comment)) {
                Log.d("debug", "comment");
                return true;
            }

            if (status != entity.type) {
                Log.d("debug", "type");
                return true;
            }

            if (!FileUtils.isSameList(tagInput.getTags(), entity.tags)) {
                Log.d("debug", "tags");
                return true;
            }
        }
        return false;
    }


    /**
     * Builds a share target address from gameId and an image address from icon. The result is
     * always non-null.
     */
    public RankGameInfo buildShareData() {
        final RankGameInfo shareData = new RankGameInfo(this);
        shareData.title = buildShareTitle();
        shareData.subtitle = buildShareContent();
        shareData.summary = "http://web.playhub.example/game/" + gameId;
        shareData.iconUrl = "http://image.playhub.example/" + icon;
        
        return shareData;
    }
    
    /**
     * For example, status 1 with name X gives "在玩《X》". An unknown status gives only the bracketed
     * name, and an empty name gives only the status word.
     */
    private String buildShareTitle() {
        final StringBuilder sb = new StringBuilder("");
        switch (status) {
            case 0:
                sb.append("想玩");
                break;
            case 1:
                sb.append("在玩");
                break;
            case 2:
                sb.append("玩过");
                break;
        }
        if (!StringUtils.isEmpty(gameName)) {
            sb.append("《" + gameName + "》");
        }
        return sb.toString();
    }
    
    
    /**
     * The rating is truncated by the int cast, so 3.5 gives " ★★★" and anything below 1 adds no
     * stars. comment comes from the input text in submitAttention, so it is non-null on the share
     * path.
     */
    private String buildShareContent() {
        final StringBuilder sb = new StringBuilder(comment);
        switch ((int) rating) {
            case 5:
                sb.append(" ★★★★★");
                break;
            case 4:
                sb.append(" ★★★★");
                break;
            case 3:
                sb.append(" ★★★");
                break;
            case 2:
                sb.append(" ★★");
                break;
            case 1:
                sb.append(" ★");
                break;
        }
        return sb.toString();
    }
    
    /**
     * Returned as the source name passed to GameTagActivity in onClickAddTag.
     */
    @Override
    public String toString() {
        return getString(R.string.rank_game_activity);
    }

    @Override
    public void afterTextChanged(Editable content) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Within 140 characters the done item is enabled and the overflow view hidden. Beyond that,
     * done is disabled and the overflow view is inflated from its stub on first use, then only
     * shown again. The counter shows what remains and goes negative when over, e.g. 150 characters
     * shows "-10". This relies on completeText and both drawables set in createMenu.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() <= maxCommentLength) {
            leftCountText.setTextColor(getResources().getColor(R.color.light_black_color));
            completeText.setCompoundDrawablesWithIntrinsicBounds(checkDrawable, null, null, null);
            completeText.setEnabled(true);
            if (moreView != null) {
                hideView(moreView);
            }
        } else {
            leftCountText.setTextColor(getResources().getColor(R.color.comment_too_more_font_color));
            completeText.setCompoundDrawablesWithIntrinsicBounds(uncheckDrawable, null, null, null);
            completeText.setEnabled(false);
            if (moreView == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.game_comment_more_stub);
                stub.setVisibility(View.VISIBLE);
                moreView = findViewById(R.id.game_comment_more);
                moreView.setOnClickListener(this);
                showView(moreView);
            } else {
                showView(moreView);
            }
        }
        leftCountText.setText(String.valueOf(maxCommentLength - s.length()));
    }

    /**
     * Status clicks update status, show the rating only for 1 and 2, and sync the radio buttons.
     * The overflow view jumps to a full post, and the tag field opens the tag picker.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.want_play:
                status = 0;
                hideViewById(R.id.rating_bar_wrapper);
                selectStatus(status);
                break;

            case R.id.is_playing:
                status = 1;
                showViewById(R.id.rating_bar_wrapper);
                selectStatus(status);
                break;

            case R.id.has_played:
                status = 2;
                showViewById(R.id.rating_bar_wrapper);
                selectStatus(status);
                break;

            case R.id.game_comment_more:
                onClickSkipPost(view);
                break;

            case R.id.btn_add_tag:
                onClickAddTag(view);
                break;
        }
    }

    /**
     * Checks exactly one button for 0 to 2. Any other value, such as -1 from missing extras,
     * leaves all three unchecked.
     */
    private void selectStatus(int id) {
        if (id == 2) {
            hasPlayedButton.setChecked(true);
        } else {
            hasPlayedButton.setChecked(false);
        }

        if (id == 1) {
            isPlayingButton.setChecked(true);
        } else {
            isPlayingButton.setChecked(false);
        }

        if (id == 0) {
            wantPlayButton.setChecked(true);
        } else {
            wantPlayButton.setChecked(false);
        }
    }

    /**
     * Hands the game over through a static setter only when an entity exists. It passes a copy of
     * the tags with the rating tag appended, plus the current comment text as "content".
     */
    public void onClickSkipPost(View view) {
        Intent intent = new Intent(this, NewPostActivity.class);
        if (entity != null) {
            NewPostActivity.setGame(entity.game);
        }
        ArrayList<String> list = new ArrayList<String>(tagInput.getTags());
        list.add(getString(R.string.text_tag_rating));
        NewPostActivity.setPendingTags(list);
        intent.putExtra("comment", true);
        intent.putExtra("quickPost", true);
        intent.putExtra("content", commentInput.getText().toString());
        Log.d("debug", commentInput.getText() + " --- comment---");
        startActivity(intent);
    }
}
