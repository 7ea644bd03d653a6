/*
 * Checks the colour picker as Screen1 uses it. A click on the animation opens a dialog whose text
 * field holds the colour as #AARRGGBB. OK applies the typed colour to the window background,
 * Cancel leaves it, and the classic style shows a toast instead of a dialog.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;

import com.example.demo.Screen1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {
    private Screen1 screen;

    @Before
    public void launchScreen1() {
        screen = Robolectric.buildActivity(Screen1.class).setup().get();
    }

    /**
     * The click reaches Screen1's handler, which opens the dialog on the current background.
     */
    private EditText openDialogByClick() {
        screen.animationImage.getView().performClick();
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Lets queued main looper work finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int background() {
        return ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void thePickedColourBecomesTheBackgroundAndCancelKeepsIt() {
        EditText colour = openDialogByClick();
        // Starts from Screen1's white background.
        assertEquals("#FFFFFFFF", colour.getText().toString());
        colour.setText("#80123456");
        press(DialogInterface.BUTTON_POSITIVE);
        // Alpha is kept: the half-transparent value is applied as typed.
        assertEquals(0x80123456, background());

        colour = openDialogByClick();
        // The dialog reopens on the colour last chosen.
        assertEquals("#80123456", colour.getText().toString());
        colour.setText("#FF00FF00");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0x80123456, background());
    }

    @Test
    public void classicModeShowsAToastInsteadOfTheDialog() {
        ((Form) screen).appCompatMode = false;
        screen.colorPicker.ShowColorPickingDialog(Color.WHITE);
        assertEquals("颜色选择框不支持在古老样式中使用", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
