/* Tests of JITDisplay and its AnchoredView; in AnchoredView's package to read its drawables. */
package com.garridex.readerlibrary.view;

import static com.garridex.readerlibrary.view.AnchoredView.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import com.garridex.jit.*;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Native graphics mode lets draw() produce real pixels, so the tests can check whether the pointer
 * is painted as well as where its bounds lie.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JITDisplayTest {
    /**
     * With portrait side TOP, a 24-by-12 top pointer tips here, so its bounds become 150 - 24/2 =
     * 138 across and 200 down, as the sides table below expects.
     */
    private static final int[] XY = {150, 200};
    /**
     * Sending this broadcast finishes the activity, and it must have no receiver left once the
     * activity is destroyed.
     */
    private static final Intent CLOSE = new Intent("com.garridex.jit.action.CLOSE");
    private ActivityController<JITDisplay> mController;

    /** As another app starts JITDisplay. */
    static Intent intent(String message, int[] portraitXY, int[] landscapeXY, int portraitSide, int portraitAlign,
            int landscapeSide, int landscapeAlign, boolean hidePointer) {
        String prefix = "com.garridex.jit.";
        // Every key carries the same prefix, and both orientations get their own location, side
        // and align.
        return new Intent(RuntimeEnvironment.getApplication(), JITDisplay.class).putExtra(prefix + "KEY_MESSAGE", message)
                .putExtra(prefix + "POINTER_LOCATION_XY_PORTRAIT", portraitXY)
                .putExtra(prefix + "POINTER_LOCATION_XY_LANDSCAPE", landscapeXY)
                .putExtra(prefix + "POINTER_POSITION_IN_PORTRAIT", portraitSide)
                .putExtra(prefix + "POINTER_ALIGN_IN_PORTRAIT", portraitAlign)
                .putExtra(prefix + "POINTER_POSITION_IN_LANDSCAPE", landscapeSide)
                .putExtra(prefix + "POINTER_ALIGN_IN_LANDSCAPE", landscapeAlign).putExtra(prefix + "HIDE_POINTER", hidePointer);
    }

    static Bitmap draw(View view) {
        // The view must already be laid out, because a zero width or height would make
        // createBitmap fail.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Frames come as time passes, not all at once, so the clock starts at onCreate. */
    private JITDisplay start(int[] portraitXY, int side, int align, boolean hidePointer) {
        // With the choreographer paused, frames advance only with the looper clock, so timings are
        // counted from onCreate.
        ShadowChoreographer.setPaused(true);
        // The landscape settings are fixed at {300, 100}, RIGHT and END, so only the portrait
        // arguments vary between tests.
        mController = Robolectric.buildActivity(JITDisplay.class, intent("Hello", portraitXY,
                new int[] {300, 100}, side, align, POINTER_RIGHT, ALIGN_END, hidePointer)).setup();
        return mController.get();
    }

    /** A millisecond at a time, so that each task runs at its own time. */
    private static void idle(long millis) {
        for (long i = 0; i < millis; i++) {
            // Stepping one millisecond at a time, rather than one large idleFor, makes tasks due
            // at 999 and 1000 ms run in separate steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
    }

    private AnchoredView bubble() {
        // The bubble is the first child of R.id.root, and this returns null until the bubble is
        // shown.
        return (AnchoredView) ((ViewGroup) mController.get().findViewById(R.id.root)).getChildAt(0);
    }

    private AnchoredView show(int side, int align, boolean hidePointer) {
        start(XY, side, align, hidePointer);
        // 1100 ms is past the one-second delay at which the bubble appears.
        idle(1100);
        return bubble();
    }

    private static boolean drawn(AnchoredView view, Rect pointer) {
        // Reads the pixel at the pointer's centre and compares it with the colour the pointer
        // paints, so a hidden pointer fails the check.
        return draw(view).getPixel(pointer.centerX(), pointer.centerY()) == 0xFF1565C0;
    }

    private boolean touchFinishes() {
        // A down event at (10, 10) tells whether touches close the activity yet.
        mController.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return mController.get().isFinishing();
    }

    @Test
    public void showsTheMessageAfterOneSecondPointingAtTheLocationOfTheOrientation() {
        start(XY, POINTER_TOP, ALIGN_CENTER, false);
        // At 999 ms there is still no bubble, and one more millisecond shows it.
        idle(999);
        assertNull(bubble());
        idle(1);
        assertEquals("Hello", ((TextView) bubble().getChildAt(0)).getText().toString());
        // The next activity reads landscape extras, so the top side passed to show() is ignored in
        // favour of RIGHT and END at {300, 100}.
        RuntimeEnvironment.setQualifiers("+land");
        AnchoredView landscape = show(POINTER_TOP, ALIGN_CENTER, false);
        // The 12-by-24 right pointer ends at x 300, so x = 300 - 12 = 288 and y = 100 - 24/2 = 88;
        // ALIGN_END then puts the bubble's bottom at 88 + 24 = 112.
        assertEquals(new Rect(288, 88, 300, 112), landscape.mRightPointer.getBounds());
        assertEquals(112, landscape.mBackground.getBounds().bottom);
    }

    @Test
    public void eachSideAlignAndHidePointerLayOutAndDrawTheBubble() {
        // For each side, the pointer's bounds, then the bubble's edge that meets it.
        int[][] sides = {{138, 200, 162, 212, 212}, {150, 188, 162, 212, 162}, {138, 188, 162, 200, 188},
                {138, 188, 150, 212, 138}};
        // For LEFT, the pointer tips at x 150, so its bounds are 150..162 by 188..212, and the
        // bubble's left edge sits just beyond it at 162.
        for (int side = POINTER_TOP; side <= POINTER_RIGHT; side++) {
            AnchoredView v = show(side, ALIGN_START, false);
            Rect p = new Drawable[] {v.mTopPointer, v.mLeftPointer, v.mBottomPointer, v.mRightPointer}[side].getBounds();
            Rect b = v.mBackground.getBounds();
            int[] s = sides[side];
            assertEquals(new Rect(s[0], s[1], s[2], s[3]), p);
            assertEquals(s[4], new int[] {b.top, b.left, b.bottom, b.right}[side]);
            assertTrue(drawn(v, p));
        }
        // ALIGN_START is checked in the loop above, and the list index equals align: CENTER puts
        // centerX at the pointer's centre 150, END puts right at 162.
        for (int align = ALIGN_CENTER; align <= ALIGN_END; align++) {
            Rect b = show(POINTER_TOP, align, false).mBackground.getBounds();
            assertEquals(List.of(138, 150, 162).get(align), List.of(b.left, b.centerX(), b.right).get(align));
        }
        AnchoredView hidden = show(POINTER_TOP, ALIGN_START, true);
        assertFalse(drawn(hidden, hidden.mTopPointer.getBounds()));
    }

    @Test
    public void touchesAreSwallowedUntilOneSecondAfterTheBubbleAppears() {
        start(XY, POINTER_TOP, ALIGN_START, false);
        // Touches stay swallowed until 2000 ms, one second after the bubble appears.
        idle(1999);
        assertFalse(touchFinishes());
        idle(1);
        assertTrue(touchFinishes());
    }

    @Test
    public void finishesFourSecondsAfterTouchesBecomeLive() {
        JITDisplay activity = start(XY, POINTER_TOP, ALIGN_START, false);
        // The activity finishes at 6000 ms, four seconds after touches become live.
        idle(5999);
        assertFalse(activity.isFinishing());
        idle(1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeFinishesBeforeTheBubbleAndIsUnregisteredOnDestroy() {
        start(XY, POINTER_TOP, ALIGN_START, false);
        // The broadcast arrives at 500 ms, before the bubble exists.
        idle(500);
        mController.get().sendBroadcast(CLOSE);
        idle(1);
        assertTrue(mController.get().isFinishing());
        mController.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(CLOSE).isEmpty());
    }

    @Test
    public void aMissingOrMalformedLocationShowsNothingAndFinishes() {
        // Both a missing array and one with a single value count as unusable.
        for (int[] xy : new int[][] {null, {150}}) {
            assertTrue(start(xy, POINTER_TOP, ALIGN_START, false).isFinishing());
            assertNull(bubble());
        }
    }

    /** The start command (README); a plain mvn test does not run it. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // System properties drive the run, and the same side and align apply in both
            // orientations.
            if (Boolean.getBoolean("jit.landscape")) {
                RuntimeEnvironment.setQualifiers("+land");
            }
            int side = Integer.getInteger("jit.side", 0);
            int align = Integer.getInteger("jit.align", 0);
            View screen = Robolectric.buildActivity(JITDisplay.class, intent(System.getProperty("jit.message"),
                    xy("jit.portraitXY"), xy("jit.landscapeXY"), side, align, side, align,
                    Boolean.getBoolean("jit.hidePointer"))).setup().get().getWindow().getDecorView();
            idle(1500);
            AnchoredView bubble = (AnchoredView) ((ViewGroup) screen.findViewById(R.id.root)).getChildAt(0);
            // The bubble is null when the activity finished without showing it, for example with
            // no location given.
            if (bubble != null) {
                System.out.println(((TextView) bubble.getChildAt(0)).getText() + ": bubble "
                        + bubble.mBackground.getBounds() + ", pointer " + bubble.getPointer().getBounds());
            }
            // The whole decor view is written as a PNG under target, whether or not a bubble is
            // shown.
            draw(screen).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/jit.png"));
        }

        private static int[] xy(String property) {
            String value = System.getProperty(property);
            // Comma-separated integers such as "150,200" become {150, 200}, and a missing property
            // gives null.
            return value == null ? null : Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
        }
    }
}
