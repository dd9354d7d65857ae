/*
 * Adapts the activity's installed-package list, showing each package's label, package name and
 * icon, plus an action label whose look and target depend on the row's position. Leading rows
 * offer to add the package as a game, or show a disabled label when savedPackages already holds
 * it. The last rows, as many as selectedPackages, offer to view a game. The label's tag passes
 * that choice to the click handler: null opens CreateGameActivity, and a game id opens
 * GameActivity.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.weltator.android.R;
import me.weltator.android.util.FileUtils;

class LocalGamesAdapter extends BaseAdapter {
	final AddLocalGamesActivity activity;
	
	LocalGamesAdapter(AddLocalGamesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		return activity.installedPackages.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.installedPackages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids change whenever the package list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity.getContext()).inflate(R.layout.c_add_local_game, null);
		}
		convertView.setClickable(true);

		final PackageInfo info = activity.installedPackages.get(position);
		
		TextView gameName = (TextView) convertView.findViewById(R.id.game_name);
		TextView gameDesc = (TextView) convertView.findViewById(R.id.game_pkg_name);
		TextView applyLabel = (TextView) convertView.findViewById(R.id.add_new_local_game);
		ImageView icon = (ImageView) convertView.findViewById(R.id.game_icon);
		
		gameName.setText(info.applicationInfo.loadLabel(activity.getPackageManager()));
		gameDesc.setText(info.packageName);
		icon.setImageDrawable(info.applicationInfo.loadIcon(activity.getPackageManager()));
		
		// Rows before size minus selected count take this branch, e.g. 12 packages with 3 selected
		// send positions 0 through 8 here.
		if (position < activity.installedPackages.size() 
				- activity.selectedPackages.size()) {
			// When savedPackages is null, no leading row is disabled and every one can be added.
			if (activity.savedPackages != null 
					&& FileUtils.containsPackage(activity.savedPackages, info.packageName)) {
				applyLabel.setTextColor(activity.getResources().getColor(R.color.light_black_color));
				applyLabel.setText(activity.getString(R.string.check_game));
				applyLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				applyLabel.setEnabled(false);
			} else {
				applyLabel.setTextColor(activity.getResources().getColor(R.color.normal_blue_color));
				applyLabel.setText(activity.getString(R.string.add_game));
				applyLabel.setCompoundDrawablesWithIntrinsicBounds(
						activity.getResources().getDrawable(R.drawable.btn_add_local_game), null, null, null);
				applyLabel.setEnabled(true);
			}
			// The tag is cleared because convertView may be a reused row that still carries a game
			// id from a trailing position.
			applyLabel.setTag(null);
		} else {
			applyLabel.setTextColor(activity.getResources().getColor(R.color.normal_blue_color));
			applyLabel.setText(activity.getString(R.string.see_game));
			applyLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			applyLabel.setEnabled(true);
			// The extras lookup is keyed by package name, and the click casts the tag to String. A
			// package with no entry gets a null tag, so its click goes to the create path.
			applyLabel.setTag(activity.extras.get(info.packageName));	
		}
		
		applyLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The route is decided from the tag at click time, using the value set in the
				// latest getView for this view.
				if (v.getTag() == null) {
    			    Intent i = new Intent(activity.getContext(), CreateGameActivity.class);
    			    i.putExtra("name", info.applicationInfo.loadLabel(activity.getPackageManager()));
    			    i.putExtra("packagename", info.packageName);
    			    i.putExtra(activity.getContext().getString(R.string.source_activity), 
    			    		activity.toString());
    			    
    				// Request code 2 marks the create-game launch in the activity's result
    				// callback.
    				activity.startActivityForResult(i, 2);
    			} else {
    				Intent intent = new Intent(activity.getContext(), GameActivity.class);
    				intent.putExtra("id", (String) v.getTag());
    				intent.putExtra(activity.getContext().getString(R.string.source_activity), 
    			    		activity.toString());
    				// The view-game path uses plain startActivity, so no result comes back.
    				activity.getContext().startActivity(intent);
    			}
			}
		});
		return convertView;
	}
}
