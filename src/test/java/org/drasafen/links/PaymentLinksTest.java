/*
 * Tests that only exact HTTPS payment return links for success or fail reach the game script, and
 * only once each. The links arrive through the activity at launch and as new intents, through
 * PaymentReturnInbox.classify's rules on action and URL, and through the inbox's take-once store.
 */
package org.drasafen.links;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaymentLinksTest {
	private static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	@Test
	public void launchAndRunningLinksReachTheScriptOnce() {
		ActivityController<DrasaFenPaymentActivity> controller = Robolectric.buildActivity(
				DrasaFenPaymentActivity.class, view("https://drasafen.ru/app/payment/success")).setup();
		DrasaFenPaymentLinks plugin = (DrasaFenPaymentLinks) controller.get().getGodot().getPlugins().get("DrasaFenPaymentLinks");
		assertEquals("success", plugin.takePaymentReturn());
		assertEquals("", plugin.takePaymentReturn());
		controller.newIntent(view("https://drasafen.ru/app/payment/fail"));
		// A later link that is not a payment link leaves the unread fail in place.
		controller.newIntent(view("https://drasafen.ru/app/other"));
		assertEquals("fail", plugin.takePaymentReturn());
		assertEquals("", plugin.takePaymentReturn());
	}

	@Test
	public void onlyExactPaymentLinksAreRecognised() {
		String view = Intent.ACTION_VIEW;
		assertEquals("success", PaymentReturnInbox.classify(view, "https://drasafen.ru/app/payment/success?order=1"));
		assertEquals("fail", PaymentReturnInbox.classify(view, "https://drasafen.ru/app/payment/fail"));
		// Near misses all give "": http, an upper-case host, an explicit port, user info, a
		// fragment, a trailing slash, a space in the path, and null; a query string is allowed, as
		// the success case above shows.
		for (String url : new String[] {"http://drasafen.ru/app/payment/success", "https://DrasaFen.ru/app/payment/success",
				"https://drasafen.ru:443/app/payment/success", "https://user@drasafen.ru/app/payment/success",
				"https://drasafen.ru/app/payment/success#x", "https://drasafen.ru/app/payment/success/",
				"https://drasafen.ru/app/payment/ fail", null})
			assertEquals(url, "", PaymentReturnInbox.classify(view, url));
		// The URL counts only with ACTION_VIEW; the same link sent with ACTION_SEND is ignored.
		assertEquals("", PaymentReturnInbox.classify(Intent.ACTION_SEND, "https://drasafen.ru/app/payment/fail"));
	}

	@Test
	public void aResultIsTakenOnceAndOnlyANewResultReplacesIt() {
		PaymentReturnInbox inbox = new PaymentReturnInbox();
		inbox.accept(Intent.ACTION_VIEW, "https://drasafen.ru/app/payment/fail");
		inbox.accept(Intent.ACTION_VIEW, "https://drasafen.ru/app/other");
		assertEquals("fail", inbox.take());
		assertEquals("", inbox.take());
		inbox.accept(Intent.ACTION_VIEW, "https://drasafen.ru/app/payment/fail");
		// A newer recognised result replaces an unread one, so only the latest is taken.
		inbox.accept(Intent.ACTION_VIEW, "https://drasafen.ru/app/payment/success");
		assertEquals("success", inbox.take());
	}
}
