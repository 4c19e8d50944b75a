package top.beldator.musictv.ui.common;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import top.beldator.musictv.R;

/** Confirmation dialogs in the app's dialog style. */
public final class DialogHelper {

    /** Told which way a dialog was left: confirmed, or cancelled (button or back key). */
    public interface IDialogCallback {
        void onConfirm();

        void onCancel();
    }

    private DialogHelper() {
    }

    public static void showConfirmDialog(Context context, String title, String message,
                                         String confirmText, String cancelText,
                                         IDialogCallback callback) {
        new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, (d, which) -> callback.onConfirm())
                .setNegativeButton(cancelText, (d, which) -> callback.onCancel())
                .setOnCancelListener(d -> callback.onCancel())
                .show();
    }
}
