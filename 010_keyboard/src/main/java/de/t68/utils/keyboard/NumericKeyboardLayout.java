/*
 * Builds a fixed numeric keypad layout in code rather than from XML. It has one keyboard of four
 * lines: the digits, a backspace key, two caret keys, and a double-width zero beside the locale's
 * decimal separator.
 */
package de.t68.utils.keyboard;

import java.text.NumberFormat;
import java.util.LinkedList;

@SuppressWarnings("serial")
public class NumericKeyboardLayout extends KeyboardLayout {

    public NumericKeyboardLayout() {
        super();
        name = "Numeric";
        nativeName = "Tastenblock";
        fontName = "Lucida";
        fixedWidthFontName = "Courier New";

        LinkedList<LinkedList<KeyboardKey>> keyboard = new LinkedList<LinkedList<KeyboardKey>>();
        LinkedList<KeyboardKey> line = new LinkedList<KeyboardKey>();
        keyboard.add(line);

        line.add(new KeyboardKey(fontName, "7", "", "", ""));
        line.add(new KeyboardKey(fontName, "8", "", "", ""));
        line.add(new KeyboardKey(fontName, "9", "", "", ""));
        line.add(SpecialKey.getKeyboardKey(fontName, "backspace"));

        line = new LinkedList<KeyboardKey>();
        keyboard.add(line);

        line.add(new KeyboardKey(fontName, "4", "", "", ""));
        line.add(new KeyboardKey(fontName, "5", "", "", ""));
        line.add(new KeyboardKey(fontName, "6", "", "", ""));
        line.add(SpecialKey.getKeyboardKey(fontName, "left"));

        line = new LinkedList<KeyboardKey>();
        keyboard.add(line);

        line.add(new KeyboardKey(fontName, "1", "", "", ""));
        line.add(new KeyboardKey(fontName, "2", "", "", ""));
        line.add(new KeyboardKey(fontName, "3", "", "", ""));
        line.add(SpecialKey.getKeyboardKey(fontName, "right"));

        line = new LinkedList<KeyboardKey>();
        line.add(new KeyboardKey(fontName, "0", "", "", "", 2));

        // Formats 1.1 in the default locale and strips the ones, so "1.1" leaves "." and German
        // "1,1" leaves ",".
        String decimalSeparator = NumberFormat.getInstance().format(1.1).replace("1", "").trim();


        line.add(new KeyboardKey(fontName, decimalSeparator, "", "", ""));

        keyboard.add(line);

        add(keyboard);


        // These are empty lists rather than null, since getAsElement and clone read all four.
        // localeString stays empty, so getAsElement writes international.
        org = new LinkedList<String>();
        trans = new LinkedList<String>();
        imeList = new LinkedList<String>();
        keyboardID = new LinkedList<String>();
    }
}
