/*
 * Receives the response data after VoteDialog's vote, devote or cancel request succeeds.
 */
package me.weltator.android.dialog;

import me.weltator.android.framework.DataMap;

public interface VoteListener {
	
	void onVoteResult(DataMap data);
	
}
