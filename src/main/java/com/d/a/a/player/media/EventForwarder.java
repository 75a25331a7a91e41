/*
 * Adapts source callbacks into PlayerEngine events. Source start and source end both post event 2
 * with a PlayerStatus of type 3, so the engine cannot tell them apart, while media events are
 * forwarded as event 1.
 */
package com.d.a.a.player.media;

import com.media.sdk.core.MediaEvent;
import com.media.sdk.core.PlayerStatus;
import com.media.sdk.core.source.events.SourceEvent;
import com.media.sdk.core.source.events.SourceListener;

public class EventForwarder implements SourceListener {
	private final PlayerEngine playerEngine;

	public EventForwarder(PlayerEngine player) {
		this.playerEngine = player;
	}

	@Override
	public void onSourceStart(SourceEvent event) {
		PlayerStatus status = new PlayerStatus();
		status.type = 3;
		this.playerEngine.postEvent(2, status);
	}

	@Override
	public void onSourceEnd(SourceEvent event) {
		PlayerStatus status = new PlayerStatus();
		status.type = 3;
		this.playerEngine.postEvent(2, status);
	}

	@Override
	public void onMediaEvent(MediaEvent event) {
		// Media events pass through unchanged as event type 1.
		this.playerEngine.postEvent(1, event);
	}
}
