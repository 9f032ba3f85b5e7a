/*
 * Edits the reminder text in one full-screen text box. The box is filled from the "settings"
 * store, or from the string resource while no text is stored, and its text is written back in
 * onPause.
 */
package net.rentebex.daygram;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

import net.rentebex.daygram.util.ColorPalette;
import net.rentebex.daygram.util.ViewHelper;

/**
 * Edits the reminder notification's text, "reminder.text"; it is stored when the screen is left.
 */
public class ReminderActivity extends BaseActivity {
    private EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new EditText(this);
        textView.setGravity(Gravity.TOP);
        textView.setTypeface(App.getGeorgiaTypeface());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        int padding = ViewHelper.scaleValue(24);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(ColorPalette.pageColor);
        textView.setText(getSharedPreferences("settings", MODE_PRIVATE)
                .getString("reminder.text", getString(R.string.setting_title_reminder_text)));
        setContentView(textView);
    }

    @Override
    protected void onPause() {
        // onPause runs whenever the screen is left, so every way out stores the text; apply writes
        // it in the background.
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putString("reminder.text", textView.getText().toString()).apply();
        super.onPause();
    }
}
