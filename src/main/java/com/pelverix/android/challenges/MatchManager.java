package com.pelverix.android.challenges;

import de.greenrobot.event.EventBus;

import android.text.TextUtils;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.events.ChallengeSentEvent;
import com.pelverix.android.events.LogoutEvent;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.JsonParseException;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages accessing Challenges data from the web service.
 */
public final class MatchManager {

	// Match data callback
	public static interface MatchCallback<T extends ChallengeResponse<?>> {
		public void onResult(T response);

		public void onError();
	}

	/**
	 * Single shared instance; only the first initialize() call creates it, and later calls leave
	 * it unchanged.
	 */
	private static MatchManager s_instance = null;

	private final List<ChallengeMatch> matches;
	/**
	 * needsRefresh starts true, so the first fetchMatches call always goes to the web service.
	 */
	private boolean needsRefresh = true;
	private boolean fetchInProgress = false;

	public static void initialize() {
		if (s_instance != null) {
			return;
		}

		s_instance = new MatchManager();
	}

	/**
	 * Returns null, after a console warning, if initialize() has not been called yet.
	 */
	public static MatchManager getInstance() {
		if (null == s_instance) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + MatchManager.class.getSimpleName() + " without initialize it first");
		}

		return s_instance;

	}

	private MatchManager() {
		matches = new ArrayList<ChallengeMatch>();

		// Register to events
		EventBus.getDefault().register(this);
	}

	/**
	 * Returns the cached list unless forceRefresh or needsRefresh is set. The callback must be
	 * non-null on the logged-out and cached paths, which call it without a null check.
	 */
	public final void fetchMatches(boolean forceRefresh, final MatchCallback<MatchListResponse> callback) {
		if (forceRefresh || needsRefresh) {
			// Make sure user is logged in before attempting to fetch matches
			if (!AccountManager.getInstance().isLoggedIn()) {
				// Logged out is reported as a null result, not through onError.
				callback.onResult(null);
				return;
			}

			// A call made while a fetch is pending gets no callback at all. Only the caller that
			// started the fetch is answered.
			if (!fetchInProgress) {
				fetchInProgress = true;

				WebServiceProvider.getInstance().fetchMatches(new ResponseCallback() {
					@Override
					public void onSuccess(final JsonData response) {
						NPLog.d("Fetch matches ended successfully.");

						// Clear current matches
						matches.clear();

						// Parse the response
						MatchesResponse matchesResponse = null;
						try {
							matchesResponse = response.getAs(MatchesResponse.class);
						} catch (final JsonParseException e) {
							NPLog.e("Fetch matches failed to parse response with error: " + e.getMessage());
							// Reported as an error; needsRefresh stays set, so the next call fetches again
							fetchInProgress = false;
							if (callback != null) {
								callback.onError();
							}
							return;
						}

						// Add fetched matches; a response without matches leaves the list empty
						if (matchesResponse != null && matchesResponse.getMatches() != null) {
							for (ChallengeMatch challengeMatch : matchesResponse.getMatches()) {
								matches.add(challengeMatch);
							}
						}

						// Obtained valid data
						needsRefresh = false;
						fetchInProgress = false;

						// Report back
						if (callback != null) {
							callback.onResult(new MatchListResponse(matches));
						}
					}

					@Override
					public void onFailure(final Throwable e, final String content, final Integer errorCode) {
						NPLog.d("Failed to fetch matches");

						// needsRefresh is left unchanged on failure, so the next call tries the
						// fetch again.
						fetchInProgress = false;
						if (callback != null) {
							callback.onError();
						}
					}
				});
			}
		} else {
			// Report the cached data
			callback.onResult(new MatchListResponse(matches));
		}
	}

	/**
	 * Logged out is reported through onError here, unlike fetchMatches, which reports a null
	 * result. The callback must be non-null in that case.
	 */
	public final void createMatch(List<String> opponentList, int tournamentId, final MatchCallback<ChallengeCreatedResult> callback) {
		// Make sure user is logged in before attempting to create a match
		if (!AccountManager.getInstance().isLoggedIn()) {
			callback.onError();
			return;
		}

		WebServiceProvider.getInstance().createMatch(opponentList, tournamentId, new ResponseCallback() {
			@Override
			public void onSuccess(final JsonData response) {
				NPLog.d("Match created successfully");

				// Parse the response
				String matchId = null;
				try {
					matchId = response.getString("matchId");
				} catch (final JsonParseException e) {
					NPLog.e("Create matches failed to parse response with error: " + e.getMessage());
				}

				// Report back; an answer without a matchId is an error
				if ((callback != null) && !TextUtils.isEmpty(matchId)) {
					callback.onResult(new ChallengeCreatedResult(matchId));
				} else if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onFailure(final Throwable e, final String content, final Integer errorCode) {
				NPLog.d("Failed to create match");

				// Report back
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	/**
	 * Same contract as createMatch: logged out and an empty matchId call onError.
	 */
	public final void createRandomMatch(int tournamentId, final MatchCallback<ChallengeCreatedResult> callback) {
		// Make sure user is logged in before attempting to create a match
		if (!AccountManager.getInstance().isLoggedIn()) {
			callback.onError();
			return;
		}

		WebServiceProvider.getInstance().requestRandomMatch(tournamentId, new ResponseCallback() {
			@Override
			public void onSuccess(final JsonData response) {
				NPLog.d("Random match created successfully");

				// Parse the response
				String matchId = null;
				try {
					matchId = response.getString("matchId");
				} catch (final JsonParseException e) {
					NPLog.e("Create random match failed to parse response with error: " + e.getMessage());
				}

				// Report back; an answer without a matchId is an error
				if ((callback != null) && !TextUtils.isEmpty(matchId)) {
					callback.onResult(new ChallengeCreatedResult(matchId));
				} else if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onFailure(final Throwable e, final String content, final Integer errorCode) {
				NPLog.d("Failed to create random match");

				// Report back
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	/**
	 * The outcome is only logged. There is no login check, and the cached list is not marked for
	 * refresh.
	 */
	public final void archiveMatch(int matchId) {
		WebServiceProvider.getInstance().archiveMatch(matchId, new ResponseCallback() {
			@Override
			public void onSuccess(final JsonData response) {
				NPLog.d("Match archived successfully");
			}

			@Override
			public void onFailure(final Throwable e, final String content, final Integer errorCode) {
				NPLog.d("Failed to archive match");
			}
		});
	}

	/**
	 * The cached list is kept, but the next fetchMatches call goes to the web service.
	 */
	public final void invalidate() {
		this.needsRefresh = true;
	}

	public final void onEvent(final ChallengeSentEvent event) {
		// Invalidate the list of matches
		this.needsRefresh = true;
	}

	/**
	 * Resetting fetchInProgress lets a new fetch start before an older request returns. If the
	 * older request succeeds later, it still clears and refills the list.
	 */
	public final void onEvent(final LogoutEvent event) {
		// Clear the list of matches
		matches.clear();
		this.needsRefresh = true;
		fetchInProgress = false;
	}
}
