package me.weltator.android.framework;

import a.a.a.k_2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Request body that reports upload progress to a ProgressListener.
 */
public class ProgressRequestBody extends a.a.a.h.f {

    private final ProgressListener listener;

    public ProgressRequestBody(k_2 body, ProgressListener listener) {
        super(body);
        this.listener = listener;
    }

    @Override
    public void a(OutputStream jWrite) throws IOException {
        OutputStream os = jWrite;
        // No second wrap when the stream already counts, so bytes are not reported twice.
        if (!(jWrite instanceof ProgressOutputStream)) {
            os = new ProgressOutputStream(jWrite, listener);
        }
        c.a(os);
    }


}
