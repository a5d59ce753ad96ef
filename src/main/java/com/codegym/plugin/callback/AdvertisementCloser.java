package com.codegym.plugin.callback;

import com.codegym.plugin.dialog.AdvertisementDialog;

/**
 * Runnable that closes the advertisement dialog; it is queued with invokeLater so the close
 * happens on the UI thread.
 */
class AdvertisementCloser implements Runnable {

    private final AdvertisementDialog advertisementDialog;

    AdvertisementCloser(AdvertisementDialog advertisementDialog) {
        this.advertisementDialog = advertisementDialog;
    }

    @Override
    public void run() {
        advertisementDialog.close(0);
    }

}
