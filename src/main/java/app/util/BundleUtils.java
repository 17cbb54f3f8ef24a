package app.util;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small helpers for arguments, query strings, text and views.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    /** Appends the int argument under key (-1 when absent) as query parameter param. */
    public static Uri.Builder appendIntParam(Bundle arguments, String key, Uri.Builder builder, String param) {
        return builder.appendQueryParameter(param, Integer.toString(arguments.getInt(key, -1)));
    }

    /** A StringBuilder starting with the text. */
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /** Inflates a layout with the context of parent. */
    public static View inflate(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }
}
