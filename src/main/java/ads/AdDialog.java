/*
 * Shows a dialog with a message, a Retry button and a Close button, and reports each way the
 * dialog can end to the listener given at construction. Each call to show builds a new dialog and
 * keeps only the newest, which isShowing and dismiss then act on. Call show before dismiss, since
 * dismiss uses that stored dialog; isShowing copes with none.
 */
package ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.ralnevex.nosoundsringtones.R;

/**
 * Stand-in for the ad network's prompt: a plain dialog with a message, Retry and Close.
 */
public class AdDialog {
    /**
     * A button press calls onRetry or onClose, and because the dialog then closes, onDismiss
     * follows. Back or a touch outside calls onCancel, also followed by onDismiss.
     */
    public interface AdDialogListener {
        void onRetry();

        void onDismiss();

        void onCancel();

        void onClose();
    }

    private final Activity activity;
    private final Context context;
    private final AdDialogListener listener;
    /**
     * Null until the first show, then replaced by each later show.
     */
    private AlertDialog dialog;

    public AdDialog(Activity activity, Context context, AdDialogListener listener) {
        this.activity = activity;
        this.context = context;
        this.listener = listener;
    }

    public void show(String message) {
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.retry), (d, which) -> listener.onRetry())
                .setNegativeButton(context.getString(R.string.close), (d, which) -> listener.onClose())
                .setOnCancelListener(d -> listener.onCancel())
                .setOnDismissListener(d -> listener.onDismiss())
                .show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
