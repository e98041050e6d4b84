/*
 * Stand-in for a pattern-lock view library (not served by a registry): turns a drawn pattern
 * into the string that the lock screens store and compare.
 */
package com.andrognito.patternlockview.b;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class a_2 {
    /** The dots' indices (row * 3 + column) in the order drawn, e.g. "0125". */
    public static String a(PatternLockView view, List<PatternLockView.a_2> pattern) {
        StringBuilder text = new StringBuilder();
        for (PatternLockView.a_2 dot : pattern) text.append(dot.row * PatternLockView.SIZE + dot.column);
        return text.toString();
    }
}
