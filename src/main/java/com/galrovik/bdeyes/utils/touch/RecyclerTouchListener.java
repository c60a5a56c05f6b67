package com.galrovik.bdeyes.utils.touch;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Row touches of a RecyclerView: taps and long taps on a row, and swipe rows. A row holds a
 * foreground view (fgId) over a background view (bgId) with the option views; a left swipe slides
 * the foreground aside by the background's width, a tap on an option of the open row closes it and
 * reports (option id, adapter position), any other touch closes it. While a row is open the
 * listener takes every gesture, so nothing under it is clicked by the touch that closes it.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener, OnActivityTouchListener {

	/**
	 * The activity forwards its own touches through this. The constructor registers the listener
	 * only when the activity implements it.
	 */
	public interface RecyclerTouchListenerHelper {
		void setOnActivityTouchListener(OnActivityTouchListener listener);
	}

	public interface OnRowClickListener {
		void onRowClicked(int position);

		void onIndependentViewClicked(int independentViewID, int position);
	}

	public interface OnRowLongClickListener {
		void onRowLongClicked(int position);
	}

	public interface OnSwipeOptionsClickListener {
		void onSwipeOptionClicked(int viewID, int position);
	}

	private RecyclerView rView;
	private int touchSlop;
	private int longPressTimeout;

	private OnRowClickListener clickListener;
	private OnRowLongClickListener longClickListener;
	private boolean longClickable;
	private OnSwipeOptionsClickListener swipeListener;
	/**
	 * The default is empty, so no option is recognised, and optionUnder returns 0, until ids are
	 * set.
	 */
	private int[] optionViews = new int[0];
	private int fgId, bgId;
	private boolean swipeable;

	// the gesture being tracked
	private float downX, downY;
	private long downTime;
	/**
	 * NO_POSITION means no row: the touch landed on empty space, or the row has no adapter
	 * position.
	 */
	private int touchedPosition = RecyclerView.NO_POSITION;
	private View touchedFg, touchedBg;
	private boolean moved, swiping, owned;

	// the open row
	private View openFg, openBg;
	/**
	 * Only one row is ever open. openFg, openBg and openPosition are set together in openRow and
	 * cleared together in closeOpenRow.
	 */
	private int openPosition = RecyclerView.NO_POSITION;

	public RecyclerTouchListener(Activity a, RecyclerView recyclerView) {
		this.rView = recyclerView;
		ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
		// This is in pixels, scaled for density. Movement within it on both axes still counts as a
		// tap.
		touchSlop = vc.getScaledTouchSlop();
		// No timer runs. The gesture's length is compared with this on UP, so a long click is
		// reported only when the finger lifts.
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
		if (a instanceof RecyclerTouchListenerHelper) {
			((RecyclerTouchListenerHelper) a).setOnActivityTouchListener(this);
		}
	}

	public RecyclerTouchListener setClickable(OnRowClickListener listener) {
		this.clickListener = listener;
		return this;
	}

	public RecyclerTouchListener setLongClickable(boolean longClickable, OnRowLongClickListener listener) {
		this.longClickable = longClickable;
		this.longClickListener = listener;
		return this;
	}

	public RecyclerTouchListener setSwipeOptionViews(int... viewIds) {
		this.optionViews = viewIds;
		return this;
	}

	public RecyclerTouchListener setSwipeable(int foregroundID, int backgroundID, OnSwipeOptionsClickListener listener) {
		this.swipeable = true;
		this.fgId = foregroundID;
		this.bgId = backgroundID;
		this.swipeListener = listener;
		return this;
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		// Once interception returns true, RecyclerView sends the remaining events to onTouchEvent.
		// Either way, each event passes through handleTouch once.
		return handleTouch(e);
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		handleTouch(e);
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	/**
	 * A touch going down outside the list closes the open row (touches inside are handled above).
	 */
	@Override
	public void getTouchCoordinates(MotionEvent ev) {
		// Only a DOWN is checked, and only while a row is open; other events cannot change the
		// open row here.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN || openPosition == RecyclerView.NO_POSITION) {
			return;
		}
		int[] loc = new int[2];
		// getRawX/getRawY are screen coordinates, so the list's on-screen location is used. Right
		// and bottom edges count as outside.
		rView.getLocationOnScreen(loc);
		float x = ev.getRawX(), y = ev.getRawY();
		if (x < loc[0] || x >= loc[0] + rView.getWidth() || y < loc[1] || y >= loc[1] + rView.getHeight()) {
			closeOpenRow();
		}
	}

	/**
	 * Handles every event of a gesture once; returns true while the gesture belongs to this listener.
	 */
	private boolean handleTouch(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				downX = e.getX();
				downY = e.getY();
				downTime = e.getEventTime();
				moved = false;
				swiping = false;
				touchedFg = null;
				touchedBg = null;
				View row = rView.findChildViewUnder(downX, downY);
				// Per-gesture state is reset first, so nothing from the previous gesture leaks
				// into this one.
				touchedPosition = row == null ? RecyclerView.NO_POSITION : rView.getChildAdapterPosition(row);
				if (swipeable && row != null) {
					touchedFg = row.findViewById(fgId);
					touchedBg = row.findViewById(bgId);
				}
				// With a row open, the whole gesture is claimed from DOWN. Views under the touch
				// then never see it, and it can only close or choose.
				owned = openPosition != RecyclerView.NO_POSITION;
				return owned;
			}
			case MotionEvent.ACTION_MOVE: {
				float dx = e.getX() - downX;
				float dy = e.getY() - downY;
				// The direction is decided once, at the first move past the slop. Later moves
				// cannot start a swipe.
				if (!moved && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
					moved = true;
					// While a row is open, only that row can be dragged. A drag elsewhere stays
					// owned, because of DOWN, and just closes the open row on UP.
					boolean openRowOrNone = openPosition == RecyclerView.NO_POSITION || touchedPosition == openPosition;
					if (touchedFg != null && touchedBg != null && Math.abs(dx) > Math.abs(dy) && openRowOrNone) {
						swiping = true;
						owned = true;
						ViewParent parent = rView.getParent();
						if (parent != null) {
							// This keeps enclosing views from taking over the horizontal drag once
							// it has started.
							parent.requestDisallowInterceptTouchEvent(true);
						}
					}
				}
				if (swiping) {
					float width = touchedBg.getWidth();
					// A drag on the open row starts from its open offset. Example: background 200
					// px, open row, dx +50 gives -150. The result always stays within [-200, 0].
					float base = touchedPosition == openPosition ? -width : 0;
					touchedFg.setTranslationX(Math.max(-width, Math.min(0, base + dx)));
				}
				return owned;
			}
			case MotionEvent.ACTION_UP: {
				boolean wasOwned = owned;
				if (swiping) {
					// A row opens past half the background width. With 200 px, -101 opens and -100
					// closes.
					if (touchedFg.getTranslationX() < -touchedBg.getWidth() / 2f) {
						openRow(touchedFg, touchedBg, touchedPosition);
					} else {
						// closeOpenRow resets only the previously open row. The dragged row is
						// reset separately because it may not be that row.
						closeOpenRow();
						touchedFg.setTranslationX(0);
					}
				} else if (openPosition != RecyclerView.NO_POSITION) {
					// Only a still tap on the open row can hit an option. Any movement, or a tap
					// on another row, just closes it.
					int option = moved || touchedPosition != openPosition ? 0 : optionUnder(e.getX(), e.getY());
					// The position is read before closeOpenRow sets it back to NO_POSITION.
					int position = openPosition;
					closeOpenRow();
					if (option != 0 && swipeListener != null) {
						swipeListener.onSwipeOptionClicked(option, position);
					}
				} else if (!moved && touchedPosition != RecyclerView.NO_POSITION) {
					// Without a long-click listener, a long press is still reported as a normal
					// click.
					if (longClickable && longClickListener != null && e.getEventTime() - downTime >= longPressTimeout) {
						longClickListener.onRowLongClicked(touchedPosition);
					} else if (clickListener != null) {
						clickListener.onRowClicked(touchedPosition);
					}
				}
				swiping = false;
				owned = false;
				// This reports the gesture's ownership before the reset, so an owned UP is still
				// consumed.
				return wasOwned;
			}
			case MotionEvent.ACTION_CANCEL: {
				// a cancelled drag goes back to where it started
				if (swiping) {
					// The dragged row goes back to fully open if it was the open row; otherwise it
					// goes back to closed.
					touchedFg.setTranslationX(touchedPosition == openPosition ? -touchedBg.getWidth() : 0);
				}
				swiping = false;
				owned = false;
				return false;
			}
		}
		// Other actions, such as a second pointer, keep the current ownership.
		return owned;
	}

	private void openRow(View fg, View bg, int position) {
		// The foreground moves left by exactly the background width, which uncovers the options.
		fg.setTranslationX(-bg.getWidth());
		openFg = fg;
		openBg = bg;
		openPosition = position;
		// a click on a shown option (performClick, accessibility) works like a tap on it
		for (int id : optionViews) {
			View v = bg.findViewById(id);
			if (v != null) {
				v.setOnClickListener(optionClick);
			}
		}
	}

	/**
	 * The position is read first because closeOpenRow clears it. A click that arrives with no row
	 * open reports nothing.
	 */
	private View.OnClickListener optionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = openPosition;
			closeOpenRow();
			if (position != RecyclerView.NO_POSITION && swipeListener != null) {
				swipeListener.onSwipeOptionClicked(v.getId(), position);
			}
		}
	};

	/**
	 * With no row open, only the fields are reset.
	 */
	private void closeOpenRow() {
		if (openFg != null) {
			openFg.setTranslationX(0);
			for (int id : optionViews) {
				View v = openBg.findViewById(id);
				if (v != null) {
					v.setOnClickListener(null);
					// setOnClickListener makes a view clickable. Clearing clickable as well stops
					// hidden options from taking clicks.
					v.setClickable(false);
				}
			}
		}
		openFg = null;
		openBg = null;
		openPosition = RecyclerView.NO_POSITION;
	}

	/**
	 * The id of the shown option view of the open row under (x, y) (RecyclerView coordinates), or 0.
	 */
	private int optionUnder(float x, float y) {
		int[] rvLoc = new int[2];
		// The event's x and y are relative to the RecyclerView. Option locations are made relative
		// to it by subtracting the list's window location from theirs.
		rView.getLocationInWindow(rvLoc);
		for (int id : optionViews) {
			View v = openBg.findViewById(id);
			// Missing or non-VISIBLE options are never matched.
			if (v == null || v.getVisibility() != View.VISIBLE) {
				continue;
			}
			int[] loc = new int[2];
			v.getLocationInWindow(loc);
			float left = loc[0] - rvLoc[0], top = loc[1] - rvLoc[1];
			if (x >= left && x < left + v.getWidth() && y >= top && y < top + v.getHeight()) {
				return id;
			}
		}
		return 0;
	}
}
