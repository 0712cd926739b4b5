// Stand-in for the Godot engine's signal description.
package org.godotengine.godot.plugin;

public final class SignalInfo {
	/**
	 * Keeps only a name, whereas Godot's SignalInfo also holds the signal's parameter types.
	 */
	private final String name;

	public SignalInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
