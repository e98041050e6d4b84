/*
 * Stand-in for a pattern-lock view library (not served by a registry): the listener that
 * PatternLockView reports to.
 */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {
    /** Drawing started. */
    void onStarted();

    /** A dot was added; the pattern so far. */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /** The finger left the view; the whole pattern. */
    void onComplete(List<PatternLockView.Dot> pattern);

    /** The pattern was cleared. */
    void onCleared();
}
