/*
 * Gives Godot scripts one inbox shared by the whole process: activities fill it through the static
 * acceptIntent, and scripts empty it through takePaymentReturn.
 */
package org.drasafen.links;

import android.content.Intent;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public final class DrasaFenPaymentLinks extends GodotPlugin {
	private static final PaymentReturnInbox INBOX = new PaymentReturnInbox();

	public DrasaFenPaymentLinks(final Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "DrasaFenPaymentLinks";
	}

	public static void acceptIntent(final Intent intent) {
		// Null intents are skipped; the inbox discards anything unrecognised.
		if (intent != null) INBOX.accept(intent.getAction(), intent.getDataString());
	}

	@UsedByGodot
	public String takePaymentReturn() {
		return INBOX.take();
	}
}
