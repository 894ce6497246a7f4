// Stand-in for the APICloud engine: the base of a module loaded into a page.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.UZUtility;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.context;
    }

    public UZWidgetInfo getWidgetInfo() {
        return webView.widgetInfo;
    }

    public String makeRealPath(String path) {
        return UZUtility.makeRealPath(path, getWidgetInfo());
    }

    // the page closes
    protected void onClean() {
    }
}
