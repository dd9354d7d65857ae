package me.weltator.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import me.weltator.android.R;

/**
 * Editor that shows a list of text tags, each drawn as a small label. The underlying text is every
 * tag followed by one space, e.g. "rpg indie ", so the words can be read back from the text.
 */
public class TagEditText extends EditText {

    protected LayoutInflater inflater;

    private ArrayList<String> tags;

    public TagEditText(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    public TagEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
    }

    public TagEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself, so tags added here show up in that list too.
     */
    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public ArrayList<String> getTags() {
        if (tags == null) {
            tags = new ArrayList<String>();
        }
        return tags;
    }

    /**
     * Adds every space-separated word of text that is not a tag yet, in order.
     */
    public void addTagsFromText(String text) {
        for (String word : text.split("\\s+")) {
            if (word.length() > 0 && !getTags().contains(word)) {
                getTags().add(word);
            }
        }
    }

    /**
     * Drops all tags and empties the editor, which then shows its hint.
     */
    public void resetTags() {
        getTags().clear();
        setText("");
    }

    /**
     * Redraws the text from the tag list, each tag as a label followed by a space, and puts the
     * cursor at the end.
     */
    public void refreshTags() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (String tag : getTags()) {
            BitmapDrawable drawable = buildDrawable(createTagView(tag));
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            int start = text.length();
            text.append(tag);
            text.setSpan(new ImageSpan(drawable), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(" ");
        }
        setText(text);
        setSelection(length());
    }

    /**
     * Empties the text; GameEditText also forgets its games here.
     */
    public void clearGames() {
        setText("");
    }

    /**
     * Draws a view, measured at its natural size, into a bitmap drawable.
     */
    protected BitmapDrawable buildDrawable(View view) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDrawable(getResources(), bitmap);
    }

    private View createTagView(String tag) {
        TextView label = new TextView(getContext());
        label.setText(tag);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        label.setTextColor(0xFF7F848D);
        int padding = (int) (getResources().getDisplayMetrics().density * 5);
        label.setPadding(padding, 0, padding, 0);
        label.setBackgroundResource(R.drawable.bg_theme_color_with_corner);
        return label;
    }
}
