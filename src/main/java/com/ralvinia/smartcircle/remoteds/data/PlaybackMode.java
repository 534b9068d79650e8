/*
 * Lists two playback modes, IDLE_SINGLE and PLAYLIST, with no extra data or behavior.
 */
package com.ralvinia.smartcircle.remoteds.data;

public enum PlaybackMode {
    IDLE_SINGLE,
    PLAYLIST;
}
