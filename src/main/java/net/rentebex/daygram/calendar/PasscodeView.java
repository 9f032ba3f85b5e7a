/*
 * Shows four dots for a passcode typed into a hidden, one-pixel-wide EditText, and checks or
 * stores the code through the PasscodeActivity it is given. Every edit passes through a
 * TextWatcher that strips non-digits, lights one dot per character and calls verifyPasscode once
 * the text reaches four characters. verifyPasscode chooses its behaviour from the activity's mode
 * and step and reads or writes the passcode in the "settings" SharedPreferences. A mismatch goes
 * through showFailure, which ignores input for 1200 ms. setActivity must be called before a fourth
 * character arrives, since those paths dereference activity.
 */
package net.rentebex.daygram.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.rentebex.daygram.App;
import net.rentebex.daygram.PasscodeActivity;
import net.rentebex.daygram.R;
import net.rentebex.daygram.util.ViewHelper;

public class PasscodeView extends ViewGroup {
	private PasscodeActivity activity;
	/**
	 * Set while the failure display runs; afterTextChanged ignores every edit while it is true.
	 */
	private boolean inErrorState;
	private ImageView[] dots;
	/**
	 * Counts '.' entries made without a digit-only text in between; the fifth one switches on
	 * freeStyleMode.
	 */
	private int easterEggTaps;
	private final EditText hiddenEditor;
	/**
	 * Once on, digit filtering and the Delete handling stop, and every key code is appended as a
	 * character; nothing in this class turns it off.
	 */
	private boolean freeStyleMode;
	/**
	 * The code from step 2, kept for comparison with the step 3 re-entry.
	 */
	private String firstEntry;
	
	public EditText getHiddenEditor() {
		return hiddenEditor;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		int width = getWidth();
		int height = getHeight();
		// Spreads the four dots across the width with equal gaps. For example, with width 180 and
		// dot width 30, spacing is (180 - 120) / 3 = 20 and the dots start at 0, 50, 100 and 150.
		int spacing = (width - (dots[0].getMeasuredWidth()*4)) / 3;
		for (int i = 0; i < dots.length; i++) {
			dots[i].layout(left, 0, left + dots[i].getMeasuredWidth(),
				dots[i].getMeasuredHeight());
			left += spacing + dots[i].getMeasuredWidth();
		}
		// The editor gets a 1-pixel-wide, full-height slot at the left edge.
		hiddenEditor.layout(0, 0, 1, height);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childWidthMeasureSpec = 
				MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
		int childHeightMeasureSpec = 
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
		measureChildren(childWidthMeasureSpec, childHeightMeasureSpec);
		// Children are measured against the size offered, but the view itself always reports a
		// fixed 180 by 13 scaled size.
		setMeasuredDimension(ViewHelper.scaleValue(180), ViewHelper.scaleValue(13));
	}
	
