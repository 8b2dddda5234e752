package com.pellato.filmix.Helpers;

/**
 * Text clean-up for scraped pages, source lists and file names.
 */
public class Text {

    public static class Beutifier {

        /**
         * Cuts the JSON object out of a tagged entry, from its first "{" to its last "}". For
         * example "hdgo]0{...}" and "mw1]{...}" both give "{...}". Text with no object is
         * returned as it is.
         */
        public static String JSON(String tagged) {
            int start = tagged.indexOf("{");
            int end = tagged.lastIndexOf("}");
            if (start < 0 || end < start)
                return tagged;
            return tagged.substring(start, end + 1);
        }

        /**
         * Page text to plain text: tags are dropped and character references (&amp;quot;,
         * &amp;#171;, &amp;#xAB; and the usual named ones) are decoded. Line breaks are kept. An
         * unknown reference is left as written.
         */
        public static String HTML(String html) {
            String text = html.replaceAll("<[^>]*>", "");
            StringBuilder out = new StringBuilder(text.length());

            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (c == '&') {
                    int end = text.indexOf(';', i);
                    if (end > i + 1 && end - i <= 10) {
                        String decoded = Entity(text.substring(i + 1, end));
                        if (decoded != null) {
                            out.append(decoded);
                            i = end + 1;
                            continue;
                        }
                    }
                }
                out.append(c);
                i++;
            }
            return out.toString();
        }

        private static String Entity(String name) {
            try {
                if (name.startsWith("#x") || name.startsWith("#X"))
                    return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                if (name.startsWith("#"))
                    return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            } catch (IllegalArgumentException e) {
                // not a valid code point: left as written
                return null;
            }

            switch (name) {
                case "amp": return "&";
                case "lt": return "<";
                case "gt": return ">";
                case "quot": return "\"";
                case "apos": return "'";
                case "nbsp": return " ";
                case "laquo": return "«";
                case "raquo": return "»";
                case "ndash": return "–";
                case "mdash": return "—";
                case "hellip": return "…";
                case "copy": return "©";
                default: return null;
            }
        }
    }

    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяіїєґ";
    private static final String[] LATIN = {
            "a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
            "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya",
            "i", "yi", "ye", "g"
    };

    /**
     * Transliterates Russian and Ukrainian letters, keeping the case of the first letter, e.g.
     * "Щука 2" gives "Schuka 2". Any other character is kept.
     */
    public static String cyrilicToLatin(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                out.append(c);
                continue;
            }
            String latin = LATIN[index];
            if (Character.isUpperCase(c) && latin.length() > 0)
                latin = Character.toUpperCase(latin.charAt(0)) + latin.substring(1);
            out.append(latin);
        }
        return out.toString();
    }
}
