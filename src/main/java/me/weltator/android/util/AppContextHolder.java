/*
 * Enum singleton that stores one Context, set by setContext and read back by getContext.
 */
package me.weltator.android.util;

import android.content.Context;

public enum AppContextHolder {
	INSTANCE;

	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}
}
