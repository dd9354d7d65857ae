package me.weltator.android.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Callback for the text typed into a {@link SearchView}. Every edit of the query reaches it, so
 * the listener can search as the user types.
 */
public interface SearchQueryListener extends TextWatcher {

    /**
     * Called before the query text changes.
     */
    @Override
    void beforeTextChanged(CharSequence query, int start, int count, int after);

    /**
     * Called with the new query text after it changed.
     */
    @Override
    void onTextChanged(CharSequence query, int start, int before, int count);

    /**
     * Called once the change has been applied to the editable query.
     */
    @Override
    void afterTextChanged(Editable query);
}
