package com.bokecc.sdk.mobile.c;

import android.util.Log;

import java.io.IOException;

import com.bokecc.sdk.mobile.a.ApiException;
import com.bokecc.sdk.mobile.a.ErrorCode;

/**
 * Runs upload alone, without prepare. I/O errors map to NETWORK_ERROR and API errors keep their
 * own code.
 */
class Uploader$2 implements Runnable {
    final Uploader uploader;

    Uploader$2(Uploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        try {
            uploader.upload();
        }
        catch(IOException ioException) {
            Log.e("Uploader", "" + ioException);
            Uploader.access$1200(uploader, ErrorCode.NETWORK_ERROR);
        }
        catch(ApiException apiException) {
            Log.e("Uploader", apiException.getMessage());
            Uploader.access$1200(uploader, apiException.getErrorCode());
        }
    }
}
