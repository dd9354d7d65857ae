/*
 * Shows one game's details, fetched from the server by the "id" extra. onCreate binds the views
 * and the download button, then calls loadGame, which requests "game/get". Its success callback
 * stores the GameEntity in the game field, which the button and photo clicks read later, and fills
 * the header, a row of photos, rows in the R.id.meta table and the description. Category lists
 * become rows of clickable names built by addCategoryRow, and other lists are joined into text by
 * joinCategoryNames. The download button either launches the installed game or opens the market
 * page for its package.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.CategoryEntity;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ConfigManager;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.util.ToastUtil;
import org.apache.commons.lang3.StringUtils;

public class GameDetailActivity extends BaseActivity {

	@Override
	protected int getMenuId() {
		return 0; // no menu
	}

	@Override
	protected int getLayoutId() {
		return R.layout.a_game_detail;
	}

	private String gameId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		gameId = getIntent().getStringExtra("id");
		super.onCreate(savedInstanceState);
		getCustomActionBar().setTitle(getString(R.string.actionbar_game_detail));

		iconView       = (ImageView) findViewById(R.id.img_game_info_icon);
		nameView       = (TextView)  findViewById(R.id.txt_game_info_name);
		englishNameView = (TextView)  findViewById(R.id.txt_game_info_ename);
		ratingBar      = (RatingBar) findViewById(R.id.rating_game_info);
		downloadButton = (TextView)          findViewById(R.id.download_btn);
		photosLayout   = (LinearLayout)      findViewById(R.id.layout_game_detail_photos);
		photoScrollView= (HorizontalScrollView) findViewById(R.id.photo_scrollview);
		descView 	   = (TextView)  findViewById(R.id.txt_game_detail_long_desc);
        scoreView      = (TextView) findViewById(R.id.game_score);

		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // game is assigned only in loadGame's success callback, so this handler depends on
	            // the game having loaded.
	            String packageName = game.packageName;
	            // A game with no package name makes the click do nothing.
	            if (packageName != null) {
	                if (LocalGameManager.isInstalled(packageName)) {
	                    Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
	                    // getLaunchIntentForPackage returns null when the package has no
	                    // launchable activity, and in that case nothing starts.
	                    if (launch == null) return;
	                    launch.putExtra(getString(R.string.source_activity), GameDetailActivity.this.toString());
	                    startActivity(launch); // 启动游戏
	                }
	                else {
	                    // A game that is not installed opens its market: details page for the
	                    // package through ACTION_VIEW.
	                    Intent i = new Intent(Intent.ACTION_VIEW);
	                    i.putExtra(getString(R.string.source_activity), GameDetailActivity.this.toString());
	                    i.setData(Uri.parse("market://details?id=" + packageName));
	                    startActivity(i);
	                }
	            }
			}
		});

		loadGame();
	}

    GameEntity game;
	ImageView iconView;
	LinearLayout photosLayout;
	TextView nameView;
	TextView downloadButton;
	RatingBar ratingBar;
    TextView scoreView;
    TextView englishNameView;
	TextView descView;
	HorizontalScrollView photoScrollView;
	
	private void loadGame() {
		// Both callback branches below call hideLoading, so the indicator is cleared on success
		// and on error.
		showLoading();
		ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onSuccess(DataMap response) {
				hideLoading();
				game = new GameEntity(response.getSubMap("game"));

                String packageName = game.packageName;
                // A blank package hides the button. Otherwise the button is shown, and only an
                // installed game swaps its icon and text to the launch variant.
                if (StringUtils.isBlank(packageName)) {
                	hideView(downloadButton);
                }
                else {
                	showView(downloadButton);

                    // 如果是本地安装游戏
                    if (LocalGameManager.isInstalled(packageName)) {
                        Drawable launch = getResources().getDrawable(R.drawable.btn_launch_game);
                        downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, launch, null, null);
                        downloadButton.setText(getString(R.string.game_operate));
                    }
                }
                ImageLoader.INSTANCE.displayImage(game.icon, iconView);
				nameView.setText(game.name);
                scoreView.setText(String.valueOf(game.ratingValue));
				// An empty English name hides its view instead of showing blank text.
				if (StringUtils.isEmpty(game.ename)) {
					hideView(englishNameView);
				} else {
					englishNameView.setText(game.ename);
				}
				ratingBar.setRating(game.rating);
				// 图片
				if (game.images != null && game.images.size() > 0){
					// One image view is inflated for each image id, with attachToRoot false, and
					// then added to photosLayout by hand.
					for (final String imageId : game.images) {
						final ImageView imageView =(ImageView) getLayoutInflater().inflate(R.layout.view_image_for_game_photo, photosLayout, false);
		                photosLayout.addView(imageView);
		                ImageLoader.INSTANCE.displayImage(imageId, imageView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {}
							@Override
							public void onLoadingCancelled(String imageUri, View view) {}
							@Override
							public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {}
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// 设置高度
								int height = getScreenSize().y * 81 / 256;
								setViewHeight(imageView, height);
								// 然后再设置宽度
								setViewWidth(imageView, height * loadedImage.getWidth() / loadedImage.getHeight());
							}
		                }, null);
		                imageView.setOnClickListener(new View.OnClickListener() {
		    				@Override
		    				public void onClick(View v) {
		    		    		// The drawable and start index are passed through static setters
		    		    		// before the preview starts. indexOf returns the first match, so a
		    		    		// duplicated id always opens at its first position.
		    		    		PreviewImagesActivity.setPendingDrawable(imageView.getDrawable());
		    		    		PreviewImagesActivity.setInitialPosition(game.images.indexOf(imageId));
		    					Intent intent = new Intent(getContext(), PreviewImagesActivity.class);
		    					intent.putStringArrayListExtra("imageIds", game.images);
							    intent.putExtra(getString(R.string.source_activity), GameDetailActivity.this.toString());
		    					startActivity(intent);
		    				}
		    			});
					}
				} else
					hideView(photoScrollView);

                // 别名
                if (!StringUtils.isBlank(game.alias))
                    addMetaRow(getString(R.string.game_alias), game.alias);

                // joinCategoryNames serves here only as a non-empty test. The sort that follows
                // reorders game.platforms in place.
                if (!StringUtils.isBlank(joinCategoryNames(game.platforms))) {
                    List<CategoryEntity> categoryEntityList = game.platforms;
                    sortByWeight(categoryEntityList);
                    addCategoryRow(getString(R.string.game_platforms), categoryEntityList);
                }

                // Genres keep the server's order, because only platforms are sorted by weight.
                if (!StringUtils.isBlank(joinCategoryNames(game.genres)))
                    addCategoryRow(getString(R.string.game_categorys), game.genres);
				// 游戏人数
				if (!StringUtils.isBlank(joinCategoryNames(game.playerNumbers)))
					addMetaRow(getString(R.string.game_playerNumbers), joinCategoryNames(game.playerNumbers));
				// 题材
                if (!StringUtils.isBlank(joinCategoryNames(game.themes)))
                    addMetaRow(getString(R.string.game_themes), joinCategoryNames(game.themes));
                if (!StringUtils.isBlank(joinCategoryNames(game.viewPorts)))
                    addMetaRow(getString(R.string.game_viewPorts), joinCategoryNames(game.viewPorts));
                // Developer and website get rows only when they are not blank. The website row is
                // the only one that turns URLs into links.
                if (!StringUtils.isBlank(game.developer))
                    addMetaRow(getString(R.string.game_developer), game.developer);
                if (!StringUtils.isBlank(game.website))
                    addLinkableMetaRow(getString(R.string.game_website), game.website, true);

				// desc
				if (!StringUtils.isBlank(game.descLong))
					descView.setText(game.descLong);
				else
					descView.setText(game.desc);
			}

			@Override
			public void onError(Meta meta) {
				hideLoading();
				ToastUtil.show(GameDetailActivity.this, getString(R.string.net_error));
			}
		};

		// The request is sent only after the callback is fully built, and that callback runs every
		// UI update for the loaded game.
		ApiClient.requestWithCallback(
				"game/get", 
				ApiClient.newParams().addParam("gameId", gameId), 
				callback);
	}
	
	/**
	 * The list must be non-null because the loop walks it directly. An empty list returns "".
	 */
	String joinCategoryNames(List<CategoryEntity> categorys) {
		String result = "";
		for (CategoryEntity entity: categorys) {
			result += entity.name + " / ";
		}
		// Each name is followed by " / ", and only the last two characters are cut off, so a
		// trailing space remains: ["PC","PS4"] becomes "PC / PS4 / " (11 chars) and then "PC / PS4
		// ".
		result = result.length() > 0 ? result.substring(0, result.length()-2) : result;
		return result;		
	}
	
	private void addMetaRow(String title, String value) {
		addLinkableMetaRow(title, value, false);
	}
	
	private void addLinkableMetaRow(String title, String value, boolean linkable) {
		// Empty values add no row, so the table holds only fields that have content.
		if (StringUtils.isEmpty(value)) 
			return;
		
		TableLayout meta = (TableLayout) findViewById(R.id.meta);
		View row = getLayoutInflater().inflate(R.layout.v_game_detail_row, meta, false);
		((TextView)row.findViewById(R.id.title)).setText(title);
		TextView valueView = (TextView)row.findViewById(R.id.value);
		if (linkable) {
			// The mask is set before setText, because TextView applies auto-linking when the text
			// is set.
			valueView.setAutoLinkMask(Linkify.WEB_URLS);
		}
		valueView.setText(value);
		meta.addView(row);
	}

	@Override
	public String toString() {
		return getString(R.string.game_detail_activity);
	}

    private void addCategoryRow(String title, final List<CategoryEntity> categorys) {
        // An empty list adds no row at all.
        if (categorys.size() == 0)
            return;
        TableLayout meta = (TableLayout) findViewById(R.id.meta);
        View row = getLayoutInflater().inflate(R.layout.v_game_detail_row, meta, false);
        ((TextView)row.findViewById(R.id.title)).setText(title);
        TextView valueView = (TextView)row.findViewById(R.id.value);
        // Category rows hide the plain value view and show platforms_layout, which holds the
        // clickable names.
        valueView.setVisibility(View.GONE);
        TextView platformView = (TextView) row.findViewById(R.id.platforms_layout);
        platformView.setVisibility(View.VISIBLE);
        if (categorys!= null) {
            // set data
            List<GameDetailSpanInfo> spanInfoList = new ArrayList<GameDetailSpanInfo>();
            // postion is each name's start offset in the joined text. Every name is followed by
            // one space, so the offset grows by length + 1: "PC" covers 0..2, and "PS4" starts at
            // 3. Offsets use the raw name length, while the displayed text uses
            // processCategoryName.
            int postion = 0;
            CharSequence displayString = "";
            for (int i = 0; i < categorys.size(); i++) {
                final CategoryEntity entity = categorys.get(i);
                final GameDetailSpanInfo spanInfo = new GameDetailSpanInfo(this);
                spanInfo.position = postion;
                spanInfo.text = entity.name;
                // Each span opens CategoryActivity with that category's id and name.
                // updateDrawState turns off underlining, so the links look like plain text.
                spanInfo.span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(getContext(), CategoryActivity.class);
                        intent.putExtra(getString(R.string.source_activity), GameDetailActivity.this.toString());
                        intent.putExtra("id", entity.id);
                        intent.putExtra("tag", entity.name);
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                };

                displayString = TextUtils.concat(TextUtils.concat(displayString, ConfigManager.INSTANCE.processCategoryName(spanInfo.text)), " ");
                // 解析下一个entity
                postion += spanInfo.text.length() + 1;
                spanInfoList.add(spanInfo);
            }

            SpannableString spannableString = new SpannableString(displayString);
            for (GameDetailSpanInfo spanInfo : spanInfoList) {
                // Each span covers just the name, without the space that follows it.
                spannableString.setSpan(spanInfo.span, spanInfo.position, spanInfo.position+ spanInfo.text.length(), 0);
            }
            platformView.setText(spannableString);
            // LinkMovementMethod is what routes touches to the ClickableSpans; without it, taps on
            // the names do nothing.
            platformView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        meta.addView(row);
    }

    private void sortByWeight(List<CategoryEntity> categoryEntityList) {
        // Sorts by descending weight; weights 1, 5, 3 become 5, 3, 1. Collections.sort is stable,
        // so entries with equal weights keep their server order.
        Collections.sort(categoryEntityList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByWeight((CategoryEntity) o1, (CategoryEntity)o2);
            }

            public int compareByWeight(CategoryEntity entity1, CategoryEntity entity2) {
                // Returns -1 when the first entity is heavier, which puts heavier entries first.
                return entity1.weight > entity2.weight ? -1 : entity1.weight == entity2.weight ? 0 : 1;
            }
        });
    }
}