	public PasscodeView(Context context) {
		super(context);
		dots = new ImageView[DEFAULT_PASSCODE_SIZE];
		easterEggTaps = 0;
		freeStyleMode = false;
		firstEntry = "";
		for (int square = 0; square < dots.length; square++) {
			dots[square] = new ImageView(context);
			dots[square].setImageResource(R.drawable.passcode_dot_off);
			addView(dots[square]);
		}
		hiddenEditor = new EditText(context);
		hiddenEditor.addTextChangedListener(new TextWatcher() {
			private boolean allDigits(String entry) {
				for (int i = 0, len = entry.length(); i < len; i++) {
					char c = entry.charAt(i);
					if (c < '0' || c > '9') {
						return false;
					}
				}
				return true;
			}
			
			private String digitsOnly(String entry) {
				StringBuilder only = new StringBuilder();
				for (int i = 0, len = entry.length(); i < len; i++) {
					char c = entry.charAt(i);
					if (c >= '0' && c <= '9') {
						only.append(c);
					}
				}
				return only.toString();
			}
			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				if (inErrorState) {
					return;
				}
				String content = s.toString();
				// A '.' at the end counts toward the free-style switch. On the fifth, the text is
				// cleared with the listener detached so the clearing does not re-enter this
				// method.
				if (!freeStyleMode && content.length() > 0) {
					if (content.charAt(content.length() - 1) == '.') {
						easterEggTaps++;
						if (easterEggTaps == 5) {
							easterEggTaps = 0;
							freeStyleMode = true;
							Toast toast = Toast.makeText(getContext(), "Enjoy free-style mode!", Toast.LENGTH_SHORT);
							TextView toastText = ViewHelper.findFirstTextView(toast.getView());
							if (toastText != null) {
								toastText.setBackgroundResource(android.R.color.transparent);
							}
							toast.show();
							hiddenEditor.removeTextChangedListener(this);
							hiddenEditor.setText("");
							hiddenEditor.addTextChangedListener(this);
						}
					}
				}
				if (!freeStyleMode) {
					if (!allDigits(content)) {
						// Detaching the listener around setText keeps the rewrite from recursing.
						// For example, "12." becomes "12", and easterEggTaps survives because this
						// branch skips the reset.
						hiddenEditor.removeTextChangedListener(this);
						hiddenEditor.setText(digitsOnly(content));
						hiddenEditor.addTextChangedListener(this);
					} else {
						easterEggTaps = 0;
					}
				}
				refreshDots();
				// Verification fires only at exactly four characters.
				if (hiddenEditor.getText().length() == DEFAULT_PASSCODE_SIZE) {
					verifyPasscode();
				}
			}
		});
		hiddenEditor.setKeyListener(new KeyListener() {
			// The number type with the decimal flag admits the '.' key that the free-style count
			// relies on.
			@Override public int getInputType() { return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL; }
			@Override public boolean onKeyOther(View view, Editable text, KeyEvent event) { return false; }
			@Override public void clearMetaKeyState(View view, Editable content, int states) {}
			// Every key-up is swallowed.
			@Override public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) { return true; }
			@Override
			public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Outside free-style mode, Delete trims one character and digits are appended
				// through keyCode - KEYCODE_0 + '0'. In free-style mode every key code, Delete
				// included, goes through that same formula.
				if (!freeStyleMode && keyCode == KeyEvent.KEYCODE_DEL) {
					handled = true;
					int len = text.length();
					if (len > 0) {
						text.delete(len-1, len);
					}
				} else if (freeStyleMode || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
					char ch = (char) ((keyCode - KeyEvent.KEYCODE_0) + '0');
					text.append(ch);
					handled = true;
				}
				return handled;
			}
		});
		hiddenEditor.setSingleLine();
		addView(hiddenEditor);
	}

	public void setActivity(PasscodeActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * In step 2, this keeps the entry and asks for it again in step 3. In step 3, a match commits
	 * the enabled flag and the value synchronously, marks the App suspended and finishes the
	 * activity, while a mismatch restarts at step 2. Other steps do nothing.
	 */
	private void handlePasscodeStep() {
		int step = activity.getStep();
		if (step == 2) {
			firstEntry = hiddenEditor.getText().toString();
			activity.messageView.setText(R.string.passcode_reenter);
			activity.setStep(3);
			clearEntry();
		} else if (step == 3) {
			if (hiddenEditor.getText().toString().equals(firstEntry)) {
				String passcode = hiddenEditor.getText().toString();
				SharedPreferences settings = getContext().
					getSharedPreferences("settings", Context.MODE_PRIVATE);
				settings.edit()
					.putBoolean("passcode.enabled", true)
					.putString("passcode.value", passcode)
					.commit();
				App.getInstance().setSuspended(true);
				activity.finish();
			} else {
				activity.messageView.setText(R.string.passcode_enter_new);
				activity.setStep(2);
				clearEntry();
			}
		}
	}
	
	/**
	 * Sets step 5, turns every dot red and shakes the message. After 1200 ms it clears the entry
	 * and hides the message. clearEntry runs while inErrorState is still true, so the watcher
	 * ignores that clearing and clearEntry's own refreshDots resets the dots.
	 */
	private void showFailure() {
		inErrorState = true;
		activity.setStep(5);
		activity.messageView.setVisibility(View.VISIBLE);
		activity.messageView.setText(R.string.passcode_failed);
		activity.messageView.startShake();
		for (ImageView dot : dots) {
			dot.setImageResource(R.drawable.passcode_dot_red);
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				clearEntry();
				activity.messageView.stopShake();
				activity.messageView.setVisibility(View.INVISIBLE);
				inErrorState = false;
			}
		}, 1200);
	}
	
	private void refreshDots() {
		for (ImageView dot : dots) {
			dot.setImageResource(R.drawable.passcode_dot_off);
		}
		int entryLength = hiddenEditor.getText().toString().length();
		// Clamped so that text longer than four characters cannot index past the dot array.
		if (entryLength > DEFAULT_PASSCODE_SIZE) {
			entryLength = DEFAULT_PASSCODE_SIZE;
		}
		for (int i = 0; i < entryLength; i++) {
			dots[i].setImageResource(R.drawable.passcode_dot_on);
		}
	}
	
	/**
	 * The mode is read once, so at most one of these separate branches runs. In mode 3 at step 1,
	 * a wrong old code only clears the entry, without showFailure.
	 */
	private void verifyPasscode() {
		int mode = activity.getMode();
		// Check against the stored passcode
		if (mode == 1) {
			SharedPreferences pref = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
			String passcode = pref.getString("passcode.value", "null");
			if (passcode.equals(hiddenEditor.getText().toString())) {
				App.getInstance().setSuspended(true);
				activity.finish();
			} else {
				showFailure();
			}
		}
		// Disable the passcode after a correct entry
		if (mode == 4) {
			SharedPreferences pref = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
			String passcode = pref.getString("passcode.value", "null");
			if (passcode.equals(hiddenEditor.getText().toString())) {
				pref.edit()
					.putBoolean("passcode.enabled", false)
					.putString("passcode.value", "null")
					.commit();
				App.getInstance().setSuspended(true);
				activity.finish();
			} else {
				showFailure();
			}
		}
		// Check the old passcode, then take a new one
		if (mode == 3) {
			if (activity.getStep() == 1) {
				String passcode = hiddenEditor.getText().toString();
				SharedPreferences pref = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
				if (pref.getString("passcode.value", "null").equals(passcode)) {
					activity.setStep(2);
					activity.messageView.setText(R.string.passcode_enter_new);
					clearEntry();
				} else {
					clearEntry();
				}
			} else {
				handlePasscodeStep();
			}
		}
		// Take a new passcode
		if (mode == 2) {
			handlePasscodeStep();
		}
	}

	/**
	 * Sets the dot count, the verification length and the dot clamp; onLayout's spacing uses the
	 * literal 4 instead.
	 */
	private static final int DEFAULT_PASSCODE_SIZE = 4;
	/**
	 * Resets both text and dots. Outside the error state, the watcher also runs on the empty text.
	 */
	public void clearEntry() {
		hiddenEditor.setText("");
		refreshDots();
	}
}
