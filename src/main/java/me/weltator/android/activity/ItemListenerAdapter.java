/*
 * Implements every ItemListener callback as an empty method, so a subclass overrides only the
 * callbacks it cares about and ignores the rest.
 */
package me.weltator.android.activity;

/**
 * {@link ItemListener} 默认实现
 *
 */
public class ItemListenerAdapter implements ItemListener {

    @Override
    public void onItemAdded(BaseLifecycleActivity c) {
        // empty
    }

    @Override
    public void onItemRemoved(BaseLifecycleActivity c) {
        // empty
    }

    @Override
    public void onItemChanged(BaseLifecycleActivity c) {
        // empty
    }

    @Override
    public void onItemSelected(BaseLifecycleActivity c) {
        // empty
    }
}
