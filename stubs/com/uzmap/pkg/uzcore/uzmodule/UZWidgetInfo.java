// Stand-in for the APICloud engine: the folders that fs:// and widget:// stand for.
package com.uzmap.pkg.uzcore.uzmodule;

public class UZWidgetInfo {
    public final String fsPath;
    public final String widgetPath;

    public UZWidgetInfo(String fsPath, String widgetPath) {
        this.fsPath = fsPath;
        this.widgetPath = widgetPath;
    }
}
