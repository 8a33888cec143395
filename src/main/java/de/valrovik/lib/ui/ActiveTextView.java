package de.valrovik.lib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.searchinfo.ContactLinkSpan;
import de.valrovik.lib.searchinfo.HtmlTagHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A text view whose links are ContactLinkSpans. A touched link is reported to the link listener
 * by its type (see ActivityUriActionHandler). When one touch hits several links, the user picks one
 * from a list.
 */
public class ActiveTextView extends TextView {

	public interface LinkListener {
		void onAudioLink(Uri uri);
		void onEmailLink(Uri uri);
		void onPhoneLink(Uri uri);
		void onWebLink(Uri uri);
	}

	/**
	 * A single touched link goes to onLinkClicked. A touch that hits several links comes to
	 * onLinksFound.
	 */
	private final ContactLinkSpan.LinkListener spanListener = new ContactLinkSpan.LinkListener() {
		@Override
		public void onLinksFound(List<ContactLinkSpan> links) {
			// The movement method reuses its list, so the choice keeps a copy.
			final List<ContactLinkSpan> choice = new ArrayList<>(links);
			CharSequence[] labels = new CharSequence[choice.size()];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = choice.get(i).getText();
			}
			// The picked item goes the same way as a direct touch, so a listener cleared meanwhile
			// still drops the click.
			new AlertDialog.Builder(getContext()).setItems(labels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onLinkClicked(choice.get(which));
				}
			}).show();
		}

		@Override
		public void onLinkClicked(ContactLinkSpan link) {
			// Spans keep spanListener after setOnLinkListener(null), so clicks can still arrive
			// here and are then dropped.
			if (linkListener == null) {
				return;
			}
			// toContactLinks only makes EMAIL, PHONE and WEB links. Other types must already be
			// ContactLinkSpans in the text, and a type with no case is ignored.
			switch (link.getType()) {
				case AUDIO:
					linkListener.onAudioLink(link.getUri());
					break;
				case EMAIL:
					linkListener.onEmailLink(link.getUri());
					break;
				case PHONE:
					linkListener.onPhoneLink(link.getUri());
					break;
				case WEB:
					linkListener.onWebLink(link.getUri());
					break;
			}
		}
	};

	private final MovementMethod linkMovement;
	private LinkListener linkListener;

	public ActiveTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created once and reused whenever a listener is set again.
		linkMovement = SpanTouchMovementMethod.create(context, spanListener);
	}

	/**
	 * Shows HTML, including the custom link tags of HtmlTagHandler.
	 */
	public void setMarkedUpText(String text) {
		// The SpannableString copy makes the spans changeable, which toContactLinks needs.
		setText(toContactLinks(new SpannableString(LocaleHelper.fromHtml(text, null, new HtmlTagHandler(null)))));
	}

	/**
	 * Shows plain text with its web addresses, e-mail addresses and phone numbers as links.
	 */
	public void setAutoLinkText(String text) {
		SpannableString spannable = new SpannableString(text);
		Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		setText(toContactLinks(spannable));
	}

	/**
	 * With a listener the links react to touches; null makes the text passive again, so that
	 * touches reach the parent (for example a list row).
	 */
	public void setOnLinkListener(LinkListener listener) {
		linkListener = listener;
		// Without a movement method the view does not take touches for its links.
		setMovementMethod(listener == null ? null : linkMovement);
	}

	/**
	 * Replaces plain URL links by ContactLinkSpans of the kind their scheme names, and routes the
	 * clicks of all ContactLinkSpans to this view.
	 */
	private Spannable toContactLinks(Spannable text) {
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			String url = span.getURL();
			// A URL without a scheme gives a null scheme. Both equalsIgnoreCase tests are then
			// false, so it becomes a web link.
			String scheme = Uri.parse(url).getScheme();
			ContactLinkSpan link = "mailto".equalsIgnoreCase(scheme) ? ContactLinkSpan.ofEmail(url)
					: "tel".equalsIgnoreCase(scheme) ? ContactLinkSpan.ofPhone(url) : ContactLinkSpan.ofWeb(url);
			// The new span takes the old one's range and flags. These must be read before
			// removeSpan, which detaches the old span.
			text.setSpan(link, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
			text.removeSpan(span);
		}
		// This second pass also covers ContactLinkSpans that the markup produced, not only those
		// made above.
		for (ContactLinkSpan link : text.getSpans(0, text.length(), ContactLinkSpan.class)) {
			link.setListener(spanListener);
		}
		return text;
	}
}
