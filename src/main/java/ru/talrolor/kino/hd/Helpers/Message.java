/*
 * Declares Message with no fields or methods.
 */
package ru.talrolor.kino.hd.Helpers;

public class Message {

}
