// Plain stand-in for SimpleDialogFragment (an AndroidX aar, not served here).
package eltos.simpledialogfragment;

import android.content.DialogInterface;
import android.os.Bundle;

public class SimpleDialog {
    public interface OnDialogResultListener {
        int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
        int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;

        /** Hears which button closed the dialog that was shown under dialogTag. */
        boolean onResult(String dialogTag, int which, Bundle extras);
    }
}
