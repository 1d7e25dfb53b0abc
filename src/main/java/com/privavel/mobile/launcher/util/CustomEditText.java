package com.privavel.mobile.launcher.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.privavel.mobile.game.SAMP;

public class CustomEditText extends EditText {
	private Context mContext;

	/**
	 * Custom EditText class with back button listener.
	 *
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CustomEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	/**
	 * Listener for back pressed button.
	 *
	 * @param context Context
	 */
	public void SetBackListener(Context context) {
		// mContext must be a SAMP instance by the time Back is pressed, or the cast in onKeyPreIme
		// throws.
		this.mContext = context;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back is consumed before the IME handles it and is forwarded to the SAMP screen instead
		// of closing the keyboard, once per press: on the key's press, not its release.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				((SAMP) mContext).onEventBackPressed();
			return true;
		}
		return false;
	}

}
