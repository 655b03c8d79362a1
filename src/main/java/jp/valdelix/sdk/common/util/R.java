package jp.valdelix.sdk.common.util;

import android.content.Context;

/**
 * get resources id class.
 */
public class R {

    private static int getResourceId(Context context, String defType, String name) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static int id(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    public static int layout(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    public static int menu(Context context, String name) {
        return getResourceId(context, "menu", name);
    }

    public static int string(Context context, String name) {
        return getResourceId(context, "string", name);
    }

    public static int style(Context context, String name) {
        return getResourceId(context, "style", name);
    }
}
