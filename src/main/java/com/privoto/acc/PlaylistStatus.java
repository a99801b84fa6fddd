/*
 * Groups the outcomes of loading, expanding and saving a playlist, each with in-progress, success,
 * error and cancelled values.
 */
package com.privoto.acc;

/**
 * State of a playlist manager's last request. Kept by name in SharedPreferences and sent by name in
 * broadcasts, so the names must not change.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
