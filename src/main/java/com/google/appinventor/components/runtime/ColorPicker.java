/*
 * Shows a color-wheel dialog and reports the picked color as an event. The dialog is used only
 * when the form runs in app-compat mode; otherwise a long toast is shown and no event follows. The
 * dialog opens at the color passed in, with alpha editing enabled, and a confirmed choice reaches
 * AfterColorChose on the UI thread.
 */
package com.google.appinventor.components.runtime;

import android.os.Bundle;
import android.widget.Toast;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.common.ComponentCategory;

import eltos.simpledialogfragment.SimpleDialog;
import eltos.simpledialogfragment.color.SimpleColorWheelDialog;

@DesignerComponent(version = 2, androidMinSdk = 14,
        category = ComponentCategory.USERINTERFACE,
        description = "弹出选择颜色对话框（安卓4.0以上系统才能使用）",
        nonVisible = true,
        iconName = "images/colorpicker.png")
@SimpleObject(external = false)
@UsesLibraries(libraries = "simpledialogfragment.aar, simpledialogfragment.jar, support-design.aar, support-design.jar," +
        "pinentryedittext.aar, pinentryedittext.jar, support-constraint-layout.aar, support-constraint-layout.jar, support-constraint-layout-solver.jar")
public class ColorPicker extends AndroidNonvisibleComponent implements Component {

    /**
     * Only the form is handed to the parent; the container itself is not kept.
     */
    public ColorPicker(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleFunction(description = "弹出选择颜色对话框")
    public void ShowColorPickingDialog(int colorNow) {
        // The form serves as the context for both the toast and the dialog.
        if (!form.isAppCompatMode()) {
            Toast.makeText(form, "颜色选择框不支持在古老样式中使用", Toast.LENGTH_LONG).show();
        } else {
            SimpleColorWheelDialog.build().title("选择颜色").color(colorNow).alpha(true).setDialogResultListener(
                    new SimpleDialog.OnDialogResultListener() {
                        @Override
                        public boolean onResult(String dialogTag, int which, Bundle extras) {
                            // Only the positive button produces an event; cancelling or other
                            // buttons are ignored, yet true is returned for every result.
                            if (which == BUTTON_POSITIVE) {
                                // The chosen color, including any alpha the user set, is read from
                                // the extras under COLOR and copied to a final local for the
                                // runnable.
                                final int color = extras.getInt(SimpleColorWheelDialog.COLOR);
                                // Posting through runOnUiThread raises the event on the UI thread,
                                // whichever thread delivers the dialog result.
                                form.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AfterColorChose(color);
                                    }
                                });
                            }
                            return true;
                        }
                    }
            ).show(form, "dialogTagColor");
        }
    }

    @SimpleEvent(description = "在弹出选择颜色对话框中选择新颜色后触发")
    public void AfterColorChose(int color) {
        // The color is the event's only argument.
        EventDispatcher.dispatchEvent(this, "AfterColorChose", color);
    }
}
