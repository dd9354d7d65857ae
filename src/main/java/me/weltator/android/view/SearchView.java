package me.weltator.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Search box shown as an action view in the {@link ActionBar}: a one-line query field and a clear
 * button. ActionBar creates it by reflection, so the (Context) constructor must stay public.
 */
public class SearchView extends LinearLayout {

    private EditText queryText;
    private TextView clearButton;
    private SearchQueryListener queryListener;

    /** Forwards edits to the listener, unless a query is being set without submitting it. */
    private boolean muted = false;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        queryText = new EditText(context);
        queryText.setSingleLine(true);
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        queryText.setMinWidth(dpToPx(200));
        addView(queryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        clearButton = new TextView(context);
        clearButton.setText("×");
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        clearButton.setPadding(dpToPx(8), 0, dpToPx(8), 0);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setText("");
                queryText.requestFocus();
            }
        });
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (queryListener != null && !muted) {
                    queryListener.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (queryListener != null && !muted) {
                    queryListener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (queryListener != null && !muted) {
                    queryListener.afterTextChanged(s);
                }
            }
        });

        // The search key only closes the keyboard: the query has already been searched while typing.
        queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    public void setQueryTextListener(SearchQueryListener listener) {
        this.queryListener = listener;
    }

    public void setQueryHint(String hint) {
        queryText.setHint(hint);
    }

    /**
     * Replaces the query; the listener hears of it as of any edit.
     */
    public void setText(String text) {
        queryText.setText(text);
        queryText.setSelection(queryText.length());
    }

    /**
     * Replaces the query. With submit the listener is told and the keyboard closes, as if the user
     * had typed the query and pressed search; without it the text only changes.
     */
    public void setQuery(String query, boolean submit) {
        muted = !submit;
        try {
            setText(query);
        } finally {
            muted = false;
        }
        if (submit) {
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);
    }

    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
