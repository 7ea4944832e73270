/*
 * Builds Android alert and progress dialogs for callers. One static progress dialog is tracked at
 * a time: ShowProgressDialog and ShowProgress create it, CloseProgressDialog dismisses and forgets
 * it. The thread-based variants tie a dialog to a worker thread, either closing it when the thread
 * ends or starting the thread when OK is pressed.
 */
package com.solvotor.gwtclient.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solvotor.gwtclient.R;

public class DialogUtil
{
    /**
     * Shared by all callers; the static methods read and replace it, so at most one progress
     * dialog is tracked.
     */
    public static ProgressDialog mProgressDialog = null;

    /**
     * Not cancelable, so the back key can't close it; the dialog only goes away through one of its
     * two buttons, which call the given listeners.
     */
    public static void showYesNoPrompt(
            Context context,
            String title,
            String message,
            String OKString,
            DialogInterface.OnClickListener onYesListener,
            String CancelString,
            DialogInterface.OnClickListener onNoListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_dialog_info);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(OKString, onYesListener);
        builder.setNegativeButton(CancelString, onNoListener);
        builder.show();
    }

    public static void Alert(Context context, String title, String message, String OKString,
                             DialogInterface.OnClickListener onYesListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_dialog_info);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(OKString, onYesListener);
        builder.show();
    }

    /**
     * Same as the static Alert, but the info icon is shown only when echoIcon is true.
     */
    public void Alert(Context context, boolean echoIcon, String title, String message, String OKString,
                      DialogInterface.OnClickListener onYesListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (echoIcon)
        {
            builder.setIcon(R.drawable.ic_dialog_info);
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(OKString, onYesListener);
        builder.show();
    }

    /**
     * Shows the dialog while the thread runs: it is dismissed once the thread has ended.
     */
    public void ShowProgressDialog(Context context, String title, String message, final Thread thread)
    {
        DialogUtil.mProgressDialog = ProgressDialog.show(context, title, message, true);
        mProgressDialog.show();
        thread.start();
        // Captured here so the watcher closes this dialog even if the static field is replaced
        // later.
        final ProgressDialog dialog = mProgressDialog;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // An interruption still falls through to the dismiss, so the dialog never
                    // stays open once the wait ends.
                    thread.join();
                }
                catch (InterruptedException e)
                {
                }
                dialog.dismiss();
            }
        }).start();
    }

    public static void ShowProgressDialog(Context context, String title, String message)
    {
        // Creates a dialog only when none is tracked; if one exists, it stays on screen and the
        // new title and message are ignored.
        if (DialogUtil.mProgressDialog == null)
        {
            DialogUtil.mProgressDialog = new ProgressDialog(context);
            DialogUtil.mProgressDialog.setCanceledOnTouchOutside(false);
            DialogUtil.mProgressDialog.setCancelable(false);
            DialogUtil.mProgressDialog.setTitle(title);
            DialogUtil.mProgressDialog.setMessage(message);
            DialogUtil.mProgressDialog.show();
        }
    }

    public static void CloseProgressDialog()
    {
        // Safe to call repeatedly: the field is cleared, so later calls do nothing.
        if (DialogUtil.mProgressDialog != null)
        {
            DialogUtil.mProgressDialog.dismiss();
            DialogUtil.mProgressDialog = null;
        }
    }

    public void showNoCancelOnButton(
            Context context,
            String title,
            String message,
            String buttonText,
            final Runnable runable)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        // The only button is neutral; the click runs the given task and the dialog closes.
        builder.setNeutralButton(buttonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                runable.run();
            }
        });
        builder.show();
    }

    public Runnable showNoCancelOnButtonAsAction(
            final Context context,
            final String title,
            final String message,
            final String buttonText,
            final Runnable runable)
    {
        // Defers the dialog so it can be passed wherever a Runnable is expected and shown later.
        return new Runnable()
        {
            @Override
            public void run()
            {
                showNoCancelOnButton(context, title, message, buttonText, runable);
            }
        };
    }

    public void ShowAlertDialog(Context context, String title, String message, String StringOK, final Thread thread)
    {
        // The thread starts only on OK; this dialog stays cancelable, so dismissing it another way
        // never starts the thread.
        AlertDialog dlg = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(StringOK,
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                thread.start();
                                            }
                                        }).create();
        dlg.show();
    }

    public static void ShowProgress(Context context, String title, String message)
    {
        // Any tracked dialog is closed first, so only the new one stays open; its horizontal bar
        // is determinate, so callers set the progress through mProgressDialog.
        CloseProgressDialog();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(false);

        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

}
