// Stand-in for the APICloud engine: default texts of a dialog.
package com.uzmap.pkg.uzcore;

public class UzConstants {
    public static final String defaultTitle = "Notice";
    public static final String defaultTextHead = "Please ";
    public static final String defaultTextTail = "confirm.";
}
