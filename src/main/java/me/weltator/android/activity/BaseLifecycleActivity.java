package me.weltator.android.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

// Notifies registered listeners of the activity's lifecycle events
public abstract class BaseLifecycleActivity extends Activity{

/**
 * Duplicates are ignored, so each listener gets one callback per lifecycle event.
 */
public void addListener (ItemListener listener ){
	if (listeners.contains(listener)) {
		return ;
	}
	listeners.add(listener);
}


public void removeListener(ItemListener listener) {
	listeners.remove(listener);

}

/**
 * Plain list iteration: adding or removing a listener inside a callback throws
 * ConcurrentModificationException, except in onDestroy, which walks a copy because its
 * listeners remove themselves.
 */
private final ArrayList<ItemListener> listeners = new ArrayList<ItemListener>();

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// onCreate maps to onItemAdded, onDestroy to onItemRemoved, onStart to onItemChanged, and
	// onStop to onItemSelected. Listeners added after onCreate miss onItemAdded.
	for (ItemListener listener : listeners) {
		listener.onItemAdded(this);
	}
}

@Override
protected void onDestroy() {
	super.onDestroy();
	for (ItemListener listener : new ArrayList<ItemListener>(listeners)) {
		listener.onItemRemoved(this);
	}
}

@Override
protected void onStart() {
	super.onStart();
	for (ItemListener listener : listeners) {
		listener.onItemChanged(this);
	}
}

@Override
protected void onStop() {
	super.onStop();
	for (ItemListener listener : listeners) {
		listener.onItemSelected(this);
	}
}

}
