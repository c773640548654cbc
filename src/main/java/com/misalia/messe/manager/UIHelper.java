/*
 * Builds single-line TextView rows for phone, mail and web contacts, and the intents a tap sends.
 * Each create method wraps createTextView. A clickable row gets the given colour and a listener
 * through setClickable. Every intent goes through start, which launches only when
 * MesseLeipzigApp.isIntentAvailable agrees.
 */
package com.misalia.messe.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.misalia.messe.MesseLeipzigApp;

/**
 * Contact rows for the detail screens and the intents they open (dial, mail, web, maps).
 */
public final class UIHelper {

	private UIHelper() {
	}

	/**
	 * Opens a maps search for the address; nothing happens without an app that can show it.
	 */
	public static void doOpenMaps(Context context, String address) {
		// Coordinates 0,0 with a q parameter make this a search, and Uri.encode escapes the
		// address's spaces and commas so it stays one query value.
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
	}

	/**
	 * An address without scheme is opened as http.
	 */
	public static void doOpenWeb(Context context, String url) {
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static View createFonView(Context context, String phone, int color) {
		return createFonView(context, phone, true, color);
	}

	/**
	 * A tap dials the number's digits and plus sign.
	 */
	public static View createFonView(final Context context, final String phone, boolean clickable, int color) {
		final TextView view = createTextView(context, phone);
		if (clickable) {
			setClickable(view, color, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The regex keeps only digits and plus signs, so "+1 (234) 567-890" dials
					// "+1234567890".
					start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.replaceAll("[^0-9+]", ""))));
				}
			});
		}
		return view;
	}

	public static View createMailView(Context context, String mail, int color) {
		return createMailView(context, mail, true, color);
	}

	public static View createMailView(final Context context, final String mail, boolean clickable, int color) {
		final TextView view = createTextView(context, mail);
		if (clickable) {
			setClickable(view, color, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trimmed so blanks around the stored address do not end up in the mailto URI.
					start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail.trim())));
				}
			});
		}
		return view;
	}

	public static View createWebView(Context context, String url, int color) {
		return createWebView(context, url, true, color);
	}

	public static View createWebView(final Context context, final String url, boolean clickable, int color) {
		final TextView view = createTextView(context, url);
		if (clickable) {
			setClickable(view, color, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trimmed so the parsed URI carries no surrounding blanks.
					doOpenWeb(context, url.trim());
				}
			});
		}
		return view;
	}

	/**
	 * A plain row that does nothing on a tap, e.g. for a fax number.
	 */
	public static View createView(Context context, String text) {
		return createTextView(context, text);
	}

	private static TextView createTextView(Context context, String text) {
		final TextView view = new TextView(context);
		// 12 dp are converted with the screen density, e.g. 24 px at density 2.0, and used as left
		// and right padding only.
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
		view.setPadding(padding, 0, padding, 0);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setSingleLine(true);
		view.setText(text);
		return view;
	}

	private static void setClickable(TextView view, int color, View.OnClickListener listener) {
		// Only clickable rows are coloured; plain rows keep the default text colour.
		view.setTextColor(color);
		view.setOnClickListener(listener);
	}

	private static void start(Context context, Intent intent) {
		// Without a matching activity startActivity would throw ActivityNotFoundException, so the
		// intent is dropped instead.
		if (MesseLeipzigApp.isIntentAvailable(context, intent)) {
			context.startActivity(intent);
		}
	}
}
