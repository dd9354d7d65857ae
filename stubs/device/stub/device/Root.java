package stub.device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stands in for rooting the phone: a rooted phone has su in its /system/xbin. The device's xbin
 * is the PATH folder named "xbin" (target/phone/xbin, after the phone's /system/bin, which is
 * stubs/device/bin with its screenrecord); rooting copies the su stand-in (stubs/device/xbin/su)
 * into it, unrooting removes it, so "su" is then a missing program as on an unrooted phone.
 */
public final class Root {
    private Root() {
    }

    /** Roots the phone, or takes its root away. */
    public static void set(boolean rooted) throws IOException {
        File xbin = null;
        for (String folder : String.valueOf(System.getenv("PATH")).split(":")) {
            if (new File(folder).getName().equals("xbin")) {
                xbin = new File(folder);
            }
        }
        if (xbin == null) {
            throw new IllegalStateException("the phone's PATH has no xbin folder: " + System.getenv("PATH"));
        }
        File su = new File(xbin, "su");
        if (!rooted) {
            Files.deleteIfExists(su.toPath());
            return;
        }
        xbin.mkdirs();
        Files.copy(new File("stubs/device/xbin/su").toPath(), su.toPath(), StandardCopyOption.REPLACE_EXISTING);
        su.setExecutable(true);
    }
}
