/*
 * Creates the screen's four components in onCreate and sends all their events through one
 * dispatcher. A click on the animation opens the colour picker on the current background colour, a
 * chosen colour becomes the window background, and a long click toggles playback. Any other event
 * is shown as a short toast of its name and arguments, and the tests read those toasts back.
 */
package com.example.demo;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import com.google.appinventor.components.runtime.AnimationImage;
import com.google.appinventor.components.runtime.AutoStart;
import com.google.appinventor.components.runtime.ColorPicker;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.FtpClient;
import com.google.appinventor.components.runtime.util.CrashHandler;

import java.util.Arrays;

/**
 * The app's one screen: a playing GIF, a colour picker, an FTP client and the boot receiver.
 */
public class Screen1 extends Form {
    public AnimationImage animationImage;
    public ColorPicker colorPicker;
    public FtpClient ftpClient;
    public AutoStart autoStart;
    /**
     * Last colour chosen, passed to the picker each time it opens so the dialog starts from it;
     * white until the first choice.
     */
    private int backgroundColor = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.init(this, true);
        animationImage = new AnimationImage(this);
        // Asked for before Picture; the tests find the GIF already playing once setup returns.
        animationImage.StartOnLoaded(true);
        animationImage.Picture("animation.gif");
        colorPicker = new ColorPicker(this);
        ftpClient = new FtpClient(this);
        autoStart = new AutoStart(this);
    }

    /** The app's event blocks. */
    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        if (component == animationImage && eventName.equals("Click")) {
            colorPicker.ShowColorPickingDialog(backgroundColor);
        } else if (component == colorPicker && eventName.equals("AfterColorChose")) {
            // The first argument is the chosen colour as an ARGB int with alpha kept, so #80123456
            // arrives as 0x80123456 and the background keeps its half alpha.
            backgroundColor = (Integer) args[0];
            getWindow().getDecorView().setBackgroundColor(backgroundColor);
        } else if (component == animationImage && eventName.equals("LongClick")) {
            if (animationImage.Playing()) {
                animationImage.Pause();
            } else {
                animationImage.Start();
            }
        } else {
            Toast.makeText(this, eventName + " " + Arrays.toString(args), Toast.LENGTH_SHORT).show();
        }
        // Always reports the event as handled, the toasted ones included.
        return true;
    }
}
