/*
 * Image view whose height follows from its width: the measured height is the width times the
 * aspectRatio attribute, plus 60 pixels. The ratio is read once from the layout attributes when
 * the view is built, and the height constraint passed in is ignored.
 */
package com.pellato.filmix.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import ru.talrolor.kino.hd.R;

public class GridImageView extends AppCompatImageView {
    /**
     * Used when the layout does not set aspectRatio, giving a height equal to the width plus 60.
     */
    float aspectRatio=Float.valueOf(1);
    /**
     * One-entry attribute array, so the aspectRatio value sits at index 0 of the TypedArray.
     */
    public static final int[] FillGridImageView = {
            R.attr.aspectRatio
    };

    public GridImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context,attrs);
    }

    public GridImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context,attrs);
    }
    private void initAttributes(Context context, @Nullable AttributeSet attrs){
            TypedArray attributes = context.getTheme().obtainStyledAttributes(
                    attrs, FillGridImageView, 0, 0);
            try {
                // Read as a dimension, so a value given with a unit is scaled to pixels; if it is
                // absent, the default 1 is kept.
                aspectRatio=attributes.getDimension(
                        0,Float.valueOf(1));
            }finally {
                attributes.recycle();
            }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width=MeasureSpec.getSize(widthMeasureSpec);
        // Worked example: width 300 and ratio 1.5 give 450, then 510 after the 60 added below; the
        // cast drops any fraction.
        int height=(int)(width*aspectRatio);
        height+=60;
        setMeasuredDimension(width,height);
    }
}
