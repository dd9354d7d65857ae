/*
 * Runs the home feed list with a FeedAdapter that caches to feed.json in the app cache directory.
 * Each visible session is timed from onStart to onStop and logged to Flurry together with the
 * adapter's counters. Scrolling can show a one-time mask over the first game icon in view.
 * Broadcasts about posts either redraw or reload the feed. setupList must assign the adapter
 * before the onStop casts run, and the receiver it registers is released in onDestroy.
 */
package me.weltator.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.activity.HomeActivity;
import me.weltator.android.bean.FeedAttentEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.bean.type.UserJobAction;
import me.weltator.android.feed.FeedAdapter;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.RefreshListener;
import me.weltator.android.framework.OnListScrollListener;
import me.weltator.android.framework.OnRetryListener;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.DisplayUtil;
import me.weltator.android.util.TimeUtil;
import me.weltator.android.util.JobActionLoader;
import me.weltator.android.util.Precondition;
import me.weltator.android.view.mask.MaskBuilder;
import me.weltator.android.view.mask.MaskTarget;
import me.weltator.android.view.mask.MaskView;
import me.weltator.android.view.mask.OnClickInsideListener;

public class FeedListFragment extends BaseListFragment<PagedEntityAdapter> {
	/**
	 * Created in onStart and filled in onStop, so onStop relies on onStart having run first; each
	 * stop logs one event with four values.
	 */
	private Map<String, String> eventParams = null;
	private long startTime = 0;
	private long stopTime = 0;

	public FeedListFragment() {
		super(R.layout.f_feed_list, R.id.list_view, null, true);
	}

	@Override
	public void onStart() {
		super.onStart();

		eventParams = new HashMap<String, String>();
		startTime = System.currentTimeMillis();
	}

	@Override
	public void onStop() {
		super.onStop();

		stopTime = System.currentTimeMillis();

		// Watch time is the span between the onStart and onStop timestamps.
		eventParams.put(getString(R.string.game_watch_time), TimeUtil.formatDuration(startTime, stopTime));
		// These casts hold because setupList always assigns an anonymous FeedAdapter subclass to
		// adapter.
		eventParams.put(getString(R.string.discover_loadmore_count), ((FeedAdapter) adapter).getAddedCount()
				+ "");
		eventParams.put(getString(R.string.discover_browsed_count), adapter.getCount() + "");
		eventParams.put(getString(R.string.discover_refresh_count), ((FeedAdapter) adapter)
				.getProgressCount() + "");
		FlurryAgent.logEvent(getString(R.string.discover_tab_page), eventParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void setupList() {
		// Each scroll builds a new loader for the clickGame action with showGuideIfReady as its
		// precondition; the guideShown flag keeps repeated scrolls from showing the guide twice.
		setOnListScrollListener(new OnListScrollListener() {
			@Override
			public void onListScroll(AbsListView view) {
				JobActionLoader jobLoader = new JobActionLoader();
				jobLoader.setPrecondition(new Precondition() {
					@Override
					public boolean isSatisfied() {
						return showGuideIfReady();
					}
				});
				jobLoader.fetchJob(getActivity(), UserJobAction.clickGame);
			}
		});
		// The adapter must exist before super.setupList runs below and before the load call, which
		// passes this fragment as the listener.
		adapter = new FeedAdapter("feed", "feeds", getActivity()) {
			@Override
			protected String getCachePath() {
				return new File(FeedListFragment.this.getActivity().getCacheDir(), "feed.json").getAbsolutePath();
			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				Entity item = getEntity(position);
				switch (item.getEntityType()) {
				case Entity.ENTITY_TYPE_PLACEHOLDER:
					// this item fills the whole height of the list
					v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, FeedListFragment.this.listView.getHeight()));
					break;
				}
				return v;
			}
		};
		((FeedAdapter) adapter).showProgress = true;
		((FeedAdapter) adapter).load(this);
		super.setupList();
		setOnRetryListener(new OnRetryListener() {
			@Override
			public void onRetry() {
				((HomeActivity) getActivity()).setCurrentPage(0, true);
			}
		});

		// Registered on the activity here and unregistered in onDestroy; both calls must stay
		// paired.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("post_progress_updated");
		intentFilter.addAction("post_sent");
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
	}

	private MaskView guideMask;

	/**
	 * Set once the mask is built and never cleared here, so the guide appears at most once per
	 * fragment instance.
	 */
	private boolean guideShown = false;

