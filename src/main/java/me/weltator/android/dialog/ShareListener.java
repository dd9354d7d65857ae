/*
 * Interface with no methods; ShareDialog keeps the instance passed to its constructor.
 */
package me.weltator.android.dialog;

public interface ShareListener {

}
