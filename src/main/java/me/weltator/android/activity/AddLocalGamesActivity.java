/*
 * Lists the installed packages for picking local games, with the packages named by the launch
 * extras moved to the end of the list and recorded as selected. Package names saved as a
 * comma-separated file are loaded on start and loaded again when request 2 returns RESULT_OK,
 * after which the adapter is told to redraw.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.ListView;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.LocalGameManager;

public class AddLocalGamesActivity extends BaseActivity {
	private ListView listView;
	private LocalGamesAdapter adapter;
	Set<String> selectedPackages;
	List<PackageInfo> installedPackages;
	Bundle extras;
	String[] savedPackages;
	private File datFile;
	@Override protected int getLayoutId() { return R.layout.a_add_local_game; }
	@Override public String toString() {
		return getString(R.string.add_local_games_activity);
	}
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		installedPackages = LocalGameManager.INSTANCE.getInstalledPackages();
		extras = getIntent().getExtras();
		// Each extras key is taken as a package name; selectedPackages keeps those installed.
		selectedPackages = new HashSet<String>();
		// Move the packages passed in the extras to the end of the list
		for (String packageName : extras.keySet()) {
			for (int i = 0; i < installedPackages.size(); i++) {
				if(installedPackages.get(i).packageName.equals(packageName)){
					// remove(i) shifts the later entries down and add puts the match at the end,
					// so it is kept once in the list and once in the set.
					installedPackages.add(installedPackages.remove(i));
					selectedPackages.add(packageName);
				}
			}
		}
		listView = (ListView) findViewById(R.id.list_view);
		datFile = new File(FileUtils.dir, "create_game_pkg.dat");
		// With no saved file, savedPackages stays null rather than an empty array.
		if(datFile.exists()){
			savedPackages = FileUtils.readFile(datFile).split(",");
		} else {
			savedPackages = null;
		}
		adapter = new LocalGamesAdapter(this);
		listView.setAdapter(adapter);
		getCustomActionBar().setTitle(R.string.actionbar_add_local_game);
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case 2:{
				System.out.println(FileUtils.readFile(datFile));
				// The saved list is read again from the file on each successful return, so the
				// adapter sees any changes.
				savedPackages = FileUtils.readFile(datFile).split(",");
				adapter.notifyDataSetChanged();
			}break;
			}
		}
	}
}
