/*
 * Turns a VIEW intent's URL into "success", "fail" or empty, and keeps the latest non-empty result
 * until one take call clears it.
 */
package org.drasafen.links;

import java.net.URI;
import java.net.URISyntaxException;

public final class PaymentReturnInbox {
	private String pending = "";

	public static String classify(final String action, final String dataString) {
		if (!"android.intent.action.VIEW".equals(action) || dataString == null || dataString.length() > 4096) return "";
		try {
			final URI url = new URI(dataString);
			// The raw authority must match exactly, so a port, user info or uppercase host rejects
			// the link; a query string is still accepted.
			if (!"https".equals(url.getScheme())
					|| !"drasafen.ru".equals(url.getRawAuthority())
					|| url.getRawFragment() != null) return "";
			if ("/app/payment/success".equals(url.getRawPath())) return "success";
			if ("/app/payment/fail".equals(url.getRawPath())) return "fail";
		} catch (final URISyntaxException error) {
			return "";
		}
		return "";
	}

	public synchronized void accept(final String action, final String dataString) {
		final String result = classify(action, dataString);
		// An unrecognised intent leaves an earlier pending result in place.
		if (!result.isEmpty()) pending = result;
	}

	public synchronized String take() {
		final String result = pending;
		pending = "";
		return result;
	}
}
