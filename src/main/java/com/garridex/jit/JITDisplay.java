/*
 * Shows a message bubble pointing at a screen location passed in the launching intent's extras,
 * then closes itself. onCreate picks the location and pointer settings for the current
 * orientation, wraps the message in a TextView inside an AnchoredView, and adds it to the root
 * layout after a delay with a fade-in. All touches are swallowed until a timer ends that phase.
 * After that, any touch or a 4000 ms timeout finishes the activity. A CLOSE broadcast finishes it
 * at any time; its receiver lives from onCreate to onDestroy.
 */
package com.garridex.jit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.view.AnchoredView;

/**
 * Main activity for JIT.
 * 
 */
public class JITDisplay extends Activity {
    /** Logging tag. */
    private static String TAG = "KoboJit";

    /** Time after which the activity is finished once touches are no longer swallowed. * */
    private static final int JIT_DISMISS_TIMEOUT = 4000;

    /**
     * Time during which touches on the jit popup are swallowed.
     */
    private static final int JIT_SWALLOW_TOUCH_TIMEOUT = 1000;

    /**
     * Stays true until mRunnableSwallowTouch runs, about 2000 ms after onCreate (a 1000 ms add
     * delay plus JIT_SWALLOW_TOUCH_TIMEOUT). While true, onTouchEvent consumes touches without
     * finishing.
     */
    private boolean mSwallowTouches = true;

    /** handler to schedule the killing of activity when user is not interracting. * */
    private Handler mHandler = new Handler();

    /** Runnable that finishes the activity. * */
    private Runnable mRunnableDismiss = new Runnable() {

        @Override
        public void run() {
            finish();
        }
    };

    private Runnable mRunnableSwallowTouch = new Runnable() {

        @Override
        public void run() {
            // Starts the auto-dismiss countdown only once touches become live, so an untouched
            // popup finishes 4000 ms later.
            mHandler.postDelayed(mRunnableDismiss, JIT_DISMISS_TIMEOUT);
            mSwallowTouches = false;
        }
    };

    /** Receiver for broadcasted JIT actions * */
    private BroadcastReceiver mJITReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.garridex.jit.action.CLOSE".equals(intent.getAction())) {
                Log.i(TAG, "Closing JIT as a JIT_ACTION_CLOSE received.");
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the content is built, which pairs it with the unregister in onDestroy.
        registerReceiver(mJITReceiver, new IntentFilter("com.garridex.jit.action.CLOSE"));
        setContentView(R.layout.main);

        final FrameLayout root = findViewById(R.id.root);

        // parse intent
        Bundle extras = getIntent().getExtras();
        final int[] locationXYLandscape = extras.getIntArray("com.garridex.jit.POINTER_LOCATION_XY_LANDSCAPE");
        final int[] locationXYPortrait = extras.getIntArray("com.garridex.jit.POINTER_LOCATION_XY_PORTRAIT");
        // Bundle.getInt and getBoolean return 0 or false for absent keys, so missing pointer
        // settings arrive as zeros and the pointer stays visible.
        final int pointerSideInPortrait = extras.getInt("com.garridex.jit.POINTER_POSITION_IN_PORTRAIT");
        final int pointerAlignInPortrait = extras.getInt("com.garridex.jit.POINTER_ALIGN_IN_PORTRAIT");
        final int pointerSideInLandscape = extras.getInt("com.garridex.jit.POINTER_POSITION_IN_LANDSCAPE");
        final int pointerAlignInLandscape = extras.getInt("com.garridex.jit.POINTER_ALIGN_IN_LANDSCAPE");
        final String message = extras.getString("com.garridex.jit.KEY_MESSAGE");
        final boolean shouldPointerBeHidden = extras.getBoolean("com.garridex.jit.HIDE_POINTER");
        int[] locationXY;
        final int pointerSide;
        final int pointerAlign;
        // Any orientation other than landscape, including undefined, uses the portrait values.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            locationXY = locationXYLandscape;
            pointerSide = pointerSideInLandscape;
            pointerAlign = pointerAlignInLandscape;
        } else {
            locationXY = locationXYPortrait;
            pointerSide = pointerSideInPortrait;
            pointerAlign = pointerAlignInPortrait;
        }
        // On this branch nothing is added, so the activity finishes rather than swallow touches
        // unseen.
        if (locationXY == null || locationXY.length != 2) {
            Log.e(TAG, "Jit intent has incorrect values.");
            finish();
        } else {

            final Resources resources = getResources();
            // The anonymous subclass supplies the bubble and pointer drawables and the padding
            // through setupAssets, reading them from the captured final resources.
            final AnchoredView anchorView = new AnchoredView(this, locationXY, pointerSide, pointerAlign, shouldPointerBeHidden) {
                @Override
                protected void setupAssets(AttributeSet attrs) {
                    mBackground = resources.getDrawable(R.drawable.jit_slice_container_w_shadow);
                    mTopPointer = resources.getDrawable(R.drawable.jit_slice_pointer_up);
                    mLeftPointer = resources.getDrawable(R.drawable.jit_slice_pointer_left);
                    mBottomPointer = resources.getDrawable(R.drawable.jit_slice_pointer_down);
                    mRightPointer = resources.getDrawable(R.drawable.jit_slice_pointer_right);
                    mRequiredBubblePadding = resources.getDimensionPixelSize(R.dimen.anchored_view_required_bubble_padding);
                };
            };

            final int paddingLeftRight = resources.getDimensionPixelSize(R.dimen.anchored_view_text_padding_left_right);
            final int paddingTopBottom = resources.getDimensionPixelSize(R.dimen.anchored_view_text_padding_top_bottom);
            final TextView textView = new TextView(this);
            textView.setMinimumWidth(resources.getDimensionPixelSize(R.dimen.anchored_view_text_min_width));
            textView.setMaxWidth(resources.getDimensionPixelSize(R.dimen.anchored_view_text_max_width));
            textView.setTextAppearance(this, R.style.black_normal_georgia_text);
            textView.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
            // WRAP_CONTENT lets the text size itself between the minimum and maximum widths set
            // above.
            final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params);
            textView.setText(message);
            anchorView.setContent(textView);
            // The bubble appears 1000 ms after onCreate. Alpha is set to 0 before adding so the
            // 300 ms animation fades it in from invisible rather than flashing.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    anchorView.setAlpha(0);
                    root.addView(anchorView);
                    anchorView.animate().alpha(1).setDuration(300).start();
                    // The swallow period is timed from when the bubble appears, not from onCreate.
                    mHandler.postDelayed(mRunnableSwallowTouch, JIT_SWALLOW_TOUCH_TIMEOUT);
                }
            }, 1000);

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Once touches are live, the first touch reaching the activity finishes it and then gets
        // default handling; before that, false is returned without finishing.
        if (!mSwallowTouches) {
            finish();
            result = super.onTouchEvent(event);
        }
        // else kill touch event, do not bubble it to the views behind
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate, and drops the runnables still pending.
        unregisterReceiver(mJITReceiver);
        mHandler.removeCallbacksAndMessages(null);
    }
}
