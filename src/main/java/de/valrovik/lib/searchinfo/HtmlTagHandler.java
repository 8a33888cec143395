/*
 * Turns custom and list tags met during Html.fromHtml into spans on the output. An opening tag
 * places a zero-length marker via openSpan. A closing tag finds the last marker of that class,
 * removes it, and covers the text written since then with the real style. listStack holds the kind
 * of each open list (0 UL, 1 OL, 2 DL), and counters holds the next number of each open ordered
 * list, so item and definition indents depend on nesting depth. Link tags become ContactLinkSpan
 * objects, and "distance" inserts the label from the SearchResultDisplay.
 */
package de.valrovik.lib.searchinfo;

import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Tag handler for HTML rendering. POI descriptions require
 * custom tags, which are processed here.
 */
@SuppressWarnings("WeakerAccess")
public class HtmlTagHandler implements Html.TagHandler {
	private static class OrderedItemTag {}
	private static class BulletTag {}
	private static class DefinitionTag {}

	/**
	 * Used only to read its leading margin when nested bullets are indented.
	 */
	private static final BulletSpan bulletSpan = new BulletSpan(10);
	private final Stack<Integer> listStack;
	private final Stack<Integer> counters;
	private final SearchResultDisplay display;

	public HtmlTagHandler(SearchResultDisplay display) {
		listStack = new Stack<>();
		counters = new Stack<>();
		this.display = display;
	}

	private void ensureNewline(Editable text) {
		int len = text.length();
		if (len > 0 && text.charAt(len - 1) != '\n')
			text.append("\n");
	}

	/**
	 * counters is pushed and popped only for ordered lists, so with balanced tags its top belongs
	 * to the innermost OL.
	 */
	private void trackListLevel(int type, boolean opening) {
		if (opening)
			listStack.push(type);
		else
			listStack.pop();
		if (type == 1) {
			if (opening)
				counters.push(1);
			else
				counters.pop();
		}
	}

	private static class CenterTag {
	}

