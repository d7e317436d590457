/*
 * Plays MIDI and WAV resources through MIDP media Players, caching them by name in the parallel
 * arrays players and resourceNames. playSound filters by extension and the enabled flag, and
 * records the sound and loop count in the owner so replay can restart it. It then skips a resource
 * that is already started, stops everything when the new sound has the same extension as the
 * current one, and gets a player from findOrLoadPlayer. That method grows the arrays by one and,
 * once playerCapacity is reached, stops all players and counts from zero again. loadPlayer builds
 * each player from a classpath resource.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundController {
    ArchiveScreen owner = null;
    boolean enabled = true;
    int playerCount = 0;
    /**
     * With capacity 1, each new name after the first resets playerCount to 0, so the cache holds
     * one sound.
     */
    int playerCapacity = 1;
    Player[] players;
    String[] resourceNames;
    int volumeLevel = 60;
    /**
     * Set to -1 by stopAll to mean no current player; playSound checks for that.
     */
    int currentIndex = 0;
    int loopCount = 1;

    public SoundController(ArchiveScreen owner) {
        this.owner = owner;
    }

    public void replay() {
        this.playSound(this.owner.lastSound, this.owner.lastLoops);
    }

    /**
     * Searches linearly by name while copying entries into arrays one slot longer. On a match it
     * returns that index without keeping the new arrays, reloading a player that stopAll closed.
     * Otherwise it appends the name, installs the arrays, loads it, and returns the old count
     * before incrementing.
     */
    private int findOrLoadPlayer(String resource) {
        if (this.playerCount >= this.playerCapacity) {
            this.stopAll();
            this.playerCount = 0;
        }
        Player[] newPlayers = new Player[this.playerCount + 1];
        String[] newNames = new String[this.playerCount + 1];
        for (int index = 0; index < this.playerCount; index++) {
            if (this.players != null) {
                newPlayers[index] = this.players[index];
            }
            if (this.resourceNames != null) {
                newNames[index] = this.resourceNames[index];
            }
            if (this.resourceNames[index].equals(resource)) {
                if (this.players[index] == null) {
                    this.loadPlayer(index);
                    newPlayers[index] = this.players[index];
                }
                return index;
            }
        }
        newNames[this.playerCount] = resource;
        this.resourceNames = newNames;
        this.players = newPlayers;
        this.loadPlayer(this.playerCount);
        return this.playerCount++;
    }

    private void loadPlayer(int index) {
        try {
            // The leading "/" resolves the name from the root of the classpath, not from this
            // class's package.
            InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.resourceNames[index]).toString());
            if (stream == null)
                stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.resourceNames[index]).toString());
            if (stream == null)
                return; // missing resource: stay silent
            // The last three characters choose the MIME type: "mid" and "idi" (from ".midi")
            // become audio/midi, "wav" becomes audio/x-wav, and anything else is used as it is.
            String ext = this.resourceNames[index].substring(this.resourceNames[index].length() - 3).toLowerCase();
            if (ext.equals("mid") || ext.equals("idi"))
                ext = "midi";
            else if (ext.equals("wav"))
                ext = "x-wav";
            this.players[index] = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(ext).toString());
            // realize and prefetch get the player's resources ready before start is called.
            this.players[index].realize();
            this.players[index].prefetch();
            // Volume is set only on platforms outside this list. Platform 0 lowers volumeLevel to
            // 50, and that value stays for later loads.
            if (this.owner.platform != 2 && this.owner.platform != 3 && this.owner.platform != 9
                    && this.owner.platform != 12 && this.owner.platform != 4 && this.owner.platform != 1) {
                if (this.owner.platform == 0)
                    this.volumeLevel = 50;
                VolumeControl control = (VolumeControl) ((Controllable) this.players[index]).getControl("VolumeControl");
                if (control == null)
                    System.out.println(new StringBuffer().append(this.resourceNames[index]).append(" VolumeControl is null").toString());
                else
                    control.setLevel(this.volumeLevel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void playLoop(String resource) {
        // A loop count of -1 makes the Player repeat without end.
        this.playSound(resource, -1);
    }

    public void playSound(String resource, int loops) {
        if (resource == null || resource.length() == 0 || resource.equals("null"))
            return;
        // Only names ending ".mid", "midi" or ".wav" play; with sound disabled nothing is played
        // and nothing is recorded.
        String ext = resource.substring(resource.length() - 4).toLowerCase();
        if ((ext.equals(".mid") || ext.equals("midi") || ext.equals(".wav")) && this.enabled) {
            this.owner.lastSound = resource;
            this.owner.lastLoops = loops;
            try {
                // 400 is Player.STARTED, so the same resource that is already playing is not
                // restarted.
                if (this.currentIndex >= 0 && this.resourceNames != null && this.players != null && this.players[this.currentIndex] != null
                        && resource.equals(this.resourceNames[this.currentIndex]) && this.players[this.currentIndex].getState() == 400)
                    return;
                // Compares the last three characters, so a .mid after a .mid stops everything
                // first, while a .wav after a .mid leaves the MIDI playing.
                if (this.currentIndex >= 0 && this.resourceNames != null && resource.substring(resource.length() - 3, resource.length())
                        .equals(this.resourceNames[this.currentIndex].substring(this.resourceNames[this.currentIndex].length() - 3, this.resourceNames[this.currentIndex].length())))
                    this.stopAll();
                this.currentIndex = this.findOrLoadPlayer(resource);
                // Null when loadPlayer found no resource or failed to create the player.
                if (this.players[this.currentIndex] == null)
                    return; // missing or unplayable resource: stay silent
                this.loopCount = loops;
                this.players[this.currentIndex].setLoopCount(loops);
                this.players[this.currentIndex].start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void stopAll() {
        for (int index = 0; index < this.playerCount; index++) {
            try {
                // Only set when playerCount is above zero; with no players the loop body never
                // runs.
                this.currentIndex = -1;
                if (this.players != null && this.players[index] != null) {
                    // After being closed, the slot is set to null but its name stays, so
                    // findOrLoadPlayer reloads it on its next use.
                    this.players[index].stop();
                    this.players[index].deallocate();
                    this.players[index].close();
                    this.players[index] = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
