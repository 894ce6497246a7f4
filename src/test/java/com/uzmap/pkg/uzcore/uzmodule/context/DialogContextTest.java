/*
 * Checks how DialogContext reads a dialog's JSON arguments. Empty arguments give the default
 * title, a default text made of the head and tail constants, a modal dialog and animation type 2.
 * Given fields are used as they are, 'fade' maps to animation type 1, and a null title or an
 * unknown animation name falls back to the defaults.
 */
package com.uzmap.pkg.uzcore.uzmodule.context;

import com.uzmap.pkg.uzcore.UzConstants;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DialogContextTest {
    private static final String DEFAULT_TEXT = UzConstants.defaultTextHead + UzConstants.defaultTextTail;

    @Test
    public void emptyArgumentsGiveTheDefaults() {
        DialogContext dialog = new DialogContext("", null);
        assertEquals(UzConstants.defaultTitle, dialog.title);
        assertEquals(DEFAULT_TEXT, dialog.text);
        assertTrue(dialog.modal);
        assertEquals(2, dialog.animType);
    }

    @Test
    public void givenFieldsAreRead() {
        DialogContext dialog = new DialogContext("{style:1, title:'Save', text:'Save it?', modal:false, animationType:'fade'}", null);
        assertEquals(1, dialog.style);
        assertEquals("Save", dialog.title);
        assertEquals("Save it?", dialog.text);
        assertFalse(dialog.modal);
        assertEquals(1, dialog.animType);

        dialog = new DialogContext("{style:3, title:null, animationType:'spin'}", null);
        assertEquals(UzConstants.defaultTitle, dialog.title);
        assertEquals(DEFAULT_TEXT, dialog.text);
        assertTrue(dialog.modal);
        assertEquals(2, dialog.animType);
    }
}
