/*
 * Copies one int from a fragment's arguments into a Uri.Builder as a query parameter, and returns
 * that same builder so calls can chain.
 */
package app.util;

import android.net.Uri;
import android.os.Bundle;

/**
 * Passes fragment arguments on as query parameters.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    /** Appends the int argument under key (-1 when absent) as query parameter param. */
    public static Uri.Builder appendIntParam(Bundle arguments, String key, Uri.Builder builder, String param) {
        return builder.appendQueryParameter(param, Integer.toString(arguments.getInt(key, -1)));
    }
}
