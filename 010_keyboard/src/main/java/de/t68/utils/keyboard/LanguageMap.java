/*
 * Keeps one shared map from locale strings such as de-DE to keyboard layouts, filled first from
 * bundled XML resources and then from files in a config folder. Each layout is stored under every
 * locale string it lists, so one layout can sit under several keys. A later file with the same
 * locale replaces the earlier entry. Lookups fall back from language and country to broader
 * matches and always hand out a clone. main writes every loaded layout back out as XML.
 */
package de.t68.utils.keyboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

@SuppressWarnings("serial")
public class LanguageMap extends TreeMap<String, KeyboardLayout> {
    protected static final String[] CONFIGNAMES = new String[]{
            "Danish.xml", "Dutch.xml", "English.xml", "International English.xml", "Finnish.xml",
            "French.xml", "German.xml", "Italian.xml", "Japanese.xml", "Norwegian.xml", "Portuguese.xml",
            "Portuguese (Brazil).xml", "Russian.xml", "Spanish.xml", "Spanish-HispanicAmerica.xml",
            "Swedish.xml", "Thai.xml", "Turkish.xml", "Ukrainian.xml",};

    @SuppressWarnings("resource")
    public static void main(String[] args) {


        // values() yields a layout once per locale key, so a layout with several locales is
        // written to its name.xml several times, each write replacing the last.
        for (KeyboardLayout layout : getInstance().values()) {
            try {
                Element root = layout.getAsElement();
                File file = new File(layout.name + ".xml");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                Format format = Format.getPrettyFormat();
                // Files are written as pretty-printed UTF-16 with trimmed text.
                format.setEncoding("utf-16");
                format.setTextMode(Format.TextMode.TRIM);
                XMLOutputter outputter = new XMLOutputter(format);
                outputter.output(new Document(root), fileOutputStream);
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected static LanguageMap instance;

    public static LanguageMap getInstance() {
        // Built lazily on first use, from the config folder relative to the working directory.
        if (instance == null)
            instance = new LanguageMap("config");
        return instance;
    }


    protected LanguageMap(String configFolder) {
        for (String c : CONFIGNAMES) {
            try {

                // The resource path is relative to this class's package; a layout that fails to
                // load is printed and skipped.
                InputStream is = LanguageMap.class.getResourceAsStream("config/" + c);
                KeyboardLayout layout = new KeyboardLayout(is);
                List<String> locale = layout.getLocaleString();

                for (String l : locale) {
                    this.put(l, layout);
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        File config = new File(configFolder);

        File[] configs = config.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {

                // Only names containing -keyboard.xml are read. listFiles returns null when the
                // folder is missing, which the check below covers.
                if (name.indexOf("-keyboard.xml") >= 0) {
                    return true;
                } else return false;
            }
        });
        if (configs != null) {
            for (File c : configs) {
                try (FileInputStream is = new FileInputStream(c)) {
                    KeyboardLayout layout = new KeyboardLayout(is);

                    List<String> locale = layout.getLocaleString();

                    for (String l : locale) {
                        this.put(l, layout);
                    }
                } catch (Exception e) {
                    System.out.println("error parsing : " + c.getAbsolutePath());
                    e.printStackTrace();
                }
            }
        }
    }

    public KeyboardLayout getKeyboardLayoutForCurrentLocale() {

        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        return getKeyboardLayoutForLocale(language, country);
    }

    public KeyboardLayout getKeyboardLayoutForLocale(String language, String country) {

        // Search order: exact language-country, then language alone, then the first key in sorted
        // order that starts with the language and a dash, then international, then the first
        // layout in sorted order. Example: de with CH and no de-CH or de key returns de-AT if that
        // is the lowest such key.
        KeyboardLayout defaultLayout = this.get("international");

        KeyboardLayout current = this.get(language + "-" + country);

        if (current != null) {
            return (KeyboardLayout) current.clone();
        } else current = this.get(language);
        if (current != null) {
            return (KeyboardLayout) current.clone();

        } else {
            for (Map.Entry<String, KeyboardLayout> e : entrySet())
                if (e.getKey().startsWith(language + "-")) {
                    return (KeyboardLayout) e.getValue().clone();
                }
        }
        // With an empty map this last fallback throws NoSuchElementException.
        return defaultLayout == null ? (KeyboardLayout) values().iterator().next().clone() : (KeyboardLayout) defaultLayout.clone();
    }
}
