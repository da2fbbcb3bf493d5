/*
 * Holds the text one on-screen key produces under each modifier (normal, shift, alt and altshift)
 * and inserts it into a Swing text component. A key is built from a Key XML element or directly
 * from strings, and getAsElement writes the same attributes back. getComponent builds the Swing
 * button for the key and keeps the latest one, so setKeyboardModifier can relabel it. doAction
 * picks the text for the keyboard's current modifier and inserts it at the caret. The modifier
 * then falls back to normal, or to shift when caps lock is on.
 */
package de.t68.utils.keyboard;

import de.t68.utils.keyboard.button.KeyboardButton;
import de.t68.utils.keyboard.event.VirtualKeyEvent;
import de.t68.utils.keyboard.event.VirtualKeyListener;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.jdom2.Element;

public class KeyboardKey {

    public static final String Element_Key = "Key";
    public static final String Attr_Normal = "normal";
    public static final String Attr_Shift = "shift";
    public static final String Attr_Alt = "alt";
    public static final String Attr_AltGr = "altgr";
    protected String normalKey;

    protected String shiftKey;
    protected String altKey;
    protected String altshiftKey;
    protected String fontName;
    protected KeyboardButton keyboardButton;
    /**
     * Point size passed to the button in getComponent, so setKeyFontSize only affects buttons
     * built after it is called.
     */
    protected int keyFontSize = 18;
    /**
     * Width in key units; keys from XML or from the four-string constructor get 1.
     */
    protected int keyWidth;

    protected KeyboardKey(String fontName) {
        super();
        this.fontName = fontName;
    }

    public KeyboardKey(String fontName, Element keyEl) {
        this(fontName);

        String normal = keyEl.getAttributeValue(Attr_Normal);
        normal = normal.trim();
        String shift = keyEl.getAttributeValue(Attr_Shift);
        shift = shift != null ? shift.trim() : shift;
        String alt = keyEl.getAttributeValue(Attr_Alt);
        alt = alt != null ? alt.trim() : alt;
        String altshift = keyEl.getAttributeValue(Attr_AltGr);
        altshift = altshift != null ? altshift.trim() : altshift;

        // When normal and shift differ only in case, the pair is normalised: normal "A" with shift
        // "a" gives normalKey "a" and shiftKey "A". A missing shift never matches, so normal is
        // kept as written.
        this.shiftKey = normal.equalsIgnoreCase(shift) && shift != null ? shift.toUpperCase() : shift;
        this.normalKey = normal.equalsIgnoreCase(shift) ? normal.toLowerCase() : normal;
        this.altKey = alt;
        this.altshiftKey = altshift;
        this.keyWidth = 1;
    }

    public KeyboardKey(String fontName, String normalKey, String shiftKey, String altKey, String altshiftKey) {
        super();
        this.normalKey = normalKey;
        this.shiftKey = shiftKey;
        this.altKey = altKey;
        this.altshiftKey = altshiftKey;
        this.fontName = fontName;
        this.keyWidth = 1;
    }

    public KeyboardKey(String fontName, String normalKey, String shiftKey, String altKey, String altshiftKey, int keyWidth) {
        super();
        this.normalKey = normalKey;
        this.shiftKey = shiftKey;
        this.altKey = altKey;
        this.altshiftKey = altshiftKey;
        this.fontName = fontName;
        this.keyWidth = keyWidth;
    }

    private String getContent(KeyboardModifier modifier) {
        switch (modifier) {
            case normal:
                return normalKey;
            case shift:
                return shiftKey;
            case alt:
                return altKey;
            case altshift:
                return altshiftKey;
            default:
                return normalKey;
        }
    }
    /**
     * no cache, creates a new button on every call
     */

    public AbstractButton getComponent(VirtualKeyListener vkListener, VKeyboard keyboard) {
        // Builds a fresh button on every call and remembers only the last one. The key code comes
        // from normalKey and its first char is passed, so normalKey must be non-empty here.
        keyboardButton = new KeyboardButton(fontName, keyFontSize, normalKey, shiftKey, altKey, altshiftKey, VirtualKeyEvent.stringToKeyCode(normalKey), normalKey.toCharArray()[0]);
        keyboardButton.addVirtualKeyListener(vkListener);


        return keyboardButton;
    }

    public int getKeyFontSize() {
        return keyFontSize;
    }

    public int getKeyWidth() {
        return keyWidth;
    }

    protected void insertString(JTextComponent textField, VKeyboard keyboard, String s) {
        try {
            if (s != null) {
                String str = s;
                int pos = textField.getCaretPosition();

                // Whitespace-only text becomes one space, and longer text is trimmed, so "  ab "
                // inserts "ab".
                if (str.trim().isEmpty()) {
                    str = " ";
                }

                if (str.length() > 1) {
                    str = str.trim();
                }

                textField.getDocument().insertString(pos, str, null);

                // Resets the modifier after each insert so that a shift or alt choice applies to
                // one keystroke only, while caps lock keeps shift on.
                keyboard.setModifier(keyboard.isCapsLock() ? KeyboardModifier.shift : KeyboardModifier.normal);

            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }


    }

    public void doAction(JTextComponent textField, VKeyboard keyboard, int eventID) {

        // Only KEY_TYPED inserts text; any other event id leaves the field unchanged.
        if (eventID == KeyEvent.KEY_TYPED) {
            insertString(textField, keyboard, getContent(keyboard.getModifier()));

        }

    }

    /**
     * Attributes whose text is null are left out, and altshiftKey is written under the altgr name
     * that the Element constructor reads.
     */
    public Element getAsElement() {
        Element key = new Element(Element_Key);
        if (normalKey != null) {
            key.setAttribute(Attr_Normal, normalKey);
        }
        if (shiftKey != null) {
            key.setAttribute(Attr_Shift, shiftKey);
        }
        if (altKey != null) {
            key.setAttribute(Attr_Alt, altKey);
        }
        if (altshiftKey != null) {
            key.setAttribute(Attr_AltGr, altshiftKey);
        }

        return key;
    }

    /**
     * Only the button from the latest getComponent call is relabelled; before the first call this
     * does nothing.
     */
    public void setKeyboardModifier(KeyboardModifier m) {
        if (keyboardButton != null) {
            keyboardButton.setKeyboardModifier(m);
        }
    }

    public void setKeyFontSize(int keyFontSize) {
        this.keyFontSize = keyFontSize;
    }

    public void setKeyWidth(int keyWidth) {
        this.keyWidth = keyWidth;
    }
}
