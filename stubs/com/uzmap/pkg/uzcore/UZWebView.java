// Stand-in for the APICloud engine: the page that modules are loaded into.
package com.uzmap.pkg.uzcore;

import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.UZWidgetInfo;
import com.uzmap.pkg.uzkit.UZUtility;

public class UZWebView {
    public final Context context;
    public final UZWidgetInfo widgetInfo;

    public UZWebView(Context context) {
        this.context = context;
        widgetInfo = new UZWidgetInfo(context.getExternalFilesDir(null).getPath(), "file:///android_asset/widget");
        UZUtility.setContext(context);
    }
}
