// Stand-in for the Godot engine's plugin base class: the members the plugins call, and the
// engine's side of a signal, which here is printed instead of reaching a game script.
package org.godotengine.godot.plugin;

import android.app.Activity;

import org.godotengine.godot.Godot;

import java.util.Collections;
import java.util.Set;

public abstract class GodotPlugin {
	private final Godot godot;

	public GodotPlugin(Godot godot) {
		this.godot = godot;
	}

	public abstract String getPluginName();

	public Set<SignalInfo> getPluginSignals() {
		return Collections.emptySet();
	}

	protected Activity getActivity() {
		return godot.getActivity();
	}

	public void onMainResume() {}

	public void onMainDestroy() {}

	public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

	/** Only a signal the plugin registered through getPluginSignals() is emitted. */
	protected void emitSignal(String signalName, Object... signalArgs) {
		for (SignalInfo signal : getPluginSignals()) {
			if (signal.getName().equals(signalName)) {
				StringBuilder line = new StringBuilder("signal " + getPluginName() + "." + signalName);
				// Arguments are printed without any check, whereas Godot's emitSignal also checks
				// their count and types against the registered SignalInfo.
				for (Object argument : signalArgs) line.append(' ').append(argument);
				System.out.println(line);
				return;
			}
		}
		throw new IllegalArgumentException("Signal " + signalName + " is not registered by " + getPluginName());
	}
}
