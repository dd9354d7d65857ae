/*
 * Listens for entity-deleted broadcasts and removes the matching entity from its owner fragment's
 * adapter. The action string is compared exactly, and other actions are ignored.
 */
package me.weltator.android.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Fragment counterpart of the activity receiver: drops the deleted entity and redraws only when
 * deleteEntity returns true.
 */
class PageDeleteReceiver extends BroadcastReceiver {
    final BaseListFragment owner;
    PageDeleteReceiver(BaseListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("action_entity_deleted")) {
            // Missing extras fall back to type 0 and a null id, which are passed on to
            // deleteEntity unchanged.
            int entityType = intent.getIntExtra("entity_type", 0);
            String id = intent.getStringExtra("entity_id");

            if (owner.adapter.deleteEntity(entityType, id)) {
                owner.adapter.notifyDataSetChanged();
                // Logging happens only when a row was actually removed, matching the redraw
                // condition.
                Log.d("debug", "-----delete-----");
            }
        }
    }
}
