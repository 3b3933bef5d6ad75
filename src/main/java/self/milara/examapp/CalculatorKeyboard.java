package self.milara.examapp;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * The calculator keyboard shared by every screen: it types the keys of the screen's keyboard
 * layout into the focused field.
 */
public class CalculatorKeyboard implements KeyboardView.OnKeyboardActionListener {

    /** true keeps the keyboard closed while the screen opens; a tap on a field still opens it */
    public boolean defaultHideKeyboard;
    /** true makes registered fields take the calculator instead of the system keyboard */
    public boolean defaultCustomKeyBoard = true;

    private final Activity activity;
    private final KeyboardView keyboardView;

    /**
     * @param activity the activity holding the keyboard view
     * @param keyboardViewId id of the KeyboardView
     * @param keyboardLayoutId Keyboard xml of the keys, 0 for none until setLayout
     */
    public CalculatorKeyboard(Activity activity, int keyboardViewId, int keyboardLayoutId) {
        this.activity = activity;
        keyboardView = (KeyboardView) activity.findViewById(keyboardViewId);
        keyboardView.setOnKeyboardActionListener(this);
        setLayout(keyboardLayoutId);
    }

    /** shows the keys of the Keyboard xml layoutId; 0 changes nothing */
    public void setLayout(int layoutId) {
        if (layoutId != 0) keyboardView.setKeyboard(new Keyboard(activity, layoutId));
    }

    /** makes the field open the calculator instead of the system keyboard */
    public void registerEditText(EditText editText) {
        if (!defaultCustomKeyBoard) return; // the field keeps the system keyboard
        editText.setShowSoftInputOnFocus(false);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !defaultHideKeyboard) showCalculatorKeyboard();
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // the screen is open once the user taps, so the focus this tap gives opens it
                if (event.getAction() == MotionEvent.ACTION_UP) defaultHideKeyboard = false;
                return false;
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculatorKeyboard();
            }
        });
    }

    private void showCalculatorKeyboard() {
        keyboardView.setVisibility(View.VISIBLE);
    }

    public void hideCalculatorKeyboard() {
        keyboardView.setVisibility(View.GONE);
    }

    public boolean isCalculatorKeyboardVisible() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    /** types the key at the cursor of the focused field; backspace deletes before the cursor */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        View focused = activity.getCurrentFocus();
        if (!(focused instanceof EditText)) return;
        Editable text = ((EditText) focused).getText();
        int cursor = ((EditText) focused).getSelectionStart();
        if (primaryCode != Keyboard.KEYCODE_DELETE) text.insert(cursor, String.valueOf((char) primaryCode));
        else if (cursor > 0) text.delete(cursor - 1, cursor);
    }

    /** types a key's keyOutputText at the cursor of the focused field */
    @Override
    public void onText(CharSequence keyText) {
        View focused = activity.getCurrentFocus();
        if (focused instanceof EditText)
            ((EditText) focused).getText().insert(((EditText) focused).getSelectionStart(), keyText);
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
