// Stand-in for the Godot engine: holds the activity and the plugins that GodotActivity loaded.
package org.godotengine.godot;

import android.app.Activity;

import org.godotengine.godot.plugin.GodotPlugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Godot {
	private final Activity activity;
	final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();

	Godot(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/** The loaded plugins by name, as game scripts reach them through Engine.get_singleton. */
	public Map<String, GodotPlugin> getPlugins() {
		return Collections.unmodifiableMap(plugins);
	}
}
