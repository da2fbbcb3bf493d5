/*
 * Loads a keyboard layout from a KeyboardConfiguration XML stream and stores it as a list of
 * keyboards, each a list of lines, each a list of keys. loadData reads the LanguageInfo element
 * for names, fonts, locale strings, display texts for special keys, IME labels and the keyboards
 * themselves. getAsElement writes the same structure back in that order. Locale strings let a map
 * find the layout by language and country, and getNumberByKeyboardID finds a keyboard by its ID.
 * clone rebuilds the string lists so a copy can change them without touching the original.
 */
package de.t68.utils.keyboard;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

@SuppressWarnings("serial")
public class KeyboardLayout
        extends LinkedList<LinkedList<LinkedList<KeyboardKey>>> {

    public static final String ATTR_CODE = "code";

    public static final String ELEMENT_COUNTRY = "Country";

    public static final String ELEMENT_COUNTRIES = "Countries";

    public static final String XML_ROOT = "KeyboardConfiguration";

    public static final String Element_LanguageInfo = "LanguageInfo";


    public static final String Attr_Name = "Name";

    public static final String Attr_NativeName = "NativeName";

    public static final String Attr_Font = "Font";

    public static final String Attr_FixedWidthFont = "FixedWidthFont";

    public static final String Attr_LocaleString = "LocaleString";

    public static final String Element_Keyboard = "Keyboard";

    public static final String Element_Line = "Line";
    public static final String Show = "Show";
    public static final String in = "Input";
    public static final String IME = "ImeMode";


    public static final String length = "length";
    protected String name;
    protected String nativeName;

    protected String fontName;

    protected String fixedWidthFontName;

    /**
     * The first entry is the LocaleString attribute; the rest join that language with each listed
     * country code.
     */
    protected List<String> localeString = new LinkedList<String>();

    /**
     * Serves as the index of the keyboard being filled while loading, and is left at 0 afterwards.
     */
    protected int currentKeyboard = 0;
    protected List<String> imeList = null;
    /**
     * IDs of the keyboards that carry an ID attribute, in document order. Their positions match
     * keyboard indices only when every earlier keyboard also has an ID.
     */
    protected List<String> keyboardID = null;
    /**
     * org and trans are parallel lists: the special key name at position i in org is shown as the
     * text at position i in trans.
     */
    protected List<String> org = null;
    protected List<String> trans = null;


    public KeyboardLayout(InputStream is) throws Exception {

        SAXBuilder builder = new SAXBuilder();
        Document document = builder.build(is);

        loadData(document.getRootElement());
    }


    protected KeyboardLayout() {
        super();
    }

    @SuppressWarnings("unchecked")
    protected void loadData(Element data) {
        if (data == null) {
            throw new IllegalArgumentException("cannot load data, data ist null");
        }

        Element li = data.getChild(Element_LanguageInfo);
        name = li.getAttributeValue(Attr_Name);
        nativeName = li.getAttributeValue(Attr_NativeName, name);
        fontName = li.getAttributeValue(Attr_Font);
        fixedWidthFontName = li.getAttributeValue(Attr_FixedWidthFont);


        localeString.add(li.getAttributeValue(Attr_LocaleString));

        Element countriesEl = li.getChild(KeyboardLayout.ELEMENT_COUNTRIES);
        if (countriesEl != null) {
            List<Element> countries = countriesEl.getChildren(KeyboardLayout.ELEMENT_COUNTRY);
            // Example: LocaleString "de-DE" with countries AT and CH gives de-DE, de-AT and de-CH.
            // Only the part before the first dash is reused.
            String[] locSplit = localeString.get(0).split("-");
            if ((countries != null) && !countries.isEmpty() && (locSplit != null) && (locSplit.length >= 1)) {
                for (Element country : countries) {
                    localeString.add(locSplit[0] + "-" + country.getAttributeValue(KeyboardLayout.ATTR_CODE));
                }
            }
        }

        org = new LinkedList<>();
        trans = new LinkedList<>();
        Element transKeys = li.getChild(Show);
        if (transKeys != null) {
            for (Element l : transKeys.getChildren(in)) {
                org.add(l.getAttribute("org").getValue());
                trans.add(l.getAttribute("translate").getValue());
            }
        }

        imeList = new LinkedList<>();
        for (Element l : li.getChildren(IME)) {
            if (l != null)
                imeList.add(l.getAttributeValue(IME));
        }

        int imeIndex = 0;
        keyboardID = new LinkedList<>();
        // Starts at -1 so that the first increment below points at the keyboard just added.
        currentKeyboard = -1;
        for (Element board : li.getChildren(Element_Keyboard)) {

            String idIME = null;
            if ((board.getAttribute("ID")) != null) {
                idIME = board.getAttribute("ID").getValue();
                keyboardID.add(idIME);
            }
            currentKeyboard++;
            add(new LinkedList<LinkedList<KeyboardKey>>());
            for (Element lineEl : board.getChildren(Element_Line)) {
                LinkedList<KeyboardKey> line = new LinkedList<KeyboardKey>();

                this.get(currentKeyboard).add(line);

                for (Element keyEl : lineEl.getChildren(KeyboardKey.Element_Key)) {
                    String special = keyEl.getAttributeValue("special");

                    if ((special == null) || (special.length() == 0)) {// is simple Key
                        line.add(new KeyboardKey(fontName, keyEl));
                    } else {
                        SpecialKey skey = (SpecialKey) SpecialKey.getKeyboardKey(fontName, special);
                        if (skey != null) {


                            // Boards with an ID hand out IME labels in turn. With two labels, the
                            // first IME key gets label 0, the next gets label 1, and the third
                            // gets label 0 again.
                            if (skey.textToShow == "IME" && idIME != null) {
                                skey.textToShow = imeList.get(imeIndex);
                                if (imeIndex < (imeList.size() - 1))
                                    imeIndex++;
                                else imeIndex = 0;
                            }


                            // The first org entry equal to the special name replaces the text, and
                            // setting f to the size ends the loop.
                            for (int f = 0; f < org.size(); f++) {
                                if (special.equals(org.get(f)))

                                {
                                    skey.textToShow = trans.get(f);
                                    f = org.size();
                                }
                            }


                            Attribute lengthAttr;
                            // An optional length attribute sets the width in key units; it is
                            // parsed as an int, so a non-numeric value throws
                            // NumberFormatException out of loading.
                            if ((lengthAttr = keyEl.getAttribute(length)) != null) {

                                skey.keyWidth = Integer.parseInt(lengthAttr.getValue());

                            }
                            line.add(skey);
                        } else {
                            line.add(SpecialKey.getKeyboardKey(fontName, special));
                        }
                    }
                }

            }
        }
        currentKeyboard = 0;
    }


    @Override
    public String toString() {
        // Produces text such as "Deutsch - German", native name first.
        return nativeName + " - " + name;
    }

    public List<String> getLocaleString() {
        return localeString;
    }

    public Element getAsElement() {
        Element root = new Element(XML_ROOT);

        Element li = new Element(Element_LanguageInfo);
        root.addContent(li);

        li.setAttribute(Attr_Name, name);
        li.setAttribute(Attr_NativeName, nativeName);
        li.setAttribute(Attr_Font, fontName);
        li.setAttribute(Attr_FixedWidthFont, fixedWidthFontName);
        // An empty locale list, as in a layout built in code rather than from XML, is written as
        // international.
        li.setAttribute(Attr_LocaleString, localeString.isEmpty() ? "international"
                : localeString.get(0));

        if (localeString.size() > 1)// if countries are defined
        {
            Element countries = new Element(ELEMENT_COUNTRIES);
            for (int i = 1; i < localeString.size(); i++) {
                // Only entries that split into exactly two parts become Country elements, so
                // "de-AT" writes code AT.
                String[] split = localeString.get(i).split("-");
                if ((split != null) && (split.length == 2)) {
                    Element country = new Element(ELEMENT_COUNTRY);
                    country.setAttribute(ATTR_CODE, split[1]);
                    countries.addContent(country);
                }
            }
            // An empty Countries element is not written.
            if (!countries.getChildren().isEmpty()) {
                li.addContent(countries);
            }
        }

        if (org.size() > 0) {
            Element et = new Element(Show);
            li.addContent(et);
            for (int f = 0; f < org.size(); f++) {
                Element ett = new Element(KeyboardLayout.in);
                et.addContent(ett);
                ett.setAttribute(new Attribute("org", org.get(f)));
                ett.setAttribute(new Attribute("translate", trans.get(f)));
            }
        }
        if (imeList.size() > 0) {
            for (int f = 0; f < imeList.size(); f++) {
                Element et = new Element(KeyboardLayout.IME);
                et.setAttribute(new Attribute(KeyboardLayout.IME, imeList.get(f)));
                li.addContent(et);
            }
        }

        for (int i = 0; i < this.size(); i++) {

            Element keyboard = new Element(Element_Keyboard);
            // IDs are matched to keyboards by position, so keyboards past the end of the ID list
            // get none.
            if (i < keyboardID.size()) keyboard.setAttribute("ID", keyboardID.get(i));
            li.addContent(keyboard);

            for (LinkedList<KeyboardKey> list : this.get(i)) {
                Element line = new Element(Element_Line);
                keyboard.addContent(line);
                for (KeyboardKey kk : list) {
                    line.addContent(kk.getAsElement());
                }
            }
        }
        return root;
    }

    public int getNumberByKeyboardID(String id) {
        for (int i = 0; i < keyboardID.size(); i++) {
            // Matches by suffix and returns the first hit: IDs jp-kana and jp-latin with id
            // "latin" give 1, and no match gives -1.
            if (keyboardID.get(i).endsWith(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object clone() {
        // LinkedList.clone copies only the outer list, so the clone shares the line lists and
        // keys; the four string lists are rebuilt below.
        KeyboardLayout clone = (KeyboardLayout) super.clone();

        clone.imeList = new LinkedList<String>();
        clone.keyboardID = new LinkedList<String>();
        clone.org = new LinkedList<String>();
        clone.trans = new LinkedList<String>();

        for (String s : imeList) clone.imeList.add(new String(s));
        for (String s : keyboardID) clone.keyboardID.add(new String(s));
        for (String s : org) clone.org.add(new String(s));
        for (String s : trans) clone.trans.add(new String(s));
        return clone;

    }

}
