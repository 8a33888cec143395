/*
 * A clickable text span for a web, email, phone or audio link. Factory methods split raw text into
 * display text and a target, buildUri adds a missing scheme, and the result is parsed once into a
 * Uri. Phone targets are first reduced to dialable characters, and audio descriptions may carry a
 * separate target after a '|'. A click is passed to the attached LinkListener, if one was set.
 */
package de.valrovik.lib.searchinfo;

import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class ContactLinkSpan extends ClickableSpan {

	public interface LinkListener {
		/**
		 * Called with the links found in a text.
		 *
		 * @param links The links found in the text.
		 */
		void onLinksFound(List<ContactLinkSpan> links);

		/**
		 * Handle a user click on the link.
		 *
		 * @param link The link clicked.
		 */
		void onLinkClicked(ContactLinkSpan link);
	}

	public enum LinkType {
		WEB, EMAIL, PHONE, AUDIO
	}

	/**
	 * Strips everything after the last digit or '#', so a trailing label such as " ext" does not
	 * reach the dial string.
	 */
	private static final Pattern TRAILING_JUNK = Pattern.compile("[^#0-9]+$");
	private static final Pattern ZERO_TRUNK = Pattern.compile(Pattern.quote("(0)"));
	private static final Pattern NON_DIAL_CHARS = Pattern.compile("[-()\\s/]");

	private final String text;
	private final LinkType type;
	private final Uri uri;
	private LinkListener listener;

	private ContactLinkSpan(LinkType type, String text, String href) {
		this.type = type;
		this.text = text;
		// The Uri is built once here, while text keeps the input unchanged for display.
		uri = Uri.parse(buildUri(type, href));
		listener = null;
	}

	/**
	 * "Intro|clip.ogg" yields the text "Intro" and the target "clip.ogg". With no '|', or a '|' in
	 * the first or last position, the whole string is used for both.
	 */
	public static ContactLinkSpan ofAudio(String desc) {
		String[] parts = {desc, desc};
		final int p = desc.indexOf('|');
		if (p > 0 && p < desc.length() - 1) {
				parts[0] = desc.substring(0, p);
				parts[1] = desc.substring(p + 1);
		}
		return new ContactLinkSpan(LinkType.AUDIO, parts[0], parts[1]);

	}

	public static ContactLinkSpan ofEmail(String email) {
		return new ContactLinkSpan(LinkType.EMAIL, email, email);
	}

	public static ContactLinkSpan ofPhone(String phone) {
		return new ContactLinkSpan(LinkType.PHONE, phone, normalizePhone(phone));
	}

	public static ContactLinkSpan ofWeb(String www) {
		return new ContactLinkSpan(LinkType.WEB, www, www);
	}

	/**
	 * Order matters: trailing text is cut first, then a "(0)" trunk marker, then separators.
	 * Example: "+49 (0)30 123-45 ext" becomes "+493012345".
	 */
	private static String normalizePhone(String phone) {
		String s = TRAILING_JUNK.matcher(phone).replaceAll("");
		s = ZERO_TRUNK.matcher(s).replaceAll("");
		s = NON_DIAL_CHARS.matcher(s).replaceAll("");
		return s;
	}

	private boolean startsWithAny(String s, String... prefixes) {
		s = s.toLowerCase(Locale.US);
		for (String p : prefixes) {
			if (s.startsWith(p)) {
				return true;
			}
		}
		return false;
	}

	private String buildUri(LinkType type, String rawHref) {
		switch (type) {
			case WEB:
				return !startsWithAny(rawHref, "http://", "https://")
						? "http://" + rawHref
						: rawHref;
			case EMAIL:
				return !startsWithAny(rawHref, "mailto:")
						? "mailto:" + rawHref
						: rawHref;
			case PHONE:
				return !startsWithAny(rawHref, "tel:")
						? "tel:" + rawHref
						: rawHref;
			// AUDIO targets are used as given, with no scheme added.
			default:
				return rawHref;
		}
	}

	public String getText() { return text; }

	public LinkType getType() { return type; }

	public Uri getUri() { return uri; }

	public void setListener(LinkListener listener) { this.listener = listener; }

	@Override
	public void onClick(View widget) {
		// Without a listener, a click does nothing.
		if (listener != null)
			listener.onLinkClicked(this);
	}

}
