/*
 * Provides a Fragment base that inflates the layout given to its constructor and then hands
 * control to the subclass through initViews. onCreateView stores the inflater and root view first,
 * so initViews and the show/hide/find helpers can run against the inflated layout. The helpers
 * only work after onCreateView has run, because they all go through rootView.
 */
package me.weltator.android.framework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected int layoutResId;

    protected View rootView;

    protected LayoutInflater inflater;

    /**
     * The layout id is fixed at construction, so each subclass passes its own layout up through
     * this constructor.
     */
    public BaseFragment(int layoutResId)  {
        super();
        this.layoutResId = layoutResId;
    }

    public void onTabReselected() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(layoutResId, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; with density 1.5, 10 dp gives
     * 15.5, which truncates to 15.
     */
    public int dp2px(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    protected void showViewById(int id) {
        showView(findView(id));
    }

    public void hideView(View view) {
        // GONE removes the view from layout, so its space collapses, unlike INVISIBLE.
        view.setVisibility(View.GONE);
    }

    protected void hideViewById(int id) {
        hideView(findView(id));
    }

    /**
     * Searches only inside rootView, so it returns results only after onCreateView has assigned
     * it.
     */
    protected View findView(int id) {
        return rootView.findViewById(id);
    }

    protected abstract void initViews();

}
