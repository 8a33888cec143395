package de.valrovik.lib.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.Region;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import de.valrovik.lib.searchinfo.ContactLinkSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A MovementMethod that intercepts touches on links and sends touched links (ContactLinkSpans)
 * to its injected handler. Laying out a text view is a complicated task, but fortunately,
 * the framework handles this for us, so finding which link is touched is a straightforward procedure:
 * - Find the line in the text that was touched by its y coordinate
 * - Find the links (there may be multiple links on the same line) that are near the touched point
 *
 */
public class SpanTouchMovementMethod extends LinkMovementMethod {

	private final ContactLinkSpan.LinkListener callback;
	private final int touchSlop;
	private final List<ContactLinkSpan> selectedSpans;
	private final Path touchPath;
	private final Path selectionPath;
	private final Region touchRegion;
	private final Region selectionRegion;
	private final Region tempRegion;

	/**
	 * Creates a new SpanTouchMovementMethod
	 * @param callback contact span listener
	 * @param densityDpi Density dependent pixels per inch.
	 */
	private SpanTouchMovementMethod(ContactLinkSpan.LinkListener callback, int densityDpi) {
		this.callback = callback;
		// The touch radius is one eighth of an inch. For example, at 320 dpi it is 40 px.
		this.touchSlop = densityDpi / 8;
		this.selectedSpans = new ArrayList<>();
		this.touchPath = new Path();
		this.selectionPath = new Path();
		this.touchRegion = new Region();
		this.selectionRegion = new Region();
		this.tempRegion = new Region();
	}

	private void collectTouchedSpans(Spannable buffer, Layout layout) {
		// segmentEnd is one past the text length, so nextSpanTransition reports "no more
		// transitions" with a value that no real span offset reaches.
		int segmentEnd = buffer.length() + 1;
		// Transitions are found after start, so -1 also finds a link that begins at offset 0.
		int start = -1;
		while (true) {
			// The transition from start opens a link segment, and the next transition closes it.
			// Stepping in pairs this way assumes link spans do not overlap or touch.
			int linkStart = buffer.nextSpanTransition(start, segmentEnd, ContactLinkSpan.class);
			if (linkStart >= segmentEnd) {
				break;
			}
			int linkEnd = buffer.nextSpanTransition(linkStart, segmentEnd, ContactLinkSpan.class);
			// Only links whose drawn text falls inside the touch circle are collected, so one tap
			// can catch several nearby links.
			if (selectionIntersects(layout, linkStart, linkEnd)) {
				Collections.addAll(selectedSpans, buffer.getSpans(linkStart, linkEnd, ContactLinkSpan.class));
			}
			start = linkEnd;
		}
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		// Links are resolved only on release. Other actions, and releases that hit no link, go to
		// LinkMovementMethod.
		if (action == MotionEvent.ACTION_UP) {
			final Layout layout = widget.getLayout();
			if (layout != null) {
				// The list is reused across touches, so it has to be emptied before each gesture.
				selectedSpans.clear();
				final int x = touchX(event, widget);
				final int y = touchY(event, widget);
				// The exact point must lie on a link before the slop circle is used. A tap near a
				// link on blank space therefore selects nothing.
				if (hasSpanAt(x, y, buffer, layout)) {
					updateTouchRegion(x, y);
					collectTouchedSpans(buffer, layout);
					if (!selectedSpans.isEmpty()) {
						if (selectedSpans.size() == 1) {
							callback.onLinkClicked(selectedSpans.iterator().next());
						} else {
							callback.onLinksFound(selectedSpans);
						}
						return true;
					}
				}
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	/**
	 * Creates a new {@link SpanTouchMovementMethod}.
	 * @param context      Application context used for getting resources
	 * @param callback    Callback for links that are touched and clicked.
	 * @return SpanTouchMovementMethod object
	 */
	public static LinkMovementMethod create(Context context, ContactLinkSpan.LinkListener callback) {
		final Resources resources = context.getResources();
		final int densityDpi = resources.getDisplayMetrics().densityDpi;
		return new SpanTouchMovementMethod(callback, densityDpi);
	}

	private int touchX(MotionEvent event, TextView widget) {
		// Converts the view coordinate to layout coordinates by removing padding and adding the
		// scroll offset.
		return ((int) event.getX()) - widget.getTotalPaddingLeft() + widget.getScrollX();
	}

	private int touchY(MotionEvent event, TextView widget) {
		return ((int) event.getY()) - widget.getTotalPaddingTop() + widget.getScrollY();
	}

	private boolean hasSpanAt(int x, int y, Spannable buffer, Layout layout) {
		int line = layout.getLineForVertical(y);
		final int offset = layout.getOffsetForHorizontal(line, x);
		final ContactLinkSpan[] links = buffer.getSpans(offset, offset, ContactLinkSpan.class);
		return (links.length > 0);
	}

	/**
	 * Updates touchRegion to represent a touch event at the specified coordinates.
	 *
	 * @param x      x coordinate, relative to textView
	 * @param y      y coordinate, relative to textView
	 */
	private void updateTouchRegion(int x, int y) {
		// Construct a region that approximates the touched area
		tempRegion.set(x - touchSlop, y - touchSlop, x + touchSlop, y + touchSlop);
		touchPath.reset();
		touchPath.addCircle(x, y, touchSlop, Path.Direction.CW);
		touchRegion.setPath(touchPath, tempRegion);
	}

	/**
	 * Returns true if the touch region intersects text between start and end.
	 *
	 * @param layout       layout of the text
	 * @param start        start of segment
	 * @param end          end of segment
	 * @return true if the specified segment of the layout intersects with the previously
	 * specified touch region.
	 */
	private boolean selectionIntersects(Layout layout, int start, int end) {
		layout.getSelectionPath(start, end, selectionPath);
		// tempRegion, set in updateTouchRegion, clips the selection too, so only the part of the
		// text near the touch is kept.
		selectionRegion.setPath(selectionPath, tempRegion);
		// quickReject is a cheap bounds test. op replaces selectionRegion with the intersection
		// and returns whether anything is left.
		return !selectionRegion.quickReject(touchRegion) && selectionRegion.op(touchRegion, Region.Op.INTERSECT);
	}
}
