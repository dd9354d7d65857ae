/*
 * Login screen that supplies its layout id and a display name taken from a string resource, with
 * no setup of its own.
 */
package me.weltator.android.activity;

import android.os.Bundle;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;

public class LoginActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.a_login;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public String toString() {
		return getString(R.string.login_activty);
	}

}
