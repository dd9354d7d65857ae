package me.weltator.android.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Drops a deleted entity from the owning activity's adapter when an "action_entity_deleted"
 * broadcast arrives.
 */
class FragmentDeleteReceiver extends BroadcastReceiver {
    final BaseListActivity owner;
    FragmentDeleteReceiver(BaseListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.log("receive " + intent.toString());

        if (intent.getAction().equals("action_entity_deleted")) {
            // Missing extras give type 0 and a null id; the list is redrawn only when deleteEntity
            // reports a change.
            int entityType = intent.getIntExtra("entity_type", 0);
            String id = intent.getStringExtra("entity_id");

            if (owner.adapter.deleteEntity(entityType, id)) {
                owner.adapter.notifyDataSetChanged();
                Log.d("debug", "delete");
            }
        }
    }
}
