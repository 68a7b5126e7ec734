/*
 * Owns a grid of video surfaces. addUserVideoSurface and removeUserVideo keep mUserViews and the
 * child list in step. onMeasure splits the container into equal cells. onLayout places the
 * children row by row in child order.
 */
package com.dorrilio.cordova.agora;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有视频的容器: one surface per uid, the local one first, laid out as a grid that fills the container.
 */
public class VideoGridContainer extends ViewGroup {
    /**
     * Uid to surface, so a removal can find the child by uid.
     */
    private final Map<Integer, SurfaceView> mUserViews = new HashMap<>();

    public VideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addUserVideoSurface(int uid, SurfaceView surface, boolean isLocal) {
        // Removing first means that adding a uid again swaps its surface rather than leaving two
        // children for one user.
        removeUserVideo(uid, isLocal);
        mUserViews.put(uid, surface);
        // Index 0 puts the local surface in the top-left cell; remote surfaces go to the end.
        addView(surface, isLocal ? 0 : getChildCount());
    }

    public void removeUserVideo(int uid, boolean isLocal) {
        View surface = mUserViews.remove(uid);
        if (surface != null) {
            removeView(surface);
        }
    }

    /**
     * ceil(sqrt(n)) columns: 2 children give 2, 4 give 2, 5 give 3.
     */
    private int columns() {
        return (int) Math.ceil(Math.sqrt(getChildCount()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (getChildCount() > 0) {
            int columns = columns();
            // Ceiling division: 5 children over 3 columns give (5+2)/3 = 2 rows.
            int rows = (getChildCount() + columns - 1) / columns;
            for (int i = 0; i < getChildCount(); i++) {
                // Cells use integer division, so a width of 1001 over 2 columns gives 500-pixel
                // cells and the last pixel column stays empty.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / columns, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height / rows, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With no children columns() is 0, but the loop body never runs, so no modulo by zero
        // happens.
        int columns = columns();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child 3 in a 2-column grid lands at column 1, row 1.
            int x = (i % columns) * child.getMeasuredWidth();
            int y = (i / columns) * child.getMeasuredHeight();
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
