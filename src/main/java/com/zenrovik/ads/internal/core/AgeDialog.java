/*
 * A subclass supplies the reaction to each answer and calls show, which builds the dialog from
 * string resources and sends the yes and no buttons to onPositive and onNegative.
 */
package com.zenrovik.ads.internal.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenrovik.ads.R;

/**
 * Asks whether the player is over 13. It cannot be cancelled, so one of the two answers comes.
 */
abstract class AgeDialog {
    private final Context mContext;

    AgeDialog(Context context) {
        mContext = context;
    }

    /**
     * Runs for the yes answer and receives the dialog that was showing.
     */
    protected abstract void onPositive(Dialog dialog);

    protected abstract void onNegative(Dialog dialog);

    void show() {
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.wudi_age_question)
                .setCancelable(false)
                .setPositiveButton(R.string.wudi_age_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The DialogInterface an AlertDialog hands its button listeners is the
                        // dialog itself, so this cast holds.
                        onPositive((Dialog) dialog);
                    }
                })
                .setNegativeButton(R.string.wudi_age_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegative((Dialog) dialog);
                    }
                })
                .show();
    }
}
