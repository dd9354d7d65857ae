/*
 * Main screen of the app: a three-page tab pager (feed, recommended people, the user's games), an
 * arc-menu overlay for quick posts, a message badge in the action bar and a more-actions popup.
 * onCreate starts the config and user requests, registers a broadcast receiver, builds the arc
 * menu and starts the game-suggestion check; onResume refreshes the badges and the bind prompt
 * each time the screen returns. Game recording runs through launchGame or recordGame, then onStart
 * and onRecordFinished, then onActivityResult request codes 2, 3 and 4, all sharing currentGame,
 * screenRecorder.outputPath and recordStopPending. Per-user flags live in the
 * "weltator_preference" preferences under keys that start with the user id.
 */
package me.weltator.android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loveplusplus.update.DownloadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.bean.ConfigEntity;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.bean.type.UserGameType;
import me.weltator.android.dialog.ActionListener;
import me.weltator.android.dialog.ConfirmDialog;
import me.weltator.android.dialog.ConfirmDialogBuilder;
import me.weltator.android.fragment.FeedListFragment;
import me.weltator.android.fragment.MyGamesFragment;
import me.weltator.android.fragment.RecommendPersonFragment;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.framework.TabPagerActivity;
import me.weltator.android.header.DoubanLoginDialog;
import me.weltator.android.header.DoubleBackExit;
import me.weltator.android.header.ExitListener;
import me.weltator.android.header.HandlerCallback;
import me.weltator.android.header.LoginCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.service2.ScreenRecorder;
import me.weltator.android.service2.ServiceMarker;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.storage.UserPrefs;
import me.weltator.android.util.AppContextHolder;
import me.weltator.android.util.AppInitializer;
import me.weltator.android.util.BadgeRenderer;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.GameListCallback;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.util.NetworkHelper;
import me.weltator.android.util.StringUtil;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.view.ActionBar;
import me.weltator.android.view.ArcMenu;
import org.apache.commons.lang3.StringUtils;

public class HomeActivity extends TabPagerActivity implements ServiceMarker {

	/**
	 * Replaced in onRestoreInstanceState; its outputPath names the file of the current screen
	 * recording and is read by onStart, onRecordFinished and the request-code-2 result.
	 */
	ScreenRecorder screenRecorder;
	/**
	 * The listener calls HomeActivity.super.onBackPressed to reach the framework behaviour
	 * directly; calling this class's onBackPressed would route back into backExit again.
	 */
	DoubleBackExit backExit = new DoubleBackExit().setExitListener(new ExitListener() {
		@Override
		public void onExit() {
			HomeActivity.super.onBackPressed();
		}
	});
	
	/**
	 * Game being recorded, set by launchGame and recordGame; it is saved across instance state,
	 * and its name goes to EditVideoActivity as game_name.
	 */
	GameEntity currentGame;
			
	/**
	 * Output file handed to the camera intent by recordGame; the request-code-3 result does not
	 * read it and looks up the newest MediaStore video instead.
	 */
	String pendingVideoPath;
	/**
	 * Set by launchGame and cleared by the next onStop, so stopForActivity runs once per launch.
	 */
	boolean launchedGame;
	/**
	 * Set in onStart before the delayed recorder check and cleared by onRecordFinished; the
	 * 3-second fallback forces finishing only while it is still true.
	 */
	boolean recordStopPending;
	
	/**
	 * Unread count from the last message/count reply, drawn as a badge by updateMessageIcon.
	 */
	int messageCount;
	
	UserEntity currentUser; 
	
    private BroadcastReceiver receiver;
    ArcMenu arcMenu;
    
    /**
     * Sent to EditVideoActivity as the rotate extra by onRecordFinished.
     */
    int rotation;
    /**
     * When non-null, onStart asks the user to install the package at this Uri.
     */
    Uri apkUri;
    /**
     * Blocking progress dialog (max 100, not cancelable), created when the forced update is
     * accepted in loadConfig.
     */
    ProgressDialog downloadDialog;
    
