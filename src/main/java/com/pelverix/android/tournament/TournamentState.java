package com.pelverix.android.tournament;

/**
 * The states of {@link TournamentService}, in the order a session runs through them.
 */
enum TournamentState {
	Disconnected,
	Connecting,
	WaitingForRoom,
	EnteredRoom,
	RoomLocked,
	StartedTournament,
	ReportedFinish,
	FinishedTournament
}
