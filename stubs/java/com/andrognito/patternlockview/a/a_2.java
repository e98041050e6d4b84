/*
 * Stand-in for a pattern-lock view library (not served by a registry): the listener that
 * PatternLockView reports to, under the name that ConfirmLock and NewPattern use.
 */
package com.andrognito.patternlockview.a;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface a_2 {
    /** Drawing started. */
    void l();

    /** A dot was added; the pattern so far. */
    void a(List<PatternLockView.a_2> pattern);

    /** The finger left the view; the whole pattern. */
    void b(List<PatternLockView.a_2> pattern);

    /** The pattern was cleared. */
    void k();
}
