/*
 * Exposes the installation-key service to Godot scripts and turns each call into a JSON string
 * with ok, data and error fields. The service is built lazily once the plugin has an activity.
 * Every exported method goes through one dispatcher, which also maps unexpected runtime errors to
 * an error code.
 */
package org.drasafen.keystore;

import android.app.Activity;
import android.util.Base64;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

/** Thin Godot bridge over {@link InstallationKeyService}; results are returned as JSON strings. */
public final class DrasaFenInstallationKey extends GodotPlugin {
    private InstallationKeyService service;

    public DrasaFenInstallationKey(Godot godot) { super(godot); }

    @Override public String getPluginName() { return "DrasaFenInstallationKey"; }

    /**
     * Synchronized so that concurrent first calls build only one service. While no activity is
     * attached it returns null and caches nothing, so a later call can still succeed.
     */
    private synchronized InstallationKeyService service() {
        Activity activity;
        if (service == null && (activity = getActivity()) != null) {
            service = new InstallationKeyService(new AndroidKeystoreAccess(activity));
        }
        return service;
    }

    @UsedByGodot public String hasKey() { return call(0, false, null); }

    @UsedByGodot public String ensureKey(boolean createIfMissing) { return call(1, createIfMissing, null); }

    @UsedByGodot public String getPublicKey() { return call(2, false, null); }

    @UsedByGodot public String getFingerprint() { return call(3, false, null); }

    @UsedByGodot public String signMessage(byte[] message) { return call(4, false, message); }

    /**
     * operation selects the service call: 0 hasKey, 1 ensureKey, 2 public key, 3 fingerprint, and
     * any other value signMessage. flag is used only by 1, and message only by the default branch.
     */
    private String call(int operation, boolean flag, byte[] message) {
        InstallationKeyService.Result result;
        try {
            InstallationKeyService value = service();
            result = value == null ? InstallationKeyService.failure("keystore_unavailable") : switch (operation) {
                case 0 -> value.hasKey();
                case 1 -> value.ensureKey(flag);
                case 2 -> value.getPublicKey();
                case 3 -> value.getFingerprint();
                default -> value.signMessage(message);
            };
        } catch (RuntimeException exception) {
            result = InstallationKeyService.failure("keystore_unavailable");
        }
        return encode(result);
    }

    private static String b64(byte[] value) {
        // Uses the URL-safe alphabet without padding or line breaks, so a 32-byte fingerprint
        // becomes a 43-character string.
        return Base64.encodeToString(value, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    private static String encode(InstallationKeyService.Result result) {
        try {
            JSONObject envelope = new JSONObject().put("ok", result.ok);
            JSONObject data = new JSONObject();
            // Data fields are filled only on success. A failure carries an empty data object and
            // an error object holding its code.
            if (result.ok) {
                data.put("exists", result.exists).put("created", result.created);
                if (result.publicSpki() != null) data.put("public_key_spki", b64(result.publicSpki()));
                if (result.fingerprint() != null) data.put("fingerprint", b64(result.fingerprint()));
                if (result.signature() != null) data.put("signature", b64(result.signature()));
            }
            envelope.put("data", data);
            envelope.put("error", result.ok ? JSONObject.NULL : new JSONObject().put("code", result.code));
            return envelope.toString();
        } catch (Exception exception) {
            // This fixed text is returned if building the JSON itself throws, so callers still
            // receive parseable output.
            return "{\"ok\":false,\"data\":{},\"error\":{\"code\":\"bridge_response_invalid\"}}";
        }
    }
}
