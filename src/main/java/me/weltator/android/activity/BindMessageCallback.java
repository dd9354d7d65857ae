package me.weltator.android.activity;

import me.weltator.android.R;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;

class BindMessageCallback implements ResponseCallback {

	final HomeActivity activity;
	
	BindMessageCallback(HomeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onSuccess(DataMap data) {
		UserEntity user = new UserEntity(data.getSubMap("user"));
		boolean bindDouban = !(b.a.a.a.c.a(user.doubanId) || b.a.a.a.c.a(user.doubanName));
		if (bindDouban) {
			activity.hideTab(R.id.tab_message);
			activity.dismissBindMessage();
		} else {
			activity.showTab(R.id.tab_message);
		}
	}
	
	@Override
	public void onError(Meta meta) {
	
	}

}
