/*
 * Percent-encodes text as windows-1251 for use in URLs; if encoding fails it returns "err: " plus
 * the exception message instead of throwing.
 */
package ru.talrolor.kino.hd.Helpers;

import java.net.URLEncoder;

public class CP1251 {

	public static String GET(String Text) {
		String newString;
		try {
		    newString = URLEncoder.encode(Text,"windows-1251");
		} catch (Exception e) {
		    newString = "err: " + e.getMessage();
		}
		
		
		return newString;
	}
	
}