    /**
     * The receiver must be registered here because onDestroy unregisters it without a check;
     * screenRecorder is created before setupArcMenu and checkBindAndLoad, and setupArcMenu needs
     * the fragments list already filled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getCustomActionBar().setTitle("");
        
        // Both calls only start asynchronous requests, so nothing later in onCreate can rely on
        // currentUser being set.
        loadConfig();
        loadUser();
        
        // Covers download progress and completion, post upload errors, screen recorder start and
        // stop, and message notifications; HomeBroadcastReceiver does the handling.
        receiver = new HomeBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("downlaod_apk_progress_updated");
        filter.addAction("downlaod_apk_completed");
        filter.addAction("upload_post_video_error");
        filter.addAction("upload_post_image_error");
        filter.addAction("me.weltator.screenrecorder.action.started");
        filter.addAction("me.weltator.screenrecorder.action.stopped");
        filter.addAction("notify_message");
        registerReceiver(receiver, filter);
        
        // Tells other components that the home screen has been entered.
        sendBroadcast(new Intent("did_enter_home"));
        screenRecorder = new ScreenRecorder(this, this);
        setupArcMenu();
        setupEmpty();
        // Runs either the one-time douban game check or the local game comparison; see
        // checkBindAndLoad.
        checkBindAndLoad();
        AppInitializer.INSTANCE.init();
        
        //test for json2Object    
        com.alibaba.fastjson.JSONObject json2Obejct = new com.alibaba.fastjson.JSONObject() ;
      
        json2Obejct.put("name","demo_user");
        
        List<String> friendlist = new ArrayList<String>();
        friendlist.add("alpha");
        friendlist.add("beta");
        json2Obejct.put("friendlist", friendlist);
        com.alibaba.fastjson.JSONArray friendjsonarray = new com.alibaba.fastjson.JSONArray();
        
        friendjsonarray.add("alpha");
        friendjsonarray.add("beta");
        json2Obejct.put("friendjsonarray", friendjsonarray);
        json2Obejct.put("friendjsonList", friendjsonarray);
        
        System.out.println(json2Obejct);
        
    }
    
    /**
     * Runs on every return to this screen, so the message badge, feed badge and bind prompt pick
     * up changes made in other activities.
     */
    @Override
    protected void onResume() {
    	super.onResume();
		loadMessageCount();
		loadFeedCount();
		checkBindMessage();
    }
    
