/*
 * Shows one discussion post with its replies, loaded from "post/get" using the id carried by the
 * launching intent. bindPost fills the header (title, related games, tag links, author) and feeds
 * the post's sections and a trailing toolbar entry into the replies adapter. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, appends replies after a send succeeds and
 * reloads the whole post after edits. The quick-reply button opens the editor for a result, whose
 * Uri is handed to ReplyReadyReceiver. onResume schedules a job fetch whose precondition also
 * schedules a two-step guide mask, and onStart/onStop time each visible span for a Flurry event.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.adapter.GameClickListener;
import me.weltator.android.adapter.RelatedGameAdapter;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.bean.ToolBarEntity;
import me.weltator.android.bean.type.UserJobAction;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.RemoteListFragment;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.receiver.ReplyReadyReceiver;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.TimeUtil;
import me.weltator.android.util.IntentUtil;
import me.weltator.android.util.JobActionLoader;
import me.weltator.android.util.NotificationHelper;
import me.weltator.android.util.Precondition;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.view.ActionListener;
import me.weltator.android.view.ArcMenu;
import me.weltator.android.view.FolderView;
import me.weltator.android.view.mask.MaskBuilder;
import me.weltator.android.view.mask.MaskTarget;
import me.weltator.android.view.mask.MaskView;
import org.apache.commons.lang3.StringUtils;

// 讨论详情
public class PostActivity extends RemoteListFragment<PostEntity> {

    /**
     * Delegates to bindPost, which does all header and list binding for the loaded entity.
     */
    @Override
    protected void bindData(PostEntity data) {
        bindPost(data);
    }

    /**
     * Delegates to parsePost, which wraps the raw DataMap in a PostEntity; parsePost is protected,
     * so a subclass can change which entity is built.
     */
    @Override
    protected PostEntity parseData(DataMap data) {
        return parsePost(data);
    }

    /**
     * Event parameters for the screen event logged in onStop. The map is created lazily in onStart
     * and kept across stop/start cycles, so keys written on an earlier cycle stay in it.
     */
    Map<String, String> flurryParams;

    /**
     * Set on every onStart; onStop formats the span from here to stopTime with
     * TimeUtil.formatDuration.
     */
    private long startTime;

    private long stopTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The post id serves both as the cache key and as the postId request parameter in
        // prepareRequest.
        cacheKey = getIntent().getStringExtra("id");

        // Without an "id" extra, the id is taken from IntentUtil.getIdFromIntent on the same
        // intent.
        if (cacheKey == null) {
            cacheKey = IntentUtil.getIdFromIntent(getIntent());
        }

        // Opening the post from a notification resets the NotificationHelper count.
        if(getIntent().getBooleanExtra("fromNotification", false)) {
            NotificationHelper.INSTANCE.resetCount();
        }
        // The adapter is assigned before super.onCreate, so it is already in place while the base
        // class runs its setup.
        adapter = new PostRepliesAdapter(this);
        super.onCreate(savedInstanceState);

        replyReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A successful send passes the new reply id to the adapter, re-adds the load-more
                // row and calls loadMore to fetch further replies; a failed send only shows a
                // toast. An edit to a reply or to the post reloads everything through refresh.
                if (intent.getAction().equals("reply_status")) {
                    Boolean replySuccess = intent.getBooleanExtra("replySuccess", false);
                    if (replySuccess) {
                        String postId = intent.getStringExtra("replyId");
                        ((PostRepliesAdapter) adapter).setPostId(postId);
                        adapter.addLoadMore();
                        loadMore();
                        ToastUtil.show(getContext(), R.string.reply_success);
                    } else {
                        ToastUtil.show(getContext(), R.string.reply_failure);
                    }
                } else if (intent.getAction().equals("reply_modify")) {
                    refresh();
                } else if (intent.getAction().equals("post_modify")) {
                    refresh();
                }
            }
        };

        setupArcMenu();
        // The filter matches exactly the three actions handled in onReceive. The receiver stays
        // registered until onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("reply_status");
        intentFilter.addAction("reply_modify");
        intentFilter.addAction("post_modify");
        registerReceiver(replyReceiver, intentFilter);
        getCustomActionBar().setTitle(getString(R.string.actionbar_post));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timer is reset on every start, so the logged watch time covers one visible span. The
        // parameters are kept: the post fields are filled only when the first section cell is made.
        startTime = System.currentTimeMillis();
        if (flurryParams == null) flurryParams = new HashMap<String, String>();
        // The key is a string resource; the value is whatever the caller put in the
        // source_activity extra, or null if the caller set none.
        flurryParams.put(getString(R.string.post_source_page), getIntent().getStringExtra(getString(R.string.source_activity)));
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTime = System.currentTimeMillis();
        // onStart always runs before onStop, so flurryParams already exists here. The duration
        // covers only the span since the latest onStart.
        flurryParams.put(getString(R.string.game_watch_time), TimeUtil.formatDuration(startTime, stopTime));
        FlurryAgent.logEvent(getString(R.string.post_activity), flurryParams);
    }

    /**
     * Set by bindPost only when the post has a non-blank title. loadData treats a non-null value
     * as the sign that the header is ready for the guide mask.
     */
    TextView titleView;

    /**
     * @return 展示蒙板成功则返回true，否则返回false
     */
    final boolean loadData() {
        // The return value only reports that the mask was scheduled. The mask is built 200 ms
        // later by a Handler on the calling thread's looper, so true can be returned before
        // anything is shown.
        if (titleView != null) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 讨论标题约束区域
                    MaskTarget titleTarget = new MaskTarget(titleView);
                    Bitmap guide_reply_post = BitmapFactory.decodeResource(getResources(), R.drawable.guide_reply_post);
                    // Each guide image is shifted left by its own width minus dpToPx(4) and placed
                    // below the highlight centre. For example, a 300 px bitmap with dpToPx(4) = 8
                    // gives imageX = -292. If dpToPx(34) = 68, then cx = cy = 68 and imageY = 76.
                    int title_imageX = -guide_reply_post.getWidth() + dpToPx(4);
                    int title_cx = dpToPx(34);
                    int title_cy = title_cx;
                    int title_imageY = title_cy + dpToPx(4);

                    // 投票约束区域
                    View voteTargetView = findViewById(R.id.post_comment_vote);
                    MaskTarget voteTarget = new MaskTarget(voteTargetView);
                    Bitmap guide_vote = BitmapFactory.decodeResource(getResources(), R.drawable.guide_vote);
                    int vote_imageX = -guide_vote.getWidth() + dpToPx(4);
                    int vote_cx = dpToPx(42);
                    int vote_cy = vote_cx;
                    int vote_imageY = vote_cy + dpToPx(4);

                    // The title is the first highlight and the vote view is the second. The text
                    // goes below the vote image, offset by that image's height plus dpToPx(32).
                    // Keeping the result in guideMask lets the quick-reply click dismiss it.
                    guideMask = new MaskBuilder(PostActivity.this)
                            .setTarget(titleTarget).setFirstRadius(title_cx)
                            .setSecondTarget(voteTarget).setSecondRadius(vote_cx)
                            .setFirstImage(guide_reply_post, title_imageX, title_imageY)
                            .setSecondImage(guide_vote, vote_imageX, vote_imageY)
                            .setTextPosition(vote_imageX, vote_imageY + guide_vote.getHeight() + dpToPx(32))
                            .setDimmed()
                            .build();
                }
            }, 200);
            return true;
        }
        return false;
    }

    /**
     * Written by the delayed builder in loadData and dismissed from the arc menu's centre click
     * when non-null.
     */
    MaskView guideMask;

    @Override
    protected void onResume() {
        // This runs on every resume, 200 ms after it starts. loadData is handed to the loader as
        // its precondition, so each call to isSatisfied that finds the title present schedules
        // another mask build.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                JobActionLoader jobActionLoader = new JobActionLoader();
                jobActionLoader.setPrecondition(new Precondition() {
                    @Override
                    public boolean isSatisfied() {
                        return loadData();
                    }
                });
                jobActionLoader.fetchJob(PostActivity.this, UserJobAction.readPost);
            }
        }, 200);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The receiver reference is non-null after onCreate completes, and it is unregistered only
        // here. The "post_progress_updated" broadcast goes out on every destroy so that listeners
        // for that action can react.
        super.onDestroy();
        if (replyReceiver != null) {
            unregisterReceiver(replyReceiver);
        }
        sendBroadcast(new Intent("post_progress_updated"));
    }

    private BroadcastReceiver replyReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.a_post;
    }

    /**
     * Joins the game names with " / ": names A, B and C give "A / B / C". A null or empty list
     * gives an empty string.
     */
    public String joinGameNames(List<GameEntity> gameEntities) {
        StringBuilder gameNames = new StringBuilder("");
        if (gameEntities != null) {
            for (int i = 0; i < gameEntities.size(); i++) {
                gameNames.append(gameEntities.get(i).name);
                if (i < gameEntities.size() - 1) {
                    gameNames.append(" / ");
                }
            }
        }
        return gameNames.toString();
    }

    @Override
    protected int getListViewId() {
        return R.id.list_view;
    }

    @Override
    protected String getDataKey() {
        return "post";
    }

    /**
     * Together with prepareRequest, the request goes to "post/get" with postId set to cacheKey.
     */
    @Override
    protected String getUrl() {
        return "post/get";
    }

    @Override
    protected void prepareRequest(RequestParams params) {
        params.addParam("postId", cacheKey);
    }

    protected PostEntity parsePost(DataMap data) {
        return new PostEntity(data);
    }

    /**
     * A full-window overlay listing every related game. It is inflated and added to the decor view
     * on the first click of the folder icon, then only re-shown. onBackPressed hides it while it
     * is visible.
     */
    View folderView;

    @SuppressWarnings("deprecation")
    protected void bindPost(final PostEntity post) {
        // StringUtils.isBlank treats null, empty and whitespace-only titles alike, so any of them
        // hides the title. titleView is set only in the shown case.
        if (!StringUtils.isBlank(post.title)) {
            showViewById(R.id.title);
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(post.title);
            titleView = title;
        } else {
            hideViewById(R.id.title);
        }

        ViewGroup games = (ViewGroup) findViewById(R.id.games);
        if (post.games != null && post.games.size() > 0) {
            // The container is cleared only on the non-empty path, so a refresh does not stack a
            // second game header.
            games.removeAllViews();
            showView(games);
            View view = getLayoutInflater().inflate(R.layout.v_post_head_game, null);
            final FolderView icon = (FolderView) view.findViewById(R.id.folder_layout);
            games.addView(view);
            // With more than one game, the folder icon shows up to three icons, and a click opens
            // the overlay list. An adapter left from an earlier bind is given the new games so a
            // refresh updates the list.
            if (post.games.size() > 1) {
                if (folderAdapter != null) {
                    folderAdapter.setGames(post.games);
                }
                icon.setImageResource(collectIconUrls(post.games));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The screen position is read on every click because scrolling moves the
                        // icon.
                        int[] location = new int[2] ;
                        v.getLocationOnScreen(location);
                        Log.d("debug", "screen location " + location[1]);
                        int x = location[0];
                        int y = location[1];

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        int shaderPaddingWidth = getContext().getResources().getDimensionPixelSize(R.dimen.shader_padding_width);
                        int twoDp = getContext().getResources().getDimensionPixelSize(R.dimen.two_dp);
                        // The list's top sits at the icon's screen top minus the shadow padding.
                        // Its right edge lines up with the icon's right edge plus that padding.
                        // With screenWidth 1080, x 900, width 100 and padding 10, rightMargin =
                        // 1080 - 900 - 100 - 10 = 70, so the right edge lands at 1010. The width
                        // is half the screen minus twoDp.
                        layoutParams.topMargin = y - shaderPaddingWidth;
                        layoutParams.bottomMargin = twoDp;
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                        // The first click builds the overlay. The adapter captures this bind's
                        // games, and a tap on a game or on the dimmed mask hides the overlay
                        // again.
                        if (folderView == null) {
                            folderView = LayoutInflater.from(getContext()).inflate(R.layout.d_folder_expand_layout, null);
                            ListView folderContentList = (ListView) folderView.findViewById(R.id.folderContentList);
                            layoutParams.rightMargin = MyApplication.screenWidth - x - v.getMeasuredWidth() - shaderPaddingWidth;
                            layoutParams.width = MyApplication.screenWidth / 2 - twoDp;
                            folderContentList.setLayoutParams(layoutParams);
                            View maskView = folderView.findViewById(R.id.maskView);
                            folderAdapter = new RelatedGameAdapter(post.games, getContext());
                            folderAdapter.setOnGameClickListener(new GameClickListener() {
                                @Override
                                public void onGameClick() {
                                    hideView(folderView);
                                }
                            });
                            folderContentList.setAdapter(folderAdapter);
                            folderContentList.setPadding(shaderPaddingWidth, shaderPaddingWidth, shaderPaddingWidth, shaderPaddingWidth);
                            maskView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideView(folderView);
                                }
                            });
                            FrameLayout.LayoutParams folderLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                            ((FrameLayout) getWindow().getDecorView()).addView(folderView, folderLayoutParams);
                        } else {
                            // Reuse keeps the existing adapter and only recomputes padding and
                            // position for the icon's current place.
                            ListView folderContentList = (ListView) folderView.findViewById(R.id.folderContentList);
                            folderContentList.setPadding(shaderPaddingWidth, shaderPaddingWidth, shaderPaddingWidth, shaderPaddingWidth);
                            layoutParams.rightMargin = MyApplication.screenWidth - x - v.getMeasuredWidth() - shaderPaddingWidth;
                            layoutParams.width = MyApplication.screenWidth / 2 - twoDp;
                            folderContentList.setLayoutParams(layoutParams);
                            showView(folderView);
                        }
                    }
                });
            } else {
                // With a single game, its name is shown next to a 36 dp icon, and a tap opens
                // GameActivity for that game's id.
                TextView gameNameView = (TextView) view.findViewById(R.id.game_name);
                gameNameView.setVisibility(View.VISIBLE);
                gameNameView.setText(post.games.get(0).name);
                icon.setLayoutParams(new LinearLayout.LayoutParams((int) DensityUtil.INSTANCE.dpToPx(36.0F), (int) DensityUtil.INSTANCE.dpToPx(36.0F)));
                icon.setImageResource(new String[]{post.games.get(0).icon});
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), GameActivity.class);
                        intent.putExtra("id", post.games.get(0).id);
                        intent.putExtra(getString(R.string.source_activity), PostActivity.this.toString());
                        startActivity(intent);
                    }
                });
            }

        } else {
            hideView(games);
        }

        // Measuring with a zero spec, which is MeasureSpec.UNSPECIFIED, gives getMeasuredWidth a
        // value before layout; the tag line-width test below uses it.
        games.measure(0, 0);


        TextView tag = (TextView) findViewById(R.id.tag);
        Paint txtPaint = new Paint();
        int paddingLeft = tag.getPaddingLeft();
        int paddingRight = tag.getPaddingRight();

        if (post.tags != null && !post.tags.isEmpty()) {
            showViewById(R.id.reference);

            String totalText = "";
            // All tags go into one SpannableString. Each holder records where its text starts in
            // totalText, and totalIndex tracks that start.
            List<PostLinkHolder> holderList = new ArrayList<PostLinkHolder>(post.tags.size());
            String currentLineText = "";
            int totalIndex = 0;
            for (final String tagItem : post.tags) {
                PostLinkHolder holder = new PostLinkHolder(this);
                holder.offset = totalIndex;
                holder.text = tagItem + "  ";

                holder.span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // The tag screen receives the tag plus the post's game ids joined with
                        // trailing commas, for example "12,34,". The gameIds extra is left out
                        // when the post has no games.
                        Intent intent = new Intent(getContext(), GameTagPostsActivity.class).putExtra("tag", tagItem);
                        if(post.games != null) {
                            String gameIds = "";
                            for (GameEntity game : post.games) {
                                gameIds += game.id + ",";
                            }
                            intent.putExtra("gameIds", gameIds);
                        }
                        intent.putExtra(getString(R.string.source_activity), PostActivity.this.toString());
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                };

                //如果一行显示不够时换行
                currentLineText = currentLineText + holder.text;
                txtPaint.setTextSize(tag.getTextSize());
                float currentLineWidth = txtPaint.measureText(currentLineText);
                // This wraps when the running line width plus the games block width and the tag
                // padding exceeds the screen width. For example, a 760 px line plus 300 px of
                // games plus 20 + 20 padding gives 1100 > 1080, so the tag starts a new line. The
                // "\n" becomes part of the holder's text and span, and the line restarts with this
                // tag alone.
                if (currentLineWidth + games.getMeasuredWidth() + paddingLeft + paddingRight > MyApplication.screenWidth) {
                    currentLineText = holder.text;
                    holder.text = "\n" + holder.text;
                }

                totalText = totalText + holder.text;

                holderList.add(holder);
                // The index advances by the text length after any "\n" prefix, so the next offset
                // equals the current length of totalText.
                totalIndex += holder.text.length();
            }

            SpannableString spannableString = new SpannableString(totalText);

            for (PostLinkHolder holder : holderList) {
                // Each span covers exactly its own holder's text, newline included.
                spannableString.setSpan(holder.span, holder.offset, holder.offset + holder.text.length(), 0);
            }
            tag.getTextSize();
            tag.setText(spannableString);
            // Without LinkMovementMethod, the ClickableSpans would not receive taps.
            tag.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            hideViewById(R.id.reference);
        }

        bindString(findViewById(R.id.author_name), post.user.nickName);
        bindString(findViewById(R.id.time), DateFormatter.INSTANCE.format(post.createTime));
        bindString(findViewById(R.id.avatar), post.user.avatar);

        // The avatar and the author name both open UserActivity for the post's author.
        findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserActivity.class);
                intent.putExtra("id", post.user.id);
                intent.putExtra(getString(R.string.source_activity), PostActivity.this.toString());
                startActivity(intent);
            }
        });

        findViewById(R.id.author_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserActivity.class);
                intent.putExtra("id", post.user.id);
                intent.putExtra(getString(R.string.source_activity), PostActivity.this.toString());
                startActivity(intent);
            }
        });

        // Sections go into the list when present, and the list is cleared otherwise. In both cases
        // the ToolBarEntity is appended last.
        if (post != null && post.sections != null && !post.sections.isEmpty()) {
            ((PostRepliesAdapter) adapter).addEntities(new ArrayList<Entity>(post.sections), true);
        } else {
            ((PostRepliesAdapter) adapter).clearItems();
        }
        ((PostRepliesAdapter) adapter).addEntity(new ToolBarEntity(post));

        if (post != null) {
            // Only a normal post keeps the load-more row. Every other status removes it, and
            // deleted, blocked, approving or blocked-user posts also show a matching toast.
            if (post.status == PostEntity.STATUS_NORMAL) {
                adapter.addLoadMore();
            } else {
                adapter.removeLoadMore();
                if (post.status == PostEntity.STATUS_ARTICLE_DELETED) {
                    ToastUtil.show(getContext(), R.string.reply_deleted);
                } else if (post.status == PostEntity.STATUS_ARTICLE_BLOCKED) {
                    ToastUtil.show(getContext(), R.string.reply_blocked);
                } else if (post.status == PostEntity.STATUS_ARTICLE_APPROVING) {
                    ToastUtil.show(getContext(), R.string.reply_approving);
                } else if (post.status == PostEntity.STATUS_USER_BLOCKED) {
                    ToastUtil.show(getContext(), R.string.user_blocked);
                }
            }
        }

        // The options menu is rebuilt so it reflects the post that was just bound.
        supportInvalidateOptionsMenu();

    }

    /**
     * The menu is used as a single centre button because expansion is disabled. A click dismisses
     * any guide mask, logs an event and opens NewPostActivity without a title field under request
     * code 1, which onActivityResult handles.
     */
    private void setupArcMenu() {
        ArcMenu arcMenu = new ArcMenu(getContext());
        setControlLayout(arcMenu.getControlLayout());
        arcMenu.setCenterShrinkResId(R.drawable.btn_quick_reply);
        arcMenu.setExpandEnable(false);
        arcMenu.setOnCenterClick(new ActionListener() {
            @Override
            public void onAction() {
                if (guideMask != null) {
                    guideMask.dismiss();
                }

                FlurryAgent.logEvent(getString(R.string.edit_reply));
                Intent intentPost = new Intent(getContext(), NewPostActivity.class);
                intentPost.putExtra("has_title", false);
                intentPost.putExtra(getString(R.string.source_activity), PostActivity.this.toString());

                startActivityForResult(intentPost, 1);
            }
        });

        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.addView(arcMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 处理快速回复按钮状态
        SharedPreferences sp = getSharedPreferences("weltator_preference", Activity.MODE_PRIVATE);
        // The key is prefixed with the signed-in user's id, so each user keeps their own state. 0
        // hides the menu, 2 shows it, and any other value resets it; a missing key reads as 1,
        // which also resets it.
        int st = sp.getInt(TicketStore.getUserId(PostActivity.this) + "show_post_arcmenu_location", 1);
        if(st == 0) {
            arcMenu.hideMenu();
        } else if(st == 2) {
            arcMenu.showMenu();
        } else {
            arcMenu.resetMenu();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the quick-reply request (code 1) that ends with RESULT_OK is handled. Cancelled or
        // other results are ignored.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK ) {
            // The reply file Uri is mapped to this post before sending, so the receiver can find
            // the target post. With RESULT_OK, the result intent must carry a data URI.
            ReplyReadyReceiver.contentByUri.put(data.getData().toString(), cacheKey);
            ReplyReadyReceiver.sendReplyIfReady(data.getData(), this);
        }
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.h_post_head;
    }

    /**
     * Joins at most three icon strings with commas, then splits them again. Icons a, b, c and d
     * give "a,b,c,", and split drops the trailing empty piece, giving [a, b, c].
     */
    private String[] collectIconUrls(List<GameEntity> games) {
        String result = "";
        for (int i = 0; i < games.size() && i < 3; i++) {
            result += games.get(i).icon + ",";
        }

        return result.split(",");
    }

    /**
     * Created on the first folder click and reused by bindPost to push new games on a later bind.
     */
    RelatedGameAdapter folderAdapter;

    @Override
    protected int getMoreActionsLayoutId() {
        // The "mine" layout is chosen when the author is the signed-in user.
        return data.user.id.equals(TicketStore.userId) ? R.layout.d_post_more_actions_mine : R.layout.d_post_more_actions_not_mine;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible game overlay and only leaves the screen when none is shown.
        if (folderView != null && folderView.getVisibility() == View.VISIBLE) {
            hideView(folderView);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public String toString() {
        // This string is what the screen passes as the source_activity extra to the screens it
        // opens. onStop also uses the same resource as the event name.
        return getString(R.string.post_activity);
    }
}
