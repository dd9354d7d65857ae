/*
 * Passes writes through to another stream and reports progress after each one. The listener is
 * called first with the size of the write just made and then with the running total. bytesWritten
 * counts every byte since the stream was built.
 */
package me.weltator.android.framework;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {

    private final ProgressListener listener;
    private long bytesWritten;

    /**
     * Package-private, so outside this package progress tracking is set up through
     * ProgressRequestBody.
     */
    ProgressOutputStream(OutputStream out, ProgressListener listener) {
        super(out);
        this.listener = listener;
        this.bytesWritten = 0;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // The underlying write runs first, so a failing write throws before anything is counted or
        // reported; it also forwards the whole chunk instead of the byte-by-byte loop
        // FilterOutputStream uses by default.
        out.write(buffer, offset, length);
        bytesWritten += length;
        listener.onBytesTransferred(length);
        listener.onTotalTransferred(bytesWritten);
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        // A single-byte write counts as one byte in both callbacks.
        bytesWritten++;
        listener.onBytesTransferred(1);
        listener.onTotalTransferred(bytesWritten);
    }

}
