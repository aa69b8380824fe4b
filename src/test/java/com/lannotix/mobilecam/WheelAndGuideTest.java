/*
 * Drives the preview screen's steering wheel and first-run guide with dispatched touch events and
 * checks the camera state and command log that result. The wheel test is one sequence on one
 * screen: after the lock button is clicked, it drags and releases, then double-taps, then makes
 * two-finger swipes, and each stage starts from where the last one left the camera. The guide test
 * opens the screen twice, and the second launch checks that a finished guide does not come back.
 */
package com.lannotix.mobilecam;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsalor.basecomponent.customcomponent.SteeringWheelView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WheelAndGuideTest extends PreviewTestBase {

    /**
     * Builds a two-pointer event with ids 0 and 1, the second finger 20 px right of the first at
     * the same y, so the pair moves vertically as one; downTime is 0 and precision is 1.
     */
    private static MotionEvent twoFingers(int action, long time, float x, float y) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = x + 20 * i;
            coords[i].y = y;
        }
        return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void wheelSteersCentresAndTilts() {
        open();
        view(R.id.nz_lock_btn).performClick();
        SteeringWheelView wheel = view(R.id.steering_wheel_view);
        await(() -> wheel.isShown() && wheel.getWidth() > 0);
        // (c, c) is treated as the wheel's centre, which holds when the wheel is as tall as it is
        // wide.
        float c = wheel.getWidth() / 2f;

        // drag to the right and up: h and v grow while held, and stop on release
        touch(wheel, MotionEvent.ACTION_DOWN, c, c);
        // (2c, 0) is the right edge at the top, the largest deflection right and up from the
        // centre.
        touch(wheel, MotionEvent.ACTION_MOVE, 2 * c, 0);
        await(() -> camera.state().h >= 2048 + 14 && camera.state().v >= 512 + 14);
        touch(wheel, MotionEvent.ACTION_UP, 2 * c, 0);
        await(() -> camera.commands().contains("name=stop"));
        // The 200 ms lets moves already in flight land, so the 500 ms check that follows sees only
        // commands sent after release.
        sleep(200);
        int h = camera.state().h;
        sleep(500);
        assertEquals(h, camera.state().h);

        // two taps within 300 ms: back to the centre
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, c, c, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, c, c, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1200, MotionEvent.ACTION_DOWN, c, c, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, c, c, 0));
        await(() -> camera.state().h == 2048 && camera.state().v == 512);

        // two fingers up, then down, by more than a quarter of the height
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_DOWN, c, c, 0));
        wheel.dispatchTouchEvent(twoFingers(pointerDown, 2010, c, c));
        // Both fingers rise by 2c/3, a third of the height: for a width of 300, c is 150 and y
        // goes from 150 to 50.
        wheel.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 2050, c, c / 3));
        await(() -> camera.state().v == 1023);
        // A further move in the same gesture must not tilt again, which the count of one tilt_up
        // below checks.
        wheel.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 2100, c, 0));
        // A fresh second-finger down at the centre starts a new swipe, which goes down by 2c/3 to
        // y = 5c/3.
        wheel.dispatchTouchEvent(twoFingers(pointerDown, 3010, c, c));
        wheel.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 3050, c, c * 5 / 3));
        await(() -> camera.state().v == 0);
        touch(wheel, MotionEvent.ACTION_UP, c, c);
        // Waits for late commands before the tilt counts are taken.
        sleep(200);
        assertEquals(1, sent("tilt_up"));
        assertEquals(1, sent("tilt_down"));
    }

    @Test
    public void guideShowsThreeChainedStepsOnceAfterTwoSeconds() {
        // Set before open(), so this launch starts with the flag already stored.
        put("show_guide", true);
        // Taken before open(), so the measured delay includes the launch.
        long start = System.currentTimeMillis();
        open();
        View content = activity.findViewById(android.R.id.content);
        String[] steps = {activity.getString(R.string.guide_lock), activity.getString(R.string.guide_control),
                activity.getString(R.string.guide_muti)};
        await(() -> find(content, steps[0]) != null);
        // Allows the step to appear up to 50 ms before two seconds as measured here.
        assertTrue(System.currentTimeMillis() - start >= 1950);
        // under the lock button, with the padding of 10
        ViewGroup.MarginLayoutParams under = (ViewGroup.MarginLayoutParams) find(content, steps[0]).getLayoutParams();
        assertEquals(view(R.id.nz_lock_btn).getBottom() + 10, under.topMargin);
        for (int i = 0; i < steps.length; i++) {
            TextView step = find(content, steps[i]);
            ((View) step.getParent()).performClick();
            // Each step must be gone, and the next one shown, at once after the click, with no
            // delay between chained steps.
            assertNull(find(content, steps[i]));
            if (i + 1 < steps.length) {
                assertTrue(find(content, steps[i + 1]) != null);
            }
        }
        // Takes the activity through its whole lifecycle, so the open() that follows is a fresh
        // launch.
        controller.pause().stop().destroy();

        open();
        // Half a second past the two-second delay, so any step still due would have appeared by
        // now.
        sleep(2500);
        for (String step : steps) {
            assertNull(find(activity.findViewById(android.R.id.content), step));
        }
    }
}
