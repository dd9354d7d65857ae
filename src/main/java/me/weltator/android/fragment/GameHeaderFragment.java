/*
 * Fills the header of the game screen: rating, launch or download icon and a three-way status
 * selector. initViews wires the views, gives the groups and attentLayout one shared
 * ShaftTouchListener, and records group and icon sizes on each layout pass. It also hands the
 * header views to the activity for fading and requests the attentGame guide. bindGame later fills
 * the values and snaps the selector to the entity's type, so it must run after initViews. Tapping
 * the group of the current status moves the header pager to page 1.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.bean.type.UserJobAction;
import me.weltator.android.framework.BaseFragment;
import me.weltator.android.util.JobActionLoader;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.util.Precondition;
import me.weltator.android.view.mask.MaskBuilder;
import me.weltator.android.view.mask.MaskView;
import me.weltator.android.view.mask.PointTarget;
import org.apache.commons.lang3.StringUtils;

/**
 * Lint's ValidFragment check is suppressed because the fragment takes its GameActivity through a
 * non-default constructor.
 */
@SuppressLint("ValidFragment")
public class GameHeaderFragment extends BaseFragment implements View.OnClickListener {

	UserGameEntity gameEntity;
	ImageView downloadIcon, statusSelectedIcon;
	FrameLayout wannaGroup, ongoingGroup, playedGroup, statusSelectLayout;
	ViewGroup[] statusGroups;
	private FrameLayout attentLayout;
	private TextView ratingNumber, commentCount;
	private RatingBar ratingBar;
	private List<View> headViews;
	private View separator;

	GameActivity gameActivity;
	public GameHeaderFragment(GameActivity gameActivity) {
		super(R.layout.f_game_header_info);
		this.gameActivity = gameActivity;
	}

	public List<View> getHeadViews() {
		return headViews;
	}

	// sizes measured on layout, needed to place the guide mask
	int wannaHeight = 0,
			ongoingHeight = 0,
			playedHeight = 0,
			wannaWidth = 0,
			iconWidth = 0;
	MaskView guideMask;
	/** Cleared by the host so the next snap does not open the rating screen; each snap sets it again. */
	public boolean attended = true;
	/**
	 * Created in initViews; bindGame and onClick call snapTo on it, so both need initViews to have
	 * run.
	 */
	public ShaftTouchListener statusTouchListener;

