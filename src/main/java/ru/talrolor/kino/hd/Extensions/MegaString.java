/*
 * Returns the character at offset as a one-character String; an offset outside source throws
 * StringIndexOutOfBoundsException.
 */
package ru.talrolor.kino.hd.Extensions;

public class MegaString {
    public static String From(String source, int offset) {
        return Character.toString(source.charAt(offset));
    }
}
