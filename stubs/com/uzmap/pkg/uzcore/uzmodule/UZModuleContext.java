// Stand-in for the APICloud engine: the JSON argument of one module call and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.internal.ModuleOwner;

import org.json.JSONObject;

public class UZModuleContext {
    private final ModuleOwner owner;
    private JSONObject args;
    private boolean deleted;

    public UZModuleContext(String module, ModuleOwner owner) {
        this.owner = owner;
        try {
            args = new JSONObject(module);
        } catch (Exception e) {
            // null, empty or unreadable: no arguments
            args = new JSONObject();
        }
    }

    public boolean empty() {
        return args.length() == 0;
    }

    public boolean isNull(String name) {
        return args.isNull(name);
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return args.optBoolean(name, fallback);
    }

    public void success(JSONObject ret, boolean delete) {
        callback(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback(ret, err, delete);
    }

    private void callback(JSONObject ret, JSONObject err, boolean delete) {
        // the page drops a callback once it went with delete true
        synchronized (this) {
            if (deleted) {
                return;
            }
            deleted = delete;
        }
        owner.callback(this, ret, err, delete);
    }
}
