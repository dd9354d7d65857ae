/*
 * Renders a post summary card from a feed post, a vote feed item or a bare post, all reduced to
 * one PostEntity by getPost. bindData fills the counters, title, summary text and tags. It then
 * builds a related-game icon that either opens one game or, for several games, shows a pop-up list
 * laid over the window's decor view. Last, it sizes up to three preview images. The pop-up view
 * and its adapter live in fields and are reused across later clicks and rebinds; tapping the card
 * opens the post for a result, and tapping the author opens the user page.
 */
package me.weltator.android.post;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.List;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.activity.PostActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.adapter.GameClickListener;
import me.weltator.android.adapter.RelatedGameAdapter;
import me.weltator.android.bean.FeedPostEntity;
import me.weltator.android.bean.FeedVoteEntity;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.bean.PostSectionEntity;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.util.BadgeRenderer;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.StringUtil;
import me.weltator.android.view.FolderView;
import org.apache.commons.lang3.StringUtils;

public class PostSummaryItem extends EntityViewHolder<Entity> {
    /**
     * Full-screen overlay holding the game list and a mask; it stays null until the first
     * multi-game click and is then only shown or hidden.
     */
    View folderView;
    /**
     * Adapter of the overlay list; it is created together with the overlay and, once it exists,
     * receives the current post's games on each multi-game rebind.
     */
    RelatedGameAdapter folderAdapter;

    public PostSummaryItem(Context context) {
        super(context);
    }

    /**
     * Unwraps the bound entity into its post; any other entity kind yields null.
     */
    protected PostEntity getPost() {
        if (entity instanceof FeedPostEntity) {
            return ((FeedPostEntity) entity).post;
        } else if (entity instanceof PostEntity) {
            return (PostEntity) entity;
        } else if (entity instanceof FeedVoteEntity) {
            return ((FeedVoteEntity)entity).post;
        }
        return null;
    }

