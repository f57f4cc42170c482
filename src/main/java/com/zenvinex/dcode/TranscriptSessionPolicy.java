/*
 * Pure checks that decide whether a transcript session changed and whether a resume result or
 * callback still applies.
 */
package com.zenvinex.dcode;

/** Small state-transition rules for transcript sessions. */
final class TranscriptSessionPolicy {
    private TranscriptSessionPolicy() {}

    static boolean nativeSessionChanged(long previousSessionId, long nextSessionId) {
        return previousSessionId != nextSessionId;
    }

    static boolean resumeSucceeded(String result) {
        // A null result, or text starting with the Dcode error prefix, counts as a failed resume.
        return result != null && !result.startsWith("Dcode error:");
    }

    static boolean resumeCallbackIsCurrent(
            long expectedSessionId,
            long expectedGeneration,
            long currentSessionId,
            long currentGeneration) {
        // A session id of 0 never matches, so a callback recorded with no session is always stale.
        return expectedSessionId != 0
                && expectedSessionId == currentSessionId
                && expectedGeneration == currentGeneration;
    }
}
