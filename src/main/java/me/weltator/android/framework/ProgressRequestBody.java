/*
 * Wraps an HTTP entity so that writing its body reports upload progress to a listener. writeTo
 * wraps the target stream in a ProgressOutputStream and then lets the wrapped entity write into
 * it.
 */
package me.weltator.android.framework;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressRequestBody extends HttpEntityWrapper {

    private final ProgressListener listener;

    public ProgressRequestBody(HttpEntity body, ProgressListener listener) {
        super(body);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream jWrite) throws IOException {
        OutputStream os = jWrite;
        // A stream that already reports progress is used as is, so each byte is reported once and
        // not twice.
        if (!(jWrite instanceof ProgressOutputStream)) {
            os = new ProgressOutputStream(jWrite, listener);
        }
        // Only the body bytes written by the wrapped entity are counted.
        wrappedEntity.writeTo(os);
    }


}
