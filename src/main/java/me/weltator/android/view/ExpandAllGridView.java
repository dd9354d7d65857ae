/*
 * Grid view measured tall enough to show all of its rows at once.
 */
package me.weltator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandAllGridView extends GridView{

    public ExpandAllGridView(Context context) {
        super(context);
    }

    public ExpandAllGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The size is shifted by two because a measure spec keeps its mode in the top two bits.
        // AT_MOST lets the rows set the height.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
