/*
 * Checks the calculator keyboard in a started ExamappActivity by real touch events on its
 * KeyboardView. tap finds the key by its primary code and presses its centre, so the key reaches
 * CalculatorKeyboard.onKey through KeyboardView's own hit testing.
 */
package self.milara.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calculator keyboard shared by the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorKeyboardTest {

    /** A tap on a field opens the keyboard, its keys type and delete, Back closes it before finishing. */
    @Test
    public void keysTypeAndDeleteAndBackClosesTheKeyboardFirst() {
        ExamappActivity activity = Screens.start();
        EditText field = (EditText) activity.findViewById(R.id.solve);
        KeyboardView keys = (KeyboardView) activity.findViewById(R.id.keyboardview);
        field.setText("y'=");
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field); // Robolectric's getCurrentFocus does not follow the focus
        // The cursor goes to the end, after "y'=", so typed keys append.
        field.setSelection(field.length());
        // The click listener of the field makes the keyboard view visible.
        field.performClick();
        assertEquals(View.VISIBLE, keys.getVisibility());

        tap(keys, '7');
        tap(keys, 'x');
        // "y'=" becomes "y'=7x", then delete removes the character before the cursor, leaving
        // "y'=7".
        tap(keys, Keyboard.KEYCODE_DELETE);
        assertEquals("y'=7", field.getText().toString());

        // The first Back must only hide the keyboard; the second finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, keys.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Touches the key with this code in the middle. */
    private static void tap(KeyboardView keys, int code) {
        for (Keyboard.Key key : keys.getKeyboard().getKeys()) {
            if (key.codes[0] != code) continue;
            // key.x and key.y exclude the view's padding, so it is added; with padding 0, key.x 90
            // and width 90, x is 135.
            float x = keys.getPaddingLeft() + key.x + key.width / 2f;
            float y = keys.getPaddingTop() + key.y + key.height / 2f;
            long now = SystemClock.uptimeMillis();
            keys.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // The up comes 50 ms after the down, a short tap rather than a long press.
            keys.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            Screens.idle();
            return;
        }
        // Fails when the layout has no key with this code.
        throw new AssertionError("no key " + code);
    }
}
