/*
 * Draws a 3x3 pattern pad and turns a finger's path into an ordered list of distinct cells. Touch
 * events go through detectCell, which maps a point to a cell with hitCell and appends it with
 * addCell, filling in a cell jumped over in a straight line. addCell tells the listener at the
 * first cell and at each cell, and touch up hands over the finished pattern. setDisplayMode and
 * setInStealthMode change only how onDraw colours or hides the path. patternToString and
 * stringToPattern convert a pattern to and from one digit per cell.
 */
package com.zalvalor.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 gesture pad. Touch down and move add each cell crossed, touch up reports the pattern.
 * A pattern is stored as a string of digits, one per cell, row * 3 + column.
 */
public class LockPatternView extends View {

	private static final String TAG = "LockPatternView";
	private static final int COLOR_NORMAL = 0xFF999999;
	private static final int COLOR_CORRECT = 0xFF33CC33;
	private static final int COLOR_WRONG = 0xFFFF3333;

	/**
	 * One cell of the pad. Equal cells compare equal, so List.equals works on patterns.
	 */
	public static class Cell {
		final int row;
		final int column;

		public Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Cell)) {
				return false;
			}
			Cell c = (Cell) o;
			return row == c.row && column == c.column;
		}

		@Override
		public int hashCode() {
			// Gives the same number, 0 to 8, that patternToString writes for the cell.
			return row * 3 + column;
		}
	}

	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener m_listener;
	/**
	 * Cells in the order they were crossed; detectCell keeps each cell in it at most once.
	 */
	private ArrayList<Cell> m_pattern = new ArrayList<Cell>();
	private DisplayMode m_display_mode = DisplayMode.Correct;
	private boolean m_stealth = false;
	private boolean m_input_enabled = true;
	/**
	 * Set by the first addCell of a gesture so onPatternStart fires once. It is cleared on touch
	 * up or by clearPattern, which also stops onDraw drawing the line to the finger.
	 */
	private boolean m_in_progress = false;
	/**
	 * Latest finger position, the loose end of the line onDraw draws while a gesture is in
	 * progress.
	 */
	private float m_touch_x = -1;
	private float m_touch_y = -1;
	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context) {
		super(context);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static String patternToString(List<Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (Cell cell : pattern) {
			sb.append(cell.row * 3 + cell.column);
		}
		return sb.toString();
	}

	public static List<Cell> stringToPattern(String string) {
		List<Cell> pattern = new ArrayList<Cell>();
		for (int i = 0; i < string.length(); i++) {
			// For example '5' gives n = 5, so row 5 / 3 = 1 and column 5 % 3 = 2.
			int n = string.charAt(i) - '0';
			pattern.add(new Cell(n / 3, n % 3));
		}
		return pattern;
	}

	public void setOnPatternListener(OnPatternListener listener) {
		m_listener = listener;
	}

	public void setInStealthMode(boolean stealth) {
		m_stealth = stealth;
		invalidate();
	}

	public void setDisplayMode(DisplayMode mode) {
		m_display_mode = mode;
		invalidate();
	}

	public void clearPattern() {
		m_pattern.clear();
		m_display_mode = DisplayMode.Correct;
		m_in_progress = false;
		invalidate();
		if (m_listener != null) {
			m_listener.onPatternCleared();
		}
	}

	public void enableInput() {
		m_input_enabled = true;
	}

	public void disableInput() {
		m_input_enabled = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// square, as wide as the smaller side allows
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int size = Math.min(w, h);
		setMeasuredDimension(size, size);
	}

	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int column) {
		// Centres the square grid in the view: for a 400 x 300 view the cell size is 100 and the
		// left margin is (400 - 300) / 2 = 50, so column 1 has its centre at 50 + 150 = 200.
		return (getWidth() - cellSize() * 3) / 2 + cellSize() * (column + 0.5f);
	}

	private float centerY(int row) {
		return (getHeight() - cellSize() * 3) / 2 + cellSize() * (row + 0.5f);
	}

	/** the cell whose hit circle holds the point, or null */
	private Cell hitCell(float x, float y) {
		// Hit circles have a radius of 0.4 of a cell, so a point near a cell's corner, between
		// circles, hits no cell.
		float radius = cellSize() * 0.4f;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float dx = x - centerX(column);
				float dy = y - centerY(row);
				if (dx * dx + dy * dy <= radius * radius) {
					return new Cell(row, column);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (!m_in_progress) {
			m_in_progress = true;
			if (m_listener != null) {
				m_listener.onPatternStart();
			}
		}
		m_pattern.add(cell);
		Log.d(TAG, "cell added, size = " + m_pattern.size());
		if (m_listener != null) {
			// The listener gets a copy, so later changes to m_pattern don't alter the list it
			// holds.
			m_listener.onPatternCellAdded(new ArrayList<Cell>(m_pattern));
		}
	}

	private void detectCell(float x, float y) {
		Cell cell = hitCell(x, y);
		// Points between cells and cells already in the pattern add nothing.
		if (cell == null || m_pattern.contains(cell)) {
			return;
		}
		if (!m_pattern.isEmpty()) {
			// a cell skipped over in a straight line between the last cell and this one is added too
			Cell last = m_pattern.get(m_pattern.size() - 1);
			int d_row = cell.row - last.row;
			int d_column = cell.column - last.column;
			// Both steps even means the cells are two apart in a straight or diagonal line: from
			// (0,0) to (2,2) the middle is (1,1), and from (0,2) to (0,0) it is (0,1).
			if (d_row % 2 == 0 && d_column % 2 == 0) {
				Cell middle = new Cell(last.row + d_row / 2, last.column + d_column / 2);
				if (!m_pattern.contains(middle)) {
					addCell(middle);
				}
			}
		}
		addCell(cell);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!m_input_enabled || !isEnabled()) {
			return false;
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts a new pattern, and with m_in_progress false the first cell hit
			// fires onPatternStart.
			m_pattern.clear();
			m_display_mode = DisplayMode.Correct;
			m_in_progress = false;
			m_touch_x = ev.getX();
			m_touch_y = ev.getY();
			detectCell(m_touch_x, m_touch_y);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Batched move samples are handled in order, so a fast swipe still passes through
			// every cell it crossed.
			for (int i = 0; i < ev.getHistorySize(); i++) {
				detectCell(ev.getHistoricalX(i), ev.getHistoricalY(i));
			}
			m_touch_x = ev.getX();
			m_touch_y = ev.getY();
			detectCell(m_touch_x, m_touch_y);
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			detectCell(ev.getX(), ev.getY());
			m_in_progress = false;
			invalidate();
			if (!m_pattern.isEmpty() && m_listener != null) {
				m_listener.onPatternDetected(new ArrayList<Cell>(m_pattern));
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell_size = cellSize();
		// Every mode other than Wrong, Animate included, draws the path in the correct colour.
		int color = m_display_mode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
		// in stealth mode the path stays hidden, except to show a wrong pattern
		boolean show_path = !m_stealth || m_display_mode == DisplayMode.Wrong;

		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(cell_size / 30);
		m_paint.setColor(COLOR_NORMAL);
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				canvas.drawCircle(centerX(column), centerY(row), cell_size * 0.3f, m_paint);
			}
		}

		// The empty rings are always drawn; dots and lines only when there is a visible path.
		if (!show_path || m_pattern.isEmpty()) {
			return;
		}

		m_paint.setColor(color);
		m_paint.setStyle(Paint.Style.FILL);
		for (Cell cell : m_pattern) {
			canvas.drawCircle(centerX(cell.column), centerY(cell.row), cell_size * 0.1f, m_paint);
		}

		m_paint.setStrokeWidth(cell_size / 15);
		// Joins each pair of consecutive cells, so n cells give n - 1 segments.
		for (int i = 1; i < m_pattern.size(); i++) {
			Cell from = m_pattern.get(i - 1);
			Cell to = m_pattern.get(i);
			canvas.drawLine(centerX(from.column), centerY(from.row),
					centerX(to.column), centerY(to.row), m_paint);
		}
		if (m_in_progress) {
			// the line from the last cell to the finger
			Cell last = m_pattern.get(m_pattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), m_touch_x, m_touch_y, m_paint);
		}
	}

}
