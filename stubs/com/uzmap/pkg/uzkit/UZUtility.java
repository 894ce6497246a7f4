// Stand-in for the APICloud engine: path and file helpers of the page's context.
package com.uzmap.pkg.uzkit;

import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.UZWidgetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {
    private static Context context;

    public static void setContext(Context context) {
        UZUtility.context = context;
    }

    public static String makeRealPath(String path, UZWidgetInfo info) {
        if (path.startsWith("fs://")) {
            return info.fsPath + "/" + path.substring(5);
        }
        if (path.startsWith("widget://")) {
            return info.widgetPath + "/" + path.substring(9);
        }
        return path;
    }

    public static File getExternalCacheDir() {
        return context.getExternalCacheDir();
    }

    public static InputStream guessInputStream(String path) throws IOException {
        int asset = path.indexOf("android_asset/");
        if (asset >= 0) {
            return context.getAssets().open(path.substring(asset + "android_asset/".length()));
        }
        return new FileInputStream(path);
    }
}
