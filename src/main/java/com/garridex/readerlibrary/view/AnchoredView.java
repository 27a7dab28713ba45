/* A bubble around a view, with a pointer whose tip lies at a spot on the screen; setupAssets supplies its art. */
package com.garridex.readerlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class AnchoredView extends ViewGroup {
    /** Sides of the bubble that the pointer can be on. */
    public static final int POINTER_TOP = 0;
    public static final int POINTER_LEFT = 1;
    public static final int POINTER_BOTTOM = 2;
    public static final int POINTER_RIGHT = 3;

    /** Places of the pointer along its side: the start, the centre, the end. */
    public static final int ALIGN_START = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_END = 2;

    /** Drawn behind the content, mRequiredBubblePadding larger on each side. */
    protected Drawable mBackground;
    protected Drawable mTopPointer;
    protected Drawable mLeftPointer;
    protected Drawable mBottomPointer;
    protected Drawable mRightPointer;
    protected int mRequiredBubblePadding;

    private final int[] mLocationXY;
    private final int mPointerSide;
    private final int mPointerAlign;
    private final boolean mHidePointer;

    public AnchoredView(Context context, int[] locationXY, int pointerSide, int pointerAlign, boolean hidePointer) {
        super(context);
        mLocationXY = locationXY;
        mPointerSide = pointerSide;
        mPointerAlign = pointerAlign;
        mHidePointer = hidePointer;
        setupAssets(null);
    }

    protected abstract void setupAssets(AttributeSet attrs);

    public void setContent(View content) {
        addView(content);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int padding = 2 * mRequiredBubblePadding;
        measureChildWithMargins(getChildAt(0), widthMeasureSpec, padding, heightMeasureSpec, padding);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int[] onScreen = new int[2];
        getLocationOnScreen(onScreen);
        final View content = getChildAt(0);
        final Drawable pointer = getPointer();
        final int pointerWidth = pointer.getIntrinsicWidth();
        final int pointerHeight = pointer.getIntrinsicHeight();
        final int padding = mRequiredBubblePadding;
        final int width = content.getMeasuredWidth() + 2 * padding;
        final int height = content.getMeasuredHeight() + 2 * padding;
        // The pointer's corner, for its tip to lie at the location.
        final int x = mLocationXY[0] - onScreen[0] - (mPointerSide == POINTER_LEFT ? 0
                : mPointerSide == POINTER_RIGHT ? pointerWidth : pointerWidth / 2);
        final int y = mLocationXY[1] - onScreen[1] - (mPointerSide == POINTER_TOP ? 0
                : mPointerSide == POINTER_BOTTOM ? pointerHeight : pointerHeight / 2);
        pointer.setBounds(x, y, x + pointerWidth, y + pointerHeight);
        // The bubble's, beyond the pointer and aligned with it along its side.
        final boolean vertical = mPointerSide == POINTER_TOP || mPointerSide == POINTER_BOTTOM;
        final int left = vertical ? align(x, pointerWidth, width) : mPointerSide == POINTER_LEFT ? x + pointerWidth : x - width;
        final int top = !vertical ? align(y, pointerHeight, height) : mPointerSide == POINTER_TOP ? y + pointerHeight : y - height;
        mBackground.setBounds(left, top, left + width, top + height);
        content.layout(left + padding, top + padding, left + width - padding, top + height - padding);
    }

    /** Start of the bubble along the pointer's side; the align values count halves of the way to its end. */
    private int align(int pointerStart, int pointerLength, int bubbleLength) {
        return pointerStart + (pointerLength - bubbleLength) * mPointerAlign / 2;
    }

    Drawable getPointer() {
        return new Drawable[] {mTopPointer, mLeftPointer, mBottomPointer, mRightPointer}[mPointerSide];
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        mBackground.draw(canvas);
        if (!mHidePointer) {
            getPointer().draw(canvas);
        }
        super.dispatchDraw(canvas);
    }
}
