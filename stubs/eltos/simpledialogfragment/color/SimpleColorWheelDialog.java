// Plain stand-in for SimpleDialogFragment (an AndroidX aar, not served here).
// The colour is typed as #AARRGGBB (#RRGGBB without alpha) instead of picked on a wheel.
package eltos.simpledialogfragment.color;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;

import eltos.simpledialogfragment.SimpleDialog.OnDialogResultListener;

public class SimpleColorWheelDialog {
    public static final String COLOR = "SimpleColorWheelDialog.color";

    private String title;
    private int color;
    private boolean alpha;
    private OnDialogResultListener listener;

    public static SimpleColorWheelDialog build() {
        return new SimpleColorWheelDialog();
    }

    public SimpleColorWheelDialog title(String title) {
        this.title = title;
        return this;
    }

    public SimpleColorWheelDialog color(int color) {
        this.color = color;
        return this;
    }

    public SimpleColorWheelDialog alpha(boolean alpha) {
        this.alpha = alpha;
        return this;
    }

    public SimpleColorWheelDialog setDialogResultListener(OnDialogResultListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(Activity activity, final String tag) {
        final EditText input = new EditText(activity);
        // Without alpha the field shows only the low 24 bits, and Color.parseColor reads #RRGGBB
        // back as fully opaque, so any alpha in the starting colour is lost.
        input.setText(alpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF));
        new AlertDialog.Builder(activity).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Bundle extras = new Bundle();
                    extras.putInt(COLOR, Color.parseColor(input.getText().toString().trim()));
                    listener.onResult(tag, which, extras);
                })
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> listener.onResult(tag, which, new Bundle()))
                .show();
    }
}
