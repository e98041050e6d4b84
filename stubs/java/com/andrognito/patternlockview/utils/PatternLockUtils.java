/*
 * Stand-in for a pattern-lock view library (not served by a registry): turns a drawn pattern
 * into the string that the lock screens store and compare.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {
    /** The dots' indices (row * 3 + column) in the order drawn, e.g. "0125". */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder text = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) text.append(dot.row * PatternLockView.SIZE + dot.column);
        return text.toString();
    }
}
