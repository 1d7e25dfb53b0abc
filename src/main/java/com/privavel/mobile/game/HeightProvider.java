package com.privavel.mobile.game;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the visible window height with an invisible, full-height popup that resizes with the
 * soft keyboard, and reports each change together with how much of the window the keyboard hides.
 */
public class HeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface HeightListener {
        void onHeightChanged(int height, int diff);
    }

    private final View mRootView;
    private HeightListener mListener;
    private int mMaxHeight;
    private int mLastHeight = -1;

    public HeightProvider(Activity activity) {
        super(activity);
        mRootView = new View(activity);
        setContentView(mRootView);
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public HeightProvider setHeightListener(HeightListener listener) {
        mListener = listener;
        return this;
    }

    /** Shows the popup over parent's window once it has one; a popup already shown stays as it is. */
    public HeightProvider init(View parent) {
        parent.post(() -> {
            if (!isShowing() && parent.getWindowToken() != null) {
                showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
            }
        });
        return this;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        int height = visible.bottom;
        if (height > mMaxHeight) mMaxHeight = height;
        if (height == mLastHeight) return;
        mLastHeight = height;
        if (mListener != null) mListener.onHeightChanged(height, mMaxHeight - height);
    }
}
