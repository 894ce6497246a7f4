// Stand-in for the APICloud engine: the page that a module call came from.
package com.uzmap.pkg.uzcore.internal;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public interface ModuleOwner {
    void callback(UZModuleContext context, JSONObject ret, JSONObject err, boolean delete);
}
