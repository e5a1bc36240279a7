/*
 * Loads sounds into twelve MMAPI player slots and plays one at a time. loadPlayer fills a slot
 * from the owner's sound data. requestPlay marks a slot as pending unless a higher priority sound
 * holds its place. run, called as a Runnable, starts that pending slot and makes it current.
 * stopCurrent, closePlayer and shutdown release this state, and every entry point checks the
 * owner's sound flags, which isEnabled refreshes through syncSettings first. Queueing, starting,
 * stopping and closing are synchronized on this object.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayerManager implements Runnable {
    private GameCanvas owner;
    /**
     * Set only by shutdown and never cleared; afterwards isEnabled returns false and loadPlayer
     * does nothing.
     */
    private volatile boolean stopped;
    private int playerCount;
    /**
     * Applied to each player's VolumeControl when it starts; MMAPI levels run from 0 to 100.
     */
    private int volume = 100;
    private Player[] players;
    private int[] loopCounts;
    private int[] priorities;
    private Player currentPlayer;
    /**
     * Slot of the player that run last started successfully, or -1 when nothing is current.
     */
    private int currentIndex;
    /**
     * Slot queued by requestPlay and consumed by run; -1 means nothing is queued, and stopCurrent
     * also resets it.
     */
    private int pendingIndex;

    public final synchronized void shutdown() {
        // A second call returns at once; closing with -1 releases every slot.
        if (stopped) {
            return;
        }

        stopped = true;
        closePlayer(-1);
    }

    public final boolean isEnabled() {
        // Settings are refreshed before they are read; while the owner is interrupted,
        // interruptedSoundEnabled decides instead of soundEnabled.
        owner.syncSettings();

        if (!stopped
                && (owner.interrupted ? owner.interruptedSoundEnabled : owner.soundEnabled)) {
            return true;
        }

        return false;
    }

    public final void setEnabled(boolean enabled) {
        if (isEnabled() != enabled) {
            // While interrupted, only the interrupted flag changes and playback is left alone;
            // otherwise the current sound is stopped before the normal flag is written.
            if (owner.interrupted) {
                owner.interruptedSoundEnabled = enabled;
            } else {
                stopCurrent();
                
                // The interrupted flag is read again after stopping, so the write goes to
                // whichever flag applies at that moment.
                if (owner.interrupted) {
                    owner.interruptedSoundEnabled = enabled;
                } else {
                    owner.soundEnabled = enabled;
                }

                owner.syncSettings();
            }
        }
    }

    public final synchronized void run() {
        // Both the effective state and the plain soundEnabled flag must be on, so an interrupted
        // owner with only interruptedSoundEnabled set starts nothing.
        if (!isEnabled() || !owner.soundEnabled || pendingIndex < 0) {
            return;
        }

        // Read before stopCurrent, which resets pendingIndex to -1.
        int index = pendingIndex;

        if (currentIndex >= 0) {
            stopCurrent();
        }
        pendingIndex = -1;

        Player p = players[index];

        // A failed prefetch drops the request: the pending slot is already cleared and nothing
        // becomes current.
        try {
            p.prefetch();
        } catch (Throwable t) {
            return;
        }

        // Rewinding and setting the loop count are best effort; playback still starts if either
        // throws.
        try {
            p.setMediaTime(0L);
        } catch (Throwable t) {
        }

        try {
            p.setLoopCount(loopCounts[index]);
        } catch (Throwable t) {
        }

        VolumeControl volumeControl = (VolumeControl) p.getControl("VolumeControl");
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }

        try {
            p.start();
        } catch (Throwable t) {
            return;
        }

        // Only a successful start makes the slot current, so stopCurrent later has a player to
        // stop.
        currentIndex = index;
        currentPlayer = p;
    }

    public final synchronized void loadPlayer(int i, int fileId, int loopHint, int priorityHint) {
        if (stopped) {
            return;
        }

        // Reloading a slot closes its old player first, which also stops it if it is current or
        // pending.
        if (players[i] != null) {
            closePlayer(i);
        }
        // Each load sets loop count -1, which MMAPI treats as looping until stopped, and priority
        // 0.
        loopCounts[i] = -1;
        priorities[i] = 0;
        
        try {
            byte[] data = owner.readSoundData(fileId);

            // Only the low ten bits of fileId index the type table; for example, 1027 & 1023 = 3.
            // Types 1, 3 and 9 map to WAV, AMR and iMelody, and anything else maps to MIDI.
            byte kind = owner.resourceTypes[fileId & 1023];
            String mimeType;
            if (kind == 1) {
                mimeType = "audio/x-wav";
            } else if (kind == 3) {
                mimeType = "audio/amr";
            } else if (kind == 9) {
                mimeType = "audio/imelody";
            } else {
                mimeType = "audio/midi";
            }
            
            players[i] = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
            players[i].realize();
            players[i].prefetch();
        } catch (Throwable t) {
            return;
        }
    }

    private synchronized void closePlayer(int i) {
        // -1 means every slot, handled by recursing over 0 to playerCount - 1.
        if (i == -1) {
            for (i = 0; i < playerCount; i++) {
                closePlayer(i);
            }
            return;
        }

        // Stops first when the slot is playing or queued, so pendingIndex and currentIndex no
        // longer refer to it.
        if (currentIndex == i || pendingIndex == i) {
            stopCurrent();
        }

        if (players[i] != null) {
            players[i].close();
            players[i] = null;
        }
    }

    public final synchronized void requestPlay(int i) {
        // Queues a slot without playing it; run does the starting. The request is ignored when
        // sound is off or the slot is empty.
        if (!isEnabled()
                || !owner.soundEnabled
                || players[i] == null) {
            return;
        }

        // A queued or playing sound with a higher priority value keeps its place over this
        // request.
        if (pendingIndex >= 0
                && priorities[pendingIndex] > priorities[i]) {
            return;
        }
        
        // A current player blocks only while STARTED; once it has finished, any request may
        // replace it, and equal priority also replaces.
        if (currentPlayer != null
                && currentPlayer.getState() == Player.STARTED
                && priorities[currentIndex] > priorities[i]) {
            return;
        }

        pendingIndex = i;
    }

    public final synchronized void stopCurrent() {
        // Also forgets any queued request; stop errors are ignored and the reference is dropped
        // regardless.
        if (currentPlayer != null) {
            try {
                if (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();
                }
            } catch (Throwable t) {
            }
            currentPlayer = null;
        }

        pendingIndex = -1;
        currentIndex = -1;
    }

    public final boolean hasLoadedPlayer(int i) {
        return players[i] != null;
    }
    
    public MediaPlayerManager(GameCanvas gameCanvas, int count) {
        owner = gameCanvas;
        pendingIndex = -1;
        currentIndex = -1;
        // Always allocates 12 slots, so valid slot indexes are 0 to 11.
        playerCount = 12;
        loopCounts = new int[playerCount];
        priorities = new int[playerCount];
        players = new Player[playerCount];
        owner.soundManager = this;
    }
}