	/**
	 * Closes a span opened by openSpan.
	 */
	private void closeSpan(Editable text, Class<?> type, Object... spans) {
		// Style spans run from the marker to the current end. If nothing was written since the
		// opening tag, no span is set.
		int where = text.length();
		Object marker = findLastSpan(text, type);
		int start = text.getSpanStart(marker);

		text.removeSpan(marker);

		if (start != where)
			for (Object span : spans)
				text.setSpan(span, start, where, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Returns the object marking a given span in a string.
	 */
	private Object findLastSpan(Editable text, Class<?> kind) {
		Object[] spans = text.getSpans(0, text.length(), kind);
		// With several markers of the same class, the last one that getSpans returns is taken as
		// the innermost.
		return spans.length == 0 ? null : spans[spans.length - 1];
	}

	private void handleCenter(boolean opening, Editable text) {
		// Runs on both opening and closing, so centered text stands in its own paragraph.
		ensureBlankLine(text);
		if (opening)
			openSpan(text, new CenterTag());
		else
			closeSpan(text, CenterTag.class, new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER));
	}

	@SuppressWarnings("SpellCheckingInspection")
	private void handleDefinition(boolean opening, Editable out) {
		ensureNewline(out);
		if (!listStack.isEmpty() && listStack.peek() == 2) // DL
			if (opening)
				openSpan(out, new DefinitionTag());
			else {
				// Depth 1 gives 20 and depth 2 gives 40. Deeper levels subtract (size - 2) * 20,
				// so depth 3 gives 60 - 20 = 40 and the indent stays at 40.
				int indent = listStack.size() * 20;
				if (listStack.size() > 2)
					indent -= (listStack.size() - 2) * 20;
				closeSpan(out, DefinitionTag.class, new LeadingMarginSpan.Standard(indent));
			}
	}

	private void handleListItem(boolean opening, Editable out) {
		// An item outside a list only starts a new line.
		if (listStack.isEmpty())
			ensureNewline(out);
		else if (opening) {
			ensureNewline(out);
			if (listStack.peek() == 1) // OL
			{
				openSpan(out, new OrderedItemTag());
				// The number is written before the item closes, so it lies inside the item span.
				// The top counter is then replaced by its increment, so 1 becomes 2 for the next
				// item.
				out.append(counters.peek().toString()).append(". ");
				counters.push(counters.pop() + 1);
			} else if (listStack.peek() == 0) // UL
				openSpan(out, new BulletTag());
		} else {
			final int firstIndent = 10;       // indent of UL level 1
			final int levelIndent = 20;       // indent of next level
			if (listStack.peek() == 1) // OL
			{
				ensureNewline(out);
				// Depth 1 gives 0, depth 2 gives 20, and depth 3 gives 40 - 20 = 20.
				int indent = levelIndent * (listStack.size() - 1);
				if (listStack.size() > 2)
					indent -= (listStack.size() - 2) * levelIndent;
				closeSpan(out, OrderedItemTag.class, new LeadingMarginSpan.Standard(indent));
			} else if (listStack.peek() == 0) // UL
			{
				ensureNewline(out);
				int indent = firstIndent;
				// Nested bullets subtract bulletSpan's margin from the base of 10. Deeper levels
				// subtract 20 more for each level beyond two. The leading margin itself is 20 for
				// each level beyond the first.
				if (listStack.size() > 1)
					indent -= bulletSpan.getLeadingMargin(true);
				if (listStack.size() > 2)
					indent -= (listStack.size() - 2) * levelIndent;
				closeSpan(out, BulletTag.class,
						new LeadingMarginSpan.Standard(levelIndent * (listStack.size() - 1)),
						new BulletSpan(indent));
			}
		}
	}

	private abstract static class LinkTag {
	}

	private static class WebTag extends LinkTag {
	}

	private static class EmailTag extends LinkTag {
	}

	private static class PhoneTag extends LinkTag {
	}

	private static class AudioTag extends LinkTag {
	}

	private void handleLinkTag(boolean opening, Editable out, LinkTag linkTag) {
		if (opening)
			openSpan(out, linkTag);
		else {
			// Each call creates a new tag object, so the closing tag finds its opener by class and
			// not by identity.
			Class<? extends LinkTag> type = linkTag.getClass();
			int where = out.length();
			Object span = findLastSpan(out, type);
			int start = out.getSpanStart(span);
			if (start != where) {
				String text = out.subSequence(start, where).toString();
				ContactLinkSpan link = null;
				if (type.equals(WebTag.class))
					link = ContactLinkSpan.ofWeb(text);
				else if (type.equals(EmailTag.class))
					link = ContactLinkSpan.ofEmail(text);
				else if (type.equals(PhoneTag.class))
					link = ContactLinkSpan.ofPhone(text);
				else if (type.equals(AudioTag.class)) {
					link = ContactLinkSpan.ofAudio(text);
					// Example: "Intro|clip" has length 10 and the link text "Intro" has length 5,
					// so the five characters "|clip" are deleted from the output. This happens
					// before closeSpan, so the span covers only the label.
					int oldLen = text.length();
					int newLen = link.getText().length();
					if (newLen < oldLen)
						out.delete(start + newLen, start + oldLen);
				}
				if (link != null)
					closeSpan(out, type, link);

			}
		}
	}

	private void ensureBlankLine(Editable text) {
		int len = text.length();
		if (len < 1)
			return;

		if (text.charAt(len - 1) == '\n') {
			// Leaves exactly one blank line. A single trailing newline gets one more, any other
			// ending gets two, and empty text gets none.
			if (len < 2 || text.charAt(len - 2) != '\n')
				text.append("\n");
		} else
			text.append("\n\n");
	}

	private void openSpan(Editable text, Object formatter) {
		int len = text.length();
		// A MARK_MARK span keeps its offset while text is appended there, so it records where the
		// tag opened.
		text.setSpan(formatter, len, len, Spannable.SPAN_MARK_MARK);
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		// A trailing underscore is dropped, so "li_" is handled like "li".
		if (tag.endsWith("_"))
			tag = tag.substring(0, tag.length() - 1);
		if (tag.equalsIgnoreCase("ul"))
			trackListLevel(0, opening);
		else if (tag.equalsIgnoreCase("ol"))
			trackListLevel(1, opening);
		else if (tag.equalsIgnoreCase("li"))
			handleListItem(opening, output);
		else if (tag.equalsIgnoreCase("dl")) {
			// Puts a blank line both before and after a definition list.
			ensureBlankLine(output);
			trackListLevel(2, opening);
		} else if (tag.equalsIgnoreCase("dt"))
			ensureNewline(output);
		else if (tag.equalsIgnoreCase("dd"))
			handleDefinition(opening, output);
		else if (tag.equalsIgnoreCase("center"))
			handleCenter(opening, output);
		else if (tag.equalsIgnoreCase("web"))
			handleLinkTag(opening, output, new WebTag());
		else if (tag.equalsIgnoreCase("phone"))
			handleLinkTag(opening, output, new PhoneTag());
		else if (tag.equalsIgnoreCase("email"))
			handleLinkTag(opening, output, new EmailTag());
		else if (tag.equalsIgnoreCase("audio"))
			handleLinkTag(opening, output, new AudioTag());
		else if (tag.equalsIgnoreCase("distance") && display != null) {
			// The label is written only on the opening tag, and both tags force a line break.
			ensureNewline(output);
			if (opening)
				output.append(display.getDistanceLabel());
		}
	}

}
