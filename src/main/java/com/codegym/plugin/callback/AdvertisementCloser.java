/*
 * Closes the given advertisement dialog with the OK exit code when run; callbacks queue it on the
 * UI thread before each task outcome.
 */
package com.codegym.plugin.callback;

import com.codegym.plugin.dialog.AdvertisementDialog;
import com.intellij.openapi.ui.DialogWrapper;

class AdvertisementCloser implements Runnable {

    private final AdvertisementDialog advertisementDialog;

    AdvertisementCloser(AdvertisementDialog advertisementDialog) {
        this.advertisementDialog = advertisementDialog;
    }

    @Override
    public void run() {
        advertisementDialog.close(DialogWrapper.OK_EXIT_CODE);
    }

}
