/*
 * Holds the string constants for request kinds; API_SEARCH's value is "API", while each of the
 * others matches its own name.
 */
package ru.talrolor.kino.hd.Extensions;

public class Interfaces {
    public interface HDGO_TYPES {
        String IFRAME = "IFRAME";
        String IFRAME_SERVER = "IFRAME_SERVER";
        String CHECK_SEASON = "CHECK_SEASON";
        String CHECK_EPISODE = "CHECK_EPISODE";
        String API_SEARCH = "API";
    }
}
