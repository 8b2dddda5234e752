package ru.talrolor.kino.hd.Helpers;

/**
 * Receives the result of a background job such as Rating.
 */
public interface AsyncResponse {
    void processFinish(String output);
}
