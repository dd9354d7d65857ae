package com.bokecc.sdk.mobile.c;

import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.bokecc.sdk.mobile.a.ApiException;
import com.bokecc.sdk.mobile.a.ErrorCode;

/**
 * Runs prepare, then upload. If prepare throws, upload is skipped.
 */
class Uploader$1 implements Runnable {
    final Uploader uploader;

    Uploader$1(Uploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        try {
            uploader.prepare();
            uploader.upload();
        }
        catch(ApiException apiException) {
            // Each failure is logged and mapped to an ErrorCode for access$1200: parser errors
            // become PROCESS_FAIL and I/O errors become NETWORK_ERROR.
            Log.e("Uploader", "" + apiException.getMessage());
            Uploader.access$1200(uploader, apiException.getErrorCode());
        }
        catch(XmlPullParserException xmlPullParserException) {
            Log.e("Uploader", "" + xmlPullParserException);
            Uploader.access$1200(uploader, ErrorCode.PROCESS_FAIL);
        }
        catch(IOException ioException) {
            Log.e("Uploader", "" + ioException);
            Uploader.access$1200(uploader, ErrorCode.NETWORK_ERROR);
        }
    }
}
