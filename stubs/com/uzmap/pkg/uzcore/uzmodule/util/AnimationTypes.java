// Stand-in for the APICloud engine: the names of a dialog's animations.
package com.uzmap.pkg.uzcore.uzmodule.util;

import java.util.Arrays;

public class AnimationTypes {
    private static final String[] NAMES = {"none", "fade", "push", "movein", "reveal"};

    public static int fromName(String name, int fallback) {
        int index = Arrays.asList(NAMES).indexOf(name);
        return index < 0 ? fallback : index;
    }
}
