/*
 * An EditText that reports a Back key press to a listener before the input method can use it to
 * close itself.
 */
package com.alterex.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * 在输入法之前拿到返回键的EditText
 */
public class EditTextPreIme extends EditText {
	private KeyBackListener listener;

	public interface KeyBackListener {
		void onKeyBack();
	}

	public EditTextPreIme(Context context) {
		super(context);
	}

	public EditTextPreIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(KeyBackListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Called from dispatchKeyEventPreIme, before the IME takes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && listener != null) {
			// Only ACTION_DOWN, so one press calls the listener once; the super result still
			// decides whether the key is consumed.
			listener.onKeyBack();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
