/*
 * Inflates the keyboard layout into the activity's content view as one more layer and wires its
 * field so that Done, or the key-down of Enter, ends input. ShowInputLayout makes the row visible,
 * focuses the field and asks the input method to show. On the end action, the listener gets the
 * text, then the field is cleared and HideInputLayout hides both the row and the soft keyboard.
 * IsShowing reads only the row's visibility, not the keyboard's.
 */
package com.privavel.mobile.game.ui;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.privavel.mobile.R;
import com.privavel.mobile.launcher.util.CustomEditText;

/**
 * The game's text input row: a field over the game, typed with the soft keyboard. Done or Enter
 * hands the text to the activity, which must be an InputListener.
 */
public class CustomKeyboard {
    public interface InputListener {
        void OnInputEnd(String text);
    }

    private final View mInputLayout;
    private final CustomEditText mInput;
    private final InputMethodManager mImm;

    public CustomKeyboard(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View layout = activity.getLayoutInflater().inflate(R.layout.layout_keyboard, content, false);
        content.addView(layout);
        mInputLayout = layout.findViewById(R.id.main_input);
        mInput = layout.findViewById(R.id.main_et_input);
        mInput.SetBackListener(activity);
        mImm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The cast runs once here, so an activity of the wrong type fails at construction with
        // ClassCastException, not on the first input.
        InputListener listener = (InputListener) activity;
        mInput.setOnEditorActionListener((view, actionId, event) -> {
            // The event is null when the action comes from the IME and not from a key. Only
            // Enter's key-down counts, so its key-up does not send the text a second time.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            // Returning false leaves any other action to the field's default handling.
            if (actionId != EditorInfo.IME_ACTION_DONE && !enter) return false;
            listener.OnInputEnd(mInput.getText().toString());
            // Cleared after the listener has read the text, so the next ShowInputLayout starts
            // empty.
            mInput.setText("");
            HideInputLayout();
            return true;
        });
    }

    public void ShowInputLayout() {
        mInputLayout.setVisibility(View.VISIBLE);
        mInput.requestFocus();
        mImm.showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
    }

    public void HideInputLayout() {
        mInputLayout.setVisibility(View.GONE);
        mImm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
    }

    public boolean IsShowing() {
        return mInputLayout.getVisibility() == View.VISIBLE;
    }
}
