package DOND;

/**
 * Saves the player's progress just before the game exits, so that it is there at the next start.
 * The progress is the record that GameCanvas.accessRecords writes and reads back.
 */
final class SaveStore {
    static GameCanvas game;

    static void saveProgress() {
        game.accessRecords(true);
    }

    static void prepareExit() {
        saveProgress();
    }
}
