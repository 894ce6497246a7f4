/*
 * Builds a dialog's settings once, at construction, from the module's parameters, filling default
 * title, text, modal flag and animation wherever a value is missing.
 */
package com.uzmap.pkg.uzcore.uzmodule.context;

import com.uzmap.pkg.uzcore.UzConstants;
import com.uzmap.pkg.uzcore.internal.ModuleOwner;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.util.AnimationTypes;

public class DialogContext extends UZModuleContext {

	public int style;
	public String title;
	public String text;
	public boolean modal;
	
	public int animType;

	public DialogContext(String module, ModuleOwner owner) {
		super(module, owner);
		init();
	}

	protected void init() {

		// With no parameters at all, style keeps its zero default and animType takes 2, the same
		// fallback passed to AnimationTypes.fromName below.
		if (empty()) {
			title = UzConstants.defaultTitle;
			text = UzConstants.defaultTextHead + UzConstants.defaultTextTail;
			modal = true;
			animType = 2;
			return;
		}
		
		style = optInt("style");
		// isNull guards each string, so an absent or null title or text still gets the constant
		// default.
		title = !isNull("title") ? optString("title") : UzConstants.defaultTitle;
		text = !isNull("text") ? optString("text") : (UzConstants.defaultTextHead + UzConstants.defaultTextTail);
		modal = optBoolean("modal", true);
		animType = AnimationTypes.fromName(optString("animationType"), 2);
	}
}
