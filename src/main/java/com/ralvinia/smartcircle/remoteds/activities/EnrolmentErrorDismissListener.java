/*
 * OK-button handler for EnrolmentInfoLoader's generic error dialog; its click adds nothing to the
 * dialog's own dismissal, and it keeps the loader that created it.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import android.content.DialogInterface;

class EnrolmentErrorDismissListener implements DialogInterface.OnClickListener {
    EnrolmentErrorDismissListener(EnrolmentInfoLoader l) {
        this.loader = l;
    }

    final EnrolmentInfoLoader loader;

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