    /**
     * Adds a full-screen overlay to the window's decor view with three quick-post items (text,
     * image, video). Each fragment gets the menu's control layout, so every entry in fragments
     * must be a BaseListFragment or the cast throws.
     */
    private void setupArcMenu() {
    	arcMenu = new ArcMenu(getContext());
    	final View maskLayout = arcMenu.getMaskLayout();
    	for (int i = 0; i < fragments.size(); i++) {
    		((BaseListFragment) fragments.get(i)).setControlLayout(arcMenu.getControlLayout());
		}
		((ViewGroup) getWindow().getDecorView()).addView(arcMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView postText = new ImageView(this);
        postText.setImageResource(R.drawable.btn_quick_post_text);
        arcMenu.addItem(postText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Hides the mask before starting the activity; the image and video items do the
            	// same.
            	maskLayout.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(HomeActivity.this, NewPostActivity.class);
                intent.putExtra("quickPost", true);
                intent.putExtra("text", true);
                intent.putExtra(getString(R.string.source_activity), HomeActivity.this.toString());
                startActivity(intent);
            }
        });
        ImageView postImage = new ImageView(this);
        postImage.setImageResource(R.drawable.btn_quick_post_image);
        arcMenu.addItem(postImage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	maskLayout.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(HomeActivity.this, PhotoAlbumActivity.class);
                intent.putExtra("quickPost", true);
                intent.putExtra(getString(R.string.source_activity), HomeActivity.this.toString());
                startActivity(intent);
            }
        });
        ImageView postVideo = new ImageView(this);
        postVideo.setImageResource(R.drawable.btn_quick_post_video);
        arcMenu.addItem(postVideo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	maskLayout.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(HomeActivity.this, VideoAlbumActivity.class);
                intent.putExtra("quickPost", true);
                intent.putExtra(getString(R.string.source_activity), HomeActivity.this.toString());
                startActivity(intent);
            }
        });
        
        // stored per user: 0 hides the menu, 2 shows it, anything else resets it
        SharedPreferences prefs = getSharedPreferences("weltator_preference", MODE_PRIVATE);
        // The key is the user id plus a fixed suffix, so each account keeps its own menu state;
        // the default 1 means a user with nothing stored gets a reset menu.
        int showState = prefs.getInt(TicketStore.getUserId(this) + "show_post_arcmenu_location", 1);
        
        if (showState == 0) {
        	arcMenu.hideMenu();
        } else if (showState == 2) {
        	arcMenu.showMenu();
        } else {
        	arcMenu.resetMenu();
        }
        
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
    }
    
    @Override
    protected boolean createMenu(ActionBar actionBar) {
    	// The base class builds the menu first; the logo and home flags are then applied on top of
    	// it.
    	boolean result = super.createMenu(actionBar);
    	actionBar.setIcon(R.drawable.logo_icon);
    	actionBar.setDisplayHomeAsUpEnabled(false);
    	actionBar.setDisplayShowHomeEnabled(true);
    	return result;
    } 
    
    @Override
    public boolean prepareMenu(ActionBar actionBar) {
    	// Redraws the badge before the base class prepares the menu; loadMessageCount reaches this
    	// path through supportInvalidateOptionsMenu.
    	updateMessageIcon();
    	super.prepareMenu(actionBar);
    	return true;
    }
    
    @Override
    public void onBackPressed() {
    	// DoubleBackExit decides whether this press exits; when it does, the listener set on
    	// backExit performs the real back action.
    	backExit.handleBackPress(this);
    }
    
    final void loadMessageCount() {
    	ApiClient.requestWithCallback("message/count", ApiClient.newParams(), new ResponseCallback() {
			@Override
			public void onSuccess(DataMap data) {
				// Stores the count, then invalidates the options menu so prepareMenu redraws the
				// badge.
				HomeActivity.this.messageCount = data.getInt("count");
				supportInvalidateOptionsMenu();
			}
			@Override
			public void onError(Meta meta) {
			}
		});
    }

    private void loadFeedCount(){
    	ApiClient.requestWithCallback("feed/count",ApiClient.newParams(),new ResponseCallback(){
    	
    		@Override
    		public void onSuccess(DataMap data) {
    			// The count drives the badge image next to the tabs; errors leave the previous
    			// badge in place.
    			int count = data.getInt("count");
    			updateActionStatus(count);

    		}

    		@Override
    		public void onError(Meta meta) {
    			
    		}
    	});
    }

    /**
     * Zero clears the image; any other count gets a badge bitmap whose size comes from 8.4dp
     * converted to pixels, e.g. about 25px at density 3.
     */
    public void updateActionStatus(int count){
    	ImageView imageView = (ImageView)findViewById(R.id.new_action_status);
    	if (count == 0) {
			imageView.setImageBitmap(null);
		} else {
			imageView.setImageBitmap(BadgeRenderer.INSTANCE.createBadge(count, DensityUtil.INSTANCE.dpToPx(8.4f)));
		}
    }
    
    void updateMessageIcon() {
    	// viewFinder is null until the action bar menu exists, and then nothing is drawn.
    	if (viewFinder != null) {
    		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_notification);
    		TextView titleView = (TextView) viewFinder.findItemView(R.id.message);
    		// The decoded bitmap is recycled once the badged copy is made; if drawBadge returns
    		// null, the plain resource drawable is used instead.
    		if (messageCount != 0) {
    			Bitmap badged = BadgeRenderer.INSTANCE.drawBadge(bitmap, messageCount);
    			bitmap.recycle();
        		if (badged == null) {
        			titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionbar_notification), null, null, null);
        		} else {
        			titleView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), badged), null, null, null);
        		}
    		} else {
    			titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.actionbar_notification), null, null, null);
    		}
    	}
    }

	/* handle tab layout and view pager start */
	
	@Override
	protected int getLayoutId() {
		return R.layout.a_home;
	}

	@Override
	protected int[] getTabIds() {
		// Three tab ids, index-aligned with getIndicatorIds and with the fragments added in
		// initFragments.
		return new int[] {
				R.id.tab1,
				R.id.tab2,
				R.id.tab3
		};
	}

	@Override
	protected int[] getIndicatorIds() {
		return new int[] {
				R.id.action_tab,
				R.id.discover_tab,
				R.id.iplay_tab
		};
	}
    
    @Override
	protected int getPagerId() {
		return R.id.view_pager;
	}
    
    public ViewPager getViewPager(){
    	return (ViewPager)findViewById(R.id.view_pager);
    }

	@Override
	protected int getIndicatorId() {
		return R.id.indicator;
	}

	@Override
	protected void initFragments() {
		// The order of the add calls sets the page order: feed, recommended people, my games.
		FeedListFragment firstFragment = new FeedListFragment();
		RecommendPersonFragment secondFragment = new RecommendPersonFragment();
		MyGamesFragment thirdFragment = new MyGamesFragment();
		fragments.add(firstFragment);
		fragments.add(secondFragment);
		fragments.add(thirdFragment);
	}

	@Override
	protected int getMenuId() {
		return R.menu.home;
	}

	@Override
	protected int getMoreActionsLayoutId() {
		return R.layout.d_home_more_actions;
	}
	
	/* menu item handlers start */

	public void onClickSearchMenuItem(View view) {
		Intent intent = new Intent(getContext(), SearchActivity.class);
		intent.putExtra(getString(R.string.source_activity), this.toString());
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: settings and notifications use getRequestCode; 4 is the game selection
		// from onClickRecord, 3 is the camera chooser from recordGame, and 2 is EditVideoActivity,
		// started by onRecordFinished and by the code-3 branch. Code 1 is ignored.
		if (requestCode == getRequestCode(SettingsActivity.class)) {			
			if (resultCode == RESULT_OK && data != null) {
				// Settings reports a logout through an extra; the launcher is then started and
				// this screen finished.
				boolean logout = data.getBooleanExtra("logout", false);
				if (logout) {
					Intent intent = new Intent(getContext(), LauncherActivity.class);
					intent.putExtra(getString(R.string.source_activity), this.toString());
					startActivity(intent);
					finish();
				}
			}
		} else if (requestCode == getRequestCode(NotificationActivity.class)) {
			// Returning from notifications refreshes the unread count, which reading them may have
			// lowered.
			loadMessageCount();
		}  else if(requestCode == 4){
			 if(resultCode == RESULT_OK){
		    	// When the chosen video should be posted, its path and the reported size (0 when
		    	// absent) go to NewPostActivity.
		    	boolean sync = data.getBooleanExtra("sync", false);
		        if (sync) {
		        	int videoWidth = data.getIntExtra("video_width", 0);
		        	int videoHeight = data.getIntExtra("video_height", 0);
		        	Intent post = new Intent(getContext(), NewPostActivity.class);
		        	post.putExtra(getString(R.string.source_activity), this.toString());
		        	post.putExtra("video_path", data.getData().getPath());
		        	post.putExtra("video_width", videoWidth);
		        	post.putExtra("video_height",videoHeight);
		            startActivity(post);
		        }
			 }
		
		} else if (requestCode != 1) {
			if (requestCode == 2) {
				if (resultCode == RESULT_OK ) {
					// Keeps only the edited result: when the editor returns a different file than
					// the one recorded, the raw recording is deleted.
					if (screenRecorder.outputPath != null && !data.getData().getPath().equals(screenRecorder.outputPath)) {
						File f = new File(screenRecorder.outputPath);
						f.delete();
					}
					boolean sync = data.getBooleanExtra("sync", false);
					if (sync) {
						int videoWidth = data.getIntExtra("video_width", 0);
						int videoHeight = data.getIntExtra("video_height", 0);
						Intent post = new Intent(getContext(), NewPostActivity.class);
						post.putExtra("video_path", data.getData().getPath());
						post.putExtra("video_width", videoWidth);
						post.putExtra("video_height",videoHeight);
						post.putExtra(getString(R.string.source_activity), toString());
						startActivity(post);
					}
				} else { // In case user canceled
					// A cancelled edit discards the raw recording.
					if (screenRecorder.outputPath != null) {
						File f = new File(screenRecorder.outputPath);
						f.delete();
					}
				}
			} else if (requestCode == 3) {
				if (resultCode == RESULT_OK) {
					// Takes the file path of the video row with the highest _ID, i.e. the one
					// added most recently, rather than the path set in recordGame.
					Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.DATA }, null, null, MediaStore.Video.Media._ID + " DESC");
				    if (cursor != null && cursor.moveToFirst()) {
				    	String path = cursor.getString(0);
				    	cursor.close();
						// Started with request code 2, so the edited result goes through the
						// branch above.
						Intent intent = new Intent(this, EditVideoActivity.class).setData(Uri.parse(path)).putExtra("custome_name", true);
						if (currentGame != null)
							intent.putExtra("game_name", currentGame.name);
						intent.putExtra(getString(R.string.source_activity), this.toString());
						startActivityForResult(intent, 2);
				    } else if (cursor != null) {
				    	cursor.close();
				    }
				}
			}
		}
	}
	
	public void onClickMessageMenuItem(View view) {
		Intent intent = new Intent(getContext(), NotificationActivity.class);
		intent.putExtra(getString(R.string.source_activity), this.toString());
		startActivityForResult(intent, getRequestCode(NotificationActivity.class));
	}

	@Override
	public void onClickMoreMenuItem(View view) {
		super.onClickMoreMenuItem(view);
		 // Fills the popup from values that loadUser cached in UserPrefs; a blank value leaves
		 // that view as it was.
		 Log.d("debug", "---- click more menu ----");
			String userName = UserPrefs.getUserName(this);
			String userPortrait = UserPrefs.getUserPortrait(this);
			if (StringUtils.isNotBlank(userName)) {
				TextView textView = (TextView) moreActionsView.findViewById(R.id.user_name);
				textView.setText(userName);
			}
			if (StringUtils.isNotBlank(userPortrait)) {
				ImageView imageView = (ImageView) moreActionsView.findViewById(R.id.avatar);
				ImageLoader.INSTANCE.displayImage(userPortrait, imageView);
			}
	}
	
	public void onClickProfile(View view) {
		dismissPopup(moreActionsView);
		Intent intent = new Intent(getContext(), UserActivity.class);
		intent.putExtra(getString(R.string.source_activity), this.toString());
		// Opens the signed-in user's own profile.
		intent.putExtra("id", TicketStore.userId);
		startActivity(intent);
	}
	
	public void onClickDraft(View view) {
		dismissPopup(moreActionsView);
		Intent intent = new Intent(getContext(), DraftBoxActivity.class);
		intent.putExtra(getString(R.string.source_activity), this.toString());
		startActivity(intent);
	}
	
	public void onClickRecord(View view) {
		dismissPopup(moreActionsView);
		// Recording needs either root or built-in record support; with neither, only a toast is
		// shown. launchGame applies the same test.
		if (!FileUtils.isRootAvailable() && !FileUtils.isRecordSupported()) {
			Toast.makeText(this, R.string.root_permission_needed, Toast.LENGTH_LONG).show();
		} else {
			// The target video file is passed as the intent data; the result comes back as request
			// code 4.
			Intent intent = new Intent(getContext(), SelectGameActivity.class).setData(Uri.fromFile(FileUtils.getVideoFile(null)));
			intent.putExtra(getString(R.string.source_activity), this.toString());
			startActivityForResult(intent, 4);
		}
	}
	
	public void onClickVideos(View view) {
		dismissPopup(moreActionsView);
		FileUtils.openVideos(getContext());
	}
	
	public void onClickSettings(View view) {
		dismissPopup(moreActionsView);
		Intent intent = new Intent(getContext(), SettingsActivity.class);
		intent.putExtra(getString(R.string.source_activity), this.toString());
		startActivityForResult(intent, getRequestCode(SettingsActivity.class));
	}

	/* menu item handlers end */
	
	void loadUser() {
		ApiClient.requestWithCallback("user", ApiClient.newParams()
				.addParam("userId", TicketStore.userId)
				.addParam("mini", "true")
		, new ResponseCallback() {
			
			@Override
			public void onSuccess(DataMap data) {
				// The loading indicator is hidden on both outcomes.
				hideLoading();
				currentUser = new UserEntity(data.getSubMap("user"));
				// moreActionsView is non-null only once the popup exists; otherwise the prefs
				// written below fill it when it opens.
				if (moreActionsView != null) {
					ImageView imageView = (ImageView) moreActionsView.findViewById(R.id.avatar);
					ImageLoader.INSTANCE.displayImage(currentUser.avatar, imageView);
					TextView textView = (TextView) moreActionsView.findViewById(R.id.user_name);
					textView.setText(currentUser.nickName);
				}
				// A link counts as bound only when both its id and its name are non-empty.
				boolean bindWeibo = !(StringUtils.isEmpty(currentUser.weiboId) || StringUtils.isEmpty(currentUser.weiboName));
				boolean bindWeixin = !(StringUtils.isEmpty(currentUser.wechatOpenId) || StringUtils.isEmpty(currentUser.wechatName));
				UserPrefs.setUserName(HomeActivity.this, currentUser.nickName);
				UserPrefs.setUserPortrait(HomeActivity.this, currentUser.avatar);
				UserPrefs.setAccountType(HomeActivity.this, currentUser.accountType);
				UserPrefs.setBindWeibo(HomeActivity.this, bindWeibo);
				UserPrefs.setBindWeixin(HomeActivity.this, bindWeixin);
			}
			
			@Override
			public void onError(Meta meta) {
				hideLoading();
				ToastUtil.show(getContext(), "获取用户信息失败");
			}
		});
	}
	
	/**
	 * Compares the installed versionCode with the server's limits: below minVersion forces an
	 * update dialog, below maxVersion offers an optional one at most once a day, and otherwise
	 * shows nothing.
	 */
	void loadConfig() {
		ApiClient.requestWithCallback("config", ApiClient.newParams(), new ResponseCallback() {
			@Override
			public void onSuccess(DataMap data) {
				final ConfigEntity entity = new ConfigEntity(data);
				try {
					int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					if (versionCode < entity.minVersion) {
						// below the minimum version the user can only update or quit
						ConfirmDialogBuilder builder = new ConfirmDialogBuilder(getContext());
						builder.setTitle(entity.upgradeTitle)
						.setContent(entity.upgradeContent)
						.setCancelButton(getString(R.string.logout), new ActionListener() {
							@Override
							public void onAction() {
								// The dialog cannot be dismissed, so this button ends the whole
								// process.
								System.exit(0);
							}
						})
						.setOkButton(getString(R.string.update_now), new ActionListener() {
							@Override
							public void onAction() {
								// Unlike the optional update below, the background extra is false
								// here, and a blocking progress dialog (max 100) is shown.
								startService(new Intent(HomeActivity.this, DownloadService.class).putExtra("url", entity.upgradUrl).putExtra("background", false));
								downloadDialog = new ProgressDialog(getContext()); 
								downloadDialog.setMessage("正在下载..."); 
								downloadDialog.setIndeterminate(false); 
								downloadDialog.setMax(100); 
								downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
								downloadDialog.setCancelable(false);
								downloadDialog.show();
							}
						});
						ConfirmDialog dialog = builder.build();
						dialog.setCancelable(false);
						dialog.show();
					} else if (versionCode < entity.maxVersion) {
						// offer an optional update at most once a day
						long time = FileUtils.readLong(getContext(), "last_update");
						// A day is 86,400,000 ms. Example: shown last at T and now T+90,000,000,
						// so the dialog shows and the time is reset; at T+3,600,000 it stays
						// hidden. A stored value of zero or less also shows it.
						if (time <= 0 || System.currentTimeMillis() - time >= 1000 * 60 * 60 * 24) {
							// The time is saved before the dialog shows, so choosing later still
							// waits a full day.
							FileUtils.writeLong(getContext(), "last_update", System.currentTimeMillis());
							ConfirmDialogBuilder builder = new ConfirmDialogBuilder(getContext());
							builder.setTitle(entity.upgradeTitle)
							.setContent(entity.upgradeContent)
							.setCancelButton(getString(R.string.download_later), null)
							.setOkButton(getString(R.string.download_background), new ActionListener() {
								@Override
								public void onAction() {
									startService(new Intent(HomeActivity.this, DownloadService.class).putExtra("url", entity.upgradUrl));
								}
							});
							ConfirmDialog dialog = builder.build();
							dialog.setCancelable(false);
							dialog.show();
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					// If the app's own package is not found, no update check happens.
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Meta meta) {
			
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A downloaded package waiting to be installed takes priority over the recording check.
		if (apkUri != null) {
			DialogUtil.showConfirmDialog(getContext(), "请安装新版本", new ActionListener() {
				@Override
				public void onAction() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(getString(R.string.source_activity), HomeActivity.this.toString());
					startActivity(intent);
				}
			}, null);
		} else {
			// After 1s, if the recorder is still recording and its output exists, a stop is
			// requested; if onRecordFinished has not run 3s after that, it is forced.
			recordStopPending = true;
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					hideLoading();
					if (screenRecorder.isRecording()) {
						Log.d("debug", screenRecorder.outputPath + " Home");
						// the recorder may have written a segmented "-0.mp4" file instead
						if (new File(screenRecorder.outputPath).exists() || new File(screenRecorder.outputPath.replace(".mp4", "-" + 0 + ".mp4")).exists()) {
							ToastUtil.show(getContext(), R.string.stopping_screen_recorder);
							FileUtils.stopRecording(getContext(), screenRecorder.outputPath);
							new Handler(getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									// onRecordFinished clears recordStopPending, so this does
									// nothing once finishing has already happened.
									if (recordStopPending) {
										log("force stop recorder");
										onRecordFinished();
									}
								}
							}, 3 * 1000);
						} else {
							// The recorder is active but no output file exists under either name,
							// so the recording cannot be used.
							ToastUtil.show(getContext(), "无法完成录制\n请重启游戏再试");
						}
					}
				}
			}, 1000);
		}
	}
	
	public void launchGame(GameEntity entity) {
		if (!FileUtils.isRootAvailable() && !FileUtils.isRecordSupported()) {
			Toast.makeText(this, R.string.root_permission_needed, Toast.LENGTH_LONG).show();
		} else {
			currentGame = entity;
			launchedGame = true;
			try {
				// The output path is the canonical path of a video file derived from the game
				// name; on IOException the previous path stays.
				screenRecorder.outputPath = FileUtils.getVideoFile(entity.name).getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Starts the recorder only if none is already running.
			if (!FileUtils.isRecorderRunning()) {
				FileUtils.startRecording(entity.packageName);
			}
			Intent intent = getPackageManager().getLaunchIntentForPackage(entity.packageName);
			// If the package has no launchable activity, nothing is started.
			if (intent == null) {
				return;
			}
			intent.putExtra(getString(R.string.source_activity), this.toString());
			startActivity(intent);
		}
	}
	
	/**
	 * Records with the camera instead of the screen: it opens a chooser for video capture with
	 * request code 3, handled in onActivityResult.
	 */
	public void recordGame(GameEntity entity) {
		currentGame = entity;
		Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
		try {
			pendingVideoPath = FileUtils.getVideoFile(entity.name).getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(pendingVideoPath)));
		intent.putExtra(getString(R.string.source_activity), this.toString());
		startActivityForResult(Intent.createChooser(intent, "拍摄视频"), 3);
	}
	
	public void placeholder() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The flag makes stopForActivity run only for the first stop after launchGame.
		if (launchedGame) {
			launchedGame = false;
			screenRecorder.stopForActivity(getClass().getName());
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		log("onSaveInstanceState");
		// Stored only when a game is set; onRestoreInstanceState reads the same three keys.
		if (currentGame != null) {
			state.putString("game_package", currentGame.packageName);
			state.putString("game_name", currentGame.name);
			state.putString("video_path", screenRecorder.outputPath);
		}
		super.onSaveInstanceState(state);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		log("onRestoreInstanceState");
		// A GameEntity is always created here, with null fields when nothing was saved, and
		// screenRecorder is replaced with a fresh one that holds the saved path.
		currentGame = new GameEntity();
		currentGame.packageName = savedInstanceState.getString("game_package");
		currentGame.name = savedInstanceState.getString("game_name");
		screenRecorder = new ScreenRecorder(this, this);
		screenRecorder.outputPath = savedInstanceState.getString("video_path");
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onRecordFinished() {
		// Goes on when the output file exists, or when the segmented file exists while a stop is
		// pending, e.g. /v/g-0.mp4 for /v/g.mp4; otherwise it does nothing.
		if (screenRecorder != null && screenRecorder.outputPath != null
				&& (new File(screenRecorder.outputPath).exists() || (new File(screenRecorder.outputPath.replace(".mp4", "-" + 0 + ".mp4")).exists() && recordStopPending))) {
			recordStopPending = false;
			// Stops a recorder that is still running before the file goes to the editor.
			if (FileUtils.isRecorderRunning()) 
				FileUtils.runCommand("screenrecord", false);
			hideLoading();
			// The editor's result comes back as request code 2.
			Intent intent = new Intent(this, EditVideoActivity.class).setData(Uri.parse(screenRecorder.outputPath)).putExtra("rotate", rotation).putExtra("custome_name", true);
			if (currentGame != null)
				intent.putExtra("game_name", currentGame.name);
			intent.putExtra(getString(R.string.source_activity), this.toString());
			startActivityForResult(intent, 2);
		}
	}
	
	/**
	 * The screen recorder has started on the launched game.
	 */
	public void onRecordStarted() {
		ToastUtil.show(getContext(), R.string.screen_recorder_started);
	}

	/**
	 * Distance from the top of the screen to the bottom of the tab bar.
	 */
	public int getTopBarHeight() {
		View indicator = findViewById(R.id.indicator);
		int[] location = new int[2];
		indicator.getLocationOnScreen(location);
		// Screen y of the indicator plus its height, e.g. top at 240px and 96px tall gives 336.
		return location[1] + indicator.getHeight();
	}

	/**
	 * Height of the quick-post mask while the arc menu is open, else 0.
	 */
	public int getPrimaryMenuOffset() {
		View mask = arcMenu.getMaskLayout();
		return mask.isShown() ? mask.getHeight() : 0;
	}

	/**
	 * Height of the more-actions popup while it is open, else 0.
	 */
	public int getSecondaryMenuOffset() {
		return moreActionsView != null && moreActionsView.isShown() ? moreActionsView.getHeight() : 0;
	}

	final void loadLocalGames() {
		// The path is local_games.json in the cache dir with the ticket appended to the file name,
		// so each ticket value reads its own file.
		String json = FileUtils.readFile(new File(getCacheDir(), "local_games.json").getAbsolutePath() + TicketStore.ticket);
		final List<String> localGameIds = new ArrayList<String>();
		if (!StringUtils.isBlank(json)) {
			// Expected shape is data.games.list, a list of objects with a string id; those ids are
			// the games already known.
			HashMap<String, HashMap<String, Object>> localMap = com.alibaba.fastjson.JSON.parseObject(json, new com.alibaba.fastjson.TypeReference<HashMap<String,HashMap<String,Object>>>() {}, new com.alibaba.fastjson.parser.Feature[0]);
			if (localMap != null) {
				if (localMap.get("data") != null) {
					HashMap<String, Object> dataMap = localMap.get("data");
					Map<String, Object> gamesMap = (Map<String, Object>) dataMap.get("games");
					List<Map<String, Object>> list = (List<Map<String, Object>>) gamesMap.get("list");
					for (Map<String, Object> map : list) {
						String id = (String) map.get("id");
						localGameIds.add(id);
					}
				}
			}
		}
		// Compares installed games with the cached ids and sends on only new ones, e.g. cached [a,
		// b] and installed [a, c, d] give "c,d".
		LocalGameManager.loadLocalGames(getContext(), new GameListCallback() {
			@Override
			public void onGamesLoaded(List<GameEntity> list) {
				// A null list stops here; when every game is known, no request is sent.
				if (list == null) return;
				boolean contains = false;
				List<String> ids = new ArrayList<String>();
				for (GameEntity gameEntity : list) {
					contains = false;
					for (String str : localGameIds) {
						if (str.equals(gameEntity.id)) {
							contains = true;
							break;
						}
					}
					if (!contains) {
						ids.add(gameEntity.id);
					}
				}
				if (ids.size() > 0) {
					String gameIds = StringUtil.join(ids, ",");
					showUserGames(gameIds, getString(R.string.prompt_local_game_list));
				}
			}
		});
	}
	
	/**
	 * Asks the server how the user relates to each id and opens LocalGamesActivity for those not
	 * yet attended; an empty id string sends nothing.
	 */
	public void showUserGames(String gameIds, final String title) {
		if (gameIds.length() > 0) {
			ApiClient.requestWithCallback("usergames", ApiClient.newParams()
					.addParam("gameId", gameIds)
					.addParam("userId", TicketStore.getUserId(getContext())), new ResponseCallback() {
						@Override
						public void onSuccess(DataMap data) {
							DataMap map = data.getSubMap("usergames");
							if (!map.containsKey("list")) return;
							String ids = "";
							List<Map<String, Object>> list = map.getMapList("list");
							for (Map<String, Object> item : list) {
								UserGameEntity entity = new UserGameEntity(new DataMap(item));
								Log.d("debug", entity.type + " status ");
								if (!UserGameType.hasAttented(entity.type)) {
									// Each id gets a trailing comma, so c and d become "c,d,".
									ids += (entity.game.id + ",");
								}
							}
							// Opens nothing when every game is already attended.
							if (ids.length() > 0) {
								Intent intent = new Intent(getContext(), LocalGamesActivity.class).putExtra("gameIds", ids);
								intent.putExtra(getString(R.string.source_activity), HomeActivity.this.toString());
								intent.putExtra("title", title);
								startActivity(intent);
							}
						}

						@Override
						public void onError(Meta meta) {
						}
					});
		}
	}
	
	/* bind message start */
	
	public void clickCloseMessage(View view) {
		// skipped message
		this.hideViewById(R.id.tab_message);
		// mark we will not check bind message
		this.dismissBindMessage();
	}
	
	/**
	 * The login dialog reports the linked account; its fields go onto currentUser, and the whole
	 * user is sent through updateUserInfo. If loadUser has not succeeded yet, currentUser is null
	 * and only an error toast is shown.
	 */
	public void clickBindDouban(View view) {
		DoubanLoginDialog dialog = new DoubanLoginDialog(this);
		dialog.setCallback(new LoginCallback() {
			@Override
			public void onBound(String openId, String doubanName, String doubanId) {
				if (currentUser == null) {
					ToastUtil.show(getContext(), "获取用户信息失败");
					return;
				}
				currentUser.doubanName = doubanName;
				currentUser.doubanId = doubanId;
				updateUserInfo();
			}
		}).show();
	}
	
	final void updateUserInfo() {
		showLoading();
		// Sends currentUser serialized as JSON; on success the prompt tab is hidden and its
		// per-user flag cleared, so checkBindMessage stops asking.
		ApiClient.requestWithCallback("user/update", ApiClient.newParams()
				.addParam("userinfo", com.alibaba.fastjson.JSON.toJSONString(currentUser)), 
				new ResponseCallback() {
			@Override
			public void onSuccess(DataMap data) {
				hideLoading();
				dismissBindMessage();
				hideViewById(R.id.tab_message);
			}
			@Override
			public void onError(Meta meta) {
				hideLoading();
				ToastUtil.show(getApplicationContext(), "网络异常");
			}
		});
	}

	/* bind message end */
	private void setupEmpty() {
	}
	
	/**
	 * Runs once per onCreate: while the douban flag is still at its default, the server check
	 * runs, and it falls back to loadLocalGames when there is nothing to attend.
	 */
	private void checkBindAndLoad(){
		if(isDoubanGameChecked()){
			Log.d("debug"," check bind ");
			checkDoubanGames();
		}else{
			Log.d("debug","check local ");
			loadLocalGames();
		}
	}
	
	private boolean checkBindMessage(){
		SharedPreferences prefs = getSharedPreferences("weltator_preference", MODE_PRIVATE);
		// Defaults to true, so the server is asked until dismissBindMessage stores false for this
		// user id.
		boolean isFirstCheckBind = prefs.getBoolean(TicketStore.getUserId(this) + "bind_message", true);
		if(!isFirstCheckBind){
			this.hideViewById(R.id.tab_message);
			return false;
		}else{
			// BindMessageCallback decides from the reply whether the tab is shown or hidden.
			ApiClient.requestWithCallback("user", ApiClient.newParams().addParam("userId", TicketStore.userId), new BindMessageCallback(this));
			return true;
		}
	}
	
	// true until the douban game check has been done for this user
	private boolean isDoubanGameChecked(){
		SharedPreferences prefs = getSharedPreferences("weltator_preference", MODE_PRIVATE);
		boolean doubanGame = prefs.getBoolean(TicketStore.getUserId(this) + "douban_game", true);
		return doubanGame;
	}
	
	final void dismissBindMessage() {
		SharedPreferences prefs = getSharedPreferences("weltator_preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(TicketStore.getUserId(this) + "bind_message", false);
		// commit writes synchronously, so the flag is stored before this method returns.
		editor.commit();
	}
	
	final void markDoubanGameChecked(){
		SharedPreferences prefs = getSharedPreferences("weltator_preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(TicketStore.getUserId(this) + "douban_game", false);
		editor.commit();
	}
	
	public void checkDoubanGames(){
		// Any successful reply marks the check done, so it runs once per user; an error marks
		// nothing, and the check runs again on the next onCreate.
		ApiClient.requestWithCallback("game/douban/info", ApiClient.newParams().addParam("count","30"), new ResponseCallback() {
			
			@Override
			public void onSuccess(DataMap data) {
				markDoubanGameChecked();
				Log.d("debug","here douban game");
				// Missing counts are treated as nothing to show.
				if(!data.containsKey("count") || !data.containsKey("neverAttent")){
					Log.d("debug","no douban games ");
					loadLocalGames();
					return;
				}
				int count = data.getInt("count");
				int neverAttent = data.getInt("neverAttent");
				Log.d("debug",count + " -- " + neverAttent);
				// AttendGamesActivity opens only when there are douban games and some are not yet
				// attended; otherwise the local game comparison runs.
				if(count > 0  && neverAttent > 0){
					Intent intent = new Intent(getContext(),AttendGamesActivity.class);
					intent.putExtra("loadDoubanGame", true);
					intent.putExtra(getString(R.string.source_activity), HomeActivity.this.toString());
					startActivity(intent);
				}else{
					loadLocalGames();
				}
			}
			
			@Override
			public void onError(Meta meta) {
				Log.d("debug","net error");
			}
		});
	}

	@Override
	public String toString() {
		// Returns a fixed resource string; every intent from this screen carries it under the
		// source_activity key to name its sender.
		return getString(R.string.home_activity);
	}
	
	static {
		// Assigned when the class is initialized; built without a looper argument, so it uses the
		// looper of the thread that loads the class. It shows msg.obj as a toast only while no
		// network is available.
		HandlerCallback.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!NetworkHelper.INSTANCE.isNetworkAvailable()) {
					ToastUtil.show(AppContextHolder.INSTANCE.getContext(), msg.obj.toString());
				}
				super.handleMessage(msg);
			}
		};
	}
}
