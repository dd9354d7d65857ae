/*
 * Keeps a cached list of user-installed packages and asks the game/local API which of them are
 * games. The list lives in static fields, filled lazily by getInstalledPackages or rebuilt by
 * reloadInstalledPackages; both need setContext first. isInstalled reads the same cache, so it
 * misses apps installed after the last load. loadLocalGames sends the package names, builds
 * GameEntity objects from the reply, swaps in local icons and labels, and passes the list, or null
 * on any failure, to a GameListCallback.
 */
package me.weltator.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;

public enum LocalGameManager {
	INSTANCE;

	/**
	 * Shared by all callers and handed out directly, so changing a returned list changes the
	 * cache.
	 */
	private static ArrayList<PackageInfo> cachedPackages;
	private Context context;
	private static boolean loaded = false;

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Loads only on the first call; later calls return the same list even if apps were installed
	 * or removed in between.
	 */
	public List<PackageInfo> getInstalledPackages() {
		if (!loaded) {
			cachedPackages = new ArrayList<PackageInfo>();
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			for (PackageInfo pi : packages) {
				// remove system apps
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					cachedPackages.add(pi);
				}
			}
			loaded = true;
		}
		return cachedPackages;
	}

	public List<PackageInfo> reloadInstalledPackages() {
		Log.d("debug", "reload ----- ");
		cachedPackages = new ArrayList<PackageInfo>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo pi : packages) {
			// remove system apps
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				cachedPackages.add(pi);
			}
		}
		loaded = true;
		return cachedPackages;
	}

	/**
	 * Compares names ignoring case against the cache, loading it if needed; a null name gives
	 * false.
	 */
	public static boolean isInstalled(String packageName) {
		if (null != packageName) {
			List<PackageInfo> localPkgs = INSTANCE.getInstalledPackages();
			for (PackageInfo pkg : localPkgs) {
				if (packageName
						.equalsIgnoreCase(pkg.applicationInfo.packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	public static void loadLocalGames(final Context context,
			GameListCallback callback) {
		loadLocalGames(context, false, callback);
	}

	/**
	 * 
	 * @param context
	 * @param otherTitleIcon
	 *            whether to append an "other game" entry
	 * @param callback
	 */
	public static void loadLocalGames(final Context context,
			final boolean otherTitleIcon, final GameListCallback callback) {
		RequestParams params = ApiClient.newParams();
		List<PackageInfo> packages = LocalGameManager.INSTANCE
				.getInstalledPackages();
		// Names are joined with a trailing comma, e.g. "a.b,c.d,"; the param is left out when no
		// packages were found.
		StringBuilder pkgs = new StringBuilder("");
		for (PackageInfo pkg : packages) {
			pkgs.append(pkg.packageName + ",");
		}
		if (pkgs.length() > 0) {
			params.addParam("pkg", pkgs.toString());
		}

		String cacheFile = new File(context.getCacheDir(), "local_games.json")
				.getAbsolutePath();

		// The cache file path is passed to the request in every case; only the key changes with
		// network state.
		String cacheKey = cacheFile;
		if (NetworkHelper.INSTANCE.isNetworkAvailable()) {
			// just ignore cache.
			cacheKey = null;
		}

		ApiClient.requestWithCacheKeys("game/local", params,
				new ResponseCallback() {

					@Override
					public void onSuccess(DataMap response) {
						// A missing or null "games" entry, or one without "list", ends in null
						// rather than an empty list.
						if (!response.containsKey("games")
								|| response.getObject("games") == null) {
							callback.onGamesLoaded(null);
							return;
						}
						DataMap gamesMap = response.getSubMap("games");
						if (gamesMap.containsKey("list")) {
							List<Map<String, Object>> maps = gamesMap
									.getMapList("list");
							List<GameEntity> gameList = new ArrayList<GameEntity>(
									maps.size());
							for (Map<String, Object> map : maps) {
								DataMap gameData = new DataMap(map);
								GameEntity entity = new GameEntity(gameData);
								gameList.add(entity);
							}
							// Replaces each entity's name and icon with the installed app's label
							// and icon; any failure, such as a package that is not installed, is
							// swallowed and the entity keeps what GameEntity was built with.
							PackageManager pm = context.getPackageManager();
							for (GameEntity entity : gameList) {
								try {
									PackageInfo pkgInfo = pm.getPackageInfo(
											entity.packageName, 0);
									entity.localIcon = pkgInfo.applicationInfo
											.loadIcon(pm);
									entity.name = pkgInfo.applicationInfo
											.loadLabel(pm).toString();
								} catch (Throwable e) {
								}
							}
							// The extra entry is added last, after all games from the reply.
							if (otherTitleIcon) {
								// add "other game"
								GameEntity entity = new GameEntity();
								entity.localIcon = context.getResources()
										.getDrawable(R.drawable.ic_other_game);
								entity.name = "其他游戏";
								gameList.add(entity);
							}

							callback.onGamesLoaded(gameList);
						} else {
							callback.onGamesLoaded(null);
						}
					}

					// Errors reach the callback as null, the same as a reply without a game list.
					@Override
					public void onError(Meta meta) {
						callback.onGamesLoaded(null);
					}

				}, cacheKey, cacheFile);
	}
}
