/*
 * Each create call returns a new tracker that shares the same appId, runId and Version reference;
 * the package-private constructor keeps creation inside the agnes package.
 */
package com.letv.tracker2.agnes;

import com.letv.tracker2.msg.bean.Version;

/**
 * Play trackers for a player SDK, bound to the app it was built from.
 */
public final class PlaySDK {

	private String appId;
	private String runId;
	private Version version;

	PlaySDK(String appId, String runId, Version version) {
		this.appId = appId;
		this.runId = runId;
		this.version = version;
	}

	public VideoPlay createVideoPlay() {
		return new VideoPlay(appId, runId, version);
	}

	public MusicPlay createMusicPlay() {
		return new MusicPlay(appId, runId, version);
	}
}
