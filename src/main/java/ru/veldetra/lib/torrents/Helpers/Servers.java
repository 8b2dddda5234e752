/*
 * Names the torrent sources as string constants that callers can compare and store.
 */
package ru.veldetra.lib.torrents.Helpers;

public interface Servers {

    String RUTOR = "RUTOR";
    String FAST_TORRENT = "FAST-TORRENT";
    String TORRENTINO = "TORRENTINO";
    String YOHOHO = "YOHOHO";

}
