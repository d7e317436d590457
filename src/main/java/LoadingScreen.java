/**
 * Runs a one-time load on the first update, then waits at fade stage 3 for a key choice that turns
 * sound on or off and switches to the menu. On the first call it sets the shared state's loading
 * flag, resets the state, reads slots and value 0, resets the main menu, and has a GameLoader load
 * its data in a fixed order before clearing the flag and the keys. On every call with fadeStage 3,
 * a key among codes 13, 12 and 18 sets the sound setting and pendingAction. It then swaps in the
 * menu images and, when they load, sets screenMode to 100.
 */
public final class LoadingScreen {
    GameThread game = null;
    ArchiveScreen state = null;
    KeyHandler input = null;
    /**
     * Cleared at the end of the load block, so the load runs on the first update only.
     */
    boolean firstRun = true;

    public LoadingScreen(GameThread game, ArchiveScreen state, KeyHandler input) {
        this.game = game;
        this.state = state;
        this.input = input;
    }

    public final void update() {
        if (this.firstRun) {
            this.state.loading = true;
            GameLoader loader = new GameLoader(this.state);
            this.state.reset();
            this.state.loadSlots();
            this.state.readSmsValue(0);
            this.state.resetMainMenu();
            loader.loadOrz();
            loader.loadAttributes();
            loader.loadMenuUi();
            int selectedSlot;
            int[] letterCounts = this.state.actors.letterCounts;
            // The value at index 1 is passed to addId only when it is non-zero, and always before
            // loadOrzDetailsAll runs.
            if (letterCounts[1] != 0) {
                int[] letterCounts1 = this.state.actors.letterCounts;
                selectedSlot = letterCounts1[1];
                loader.addId(selectedSlot);
            }
            loader.loadOrzDetailsAll();
            loader.loadPicImages();
            this.firstRun = false;
            this.state.loading = false;
            // Clearing keys here stops presses made during the load from being read as a choice
            // below.
            this.input.clearAll();
        }
        int command;
        switch (this.state.fadeStage) {
            case 3:
                command = 0;
                KeyHandler keys = this.input;
                // Key 13 is tested first, so it wins over 12 or 18 held at the same time; it turns
                // sound off and sets pendingAction 1.
                if (keys.isKeyPressed((byte) 13)) {
                    command = 2;
                    this.state.soundController.enabled = false;
                    this.state.pendingAction = 1;
                } else {
                    KeyHandler keys1 = this.input;
                    if (keys1.isKeyPressed((byte) 12)) {
                        command = 1;
                        // Keys 12 and 18 turn sound on, record nextSound as lastSound and loop it
                        // without end (playLoop passes -1), with pendingAction 0.
                        this.state.soundController.enabled = true;
                        this.state.lastSound = this.state.nextSound;
                        this.state.soundController.playLoop(this.state.nextSound);
                        this.state.pendingAction = 0;
                    } else {
                        KeyHandler keys2 = this.input;
                        if (keys2.isKeyPressed((byte) 18)) {
                            command = 1;
                            this.state.soundController.enabled = true;
                            this.state.lastSound = this.state.nextSound;
                            this.state.soundController.playLoop(this.state.nextSound);
                            this.state.pendingAction = 0;
                        }
                    }
                }
                // If loadMenuImages returns false, screenMode stays as it is and the next update
                // at stage 3 waits for a key again.
                if (command > 0) {
                    this.state.releaseImages();
                    boolean isPressed2 = this.state.loadMenuImages();
                    if (isPressed2) {
                        this.state.fadeActive = false;
                        this.state.screenMode = 100;
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }
}
