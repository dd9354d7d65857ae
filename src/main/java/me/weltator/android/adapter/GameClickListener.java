/*
 * Single-method callback that RelatedGameAdapter invokes after a game row click has started
 * GameActivity.
 */
package me.weltator.android.adapter;

public interface GameClickListener {
    public void onGameClick();

}
