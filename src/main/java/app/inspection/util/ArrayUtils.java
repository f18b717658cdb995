package app.inspection.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.forms.util.MobileFormsUtils;
import app.logging.Logger;

import org.json.JSONObject;

import java.util.UUID;

/** Helpers for column arrays, JSON values, LIKE patterns and generated ids. */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** The elements of first followed by those of second. */
    public static String[] concat(String[] first, String[] second) {
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** A comma-separated list, as used for the column list of a SELECT. */
    public static String join(String[] values) {
        return TextUtils.join(", ", values);
    }

    /** The value as a string; a missing key or JSON null gives "". */
    public static String getStringOrEmpty(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }

    /** The value as a string without requiring the key; a missing key or JSON null gives "". */
    public static String getJsonString(JSONObject object, String key) {
        return getStringOrEmpty(object, key);
    }

    /** value as a LIKE substring pattern for {@code LIKE ? ESCAPE '\'}. */
    public static String toLikePattern(String value) {
        return MobileFormsUtils.escapeForLike(value);
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static String generateKey() {
        return UUID.randomUUID().toString();
    }

    public static String newUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static String generateReference() {
        return UUID.randomUUID().toString();
    }

    /** Opens the address in a maps app; nothing happens without an address or a maps app. */
    public static void openMaps(Activity activity, String address) {
        if (activity == null || TextUtils.isEmpty(address)) {
            Logger.warn("GenericUtils", "No address to show");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("GenericUtils", "No application to show the address");
        }
    }
}
