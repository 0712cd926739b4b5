// Stand-in for the Godot engine's activity: it plays the host's part only. It creates the Godot
// object, loads each plugin named in the manifest's org.godotengine.plugin.v2.<PluginName>
// meta-data and forwards the activity's resume, destroy and permission results to the plugins.
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.godotengine.godot.plugin.GodotPlugin;

public class GodotActivity extends Activity {
	private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";
	private Godot godot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		godot = new Godot(this);
		try {
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (meta == null) return;
			for (String key : meta.keySet()) {
				if (!key.startsWith(PLUGIN_PREFIX)) continue;
				GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key))
						.getConstructor(Godot.class).newInstance(godot);
				godot.plugins.put(key.substring(PLUGIN_PREFIX.length()), plugin);
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException error) {
			// A plugin that fails to load stops the whole activity here, whereas Godot's plugin
			// registry logs a warning and goes on without that plugin.
			throw new IllegalStateException("Could not load the Godot plugins", error);
		}
	}

	public Godot getGodot() {
		return godot;
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (GodotPlugin plugin : godot.plugins.values()) plugin.onMainResume();
	}

	@Override
	protected void onDestroy() {
		for (GodotPlugin plugin : godot.plugins.values()) plugin.onMainDestroy();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (GodotPlugin plugin : godot.plugins.values())
			plugin.onMainRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