	/**
	 * Shows the "attent game" guide shortly afterwards, once all status groups have been measured.
	 */
	public boolean showGuideDelayed() {
		// Returns true at once, before the delayed check runs, so the precondition counts as met
		// even if the runnable later gives up without building a mask.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int[] iconLocation = new int[2];
				downloadIcon.getLocationOnScreen(iconLocation);
				// Bails out while the icon is not yet placed on screen with positive coordinates.
				if (iconLocation[0] <= 0 || iconLocation[1] <= 0) {
					return;
				}
				if (wannaHeight <= 0 || ongoingHeight <= 0 || playedHeight <= 0) {
					return;
				}
				if (wannaWidth <= 0 || iconWidth <= 0) {
					return;
				}

				int offset = dp2px(4);
				// The point is the icon's right edge, 4dp above its top.
				PointTarget target = new PointTarget(iconLocation[0] + iconWidth, iconLocation[1] - offset);

				Bitmap guideText = BitmapFactory.decodeResource(getResources(), R.drawable.guide_attent_game);
				int guideTextOffsetY = - guideText.getWidth();
				int paddingH = dp2px(80);
				int guideTextOffsetX = paddingH + offset * 2;
				// Mask height is the three group heights plus 8dp; groups of 120 px each with 4dp
				// at 6 px give 372.
				MaskBuilder builder = new MaskBuilder(gameActivity, true).
						setTarget(target).
						setSize(dp2px(200), wannaHeight + ongoingHeight + playedHeight + offset * 2).
				setGuideImage(guideText, guideTextOffsetY, guideTextOffsetX).
						setButtonPosition(guideTextOffsetY + dp2px(60),
								guideText.getHeight() + paddingH + dp2px(44));
				guideMask = builder.build();
			}
		}, 200);
		return true;

	}

	public void bindGame(UserGameEntity gEntity) {
		this.gameEntity = gEntity;

        // Types 0, 1 and 2 snap to the same index; type 3 and any other value snap to 0.
        switch (gEntity.type){
            case 0 :
                statusTouchListener.snapTo(0);
                break;
            case 1 :
                statusTouchListener.snapTo(1);
                break;
            case 2 :
                statusTouchListener.snapTo(2);
                break;
            case 3 :
                statusTouchListener.snapTo(0);
                break;
            default:
                statusTouchListener.snapTo(0);
                break;
        }

		String pkgName = gameEntity.game.packageName;
		if (StringUtils.isBlank(pkgName)) {
			hideView(findView(R.id.img_game_info_download_icon));
		} else {
			showView(findView(R.id.img_game_info_download_icon));
			if (LocalGameManager.isInstalled(pkgName)) {
				downloadIcon.setImageResource(R.drawable.icon_launch);
			} else {
				downloadIcon.setImageResource(R.drawable.icon_download);
			}
		}

		// A zero user count or zero rating shows "--"; otherwise values of 10 or more drop the
		// fraction (10.0 shows "10") and smaller ones keep it (8.5 shows "8.5").
		if (gEntity.game.userCount == 0 || gEntity.game.ratingValue == 0) {
			ratingNumber.setText("--");
			commentCount.setText(getString(R.string.no_people_rating));
		} else {
			if (gEntity.game.ratingValue >= 10) {
				ratingNumber.setText((int) gEntity.game.ratingValue + "");
			} else {
				ratingNumber.setText(gEntity.game.ratingValue + "");
			}
			commentCount.setText(getString(R.string.attend_rating_people_count, gEntity.game.ratedUserCount));
		}
		// The stars use game.rating, a different field from the ratingValue shown as the number.
		ratingBar.setRating(gameEntity.game.rating);
		showViewById(R.id.game_rating_layout);
	}

	@Override
	protected void initViews() {

		ratingBar = (RatingBar) findView(R.id.rating_game_info);
		downloadIcon = (ImageView) findView(R.id.img_game_info_download_icon);

		separator = findView(R.id.seperator);
		ratingNumber = (TextView) findView(R.id.txt_game_info_rating_number);
		commentCount = (TextView) findView(R.id.txt_game_info_comment_count);
		attentLayout = (FrameLayout) findView(R.id.layout_game_info_attent);
		statusSelectedIcon = (ImageView) findView(R.id.img_game_status_selected);
		wannaGroup = (FrameLayout) findView(R.id.layout_game_info_wanna_group);
		ongoingGroup = (FrameLayout) findView(R.id.layout_game_info_ongoing_group);
		playedGroup = (FrameLayout) findView(R.id.layout_game_info_played_group);

		statusSelectLayout = (FrameLayout) findView(R.id.layout_select_game_status);


		// Listed as wanna, ongoing, played, matching the indexes 0, 1, 2 that onClick snaps to for
		// each group.
		statusGroups = new ViewGroup[]{ wannaGroup, ongoingGroup, playedGroup };
		statusTouchListener = new ShaftTouchListener(this);
		wannaGroup.setOnTouchListener(statusTouchListener);
		ongoingGroup.setOnTouchListener(statusTouchListener);
		playedGroup.setOnTouchListener(statusTouchListener);
		attentLayout.setOnTouchListener(statusTouchListener);

		wannaGroup.setOnClickListener(this);
		ongoingGroup.setOnClickListener(this);
		playedGroup.setOnClickListener(this);

		downloadIcon.setOnClickListener(this);

		wannaGroup.setOnClickListener(this);
		ongoingGroup.setOnClickListener(this);
		playedGroup.setOnClickListener(this);

		// These listeners are never removed, so the sizes track the latest layout; the guide
		// runnable only proceeds once all of them are positive.
		ViewTreeObserver wannaGroupObserver = wannaGroup.getViewTreeObserver();
		if (wannaGroupObserver.isAlive()) {
			wannaGroupObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					wannaHeight = wannaGroup.getHeight();
					wannaWidth = wannaGroup.getWidth();

				}
			});
		}
		ViewTreeObserver ongoingGroupObserver = ongoingGroup.getViewTreeObserver();
		if (ongoingGroupObserver.isAlive()) {
			ongoingGroupObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ongoingHeight = ongoingGroup.getHeight();

				}
			});
		}
		ViewTreeObserver playedGroupObserver = playedGroup.getViewTreeObserver();
		if (playedGroupObserver.isAlive()) {
			playedGroupObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					playedHeight = playedGroup.getHeight();

				}
			});
		}
		ViewTreeObserver iconObserver = downloadIcon.getViewTreeObserver();
		if (iconObserver.isAlive()) {
			iconObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					iconWidth = downloadIcon.getWidth();

				}
			});
		}

		headViews = new ArrayList<View>();
		headViews.add(ratingBar);
		headViews.add(downloadIcon);
		headViews.add(ratingNumber);
		headViews.add(commentCount);
		headViews.add(attentLayout);
		headViews.add(separator);
		gameActivity.addFadeViews(headViews);

		// All six views go to addFadeViews first; after these removals headViews holds the rating
		// number, comment count, attent layout and separator.
		headViews.remove(0);
		headViews.remove(0);

		// Requests the attentGame job with showGuideDelayed as its precondition.
		JobActionLoader jobLoader = new JobActionLoader();
		jobLoader.setPrecondition(new Precondition() {
			@Override
			public boolean isSatisfied() {
				return showGuideDelayed();
			}
		});
		jobLoader.fetchJob(getActivity(), UserJobAction.attentGame);
	}

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_game_info_download_icon:
			// An installed game is launched through its launch intent, or nothing happens if there
			// is none; otherwise the market details page opens for the package.
			if(null != gameEntity){
				String pkgName = gameEntity.game.packageName;
				if (null != pkgName) {
                    if (LocalGameManager.isInstalled(pkgName)) {
                        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(pkgName);
                        if (intent == null) return;
                        intent.putExtra(getActivity().getString(R.string.source_activity), getActivity().toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + pkgName));
                        intent.putExtra(getActivity().getString(R.string.source_activity), getActivity().toString());
                        startActivity(intent);
                    }
				}
			}
			break;
		// For each group, tapping it when it is already the game's status pages the header to item
		// 1; the selector always snaps to that group's index.
		case R.id.layout_game_info_wanna_group:
			if (null != gameEntity) {
				if (gameEntity.type == 0) {
					ViewPager headPager = (ViewPager) gameActivity.headLayout
						.findViewById(R.id.viewpager_game_info_head);

					headPager.setCurrentItem(1, true);
				}
				statusTouchListener.snapTo(0);
			}
			break;
		case R.id.layout_game_info_ongoing_group:
			if (null != gameEntity) {
				if (1 == gameEntity.type) {
					ViewPager headPager = (ViewPager) gameActivity.headLayout
						.findViewById(R.id.viewpager_game_info_head);

					headPager.setCurrentItem(1, true);
				}
				statusTouchListener.snapTo(1);
			}
			break;
		case R.id.layout_game_info_played_group:
			if (null != gameEntity) {
				if (2 == gameEntity.type) {
					ViewPager headPager = (ViewPager) gameActivity.headLayout
						.findViewById(R.id.viewpager_game_info_head);

					headPager.setCurrentItem(1, true);
				}
				statusTouchListener.snapTo(2);
			}
			break;
		default:
			break;
		}
	}
}
