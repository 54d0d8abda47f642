package com.pelverix.android.tournament;

/**
 * The recording control last requested for a ghost player.
 */
enum RecordingControl {
	NotSet,
	Pause,
	Resume,
	Stop
}
