/*
 * Shows a dialog that asks for a seek position as minutes and seconds. On OK it converts the input
 * to total seconds, sends it as MSG_ID_PLAYER_SEEK with the value under KEY_SEEK, and closes.
 * setHandler must be called before OK is pressed, because onClick uses mHandler without a null
 * check. On Honeycomb and later the values come from number pickers. On older versions they come
 * from free-text fields, which are checked by hand.
 */
package com.dalnonix.commentmoviecast;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

public class PlayerSeekDialog extends Dialog {
	public static final String KEY_SEEK = "player_seek";
	private NumberPicker mMinutesNumpicker;
	private NumberPicker mSecondNumpicker;
	private EditText mMinutesText;
	private EditText mSecondText;
	private HandlerWrapper mHandler;
	public PlayerSeekDialog(Context context) {
		super(context);
	}
	public void setHandler(HandlerWrapper handler) {
		mHandler = handler;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_seek_dialog);
		setTitle(R.string.button_seek);
		// From Honeycomb on, these ids are NumberPickers; before that they are EditTexts. The same
		// id is read as a different type by version.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			mMinutesNumpicker = findViewById(R.id.numpicker_player_seek_minutes);
			// The picker minimum stays at its default of 0, so the largest seek is 999*60+59 =
			// 59999 seconds.
			mMinutesNumpicker.setMaxValue(999);
		} else {
			mMinutesText = findViewById(R.id.numpicker_player_seek_minutes);
		}
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			mSecondNumpicker = findViewById(R.id.numpicker_player_seek_second);
			mSecondNumpicker.setMaxValue(59);
		} else {
			mSecondText = findViewById(R.id.numpicker_player_seek_second);
		}
		Button ok = findViewById(R.id.button_ok);
		ok.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int minutes, second;
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
					minutes = mMinutesNumpicker.getValue();
					second = mSecondNumpicker.getValue();
				} else {
					// When both fields are empty, nothing is sent and the dialog stays open.
					if ( TextUtils.isEmpty(mMinutesText.getText()) &&
							TextUtils.isEmpty(mSecondText.getText()) ) {
						return;
					}
					minutes = 0;
					if ( !TextUtils.isEmpty(mMinutesText.getText()) ) {
						// Text that is not all digits is ignored and the value stays 0. The text
						// path sets no upper limit on minutes.
						if ( TextUtils.isDigitsOnly(mMinutesText.getText()) ) {
							minutes = Integer.parseInt(mMinutesText.getText().toString());
						}
					}
					second = 0;
					if ( !TextUtils.isEmpty(mSecondText.getText()) ) {
						if ( TextUtils.isDigitsOnly(mSecondText.getText()) ) {
							second = Integer.parseInt(mSecondText.getText().toString());
							// Seconds of 60 or more show a toast and leave the dialog open.
							// Minutes are not checked this way.
							if ( second >= 60 ) {
								Toast.makeText(getContext(), R.string.message_invalid_value, Toast.LENGTH_SHORT ).show();
								return;
							}
						}
					}
				}
				Message message = mHandler.obtainMessage(HandlerWrapper.MSG_ID_PLAYER_SEEK);
				Bundle bundle = new Bundle(1);
				// For example, 2 minutes and 5 seconds is sent as 2*60+5 = 125.
				bundle.putInt(KEY_SEEK, minutes*60+second);
				message.setData(bundle);
				message.sendToTarget();
				// cancel() closes the dialog only after the message has been queued to the
				// handler.
				cancel();
			}
		});
		Button cancel = findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancel();
			}
		});
	}
}
