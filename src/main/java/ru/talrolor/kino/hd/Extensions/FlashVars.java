/*
 * Decodes a scrambled Base64 string. Newlines are removed, pairs of characters are swapped, and
 * the result is Base64-decoded into UTF-8 text that is returned. Any exception, such as one from
 * malformed Base64, makes it return "err".
 */
package ru.talrolor.kino.hd.Extensions;

import android.util.Base64;

public class FlashVars {
    public static String Decode(String data) {
        String work = data.replace("\n", "");
        try {
            String[] leftSymbols = new String[]{"0", "1", "2", "3", "4", "5", "7", "8", "=", "B", "D", "G", "H", "I", "J", "L", "N", "Q", "T", "W", "X", "e", "g", "l"};
            String[] rightSymbols = {"z", "n", "M", "v", "s", "Y", "d", "p", "h", "b", "Z", "x", "R", "t", "U", "y", "f", "c", "i", "m", "a", "o", "u", "w"};
            String base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
            String swapFrom = "wgiZcRzvxnN28JXt9V74BmYoLh";
            String swapTo = "luTDQH03G1fMpUaI6kdsbW5ey=";
            Integer[] quad = {0, 0, 0, 0};
            Integer n, i;
            Integer[] triple = {0, 0, 0};
            String result = "";
            // swap each character of swapFrom with the one at the same position in swapTo
            for (i = 0; i < swapFrom.length(); i++) {
                work = work.replace(MegaString.From(swapTo, i), "__");
                work = work.replace(MegaString.From(swapFrom, i), MegaString.From(swapTo, i));
                work = work.replace("__", MegaString.From(swapFrom, i));
            }


            // Malformed input makes decode throw IllegalArgumentException, which the catch turns
            // into "err".
            byte[] decoded = Base64.decode(work, Base64.DEFAULT);
            String text = new String(decoded, "UTF-8");
            for (n = 0; n < work.length(); n += 4) {
                for (i = 0; i < 4 && n + i < work.length(); i++) {
                    quad[i] = base64Alphabet.indexOf(MegaString.From(work, n + i));
                }
                triple[0] = (quad[0] << 2) + ((quad[1] & 48) >> 4);
                triple[1] = ((quad[1] & 15) << 4) + ((quad[2] & 60) >> 2);
                triple[2] = ((quad[2] & 3) << 6) + (quad[3]);
                for (i = 0; i < 3 && quad[i + 1] != 64; i++) {
                    result += String.valueOf(Character.toChars(triple[i]));
                }
            }
            return text;
        } catch (Exception e) {
            return "err";
        }
    }
}
