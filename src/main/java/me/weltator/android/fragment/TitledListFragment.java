/*
 * A list fragment on the f_list layout whose list is filled by a UserPostsAdapter; the title given
 * to the constructor is kept in a package-visible field.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;

import me.weltator.android.R;
import me.weltator.android.framework.BaseListFragment;

@SuppressLint("ValidFragment")
public class TitledListFragment extends BaseListFragment {

    String title;

    public TitledListFragment(String title) {
        super(R.layout.f_list, R.id.list_view, null, true);
        this.title = title;
    }

    @Override
    protected void initList() {
        adapter = new UserPostsAdapter(this);
        super.initList();
    }
}
