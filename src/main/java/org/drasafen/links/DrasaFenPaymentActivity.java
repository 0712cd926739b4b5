/*
 * Passes each launch and relaunch intent to the payment-link inbox.
 */
package org.drasafen.links;

import android.content.Intent;
import android.os.Bundle;

import org.godotengine.godot.GodotActivity;

public class DrasaFenPaymentActivity extends GodotActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The intent is recorded before the superclass handles it.
		DrasaFenPaymentLinks.acceptIntent(getIntent());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		DrasaFenPaymentLinks.acceptIntent(intent);
		super.onNewIntent(intent);
	}
}
