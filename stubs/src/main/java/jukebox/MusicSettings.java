/*
 * Stand-in for the phone platform's jukebox.MusicSettings, outside code that can't be had here.
 * It holds the platform's sound setting and answers the play credit as a billing service that
 * was never paid: readValue() is always 0, and nothing in the project can change that.
 */
package jukebox;

public class MusicSettings {
    public static boolean soundEnabled = true;

    public static int readValue() {
        return 0;
    }
}
