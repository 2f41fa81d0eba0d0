/*
 * A horizontal progress dialog, 0 to 100, whose TpAsync turns a connection attempt's callbacks
 * into dialog updates. Text messages are posted to the owning activity's UI thread, and
 * percentages set the bar. Success dismisses the dialog. Failure shows the error text and leaves
 * the dialog open.
 */
package com.welrator.tp.v1.and;

import android.app.Activity;
import android.app.ProgressDialog;

import com.welrator.tp.TpAsync;

public class ConnectDialog extends ProgressDialog {

    private Activity activity = null;


    /**
     * Handed to a connect call through getTpAsync, so its callbacks can arrive on a background
     * thread.
     */
    private TpAsync tpAsync = new TpAsync() {
        @Override
        protected void onProgress(final String message) {
            System.out.println("ConnectDialog( '" + message + "' )");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setMessage(message);
                }
            });
        }

        @Override
        protected void onProgress(int percent) {
            setProgress(percent);
        }

        @Override
        protected void onSuccess(Object result) {
            dismiss();
        }

        @Override
        protected void onFailure(Object error) {
            // A Throwable shows its message, and any other error, including null, shows
            // String.valueOf(error).
            String msg = null;
            if (error instanceof Throwable) {
                msg = ((Throwable) error).getMessage();
            } else {
                msg = String.valueOf(error);
            }
            onProgress(msg);
        }
    };

    public ConnectDialog(Activity mActivity, String connecting) {
        super(mActivity);
        activity = mActivity;
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        setMax(100);
        // The back key can cancel the dialog but a touch outside cannot. RemoteActivity's
        // reconnect loop treats a dialog that is no longer showing as a user cancel.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        setTitle(connecting);
        setIcon(R.drawable.dark_content_import_export);
        setMessage(connecting);
    }

    public TpAsync getTpAsync() {
        return tpAsync;
    }
}
