package stub.device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Stands in for the phone's video decoder beneath MediaMetadataRetriever (and ThumbnailUtils) in
 * the program's start: a file it is given that the decoders do not know yet is read then, as a
 * real decoder reads any file ({@link Decoders#know}). The tests tell the decoders about their
 * files themselves ({@link Decoders#register}).
 */
@Implements(MediaMetadataRetriever.class)
public class Retriever extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        Decoders.know(new File(path));
        super.setDataSource(path);
    }

    /** A scaled frame asked for with bitmap params (ThumbnailUtils' way), as without them. */
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                          MediaMetadataRetriever.BitmapParams params) {
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }
}
