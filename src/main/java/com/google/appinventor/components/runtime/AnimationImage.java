/*
 * Shows an image, chiefly an animated GIF, in a GifImageView and exposes its playback to blocks.
 * Setting Picture reads the whole media into memory and hands the bytes to the view. The first
 * load that succeeds also initializes the view and applies the stored loop count, while later
 * loads only replace the bytes. StartOnLoaded and LoopCount live in fields, so values set before
 * any picture exists still take effect when it loads. Playback functions call straight through to
 * the view, and the view's start and stop callbacks plus its click listeners become component
 * events.
 */
package com.google.appinventor.components.runtime;

import android.view.View;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.util.ErrorMessages;
import com.google.appinventor.components.runtime.util.HoneycombUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.appinventor.components.runtime.util.SdkLevel;
import com.google.appinventor.components.runtime.util.gif.GifImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@DesignerComponent(version = 1,
        category = ComponentCategory.INTERNAL,
        description = "Component for displaying gif images.")

@SimpleObject
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public final class AnimationImage extends AndroidViewComponent implements View.OnClickListener,
        View.OnLongClickListener {
    /**
     * The single view for this component's lifetime; every property and function acts on it, and
     * getView returns it for layout.
     */
    private final GifImageView view;

    /**
     * Last path given to Picture, stored even when loading it fails; null is stored as an empty
     * string.
     */
    private String picturePath;
    private double rotationAngle;
    /**
     * Read only when a picture is loaded, so changing it does not start or stop an image that is
     * already loaded.
     */
    private boolean startOnLoaded;
    /**
     * Kept here so a count set before the first picture can be applied when the view is
     * initialized.
     */
    private int loopCount = -1;

    /**
     * Becomes true on the first Picture call whose media is read without an IOException and is
     * never reset, so view.init runs at most once.
     */
    private boolean inited = false;

    public AnimationImage(ComponentContainer container) {
        super(container);
        picturePath = "";
        rotationAngle = 0.0;
        startOnLoaded = false;

        // Listeners are attached before the component is added to its container, so clicks and
        // animation callbacks reach this component's events from the start.
        view = new GifImageView(container);
        view.setFocusable(true);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        view.setOnAnimationStart(new GifImageView.OnAnimationStart() {
            @Override
            public void onAnimationStart() {
                AnimationStart();
            }
        });
        view.setOnAnimationStop(new GifImageView.OnAnimationStop() {
            @Override
            public void onAnimationStop() {
                AnimationStop();
            }
        });

        // Adds the component to its designated container
        container.$add(this);
    }

    @Override
    public View getView() {
        return view;
    }

    @SimpleProperty(
            category = PropertyCategory.APPEARANCE)
    public String Picture() {
        return picturePath;
    }

    @DesignerProperty(
            editorType = "asset",
            defaultValue = "")
    @SimpleProperty
    public void Picture(String path) {
        picturePath = (path == null) ? "" : path;

        try {
            // Any IOException from opening or reading skips the view update and dispatches
            // ERROR_UNABLE_TO_LOAD_MEDIA with the path, leaving the previous image in place.
            InputStream input = MediaUtil.openMedia(container.$form(), path);
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int bytesRead;
            // Stops on a read of 0 or -1 (end of stream); each pass appends only the bytes
            // actually read. The stream is closed whether or not a read fails.
            try {
                while ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                input.close();
            }

            // The output stream grows as needed, so the view receives the whole file as one array;
            // the 8192-byte buffer only limits each read.
            view.setBytes(output.toByteArray());

            // Example: LoopCount(3) set before any picture only stores 3; the first successful
            // load then calls init and afterwards setLoopCount(3).
            if (!inited) {
                inited = true;
                view.init();
                view.setLoopCount(loopCount);
            }

            // Checked on every load, so each new picture calls startAnimation while StartOnLoaded
            // is true.
            if (startOnLoaded) {
                view.startAnimation();
            }

        } catch (IOException e) {
            container.$form().dispatchErrorOccurredEvent(this, "Picture",
                    ErrorMessages.ERROR_UNABLE_TO_LOAD_MEDIA, path);
        }
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_FLOAT,
            defaultValue = "0.0")
    @SimpleProperty
    public void RotationAngle(double rotationAngle) {
        // An unchanged angle does nothing. Below Honeycomb the error is raised and the field keeps
        // its old value, so the getter reports only angles actually applied.
        if (this.rotationAngle != rotationAngle) {
            if (SdkLevel.getLevel() < SdkLevel.LEVEL_HONEYCOMB) {
                // Rotation needs Honeycomb or later
                container.$form().dispatchErrorOccurredEvent(this,
                        "RotationAngle",
                        3001);
            } else {
                HoneycombUtil.viewSetRotate(view, rotationAngle);
                this.rotationAngle = rotationAngle;
            }
        }
    }

    @SimpleProperty(
            category = PropertyCategory.APPEARANCE,
            description = "The angle at which the image picture appears rotated. " +
                    "This rotation does not appear on the designer screen, only on the device.")
    public double RotationAngle() {
        return rotationAngle;
    }


    // Behaviors

    @SimpleFunction(description = "If the image is gif, return whether it is playing.")
    public boolean Playing() {
        return view.isAnimating();
    }

    @SimpleFunction(description = "If the image is gif, pause playing.")
    public void Pause() {
        view.stopAnimation();
    }

    @SimpleFunction(description = "If the image is gif, start playing.")
    public void Start() {
        view.startAnimation();
    }

    @SimpleFunction(description = "If the image is gif, return duration of the gif in milliseconds.")
    public int GetDuration() {
        return view.getDuration();
    }


    @SimpleFunction(description = "If the image is gif, seeks to the time (specified in milliseconds).")
    public void SeekTo(int msc) {
        // The millisecond value is passed on unchanged; no check against GetDuration happens here.
        view.seekTo(msc);
    }

    @SimpleProperty(
            description = "If the image is gif, set the loop count of play.")
    @DesignerProperty(
            defaultValue = "-1",
            editorType = PropertyTypeConstants.PROPERTY_TYPE_INTEGER)
    public void LoopCount(int count) {
        // Before the first picture load only the field changes; afterwards the view is updated at
        // once as well.
        loopCount = count;
        if (inited) {
            view.setLoopCount(count);
        }
    }

    @SimpleProperty
    public int LoopCount() {
        return loopCount;
    }

    @SimpleProperty()
    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "False")
    public boolean StartOnLoaded() {
        return startOnLoaded;
    }


    @SimpleProperty
    public void StartOnLoaded(boolean startOnLoaded) {
        this.startOnLoaded = startOnLoaded;
    }

    @SimpleEvent(description = "Fired when the gif is start playing.")
    public void AnimationStart() {
        EventDispatcher.dispatchEvent(this, "AnimationStart");
    }

    @SimpleEvent(description = "Fired when the gif has reached the end")
    public void AnimationStop() {
        EventDispatcher.dispatchEvent(this, "AnimationStop");
    }

    @Override
    public void onClick(View view) {
        Click();
    }

    @SimpleEvent(description = "User tapped and released the image.")
    public void Click() {
        EventDispatcher.dispatchEvent(this, "Click");
    }

    /**
     * Returns what dispatchEvent reports; Android treats true as the long press being consumed, so
     * no click follows it.
     */
    @Override
    public boolean onLongClick(View view) {
        return LongClick();
    }

    @SimpleEvent(description = "User held the image down.")
    public boolean LongClick() {
        return EventDispatcher.dispatchEvent(this, "LongClick");
    }
}
