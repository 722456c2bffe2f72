/*
 * Covers three jobs, loading, expanding and saving, each with a running state and end states for
 * success, failure and cancellation, except that saving has no cancelled state.
 */
package com.ObviLix.sansinternet;

/**
 * Where a PlaylistManager's last job got to; the managers store it by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
