/*
 * Handles the reply to the user request sent by HomeActivity.checkBindMessage. When the returned
 * user has both douban fields set, it hides the bind-prompt tab and stores that the prompt was
 * dismissed; otherwise it shows the tab.
 */
package me.weltator.android.activity;

import me.weltator.android.R;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import org.apache.commons.lang3.StringUtils;

class BindMessageCallback implements ResponseCallback {

	final HomeActivity activity;
	
	BindMessageCallback(HomeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onSuccess(DataMap data) {
		UserEntity user = new UserEntity(data.getSubMap("user"));
		// Only an id and a name together count as a bind, so a user with only one of them still
		// sees the tab; errors leave the tab as it was.
		boolean bindDouban = !(StringUtils.isEmpty(user.doubanId) || StringUtils.isEmpty(user.doubanName));
		if (bindDouban) {
			activity.hideViewById(R.id.tab_message);
			activity.dismissBindMessage();
		} else {
			activity.showViewById(R.id.tab_message);
		}
	}
	
	@Override
	public void onError(Meta meta) {
	
	}

}
