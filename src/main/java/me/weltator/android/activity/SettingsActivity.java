/*
 * Settings screen whose click handlers log the user out, clear cached data, open feedback or
 * account binding, and check the server config for an app update. onCreate shows the installed
 * version name. Logout and update both go through confirm dialogs whose listeners do the actual
 * work. Cache clearing runs on a background task between showLoading and hideLoading. The update
 * check compares the installed versionCode with the config's minimum and maximum versions to
 * choose a forced update, an optional update or a message that the app is current.
 */
package me.weltator.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loveplusplus.update.DownloadService;

import java.io.File;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.bean.ConfigEntity;
import me.weltator.android.dialog.ActionListener;
import me.weltator.android.dialog.ConfirmDialog;
import me.weltator.android.dialog.ConfirmDialogBuilder;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.GameHistoryHelper;
import me.weltator.android.storage.TagHistoryHelper;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.storage.UserJobPrefs;
import me.weltator.android.storage.UserPrefs;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.ImageLoader;

public class SettingsActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.a_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getCustomActionBar().setTitle(getString(R.string.actionbar_setting));

        String version = null;
        try {
			// If the package lookup fails, version stays null and the fallback label below is
			// shown instead of a version name.
			PackageInfo pi = MyApplication.appContext.getPackageManager()
					.getPackageInfo(MyApplication.appContext.getPackageName(), 0);
			version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
        }

        ((TextView)findViewById(R.id.soft_version)).setText((version == null) ? "ytw" : version);
    }

    public void onClickLogout(View view) {
        DialogUtil.showConfirmDialog(getContext(), getString(R.string.exit_weltator), new ActionListener() {
            @Override
            public void onAction() {
                trackEvent(eventTag);
				// The stored ticket and the user and job preferences are cleared before the result
				// is set. The RESULT_OK result carries a "logout" extra so the caller can tell a
				// logout apart from other results.
				TicketStore.clearTicket(getContext());
				UserPrefs.clearUserPrefs(getContext());
				UserJobPrefs.clearJobActions(getContext());
				Intent intent = new Intent();
				intent.putExtra("logout", true);
				SettingsActivity.this.setResult(RESULT_OK, intent);
				SettingsActivity.this.finish();
				// finish() only schedules teardown, so the cached feed file is still deleted after
				// it.
				File feedFile = new File(getCacheDir(), "feed.json");
				feedFile.delete();
            }
        }, null);
    }

    public void onClickClearCache(View view) {
		trackEvent(eventTag);
		showLoading();
		new AsyncTask<Object, Integer, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				// Deletes each entry directly inside the cache directory. File.delete does not
				// remove a directory that still has content, so nested folders with files stay in
				// place.
				for (final String f : getCacheDir().list()) {
					if (f == "." || f == "..")
						continue;
					new File(getCacheDir(), f).delete();
				}
				ImageLoader.INSTANCE.clearCache();
				// Both helpers open the same "weltator.db" at version 10 and each clears its own
				// history.
				GameHistoryHelper helper = new GameHistoryHelper(SettingsActivity.this, "weltator.db", null, 10);
				helper.clearGames();
				TagHistoryHelper helper2 = new TagHistoryHelper(SettingsActivity.this, "weltator.db", null, 10);
				helper2.clearTags();
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Runs on the UI thread once the background work ends, closing the loading
				// indicator opened before the task started.
				hideLoading();

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void onClickFeedback(View view) {
		trackEvent(eventTag);
		Intent ib= new Intent(getContext(),
				FeedbackActivity.class);
		// The source_activity extra carries this activity's toString, which is the localized
		// settings label.
		ib.putExtra(
				getString(R.string.source_activity), 
				toString());
		startActivity(ib);
    }

	public void onClickAbout(View view) {
	}
	

	public void onClickCheckUpdate(View view) {
    	// Requests "config" with empty params. onError does nothing, so a failed check shows no
    	// message.
    	ApiClient.requestWithCallback("config", ApiClient.newParams(), new ResponseCallback() {

			@Override
			public void onSuccess(DataMap data) {
				final ConfigEntity configEntity = new ConfigEntity(data);
				try {
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
					int versionCode = info.versionCode;
					// For example, with minVersion 5 and maxVersion 8, versionCode 4 forces an
					// update, 6 offers an optional one, and 8 or more shows the up-to-date toast.
					if (versionCode < configEntity.minVersion) {
						// forced update: the only alternative is quitting the app
						ConfirmDialogBuilder builder = new ConfirmDialogBuilder(getContext());
						builder.setTitle(configEntity.upgradeTitle).setContent(configEntity.upgradeContent)
									.setCancelButton(getString(R.string.logout),new ActionListener() {
										@Override
										public void onAction() {
											System.exit(0);
										}
									})
									.setOkButton(getString(R.string.update_now), new ActionListener() {
										@Override
										public void onAction() {
											// Starts the download with "background" set to false
											// and keeps a non-cancelable horizontal progress
											// dialog ranging from 0 to 100 in progressDialog.
											startService(new Intent(SettingsActivity.this, DownloadService.class).putExtra("url", configEntity.upgradUrl).putExtra("background", false));
											progressDialog = new ProgressDialog(getContext());
			                                progressDialog.setMessage(getString(R.string.is_downloading));
			                                progressDialog.setIndeterminate(false);
			                                progressDialog.setMax(100);
			                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			                                progressDialog.setCancelable(false);
			                                progressDialog.show();
									}
								});
						ConfirmDialog dialog = builder.build();
						// Because the dialog is non-cancelable, the user must press update or
						// quit.
						dialog.setCancelable(false);
						dialog.show();
					} else if (versionCode < configEntity.maxVersion) {
						ConfirmDialogBuilder builder = new ConfirmDialogBuilder(getContext());
						builder.setTitle(configEntity.upgradeTitle).setContent(configEntity.upgradeContent)
									.setCancelButton(getString(R.string.download_later),null)
									.setOkButton(getString(R.string.download_background), new ActionListener() {
										@Override
										public void onAction() {
											// The optional update passes only the url extra to
											// DownloadService, with no "background" flag.
											startService(new Intent(SettingsActivity.this, DownloadService.class).putExtra("url", configEntity.upgradUrl));
										}
									});
						builder.build().show();
					} else if (versionCode >= configEntity.maxVersion) {
						// Reads the version name through the application context to fill the
						// up-to-date message.
						PackageInfo pi = MyApplication.appContext.getPackageManager().getPackageInfo(MyApplication.appContext.getPackageName(), 0);
						String version = pi.versionName;
						Toast.makeText(SettingsActivity.this, getString(R.string.current_appver_newest,version), Toast.LENGTH_SHORT).show();
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Meta meta) {
			}
    	});

	}

	public void clickAccountBind(View view) {
		// Opens account binding, passing the settings label as the source_activity extra, the same
		// way feedback does.
		Intent ib= new Intent(this,
				AccountBindActivity.class);
		ib.putExtra(
				getString(R.string.source_activity), 
				toString());
		startActivity(ib);
	}

    @Override
	public String toString() {
		// The localized label returned here is what the feedback and account-bind intents send as
		// their source.
		return getString(R.string.setting_activity) ;
	}
}