	/**
	 * Shows the "see game" guide over the first visible game icon, once, when the list is idle.
	 */
	final synchronized boolean showGuideIfReady() {
		if (guideShown) {
			return false;
		}

		Log.d("debug", refreshView.getState() + " ----- state ----- ");
		HomeActivity activity = (HomeActivity) getActivity();
		// A non-zero offset on either side menu means a menu is at least partly open, so no guide
		// is shown then.
		boolean snapped = activity.getPrimaryMenuOffset() != 0 || activity.getSecondaryMenuOffset() != 0;
		if (snapped) {
			return false;
		}

		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getLastVisiblePosition();
		int[] location = new int[2];
		listView.getLocationOnScreen(location);
		// Limit is the top bar height plus twice 50dp in pixels; for example, a 144 px bar with
		// 50dp at 150 px gives 444.
		int topLimit = (int) (((HomeActivity) getActivity()).getTopBarHeight() + DensityUtil.INSTANCE.dpToPx(50.0F) * 2.0F);
		Log.d("debug", location[1] + " ------- top distance " + topLimit);
		if (location[1] <= topLimit) {
			Entity item = null;
			int targetPosition = -1;
			// Picks the first visible row that is an attent entry or a user game; the other rows
			// are skipped.
			for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
				item = (Entity) listView.getItemAtPosition(i);
				if (item != null && item.getEntityType() == Entity.ENTITY_TYPE_ATTENT
						|| item != null && item.getEntityType() == Entity.ENTITY_TYPE_USER_GAME) {
					targetPosition = i;
					break;
				}
			}
			if (targetPosition < 0) {
				return false;
			}
			// getChildAt counts only attached children, hence the offset from the first visible
			// position.
			View targetView = listView.getChildAt(targetPosition - firstVisiblePosition);
			if (targetView == null) {
				return false;
			}
			final View guideView = targetView.findViewById(R.id.game_icon);
			if (guideView == null) {
				return false;
			}

			int[] guideLocation = new int[2];
			guideView.getLocationOnScreen(guideLocation);
			Point p = DisplayUtil.getScreenSize(getActivity());
			// The icon's top must lie between 150dp and two thirds of the screen height; on a 1920
			// px screen the lower bound is y 1280.
			if (guideLocation[1] <= p.y * 2 / 3 && guideLocation[1] >= dp2px(150)) {
				// start guide
				if (refreshView.getState() != PullToRefreshBase.State.RESET) {
					return false;
				}
				Log.d("debug", refreshView.getTranslationY() + " ---- " + refreshView.getScrollY());
				if (getScrollState() != 0) {
					return false;
				}

				refreshView.setScrollY(-refreshView.getScrollY());
				// The list and the pager stay disabled while the mask is up and are enabled again
				// only by a tap inside it.
				listView.setEnabled(false);
				((HomeActivity) getActivity()).getViewPager().setEnabled(false);

				guideShown = true;

				MaskTarget target = new MaskTarget(guideView);
				Bitmap guideText = BitmapFactory.decodeResource(getResources(), R.drawable.guide_see_game);
				int paddingH = dp2px(40);
				int guideTextOffsetY = - dp2px(4) - paddingH - guideText.getWidth();
				int guideTextOffsetX = -10;

				MaskBuilder builder = new MaskBuilder(getActivity());
				guideMask = builder.
						setTarget(target).
						setPadding(paddingH).
					setGuideImage(guideText, guideTextOffsetY, guideTextOffsetX).
						hideButton().
					build();

				guideMask.setEnableIntercept(true);

				// The scan above admits only these two types, so a non-attent item is cast to
				// UserGameEntity.
				final UserGameEntity gEntity = (item instanceof FeedAttentEntity) ?
						((FeedAttentEntity) item).userGame : (UserGameEntity) item;

				// A tap inside the target opens the game screen with that game's id.
				guideMask.setOnClickInsideListener(new OnClickInsideListener() {
					@Override
					public void onClickInside() {
						Intent intent = new Intent(getActivity(), GameActivity.class);
						intent.putExtra("id", gEntity.game.id);
						listView.setEnabled(true);
						((HomeActivity)getActivity()).getViewPager().setEnabled(true);
						startActivity(intent);
					}
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * A progress update only redraws the rows; post_sent reloads the feed with no listener and
	 * asks the home activity to show the games in the gameIds extra.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("post_progress_updated")) {
				adapter.notifyDataSetChanged();
			} else if (intent.getAction().equals("post_sent")) {
				adapter.load((RefreshListener) null);
				((HomeActivity) getActivity()).showUserGames(intent.getStringExtra("gameIds"),
						getString(R.string.prompt_post_game_list));
			}
		}
	};

}
