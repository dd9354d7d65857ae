package me.weltator.android.activity;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.framework.EntityAdapter;

/**
 * What the post and reply screen tests (helper i8) read of a list: its rows' entities (the hand
 * on the screen is the device's, stub.device.Screens).
 */
public final class Rows {
    private Rows() {
    }

    /** Entity types and ids of the adapter's rows, e.g. "20", "11:5101". */
    public static List<String> entities(EntityAdapter adapter) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.entities.size(); i++) {
            int type = adapter.entities.get(i).getEntityType();
            String id = adapter.entities.get(i).id;
            out.add(id != null && id.matches("\\d+") ? type + ":" + id : String.valueOf(type));
        }
        return out;
    }
}