    @Override
    @SuppressLint("NewApi")
    public void bindData() {
        setText(R.id.status_vote, String.valueOf(getPost().votedCount));

        setText(R.id.status_comment, String.valueOf(getPost().replyCount));

        if (!StringUtils.isEmpty(getPost().title)) {
            setText(R.id.post_title, getPost().title);
        } else {
            hideView(R.id.post_title);
        }

        // getSummaryText is called with 60; a null or empty result hides the content view instead
        // of showing a blank line.
        String summaryText = getPost().getSummaryText(60);
        if (summaryText != null && summaryText.length() > 0) {
            setText(R.id.post_content, summaryText);
        } else {
            hideView(R.id.post_content);
        }

        if (getPost().tags != null && getPost().tags.size() > 0) {
            setText(R.id.tag, StringUtil.join(getPost().tags, " "));
        } else {
            hideView(R.id.tag);
        }

        /*
         *  Update related games icon
         *
         */
        ViewGroup gamesLayout = (ViewGroup)findView(R.id.games);
        // Holders are rebound to other posts, so the previous post's game view is cleared before a
        // new one is added.
        gamesLayout.removeAllViews();

        if (getPost().games != null && getPost().games.size() > 0) {
            View gameTotalView = LayoutInflater.from(context).inflate(R.layout.v_post_head_game, null);
            FolderView gameFolder = (FolderView) gameTotalView.findViewById(R.id.folder_layout);
            gamesLayout.addView(gameTotalView);
            // Two or more games show a folder of up to three icons that opens the pop-up list;
            // exactly one game shows its own icon, which opens GameActivity.
            if (getPost().games.size() > 1) {
                gameFolder.setImageResource(getGameIcons(getPost().games));
                if (folderAdapter != null) {
                    // The overlay keeps this adapter after the first click, so it has to be given
                    // the newly bound post's games here or it would keep listing the old ones.
                    folderAdapter.setGames(getPost().games);
                }
                //  set logo  on click listener
                gameFolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int[] location = new int[2] ;

                        v.getLocationOnScreen(location);

                        Log.d("debug", "screen location " + location[1]);
                        int x = location[0];
                        int y = location[1];

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        int shaderPadding = context.getResources().getDimensionPixelSize(R.dimen.shader_padding_width);
                        int cellPadding = context.getResources().getDimensionPixelSize(R.dimen.two_dp);

                        // Lines the list's right edge up with the icon's right edge, less the
                        // shadow padding: for screenWidth 1080, x 900, width 100 and padding 10,
                        // the margin is 70. The list is half the screen wide, minus cellPadding.
                        params.rightMargin = MyApplication.screenWidth - x - v.getMeasuredWidth() - shaderPadding;
                        params.width = MyApplication.screenWidth / 2 - cellPadding;

                        // When the icon sits in the upper half, the list is pinned to the top,
                        // starts at the icon's y and grows downward. Otherwise it is pinned to the
                        // bottom and ends at the icon's bottom edge.
                        if (shouldShowFolderAbove(y)) {
                            Log.d("debug", "show down ");
                            params.topMargin = y - shaderPadding;
                            params.bottomMargin = cellPadding;
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        } else {
                            Log.d("debug", "show up ");
                            // The space below the icon, for example 1920 - 1500 - 100 - 10 = 310;
                            // it is floored at cellPadding so the list keeps a gap from the screen
                            // edge.
                            int bottomMargin = MyApplication.screenHeight - y - v.getMeasuredHeight() - shaderPadding;
                            params.topMargin = cellPadding;
                            params.bottomMargin = bottomMargin > cellPadding ? bottomMargin : cellPadding;
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                        // The first click builds the overlay and attaches it at full size to the
                        // window's decor view, so the mask catches taps anywhere outside the list.
                        if (folderView == null) {


                            folderView = LayoutInflater.from(context).inflate(R.layout.d_folder_expand_layout,null);

                            ListView listView = (ListView)folderView.findViewById(R.id.folderContentList);

                            listView.setPadding(shaderPadding,shaderPadding,shaderPadding,shaderPadding);

                            listView.setLayoutParams(params);

                            View masView = folderView.findViewById(R.id.maskView);

                            folderAdapter = new RelatedGameAdapter(getPost().games,context);

                            // Choosing a game or tapping the mask hides the overlay but leaves it
                            // attached for reuse.
                            folderAdapter.setOnGameClickListener(new GameClickListener() {
                                @Override
                                public void onGameClick() {
                                    hideView(folderView);
                                }
                            });

                            listView.setAdapter(folderAdapter);

                            masView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideView(folderView);
                                }
                            });

                            FrameLayout.LayoutParams w1Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                            FrameLayout ft = (FrameLayout)((Activity)context).getWindow().getDecorView();
                            ft.addView(folderView,w1Params);

                        } else {
                            // Later clicks only move the list to the icon's current screen
                            // position and show the existing overlay again.
                            ListView listView = (ListView)folderView.findViewById(R.id.folderContentList);
                            listView.setPadding(shaderPadding,shaderPadding,shaderPadding,shaderPadding);

                            listView.setLayoutParams(params);
                            showView(folderView);
                        }
                    }
                });
            } else {
                // A single game gets a fixed 35 dp square icon with its margins and padding
                // cleared.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)DensityUtil.INSTANCE.dpToPx(35), (int)DensityUtil.INSTANCE.dpToPx(35));
                params.bottomMargin = 0;
                params.topMargin = 0;
                params.rightMargin = 0;
                params.leftMargin = 0;
                gameFolder.setPadding(0,0,0,0);
                gameFolder.setLayoutParams(params);
                gameFolder.setImageResource(new String[]{getPost().games.get(0).icon});
                gameFolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, GameActivity.class);
                        intent.putExtra("id", getPost().games.get(0).id);
                        // The source tag here is the home_post_related_game string, not the
                        // activity's toString() used by the other handlers.
                        intent.putExtra(context.getString(R.string.source_activity), context.getString(R.string.home_post_related_game));
                        context.startActivity(intent);
                    }
                });
            }
            showView(R.id.games);
        } else {
            hideView(R.id.games);
        }
        /*
         *  Check Vote text
         *
         */
        if (getPost().votedCount > 0) {
            showView(R.id.vote);
        } else {
            hideView(R.id.vote);
        }
        /*
         *  Update summary images
         *
         */
        ViewGroup summaryImagesLayout = (ViewGroup) view.findViewById(R.id.summary_images);
        // At most three preview medias are requested; if there are none, the whole image strip is
        // hidden.
        List<PostSectionEntity> mediaList = getPost().getSummaryMedias(3);
        if (mediaList.size() > 0) {
            // The strip width is the available width minus padding and 55 dp, split into equal
            // cells with 5 dp gaps. For 900 px, three medias and 5 dp = 15 px, each cell is (900 -
            // 30) / 3 = 290.
            int width = (int) (getAvailableWidth() - view.getPaddingLeft() - view.getPaddingRight()  - DensityUtil.INSTANCE.dpToPx(55f));
            int itemWidth = (int)(width - (mediaList.size() - 1) * DensityUtil.INSTANCE.dpToPx(5f)) / mediaList.size();
            int itemHeight = 0;
            boolean isLandscape = (mediaList.size() == 1);
            if (isLandscape) {
                PostSectionEntity media = mediaList.get(0);
                // moreRate measures how far the media overflows a box that is itemWidth minus
                // normal_padding wide and 8/9 of itemWidth high. For itemWidth 900, padding 30 and
                // a 1800 x 1200 image, max(1800/870, 1200/800) ≈ 2.07, giving about 870 x 580.
                float moreRate = Math.max((float)media.mediaWidth / (itemWidth - context.getResources().getDimensionPixelOffset(R.dimen.normal_padding)), (float)media.mediaHeight / (itemWidth * 8f / 9f));
                if (moreRate > 1) {
                    Log.d("debug", itemWidth + " --moreRate1 " + moreRate);
                    itemHeight = (int) (media.mediaHeight / moreRate);
                    itemWidth = (int) (media.mediaWidth / moreRate);
                    Log.d("debug", itemWidth + " --moreRate2 " + moreRate);
                }
                else if (media.mediaWidth != 0 && media.mediaHeight != 0) {
                    itemWidth = media.mediaWidth;
                    itemHeight = media.mediaHeight;
                } else {
                    // Unknown dimensions fall back to a 9:16 portrait box: itemWidth 900 gives a
                    // height of 800 and a width of 450.
                    itemHeight = (int) (itemWidth * 8f / 9f);
                    itemWidth = (int)(itemHeight / 16d * 9d);
                }
            } else if (mediaList.size() > 0) {
                // use the smallest scaled height of all medias
                for (PostSectionEntity media : mediaList) {
                    // Medias without positive dimensions are skipped. For cell width 290, a 400 x
                    // 300 media gives 217 and a 400 x 600 media gives 435, so 217 wins. If no
                    // media has dimensions, itemHeight stays 0 and the cell heights are left
                    // unchanged.
                    if (media.mediaWidth > 0 && media.mediaHeight > 0 && (itemHeight == 0 || media.mediaHeight * 1.0 / media.mediaWidth * itemWidth < itemHeight)) {
                        itemHeight = (int)(media.mediaHeight * 1.0 / media.mediaWidth * itemWidth);
                    }
                }
            }
            float playSize = 0;
            // The play badge is a sixth of the shorter side, so 290 x 217 gives about 36; a zero
            // height yields 0, and no badge bitmap is set.
            if (itemWidth > itemHeight) {
                playSize = (float) itemHeight / 6f;
            } else {
                playSize = (float) itemWidth / 6f;
            }
            int mediaIndex = 0;
            // Each child of the strip is a frame holding the image at index 0 and the video badge
            // at index 1; frames beyond the number of medias are hidden.
            for (int i = 0; i < summaryImagesLayout.getChildCount(); i++) {
                ViewGroup frameLayout = (ViewGroup) summaryImagesLayout.getChildAt(i);
                View view = frameLayout.getChildAt(0);
                ImageView videoLabel = (ImageView) frameLayout.getChildAt(1);
                if (view instanceof ImageView) {
                    if (mediaList.size() > mediaIndex) {
                        ImageView imageView = (ImageView) view;
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
                        if (isLandscape) {
                            // The single-media cell gets an explicit width, with its weight and
                            // left margin cleared, so LinearLayout keeps the computed size instead
                            // of stretching it.
                            params.width = itemWidth;
                            params.leftMargin = 0;
                            params.weight = 0;
                        } else {
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                        if (itemHeight > 0) {
                            params.height = itemHeight;
                        }
                        frameLayout.setLayoutParams(params);
                        if (playSize > 0) {
                            Bitmap playButton = BadgeRenderer.INSTANCE.createPlayButton(playSize);
                            videoLabel.setImageBitmap(playButton);
                        }
                        PostSectionEntity media = mediaList.get(mediaIndex);
                        String imagePath = null;
                        // A media with an image counts as a photo; otherwise its video preview is
                        // shown and the play badge is made visible.
                        boolean isPhoto = media.image != null;
                        if (isPhoto) {
                            imagePath = media.image;
                        } else {
                            imagePath = media.videoPreview;
                        }
                        // Only a path of exactly 32 characters is loaded at the cell size;
                        // anything else, including null, shows the grey placeholder.
                        if (imagePath != null && imagePath.length() == 32) {
                            loadImage(imageView, imagePath, itemWidth, itemHeight);
                        } else {
                            imageView.setImageResource(R.drawable.bg_empty_grey);
                        }
                        mediaIndex++;
                        view.setVisibility(View.VISIBLE);
                        videoLabel.setVisibility(isPhoto ? View.GONE : View.VISIBLE);
                    } else {
                        frameLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            summaryImagesLayout.setVisibility(View.GONE);
        }
        bindClick(R.id.avatar, "user");
        bindClick(R.id.user_name, "user");
    }
    /**
     * Joins the first three icon values with commas and splits them back into an array; split
     * drops trailing empty strings, so the final comma adds no extra entry.
     */
    private String[] getGameIcons(List<GameEntity> games){
        String gameIcons = "";
        for (int i = 0; i < games.size() && i < 3; i++) {
            gameIcons += games.get(i).icon + ",";
        }
        String[] iconUrls = gameIcons.split(",");

        return iconUrls;
    }
    /**
     * Compares the icon's y with the area below the action bar and tab bar, less 10 dp margins,
     * and returns true when the icon lies in the upper half. For screenHeight 1920, bars of 150
     * each and 10 dp = 30 px, the area is 1560 and its half is 780; y 800 gives 470, so the result
     * is true.
     */
    private boolean  shouldShowFolderAbove(int y) {
        boolean showAbove = true;
        int availableHeight =(int)(MyApplication.screenHeight - ((BaseActivity)context).getCustomActionBar().getHeight() - context.getResources().getDimensionPixelSize(R.dimen.tab_height) - 2*DensityUtil.INSTANCE.dpToPx(10));
        int gameLogoV = (int)(y - ((BaseActivity)context).getCustomActionBar().getHeight() - context.getResources().getDimensionPixelSize(R.dimen.tab_height)-DensityUtil.INSTANCE.dpToPx(10));

        // true when the game logo lies in the upper half of the available area
        if (availableHeight / 2 > gameLogoV) {
            showAbove = true;
        } else {
            showAbove = false;
        }

        return showAbove;
    }
    @Override
    public void onItemClick() {
        // Started for a result with the request code BaseActivity assigns to PostActivity, so the
        // hosting activity receives the outcome when the post screen finishes.
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("id", getPost().id);
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        ((BaseActivity)context).startActivityForResult(intent, BaseActivity.getRequestCode(PostActivity.class));
    }

    /**
     * Opens the post author's profile, passing the author's id and the activity's toString() as
     * the source.
     */
    public void onClickUser(View v) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("id", getPost().user.id);
        intent.putExtra(context.getString(R.string.source_activity), ((Activity) context).toString());
        context.startActivity(intent);
    }
}
