/*
 * Header row of the user page: after the base user-detail binding it passes its view and position
 * to the adapter's postFooterPadding with 0.
 */
package me.weltator.android.feed;

import android.content.Context;

import me.weltator.android.post.UserDetailHolder;

class UserDataHeaderHolder extends UserDetailHolder {

    UserDataHeaderHolder(UserDataAdapter adapter, Context context){
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void bindData() {
        super.bindData();
        adapter.postFooterPadding(view, position, 0);
    }

    final UserDataAdapter adapter;

}
