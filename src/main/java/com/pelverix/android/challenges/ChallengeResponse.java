package com.pelverix.android.challenges;

/**
 * Result handed to a {@link MatchManager.MatchCallback}; T is the kind of data it carries.
 */
public interface ChallengeResponse<T> {
}
