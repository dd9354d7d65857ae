package me.weltator.android.framework;

public interface ProgressListener {
    /**
     * Bytes in the latest write.
     */
    void onBytesTransferred(long bytes);
    /**
     * Running total since the stream was wrapped.
     */
    void onTotalTransferred(long bytes);
}
