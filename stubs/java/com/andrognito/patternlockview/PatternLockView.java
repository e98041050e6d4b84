/*
 * Stand-in for a pattern-lock view library (not served by a registry): a 3 x 3 grid of dots that
 * the user joins by touch. It reports to its listeners as the lock screens expect.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    public static final int SIZE = 3;

    /** One dot of the grid. */
    public static class Dot {
        public final int row, column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewMode;

    /**
     * Layout attributes go only to View here, so the grid stays 3 x 3 with fixed colours; the
     * library reads its own attributes, such as dot count and colours.
     */
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** How the drawn pattern is shown. */
    public @interface PatternViewMode {
        int CORRECT = 0;
        int WRONG = 2;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    /** Clears the pattern. */
    public void clearPattern() {
        pattern.clear();
        viewMode = PatternViewMode.CORRECT;
        invalidate();
        for (PatternLockViewListener listener : listeners) listener.onCleared();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                for (PatternLockViewListener listener : listeners) listener.onStarted();
                addDotAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addDotAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty())
                    for (PatternLockViewListener listener : listeners) listener.onComplete(new ArrayList<>(pattern));
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Adds the dot under the finger, if any and not already in the pattern. */
    private void addDotAt(float x, float y) {
        float cellWidth = getWidth() / (float) SIZE, cellHeight = getHeight() / (float) SIZE;
        int column = (int) (x / cellWidth), row = (int) (y / cellHeight);
        if (column < 0 || row < 0 || column >= SIZE || row >= SIZE) return;
        float dx = x - (column + 0.5f) * cellWidth, dy = y - (row + 0.5f) * cellHeight;
        float radius = Math.min(cellWidth, cellHeight) / 3;
        if (dx * dx + dy * dy > radius * radius) return;
        if (inPattern(row, column)) return;
        pattern.add(new Dot(row, column));
        invalidate();
        for (PatternLockViewListener listener : listeners) listener.onProgress(new ArrayList<>(pattern));
    }

    private boolean inPattern(int row, int column) {
        for (Dot dot : pattern) if (dot.row == row && dot.column == column) return true;
        return false;
    }

    /**
     * Only dots are drawn, with no lines joining the pattern as the library draws them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) SIZE, cellHeight = getHeight() / (float) SIZE;
        float radius = Math.min(cellWidth, cellHeight) / 8;
        int drawn = viewMode == PatternViewMode.WRONG ? Color.RED : Color.GREEN;
        for (int row = 0; row < SIZE; row++)
            for (int column = 0; column < SIZE; column++) {
                boolean inPattern = inPattern(row, column);
                paint.setColor(inPattern ? drawn : Color.GRAY);
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, inPattern ? radius * 2 : radius, paint);
            }
    }
}
