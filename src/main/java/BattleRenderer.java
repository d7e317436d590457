/*
 * Runs a script-driven map scene on top of one shared ArchiveScreen object; the class itself keeps
 * only references. Each frame, tick() picks a branch from gameState.newlineCodeB: 401 is free
 * control, 403 and 411 show messages, 412 and 414 step an actor or the camera toward a target.
 * Event ids wait in a circular short queue that drainResponseQueue feeds to executeScript.
 * executeScript reads opcode arguments through four shared cursors (charPos, shortPos, intPos,
 * strPos); completeEvent resets them and pops the queue. Movement flows through runMoveCommand,
 * moveActor, computeBounds and the box tests, and followers replay the leader's steps from
 * slotHistory.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Every method reads and writes the ArchiveScreen passed to the constructor, so two instances
 * built on the same state would share one queue, one set of cursors and one set of units.
 */
public final class BattleRenderer {
	/**
	 * Used only to reach the canvas for synchronous repaints and the MIDlet for platformRequest.
	 */
	GameThread display = null;
	ArchiveScreen gameState = null;
	KeyHandler input = null;
	
	/**
	 * Builds the battle round, game renderer and controller fresh on each construction, replacing
	 * any earlier ones held by the state.
	 */
	public BattleRenderer(GameThread display, ArchiveScreen gameState, KeyHandler input) {
		this.display = display;
		this.gameState = gameState;
		this.input = input;
		// An existing fader is kept, along with whatever busy flag it already has.
		if (this.gameState.fader == null)
			this.gameState.fader = new ScreenFader(this.gameState);
		// Sets flags[1], which executeScript's op 20 later checks to decide whether to start a
		// fade-in.
		this.gameState.flags[1] = true;
		this.gameState.loadStage2 = 8;
		this.gameState.battleRound = new BattleRound(this.display, this.gameState, this.input);
		this.gameState.gameRenderer = new GameRenderer(this.gameState);
		this.gameState.controller = new GameController(this.display, this.gameState, this.input);
	}
    
    /**
     * Runs queued events first. Only when the queue is empty does it scan eventList for new
     * triggers, and only in modes 401, 403 and 411. executeScript returns -1 when there is nothing
     * to run and -2 when a script has to wait, so each loop ends on either one. Example: queue
     * holds [5], and event 5 reaches op 21 (wait). That op returns -2, the loop stops, and tick()
     * resumes event 5 once the timer runs out.
     */
    public final void drainResponseQueue() {
        // A finished event returns its own id (non-negative), so the loop calls again.
        // peekQueueValue then gives -1 for the emptied queue, and executeScript(-1) returns -1.
        if (this.gameState.queueSize > 0) {
            while (executeScript(peekQueueValue(this.gameState.queueHead)) >= 0) {
            }
        } else if (this.gameState.queueSize <= 0 && (this.gameState.newlineCodeB == 401 || this.gameState.newlineCodeB == 403 || this.gameState.newlineCodeB == 411)) {
            // Cleared before the scan because checkConditions sets it again whenever a map-trigger
            // condition passes. processActionState reads it to refuse key 18.
            this.gameState.pendingChange = false;
            boolean stop = false;
            // Events are tried in list order. Filled events never trigger again, and the first one
            // that yields (-2) ends the scan, so later events wait until a later drain.
            for (int i = 0; !stop && i < this.gameState.eventList.length; ++i) {
                if (!this.gameState.eventList[i].filled && this.checkConditions(this.gameState.eventList[i])) {
                    this.pushQueueValue(this.gameState.eventList[i].eventId);
                    int result;
                    do {
                        // Runs the just-pushed event and anything it queued behind itself, such as
                        // a choice pushed by op 8, until the queue empties or one of them yields.
                        result = this.executeScript(this.peekQueueValue(this.gameState.queueHead));
                    } while (result >= 0);
                    if (result == -2) {
                        stop = true;
                    }
                }
            }
        }
        // Counts quiet drains up to 4. Player keys in tick() and processActionState need idleTicks
        // > 3, so input is ignored for four frames after any script activity resets the counter.
        if (this.gameState.newlineCodeB == 401 && this.gameState.waitMillis == 0L && this.gameState.queueSize <= 0 && this.gameState.idleTicks <= 3) {
            ++this.gameState.idleTicks;
        }
    }

	/**
	 * Only one branch runs per frame, in priority order: an active fade, then a timed wait, then
	 * key 12, then key 13, then the mode handler. A busy fader therefore also holds back waits and
	 * scripts.
	 */
	public final void tick() {
		if (gameState.messageBox.active) {
			gameState.messageBox.tick += 1;
		}

		if (gameState.fader.busy) {
			// While a fade runs, key 12 only skips it, and only when flags[6] is set. The skip
			// jumps straight to the target screen and its sound loop.
			if (gameState.flags[6] && this.input.isKeyPressed((byte) 12)) {
				gameState.fader.busy = false;
				gameState.cancelFade();
				gameState.pendingScreen = gameState.targetScreen;
				gameState.soundController.playLoop(gameState.targetScreen);
			}
		} else if (gameState.waitMillis > 0L) {
			// Keeping idleTicks at 0 during a wait stops free-mode keys from acting as soon as it
			// ends.
			gameState.idleTicks = 0;
			// waitUntil is set by op 21. Once waitMillis is 0, the next frame falls through to the
			// normal branches.
			if (System.currentTimeMillis() >= gameState.waitUntil) {
				gameState.waitMillis = 0L;
			}
		} else if (this.input.isKeyPressed((byte) 12)) {
			// Same effect as script op 14, but only in free mode after the idle delay.
			if (this.gameState.newlineCodeB == 401 && this.gameState.idleTicks > 3) {
				this.gameState.screenMode = 600;
				this.gameState.actionCode = 1;
			}
		} else if (this.input.isKeyPressed((byte) 13)) {
			if (this.gameState.newlineCodeB == 401 && this.gameState.idleTicks > 3) {
				this.gameState.startAction((int[]) null);
			}
		} else {
			// Set by op 30 and not cleared here, so script and movement processing stay stopped
			// for as long as it holds.
			if (gameState.scriptPaused) {
				return;
			}
			// 401, 403 and 411 handle player input and then scripts; 412 and 414 are the scripted
			// stepping modes set by runMoveCommand and op 11.
			switch (gameState.newlineCodeB) {
			case 401:
			case 403:
			case 411:
				gameState.messageBox.update();
				processActionState();
				drainResponseQueue();
				break;
			case 412:
			case 414:
				// Zeroing idleTicks on each step means free control waits another four quiet
				// frames after arrival.
				gameState.idleTicks = 0;
            	int deltaX = 0;
                int deltaY = 0;
                int deltaZ = 0;
            	boolean reachedX = false;
                boolean reachedY = false;
                boolean reachedZ = false;

                // actorIndex -1 means a camera pan; the camera has no Z, so that axis counts as
                // reached. Both axes may move in the same frame. Example: cameraX 100, targetX
                // 130, moveSpeed 6 moves 6 per frame and arrives after five frames.
                if (gameState.actorIndex < 0) {
                	reachedZ = true;
                	
                	if (gameState.targetX > gameState.cameraX) {
                		gameState.moveCamera(Math.min(gameState.moveSpeed, (gameState.targetX - gameState.cameraX)), 0);
                	} else if (gameState.targetX < gameState.cameraX) {
                		gameState.moveCamera(-Math.min(gameState.moveSpeed, (gameState.cameraX - gameState.targetX)), 0);
                	} else {
                		reachedX = true;
                	}
                	
                	if (gameState.targetY > gameState.cameraY2) {
                        gameState.moveCamera(0, Math.min(gameState.moveSpeed, (gameState.targetY - gameState.cameraY2)));
                    } else if (gameState.targetY < gameState.cameraY2) {
                    	gameState.moveCamera(0, -Math.min(gameState.moveSpeed, (gameState.cameraY2 - gameState.targetY)));
                    } else {
                    	reachedY = true;
                    }
                	
                    // Clamps the camera to [0, mapWidth - screenWidth]. Any clamp marks the axis
                    // reached, so a target beyond the map edge still ends the pan. Example:
                    // mapWidth 480, screenWidth 240, cameraX 250 gives maxLeft 240. A map narrower
                    // than the screen clamps to 0.
                    int maxLeft = Math.max(0, Math.min(gameState.mapWidth - gameState.screenWidth, gameState.cameraX));
                    if (gameState.cameraX != maxLeft) {
                        gameState.setCameraX(maxLeft);
                        reachedX = true;
                    }

                    // The same clamp vertically, using mapHeight and screenHeight.
                    int maxTop = Math.max(0, Math.min(gameState.mapHeight - gameState.screenHeight, gameState.cameraY2));
                    if (gameState.cameraY2 != maxTop) {
                    	gameState.setCameraY(maxTop);
                        reachedY = true;
                    }

                    // Returning to 401 ends the pan and gives control back to free mode.
                    if (reachedX && reachedY && reachedZ) {
                        gameState.newlineCodeB = 401;
                    }
                    
                    gameState.sceneTicker.follow(-1);
                } else {
                    // atkValues, defValues and rangeValues hold every unit's x, y and z throughout
                    // this class. Each axis gets a step of at most moveSpeed toward the target,
                    // with its sign in dirX/dirY/dirZ.
                    int counter = gameState.actorIndex;
                    int dirX = 1;
                    int dirY = 1;
                    int dirZ = 1;
                    
                    if (gameState.targetX > gameState.eventStates.atkValues[counter]) {
                        dirX = 1;
                        deltaX = Math.min(gameState.moveSpeed, gameState.targetX - gameState.eventStates.atkValues[counter]);
                    } else if (gameState.targetX < gameState.eventStates.atkValues[counter]) {
                        dirX = -1;
                        deltaX = Math.min(gameState.moveSpeed, gameState.eventStates.atkValues[counter] - gameState.targetX);
                    } else {
                    	reachedX = true;
                    }
                    if (gameState.targetY > gameState.eventStates.defValues[counter]) {
                        dirY = 1;
                        deltaY = Math.min(gameState.moveSpeed, gameState.targetY - gameState.eventStates.defValues[counter]);
                    } else if (gameState.targetY < gameState.eventStates.defValues[counter]) {
                        dirY = -1;
                        deltaY = Math.min(gameState.moveSpeed, gameState.eventStates.defValues[counter] - gameState.targetY);
                    } else {
                    	reachedY = true;
                    }
                    if (gameState.targetZ > gameState.eventStates.rangeValues[counter]) {
                        dirZ = 1;
                        deltaZ = Math.min(gameState.moveSpeed, gameState.targetZ - gameState.eventStates.rangeValues[counter]);
                    } else if (gameState.targetZ < gameState.eventStates.rangeValues[counter]) {
                        dirZ = -1;
                        deltaZ = Math.min(gameState.moveSpeed, gameState.eventStates.rangeValues[counter] - gameState.targetZ);
                    } else {
                    	reachedZ = true;
                    }

                    // without the battle flag only one axis moves per step
                    if (!gameState.battleFlag) {
                        // X has priority, then Y. Example: deltas (6, 4, 0) become (6, 0, 0), so
                        // the path is L-shaped unless battleFlag (mode 2 or op 11) allows diagonal
                        // steps.
                        if (deltaX != 0) {
                            deltaY = deltaZ = 0;
                        } else if (deltaY != 0) {
                            deltaZ = 0;
                        }
                    }

                    // Only type-3 units turn to face their direction. The codes follow moveActor's
                    // ranks: 4 for negative X, 6 for positive X, 2 for negative Y, 8 for positive
                    // Y. X decides the facing even when both axes move.
                    if (gameState.eventStates.types[counter] == 3) {
                        short id = gameState.eventStates.refIds[counter];
                        int direction = -1;
                        
                        // When the moving unit's character is targetId, forceTarget is dropped and
                        // state becomes 6. state is also the step length that processActionState
                        // uses for walking.
                        if (id == gameState.targetId) {
                        	gameState.forceTarget = false;
                        	gameState.state = 6;
                        }

                        if (!reachedX) {
                            direction = (dirX < 0) ? 4 : 6;
                        } else if (!reachedY) {
                            direction = (dirY < 0) ? 2 : 8;
                        }

                        // action stays -1 when only Z moves or the unit has arrived, and then its
                        // animation is left alone.
                        short action = -1;
                        switch (direction) {
                            case 2:
                                action = gameState.skillTable.attackPowers[id];
                                break;
                            case 4:
                                action = gameState.skillTable.costsA[id];
                                break;
                            case 6:
                                action = gameState.skillTable.frames[id];
                                break;
                            case 8:
                                action = gameState.skillTable.defenses[id];
                                break;
                        }

                        if (action >= 0 && id >= 0) {
                            this.setCharacterState(0, 0, id, 3, action, (byte) 0);
                        }
                    }

                    // Passes clamp=false, so computeBounds returns early: scripted steps skip
                    // map-edge clamping and collision. Both map arguments are the current map id,
                    // cameraY.
                    if (!(reachedX && reachedY && reachedZ)) {
                    	int slotId = gameState.actorIndex;
                    	int cameraId = gameState.cameraY;
                        int cameraY = gameState.cameraY;
                        this.moveActor(cameraId, slotId, cameraY, dirX, dirY, dirZ, deltaX, deltaY, deltaZ, false, gameState.pathMode);
                    }

                    // On arrival, free mode resumes. A mover other than the leader (extra[0]) gets
                    // setCameraActor(true, ...), which pairs with setCameraActor(false, ...) in
                    // runMoveCommand.
                    if (reachedX && reachedY && reachedZ) {
                        gameState.newlineCodeB = 401;
                        if (counter != gameState.eventStates.extra[0]) {
                        	gameState.setCameraActor(true, counter);
                        }
                    }
                }
            	break;
			}
		}
	}

	/**
	 * Returns -1 for a null or empty queue; callers treat that as "nothing to run". i is not
	 * range-checked and must be a valid queue index.
	 */
	public int peekQueueValue(int i) {
		int value = -1;

		if (gameState.queue != null && gameState.queueSize > 0) {
			value = gameState.queue[i];
		}

		return value;
	}

	/**
	 * Switches screenMode to 500 before starting the round. Op 9 always passes -1 as arg and false
	 * as flagA.
	 */
	public void beginTransition(int arg, int[] xs, int[] ys, int[] ws, int[] hs, boolean flagA, boolean flagB) {
		gameState.screenMode = 500;
        gameState.battleRound.start(arg, xs, ys, ws, hs, flagA, flagB);
        // A pending forceTarget is handed to handleForcedTarget with the current targetId after
        // the round has started.
        if (gameState.forceTarget) {
        	gameState.handleForcedTarget(gameState.targetId);
        }
	}

	/**
	 * Builds one kind-2 entry with every optional array null, so setDialogContent fills kind and
	 * source with -1 and leaves geometry at its -1 defaults.
	 */
	public void showDialog(String text) {
		StringBuffer[] texts = new StringBuffer[1];
		texts[0] = new StringBuffer(text);
		setDialogContent(2, false, 1, null, null, null, null, null, null, null, texts);
	}

	/**
	 * Appends count entries to the message box's parallel arrays, which always share one length.
	 * Null optional arrays give kinds and sources -1, geometry -1 and flags 0. texts must hold
	 * count entries. Always switches the mode to 403. Example: 2 existing entries plus count 3
	 * gives arrays of 5, with the new entries at 2..4.
	 */
	public void setDialogContent(int kind, boolean keepOpen, int count, byte[] kinds, short[] sources, short[] xs, short[] ys, short[] widths, short[] heights, byte[] flagsB,
			StringBuffer[] texts) {
		gameState.newlineCodeB = 403;
		gameState.messageBox.mode = kind;
		gameState.messageBox.keepOpen = keepOpen;
		// Mode 1 uses four line buffers and other modes use two. Buffers are replaced only when
		// the size is wrong, so a matching set is kept across calls.
		if (kind == 1) {
			if (gameState.messageBox.lineBuffers.length != 4) {
				gameState.messageBox.lineBuffers = null;
				gameState.messageBox.lineBuffers = new StringBuffer[4];
			}
		} else if (gameState.messageBox.lineBuffers.length != 2) {
			gameState.messageBox.lineBuffers = null;
			gameState.messageBox.lineBuffers = new StringBuffer[2];
		}

		// After the copy loop, oldCount equals the previous length, which is the first index for
		// new entries. It stays 0 when starting fresh.
		int oldCount = 0;
		if (gameState.messageBox.texts != null && gameState.messageBox.texts.length > 0) {
			int length = gameState.messageBox.texts.length;
			int newCount = length + count;
			StringBuffer[] newTexts = new StringBuffer[newCount];
			byte[] newKinds = new byte[newCount];
			short[] newSources = new short[newCount];
			short[] newXs = new short[newCount];
			short[] newYs = new short[newCount];
			short[] newWidths = new short[newCount];
			short[] newHeights = new short[newCount];
			byte[] newFlags = new byte[newCount];
			gameState.fillShortArray(newXs, (short) -1);
			gameState.fillShortArray(newYs, (short) -1);
			gameState.fillShortArray(newWidths, (short) -1);
			gameState.fillShortArray(newHeights, (short) -1);
			gameState.fillByteArray(newFlags, (byte) 0);

			for (; oldCount < length; oldCount++) {
				newTexts[oldCount] = gameState.messageBox.texts[oldCount];
				newKinds[oldCount] = gameState.messageBox.kinds[oldCount];
				newSources[oldCount] = gameState.messageBox.sources[oldCount];
				newXs[oldCount] = gameState.messageBox.xs[oldCount];
				newYs[oldCount] = gameState.messageBox.ys[oldCount];
				newWidths[oldCount] = gameState.messageBox.widths[oldCount];
				newHeights[oldCount] = gameState.messageBox.heights[oldCount];
				newFlags[oldCount] = gameState.messageBox.flagsB[oldCount];
			}

			gameState.messageBox.texts = newTexts;
			gameState.messageBox.kinds = newKinds;
			gameState.messageBox.sources = newSources;
			gameState.messageBox.xs = newXs;
			gameState.messageBox.ys = newYs;
			gameState.messageBox.widths = newWidths;
			gameState.messageBox.heights = newHeights;
			gameState.messageBox.flagsB = newFlags;
		} else {
			// tick restarts only for a new box; appending keeps the running tick.
			gameState.messageBox.tick = 0;
			gameState.messageBox.texts = new StringBuffer[count];
			gameState.messageBox.kinds = new byte[count];
			gameState.messageBox.sources = new short[count];
			gameState.messageBox.xs = new short[count];
			gameState.messageBox.ys = new short[count];
			gameState.messageBox.widths = new short[count];
			gameState.messageBox.heights = new short[count];
			gameState.messageBox.flagsB = new byte[count];
			gameState.fillShortArray(gameState.messageBox.xs, (short) -1);
			gameState.fillShortArray(gameState.messageBox.ys, (short) -1);
			gameState.fillShortArray(gameState.messageBox.widths, (short) -1);
			gameState.fillShortArray(gameState.messageBox.heights, (short) -1);
			gameState.fillByteArray(gameState.messageBox.flagsB, (byte) 0);
		}

		// New entries occupy [oldCount, oldCount + count), while copyIndex walks the caller's
		// arrays from 0.
		int limit = count + oldCount;
		int copyIndex = 0;
		for (int i = oldCount; i < limit; i++) {
			// Optional arrays are either null or hold at least count values.
			if (kinds == null) {
				gameState.messageBox.kinds[i] = -1;
			} else {
				gameState.messageBox.kinds[i] = kinds[copyIndex];
			}

			if (sources == null) {
				gameState.messageBox.sources[i] = -1;
			} else {
				gameState.messageBox.sources[i] = sources[copyIndex];
			}

			if (xs != null) {
				gameState.messageBox.xs[i] = xs[copyIndex];
			}

			if (ys != null) {
				gameState.messageBox.ys[i] = ys[copyIndex];
			}

			if (widths != null) {
				gameState.messageBox.widths[i] = widths[copyIndex];
			}

			if (heights != null) {
				gameState.messageBox.heights[i] = heights[copyIndex];
			}

			if (flagsB != null) {
				gameState.messageBox.flagsB[i] = flagsB[copyIndex];
			}

			gameState.messageBox.texts[i] = texts[copyIndex];
			copyIndex++;
		}

		// Only kind-0 dialogs do this, and xs and ys must be non-null here. An entry whose x
		// equals the current map and whose y equals a follower's slot snaps every follower onto
		// the leader's position and facing. Op 0 produces such pairs by rewriting x = 0 to cameraY
		// and converting y with findIndex.
		if (gameState.forceTarget && kind == 0) {
			for (int i3 = 0; i3 < ys.length; i3++) {
				if (xs[i3] == gameState.cameraY) {
					for (int i4 = 1; i4 < gameState.learnedCount; i4++) {
						if (gameState.eventStates.extra[i4] == ys[i3]) {
							short leader = gameState.eventStates.extra[0];

							for (int i5 = 1; i5 < gameState.learnedCount; i5++) {
								short member = gameState.eventStates.extra[i5];
								gameState.eventStates.atkValues[member] = gameState.eventStates.atkValues[leader];
								gameState.eventStates.defValues[member] = gameState.eventStates.defValues[leader];
								gameState.eventStates.rangeValues[member] = gameState.eventStates.rangeValues[leader];
								gameState.eventStates.ranks[member] = gameState.eventStates.ranks[leader];
							}
						}
					}
				}
			}
		}

		// nextIndex is reset to -1 before the box is shown.
		gameState.messageBox.nextIndex = -1;
		gameState.messageBox.show();
	}

	/**
	 * Interprets one event's opcode list. Returns -1 for a negative id, -2 when an op must wait,
	 * and the event id otherwise. opIndex and the four cursors live in gameState and persist
	 * between calls, so a yielded script resumes at its next op. Each op must consume exactly the
	 * bytes, shorts, ints and strings written for it, or every later op reads misaligned values.
	 * Unknown opcodes consume nothing.
	 */
	public int executeScript(int eventId) {
		if (eventId < 0) {
			return -1;
		}

		// eventIndexes maps an event id to its position in eventList.
		GameData data = gameState.eventList[gameState.eventIndexes[eventId]];
		int result = eventId;
		// Runs on every call, including resumes, so a completed event (2) that runs again drops
		// back to 1 until it finishes.
		markVisited(data.eventId);

		int countEvent = data.commands.length;
		while (result >= 0 && gameState.opIndex < countEvent) {
			switch (data.commands[gameState.opIndex]) {
			case 0: {
				// Layout: mode byte, keepOpen byte, count short; then per entry a kind byte,
				// source short and box byte. A box byte of 1 adds x, y, w, h shorts and a flag
				// byte. Each entry ends with one string.
				byte mode = data.charBytes[gameState.charPos++];
				boolean keepOpen = data.charBytes[gameState.charPos++] == 1;
				short count = data.offsets[gameState.shortPos++];
				byte[] kinds = new byte[count];
				short[] sources = new short[count];
				short[] xs = new short[count];
				short[] ys = new short[count];
				short[] widths = new short[count];
				short[] heights = new short[count];
				byte[] flagsB = new byte[count];
				StringBuffer[] texts = new StringBuffer[count];
				for (int j = 0; j < count; j++) {
					kinds[j] = data.charBytes[gameState.charPos++];
					sources[j] = data.offsets[gameState.shortPos++];
					if (data.charBytes[gameState.charPos++] == 1) {
						xs[j] = data.offsets[gameState.shortPos++];
						ys[j] = data.offsets[gameState.shortPos++];
						// x = 0 means the current map: x becomes cameraY and y is converted with
						// findIndex(..., 3). setDialogContent's forceTarget block compares against
						// these rewritten values.
						if (xs[j] == 0) {
							xs[j] = (short) gameState.cameraY;
							ys[j] = (short) gameState.eventStates.findIndex(ys[j], 3);
						}
						widths[j] = data.offsets[gameState.shortPos++];
						heights[j] = data.offsets[gameState.shortPos++];
						flagsB[j] = data.charBytes[gameState.charPos++];
					}
					texts[j] = new StringBuffer();
					// Stores the event's own StringBuffer reference, not a copy.
					texts[j] = data.entries[gameState.strPos++];
				}
				// Zeroing idleTicks holds back free-mode input for four quiet frames after the
				// dialog.
				setDialogContent(mode, keepOpen, count, kinds, sources, xs, ys, widths, heights, flagsB, texts);
				gameState.idleTicks = 0;
				break;
			}
			// Arguments: byCharacter byte, id short, speed short. Setting scriptPaused stops
			// tick() from running scripts or movement from the next frame on.
			case 30: {
				byte byCharacter = data.charBytes[gameState.charPos++];
				short stepId = data.offsets[gameState.shortPos++];
				short stepSpeed = data.offsets[gameState.shortPos++];
				gameState.scriptPaused = true;

				// The first event to issue op 30 owns the step list, and later ops are accepted
				// only from that event.
				if (gameState.sessionIndex == -1) {
					gameState.sessionIndex = eventId;
				}

				// With byCharacter 1 the id is a character, converted to a slot with
				// findIndex(..., 3); otherwise it is stored as given.
				if (gameState.stepIds == null) {
					gameState.stepIds = new short[1];
					gameState.stepSpeeds = new short[1];
					gameState.stepModes = new byte[1];

					if (byCharacter == 1) {
						gameState.stepIds[0] = (short) gameState.eventStates.findIndex(stepId, 3);
					} else {
						gameState.stepIds[0] = stepId;
					}

					gameState.stepSpeeds[0] = stepSpeed;
					gameState.stepModes[0] = 0;
				} else if (gameState.sessionIndex == eventId) {
					int count10 = gameState.stepIds.length;

					short[] tempIds = new short[count10];
					short[] tempSpeeds = new short[count10];
					byte[] tempModes = new byte[count10];
					for (int j = 0; j < count10; j++) {
						tempIds[j] = gameState.stepIds[j];
						tempSpeeds[j] = gameState.stepSpeeds[j];
						tempModes[j] = gameState.stepModes[j];
					}
					gameState.stepIds = null;
					gameState.stepIds = new short[count10 + 1];
					gameState.stepSpeeds = null;
					gameState.stepSpeeds = new short[count10 + 1];
					gameState.stepModes = null;
					gameState.stepModes = new byte[count10 + 1];
					for (int j = 0; j < count10; j++) {
						gameState.stepIds[j] = tempIds[j];
						gameState.stepSpeeds[j] = tempSpeeds[j];
						gameState.stepModes[j] = tempModes[j];
					}

					if (byCharacter == 1) {
						gameState.stepIds[count10] = (short) gameState.eventStates.findIndex(stepId, 3);
					} else {
						gameState.stepIds[count10] = stepId;
					}
					gameState.stepSpeeds[count10] = stepSpeed;
					gameState.stepModes[count10] = 0;
				}
				break;
			}
			case 17:
				// op 17 has a text argument only (GameLoader stores no byte for it)
				gameState.strPos++;
				break;
			case 8:
				if (gameState.messageBox.active && gameState.messageBox.choosing) { gameState.opIndex--; result = -2; break; } // wait here until an option is picked
				// The chosen value is queued as an event id behind the current event, and the op
				// yields. The current event continues on the next drain, and the chosen one runs
				// after it completes.
				pushQueueValue(gameState.messageBox.nextChoice());
				result = -2;
				break;
			case 20: {
				// Each of the count shorts is a flag index. 11 clears flags[3]; any other value
				// sets that flag. Example: {0} sets flags[0], starts a fade-out, marks the fader
				// busy and yields.
				short count = data.offsets[gameState.shortPos++];
				boolean clearFlags = false;

				for (int i14 = 0; i14 < count; i14++) {
					short flag = data.offsets[gameState.shortPos];
					// Flags 0, 1 and 6 mean a fade the script must wait for. tick() then blocks
					// everything until fader.busy drops or key 12 skips it.
					if (flag == 0 || flag == 1 || flag == 6) {
						clearFlags = true;
					}
					if (flag == 11) {
						gameState.flags[3] = false;
					} else {
						gameState.flags[flag] = true;
					}
					gameState.shortPos++;
				}

				// loadStage2 goes back to 0 here, after the constructor set it to 8.
				gameState.loadStage2 = 0;
				if (gameState.flags[0]) {
					gameState.fader.startFadeOut();
				}

				if (gameState.flags[1]) {
					gameState.fader.startFadeIn();
				}

				if (gameState.flags[7]) {
					gameState.flags[4] = false;
					gameState.flags[8] = false;
				}

				// Without a fade flag, busy is cleared explicitly so a stale busy state cannot
				// block tick().
				if (clearFlags) {
					gameState.fader.busy = true;
					result = -2;
				} else {
					gameState.fader.busy = false;
				}
				break;
			}
			case 9: {
				// Arguments: flagB byte, count short; then per rectangle x and y bytes (so
				// -128..127) and w and h shorts.
				boolean flagB = data.charBytes[gameState.charPos++] == 1;
				short count = data.offsets[gameState.shortPos++];

				int[] xs = new int[count];
				int[] ys = new int[count];
				int[] ws = new int[count];
				int[] hs = new int[count];

				for (int i15 = 0; i15 < count; i15++) {
					xs[i15] = data.charBytes[gameState.charPos++];
					ys[i15] = data.charBytes[gameState.charPos++];
					ws[i15] = data.offsets[gameState.shortPos++];
					hs[i15] = data.offsets[gameState.shortPos++];
				}

				// Hands over to battleRound with arg -1 and flagA false.
				this.beginTransition(-1, xs, ys, ws, hs, false, flagB);
				break;
			}
			case 11: {
				// Takes no arguments and always yields; tick() then pans the camera (actorIndex
				// -1) in mode 414 with battleFlag set, so both axes move in the same frame.
				result = -2;
				gameState.actorIndex = -1;
				gameState.battleFlag = true;

				short leader = gameState.eventStates.getLongValue(0);
				// Centres the screen on the leader's middle. Example: leader x 300, resolveValue
				// 32, screenWidth 240 gives targetX 300 + 16 - 120 = 196. The pan later clamps
				// this to the map.
				gameState.targetX = (gameState.eventStates.atkValues[leader] + (gameState.eventStates.resolveValue(gameState, leader) >> 1)) - (gameState.screenWidth >> 1);
				gameState.targetY = (gameState.eventStates.defValues[leader] + (gameState.eventStates.resolveOther(gameState, leader) >> 1)) - (gameState.screenHeight >> 1);
				gameState.targetZ = gameState.eventStates.rangeValues[leader];
				gameState.moveSpeed = 6;
				gameState.newlineCodeB = 414;
				break;
			}
			case 21:
				// One short of milliseconds, so at most 32767. tick() clears waitMillis once
				// currentTimeMillis passes waitUntil, and the op yields until then.
				gameState.waitMillis = (long)data.offsets[gameState.shortPos];
				gameState.waitUntil = System.currentTimeMillis() + gameState.waitMillis;
				gameState.shortPos++;
				result = -2;
				break;
			case 4:
				// Ops 4, 6, 7 and 5 take no arguments and only call the message box.
				gameState.messageBox.reset();
				break;
			case 6:
				gameState.messageBox.open();
				break;
			case 7:
				gameState.messageBox.hide();
				break;
			case 5:
				gameState.messageBox.commit();
				break;
			case 13: {
				// Reads a count short and that many ids into a new activeIds array, replacing any
				// earlier list.
				short count = data.offsets[gameState.shortPos];
				gameState.activeIds = new int[count];
				gameState.shortPos++;
				for (int i17 = 0; i17 < count; i17++) {
					gameState.activeIds[i17] = data.offsets[gameState.shortPos];
					gameState.shortPos++;
				}

				// serviceRepaints makes the pending paint finish before the resource loads below
				// start, so the screen shows actionCode 1 while they run.
				gameState.actionFromList = true;
				gameState.actionCode = 1;
				((Canvas) this.display.canvas).repaint();
				((Canvas) this.display.canvas).serviceRepaints();

				// Queues an image id for every non-zero actor row and the three icon ids of each
				// occupied player slot, then loads them in one pass.
				GameLoader resources = new GameLoader(gameState);
				int len = gameState.actors.rowsC.length;

				for (int k = 0; k < len; k++) {
					if (gameState.actors.rowsC[k] != 0) {
						resources.addId(gameState.actors.rowsC[k]);
					}
				}

				for (int k = 0; k < gameState.battleState.playerSlots; k++) {
					int idx = gameState.battleState.unitIds[k];
					if (idx >= 0) {
						resources.addIdShort(gameState.skillTable.icons[idx]);
						resources.addIdShort(gameState.skillTable.bigIcons[idx]);
						resources.addIdShort(gameState.skillTable.midIcons[idx]);
					}
				}
				resources.loadOrzDetails(false);
				resources.loadPicImages();
				
				// Starts the action with the list just read; tick()'s key-13 path passes null
				// instead.
				gameState.startAction(gameState.activeIds);
				break;
			}
			case 16: {
				// Per entry: skill id short, amount int, chance short. Each entry rolls on its own
				// out of 1000. Example: chance 250 is a one-in-four chance to call
				// reduceSkillLevel.
				short count = data.offsets[gameState.shortPos++];
				for (int i31 = 0; i31 < count; i31++) {
					short skillId = data.offsets[gameState.shortPos++];
					int amount = data.markers[gameState.intPos++];
					short chance = data.offsets[gameState.shortPos++];

					if (gameState.rollChance(chance, 1000)) {
						gameState.reduceSkillLevel(skillId, amount);
					}
				}
				break;
			}
			case 15: {
				// Header: reward kind byte, group chance int, chance range int, guaranteed-count
				// byte, one skipped byte, count short.
				byte rewardKind = data.charBytes[gameState.charPos++];
				int chance = data.markers[gameState.intPos++];
				int chanceRange = data.markers[gameState.intPos++];
				byte guaranteed = data.charBytes[gameState.charPos++];
				// this byte is not used
				gameState.charPos++;
				short count = data.offsets[gameState.shortPos++];

				// One group roll decides whether non-forced items may be tried at all.
				boolean rolled = gameState.rollChance(chance, chanceRange);
				int granted = 0;

				// Per item: randomAmount byte, item short, amount int, item chance int out of
				// 1,000,000. Example: count 3, guaranteed 1, nothing granted yet. Index 2 has 1
				// remaining item ≤ 1 still owed, so it is forced whatever either roll gives.
				for (int i32 = 0; i32 < count; i32++) {
					byte randomAmount = data.charBytes[gameState.charPos++];
					short itemId = data.offsets[gameState.shortPos++];
					int amount = data.markers[gameState.intPos++];
					int itemChance = data.markers[gameState.intPos++];
					boolean forced = false;

					// the remaining entries are all needed to reach the guaranteed count
					if (guaranteed - granted > 0 && (count - i32) <= (guaranteed - granted)) {
						forced = true;
					}

					if (forced || rolled) {
						// Forced items skip both rolls.
						boolean itemRolled = gameState.rollChance(itemChance, 1000000);
						if (forced || itemRolled) {
							granted++;
							// With randomAmount 1, amount becomes randomInt(amount), raised to at
							// least 1.
							if (randomAmount == 1) {
								amount = Math.max(1, gameState.randomInt(amount));
							}
							// Rewards are placed at the leader's x and y.
							gameState.grantReward(gameState.eventStates.atkValues[gameState.eventStates.getLongValue(0)], gameState.eventStates.defValues[gameState.eventStates.getLongValue(0)], itemId, amount, rewardKind);
						}
					}
				}
				break;
			}
			case 1: {
				// Arguments: two delete bytes, map short, slot short, kind byte, anim short,
				// effect byte. They are all read before the overrides below, so the cursors stay
				// aligned.
				byte deleteAfterPlay = data.charBytes[gameState.charPos++];
				byte deleteSource = data.charBytes[gameState.charPos++];
				int mapId = data.offsets[gameState.shortPos++];
				short slot = data.offsets[gameState.shortPos++];
				byte kind = data.charBytes[gameState.charPos++];
				short animId = data.offsets[gameState.shortPos++];
				byte effect = data.charBytes[gameState.charPos++];

				boolean skipRegister = false;
				// These checks follow checkConditions' else-if chain. A facing-triggered event
				// aims at the current map and the slot it found (forIndex).
				if (data.bestIndex >= 0) {
					mapId = gameState.cameraY;
					slot = data.forIndex;
				} else if (data.queued >= 0) {
					mapId = gameState.cameraY;
					slot = data.forIndex;
				} else if (data.pivot >= 0) {
					mapId = gameState.cameraY;
					slot = data.forIndex;
				} else if (data.depth >= 0) {
					mapId = gameState.cameraY;
					slot = gameState.pendingTarget;
					gameState.pendingTarget = -1;
					gameState.pendingSlot = -1;
					skipRegister = true;
				}
				
				this.updateEvent(deleteAfterPlay, deleteSource, mapId, slot, kind, animId, effect, skipRegister);
				break;
			}
			case 3: {
				// Arguments: map, actor, target map and anchor shorts; mode byte; speed short;
				// three direction bytes; x, y, z shorts; then the path-mode byte read inline as
				// the last argument.
				short mapId = data.offsets[gameState.shortPos++];
				short actor = data.offsets[gameState.shortPos++];
				short targetMap = data.offsets[gameState.shortPos++];
				short anchor = data.offsets[gameState.shortPos++];
				byte mode = data.charBytes[gameState.charPos++];

				short speed = data.offsets[gameState.shortPos++];
				byte dirX = data.charBytes[gameState.charPos++];
				byte dirY = data.charBytes[gameState.charPos++];
				byte dirZ = data.charBytes[gameState.charPos++];

				short x = data.offsets[gameState.shortPos++];
				short y = data.offsets[gameState.shortPos++];
				short z = data.offsets[gameState.shortPos++];

				// runMoveCommand returns false only for modes 1 and 2, which start stepping in
				// tick(); the script waits for the arrival.
				if (!this.runMoveCommand(mapId, actor, targetMap, anchor, mode, speed, dirX, dirY, dirZ, x, y, z, data.charBytes[gameState.charPos++])) {
					result = -2;
				}
				break;
			}
			case 2: {
				byte deleteAfterPlay = data.charBytes[gameState.charPos++];
				byte deleteSource = data.charBytes[gameState.charPos++];
				short characterId = data.offsets[gameState.shortPos++];
				byte kind = data.charBytes[gameState.charPos++];
				short animId = data.offsets[gameState.shortPos++];
				byte effect = data.charBytes[gameState.charPos++];

				// handleForcedTarget runs before the state change, the same order as ops 18, 19,
				// 26 and 27.
				gameState.handleForcedTarget(characterId);
				this.setCharacterState(deleteAfterPlay, deleteSource, characterId, kind, animId, effect);
				break;
			}
			case 10: {
				// Consumes count byte/short pairs and does nothing else.
				short count = data.offsets[gameState.shortPos++];
				for (int i26 = 0; i26 < count; i26++) {
					gameState.charPos++;
					gameState.shortPos++;
				}
				break;
			}
			case 28: {
				short npcId = data.offsets[gameState.shortPos++];
				short eventValue = data.offsets[gameState.shortPos++];

				// Op 28 sets the known level to 0 and applies effects[eventValue]; op 24 sets it
				// to 1 without any effect.
				gameState.setSkillKnown(npcId, eventValue, 0);
				gameState.applyEffect(npcId, gameState.effects[eventValue], 1);
				break;
			}
			case 24: {
				short npcId = data.offsets[gameState.shortPos++];
				short eventValue = data.offsets[gameState.shortPos++];

				gameState.setSkillKnown(npcId, eventValue, 1);
				break;
			}
			case 14:
				// Takes no arguments and has the same effect as key 12 in free mode.
				gameState.screenMode = 600;
				gameState.actionCode = 1;
				break;
			case 25: {
				new StringBuffer();
				// The string is handed to MIDlet.platformRequest. A ConnectionNotFoundException is
				// only printed and the script goes on.
				StringBuffer url = data.entries[gameState.strPos];
				try {
					((MIDlet)this.display.canvas.midlet).platformRequest(url.toString());
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				// Advanced after the try block, so the string is consumed whether or not the
				// request fails.
				gameState.strPos++;
				break;
			}
			case 18: {
				short characterId = data.offsets[gameState.shortPos++];
				short detailId = data.offsets[gameState.shortPos++];
				// With withValues 1, seven shorts follow. Otherwise they are not in the data and
				// zeros are passed.
				byte withValues = data.charBytes[gameState.charPos++];

				boolean hasValues = withValues == 1;
				int[] values = new int[7];
				if (hasValues) {
					for (int i37 = 0; i37 < values.length; i37++) {
						values[i37] = data.offsets[gameState.shortPos];
						gameState.shortPos++;
					}
				}

				gameState.handleForcedTarget(characterId);
				gameState.openDetail(characterId, detailId, hasValues, values);
				break;
			}
			case 19: {
				short characterId = data.offsets[gameState.shortPos++];
				gameState.handleForcedTarget(characterId);
				// Reset reads one byte; with 1, resetCharacter runs before stats and skills are
				// reinitialised.
				byte reset = data.charBytes[gameState.charPos++];
				if (reset == 1) {
					gameState.resetCharacter(characterId);
				}
				gameState.initCharacterStats(characterId);
				gameState.initCharacterSkills(characterId);
				break;
			}
			case 26: {
				short characterId = data.offsets[gameState.shortPos++];
				// Clears the team flag at the first learned index holding the character.
				// handleForcedTarget runs even when no match is found.
				for (int i31 = 0; i31 < gameState.learnedIds.length; i31++) {
					if (gameState.learnedIds[i31] == characterId) {
						gameState.teamFlags[i31] = false;
						break;
					}
				}
				gameState.handleForcedTarget(characterId);
				break;
			}
			case 27: {
				short characterId = data.offsets[gameState.shortPos++];
				for (int i31 = 0; i31 < gameState.learnedIds.length; i31++) {
					if (gameState.learnedIds[i31] == characterId) {
						gameState.teamFlags[i31] = true;
						// Dropping slotHistory makes moveAndClampHero or recordPathStep allocate
						// it again, empty, so trails restart.
						gameState.slotHistory = (short[][][]) null;
						break;
					}
				}
				gameState.handleForcedTarget(characterId);
				break;
			}
			case 29: {
				// width and height stay 0 unless boxMode is 1. openTextBox ignores them for other
				// modes because it uses the full screen.
				short width = 0;
				short height = 0;
				byte align = 0;
				new StringBuffer();

				int layer = data.markers[gameState.intPos++];
				byte centered = data.charBytes[gameState.charPos++];
				byte boxMode = data.charBytes[gameState.charPos++];

				// With boxMode 1, width and height shorts and an align byte follow; the string
				// always comes last.
				if (boxMode == 1) {
					width = data.offsets[gameState.shortPos++];
					height = data.offsets[gameState.shortPos++];
					align = data.charBytes[gameState.charPos++];
				}

				openTextBox(layer, centered, boxMode, width, height, align, data.entries[gameState.strPos++]);
				break;
			}
			case 23:
				// Ops 23 and 22 take no arguments. Each sets screenMode 900 and actionType 0 and
				// raises its own flag, horseSold or isSeeking.
				gameState.screenMode = 900;
				gameState.actionType = 0;
				gameState.horseSold = true;
				break;
			case 22:
				gameState.screenMode = 900;
				gameState.actionType = 0;
				gameState.isSeeking = true;
				break;
			case 31:
				// With the byte 1, four shorts and an int follow; otherwise nothing follows and
				// all layout values are zeroed.
				if (data.charBytes[gameState.charPos++] == 1) {
					gameState.customLayout = true;
					gameState.layoutX = data.offsets[gameState.shortPos++];
					gameState.layoutY = data.offsets[gameState.shortPos++];
					gameState.layoutW = data.offsets[gameState.shortPos++];
					gameState.layoutH = data.offsets[gameState.shortPos++];
					gameState.layoutIndex = data.markers[gameState.intPos++];
				} else {
					gameState.customLayout = false;
					gameState.layoutX = 0;
					gameState.layoutY = 0;
					gameState.layoutW = 0;
					gameState.layoutH = 0;
					gameState.layoutIndex = 0;
				}
				break;
			case 32: {
				// Replaces the name at skillId with a String copy of the script text.
				short skillId = data.offsets[gameState.shortPos++];
				String name = data.entries[gameState.strPos++].toString();
				gameState.skillTable.names[skillId] = name;
				break;
			}
			default:
				break;
			}
			// Runs after every op, including those that yielded.
			++gameState.opIndex;
		}

		// A yield on the last op still completes and pops the event here; the wait or fade it
		// started is then enforced by tick() rather than by the queue.
		if (gameState.opIndex >= data.commands.length) {
			completeEvent(eventId);
		}

		return result;
	}

	/**
	 * Sets mode 415 and lays out a text box. Width or height -1 means the screen size. Mode 1
	 * places the box by align (0 top, 1 middle, 2 bottom) and gives every other mode the full
	 * screen. In the offset sums >> binds after -, so it halves the difference. Example:
	 * screenHeight 320, boxHeight 100, align 1 gives boxY 110 and textY 210.
	 */
	public void openTextBox(int layer, byte centered, byte mode, short width, short height, byte align, StringBuffer text) {
        gameState.newlineCodeB = 415;
        gameState.boxRight = (centered == 1);
        gameState.boxLayer = layer;
        gameState.boxMode = mode;
        // Other negative widths are stored as given.
        if (width == -1) {
            gameState.boxWidth = (short) gameState.screenWidth;
        } else {
            gameState.boxWidth = width;
        }
        if (height == -1) {
            gameState.boxHeight = (short) gameState.screenHeight;
        } else {
            gameState.boxHeight = height;
        }
        gameState.boxAlign = align;
        gameState.textBuffer = text;
        gameState.boxStyle = 2;
        gameState.difficulty = 0;

        // Any align outside 0..2 leaves boxX, boxY and textY at their previous values.
        if (mode == 1) {
            if (align == 0) {
                gameState.boxX = (short) (gameState.screenWidth - gameState.boxWidth >> 1);
                gameState.boxY = 0;
                gameState.textY = gameState.boxHeight;
            } else if (align == 1) {
            	gameState.boxX = (short) (gameState.screenWidth - gameState.boxWidth >> 1);
            	gameState.boxY = (short) (gameState.screenHeight - gameState.boxHeight >> 1);
                gameState.textY = (short) (gameState.boxY + gameState.boxHeight);
            } else if (align == 2) {
                gameState.boxX = (short) (gameState.screenWidth - gameState.boxWidth >> 1);
                gameState.boxY = (short) (gameState.screenHeight - gameState.boxHeight);
                gameState.textY = (short) gameState.screenHeight;
            }
        } else {
            // Non-1 modes overwrite width and height with the screen size, whatever the caller
            // passed.
            gameState.boxX = 0;
            gameState.boxY = 0;
            gameState.boxWidth = (short) gameState.screenWidth;
            gameState.boxHeight = (short) gameState.screenHeight;
            gameState.textY = (short) gameState.screenHeight;
        }

        String msg = gameState.textBuffer.toString();
        // Wraps at 10 pixels of padding per side; wrapDescription is expected to set lineCount,
        // which the centring below reads.
        gameState.wrapDescription(msg, gameState.boxWidth - 20);
        // charWidth serves as the line height here. Example: boxHeight 100, charWidth 16,
        // lineCount 3 gives textY = boxY + (100 - 48) / 2 = boxY + 26. Taller text is offset by
        // half of its excess instead.
        if (centered == 1) {
            if (gameState.boxHeight > gameState.charWidth * gameState.lineCount) {
                gameState.textY = (short)(gameState.boxY + (gameState.boxHeight - (gameState.charWidth * gameState.lineCount) >> 1));
            } else {
            	gameState.textY = (short)(gameState.boxY + ((gameState.charWidth * gameState.lineCount) - gameState.boxHeight >> 1));
            }
        }
    }

	/**
	 * Circular FIFO of event ids. Values are cast to short, and queueCapacity must be positive
	 * because it sets both the first size and each growth step.
	 */
	public void pushQueueValue(int value) {
		if (gameState.queue == null) {
			gameState.queue = new short[gameState.queueCapacity];
			gameState.queueHead = 0;
			gameState.queueSize = 0;
		}
		int cap = gameState.queue.length;
		// When full, the queue grows by queueCapacity and is unrolled so the head lands at index
		// 0. Example: capacity 4, head 2, size 4 copies [2],[3],[0],[1] into 8 slots, head 0; the
		// new value goes to index 4.
		if (gameState.queueSize >= cap) {
			short[] grown = new short[gameState.queueCapacity + cap];
			int copyIndex = 0;
			for (int j = gameState.queueHead; j < cap; j++) {
				grown[copyIndex] = gameState.queue[j];
				copyIndex++;
			}
			for (int j = 0; j < gameState.queueHead; j++) {
				grown[copyIndex] = gameState.queue[j];
				copyIndex++;
			}
			gameState.queueHead = 0;
			gameState.queue = grown;
			cap = gameState.queue.length;
		}
		// The write position wraps past the end of the array.
		int index = (gameState.queueHead + gameState.queueSize) % cap;
		gameState.queue[index] = (short)value;
		gameState.queueSize++;
	}

	/**
	 * motion[0..2] are directions and motion[3..5] are magnitudes from computeBounds. Any non-zero
	 * direction makes the move relative (position += dir × step). With all directions 0,
	 * motion[3..5] are absolute coordinates. Each call ends by recording the position in unitList
	 * through registerEvent.
	 */
	public boolean moveActor(int mapId, int slot, int ownerMap, int dirX, int dirY, int dirZ, int stepX, int stepY, int stepZ, boolean clamp, byte followCamera) {
		boolean moved = false;
		// With clamp true a relative move may be shortened, zeroed, or replaced by a one-pixel
		// side-step.
		int[] motion = this.computeBounds(slot, dirX, dirY, dirZ, stepX, stepY, stepZ, clamp);
		boolean relative = false;
		// relative is true when any of the first three entries is non-zero.
		for (int l = 0; l < 6; l++) {
			if (motion[l] != 0 && l < 3) {
				relative = true;
			}
		}
		
		// moved reports whether any magnitude stayed non-zero. Type-3 units face 4/6 from X and
		// then 2/8 from Y, so Y wins on diagonals. Example: {1, -1, 0, 4, 4, 0} sets 6, then 2.
		for (int l = 3; l < 6; l++) {
			if (motion[l] != 0) {
				moved = true;
				if (relative && gameState.eventStates.types[slot] == 3) {
					short id = gameState.eventStates.ids[slot]; // == slot: ranks is per unit
					if (l == 3) {
						if (motion[0] < 0) {
							gameState.eventStates.ranks[id] = 4;
						} else if (motion[0] > 0) {
							gameState.eventStates.ranks[id] = 6;
						}
					} else if (l == 4) {
						if (motion[1] < 0) {
							gameState.eventStates.ranks[id] = 2;
						} else if (motion[1] > 0) {
							gameState.eventStates.ranks[id] = 8;
						}
					}
				}
			}
		}
		
		// Relative moves add dir × step to the stored position; the compound assignment casts back
		// to short. The leader's followers then get updated through moveAndClampHero.
		if (relative) {
			gameState.eventStates.atkValues[slot] += motion[0] * motion[3];
	        gameState.eventStates.defValues[slot] += motion[1] * motion[4];
	        gameState.eventStates.rangeValues[slot] += motion[2] * motion[5];
	        this.moveAndClampHero(slot, motion[0] * motion[3], motion[1] * motion[4], motion[2] * motion[5]);
        } else {
        	// Absolute moves store the clamped coordinates. If this is the leader, applyStoredPath
        	// stacks every active follower on the same point.
        	gameState.eventStates.atkValues[slot] = (short) motion[3];
            gameState.eventStates.defValues[slot] = (short) motion[4];
            gameState.eventStates.rangeValues[slot] = (short) motion[5];
            this.applyStoredPath(slot, motion[3], motion[4], motion[5]);
        }

        // followCamera 1 recentres on the leader, or moves the camera to another unit's position.
        if (followCamera == 1) {
        	if (slot == gameState.eventStates.extra[0]) {
        		gameState.setCameraPosition(true, 0, 0);
        	} else {
        		gameState.setCameraPosition(false, gameState.eventStates.atkValues[slot], gameState.eventStates.defValues[slot]);
        	}
            
        	if (!relative) {
        		gameState.sceneTicker.follow(-1);
        	}
        }
		
        // Runs on every move, whether or not the camera follows.
        gameState.sceneTicker.follow(slot);
        // The Cell fields carry other meanings here: itemId holds the map, count the slot, costA
        // the owner map, costB..costD the x, y, z. locked true tells registerEvent to update only
        // the position fields.
        Cell unit = new Cell();
        unit.itemId = (short) mapId;
        unit.count = (short) slot;
        unit.kind = -1;
        unit.level = -1;
        unit.locked = true;
        unit.costA = (short) ownerMap;
        unit.costB = gameState.eventStates.atkValues[slot];
        unit.costC = gameState.eventStates.defValues[slot];
        unit.costD = gameState.eventStates.rangeValues[slot];
        registerEvent(unit);
		return moved;
	}

	/**
	 * Mode 0 moves at once (possibly after loading another map) and returns true. Modes 1 and 2
	 * only set up stepping in tick() (mode 412) and return false, which makes op 3 yield. With
	 * mapId 0, actor -1 means the leader, -2 the camera, and any other value a character id. With
	 * anchor -2 the coordinates stand alone; otherwise they are offsets from the anchor unit,
	 * scaled by the directions.
	 */
	public boolean runMoveCommand(int mapId, int actor, int targetMap, int anchor, int mode, int speed, int dirX, int dirY, int dirZ, int x, int y, int z, byte pathMode) {
		boolean result = true;
		boolean centerCamera = false;

		// processActionState also calls this mode with anchor -2, a direction of ±1 and
		// gameState.state as the step, which makes each walk step a relative, collision-checked
		// move.
		if (mode == 0) {
			boolean mapChanged = false;
			// A map change needs a real target map (not 0 or -1) that differs from the current
			// one, cameraY.
			if (this.gameState.cameraY != targetMap && targetMap != 0 && targetMap != -1) {
				// Another character sent to another map only has its state stored for that map.
				// Nothing moves and nothing loads.
				if (actor != this.gameState.learnedIds[this.gameState.noSelection] && actor != -1) {
					System.out.println("非第一主角换地图");
					int slot = gameState.eventStates.findIndex(actor, 3);
					if (gameState.storeActorState(slot, targetMap, x, y, z, true)) {
						System.out.println("保存该信息成功");
					} else {
						System.out.println("不保存该信息");
					}
					return true;
				}
				// dialogPending makes completeEvent skip marking this event filled, so a
				// map-changing event is not retired through gotoFlag.
				this.gameState.dialogPending = true;
				mapChanged = true;
				this.gameState.newlineCodeB = 413;
				this.gameState.soundController.stopAll();

				// Load sequence: tips, map title, fade to black, a synchronous repaint, then
				// events, map and images for the new map. Platforms 6 and 7 release unloaded
				// pictures and collect garbage first.
				GameLoader resources = new GameLoader(this.gameState);
				resources.loadTips();
				resources.readMapTitle(new StringBuffer().append(targetMap).append("").toString());
				this.gameState.fader.fadeToBlack();
				((Canvas) this.display.canvas).repaint();
				((Canvas) this.display.canvas).serviceRepaints();
				resources.clearPicFlags();
				if ((this.gameState.platform == 6) || (this.gameState.platform == 7)) {
					resources.releaseUnloadedPics();
					System.gc();
				}
				resources.loadEvents(targetMap);
				resources.loadMap(new StringBuffer().append(targetMap).append("").toString());
				resources.loadOrzDetailsAll();
				System.gc();
				resources.loadPicImages();
			}
			// Converts the actor from an id to a slot; -2 leaves actor as -2 and only marks a
			// camera move.
			if (mapId == 0) {
				if (actor == -2) {
					centerCamera = true;
				} else if (actor == -1) {
					actor = this.gameState.eventStates.extra[0];
				} else {
					actor = this.gameState.eventStates.findIndex(actor, 3);
				}
			}
			// Without a map change, any anchor except -2 is resolved. After a map change only
			// non-negative anchors are, so -1 (the leader) falls back to absolute coordinates.
			if ((!mapChanged && (anchor != -2)) || (mapChanged && (anchor > -1))) {
				int slot = resolveStageIndex(targetMap, anchor);
				// An anchor that cannot be found ends the command with true and moves nothing.
				if (slot == -1) {
					return true;
				}
				// Example: anchor at x 100, x 16, dirX -1 gives x 84.
				x = this.gameState.eventStates.atkValues[slot] + x * dirX;
				y = this.gameState.eventStates.defValues[slot] + y * dirY;
				z = this.gameState.eventStates.rangeValues[slot] + z * dirZ;
				// Zero directions send computeBounds down its absolute path. There it subtracts
				// half the unit's width and height, so the given point becomes the unit's centre.
				dirX = 0;
				dirY = 0;
				dirZ = 0;
			}
			// For actor -2 only the camera moves.
			if (centerCamera) {
				this.gameState.setCameraPosition(false, x, y);
			} else {
				int ownerMap = mapId;
				if (mapId == 0) {
					ownerMap = this.gameState.cameraY;
				}
				// clamp true matters only for relative moves: absolute ones take computeBounds'
				// non-moving branch and skip edge and collision checks.
				moveActor(ownerMap, actor, targetMap, dirX, dirY, dirZ, x, y, z, true, pathMode);
			}
			// Finishing a map change: reset the camera, rebuild the map buffer (twice on some
			// platforms), repaint synchronously, restore the return screen and its sound, fade in,
			// and go back to free mode following the leader.
			if (mapChanged && (this.gameState.mapRenderer != null)) {
				if (this.gameState.forceTarget) {
					// Shifts the actor's y by -9 while forceTarget is set.
					this.gameState.eventStates.defValues[actor] += -9;
				}
				this.gameState.setCameraPosition(true, 0, 0);
				if ((this.gameState.platform == 2) || (this.gameState.platform == 3) || (this.gameState.platform == 10) || (this.gameState.platform == 9) || (this.gameState.platform == 12) || (this.gameState.platform == 6) || (this.gameState.platform == 7) || (this.gameState.platform == 8)) {
					System.gc();
				}
				this.gameState.mapRenderer.prepareBuffer();
				if ((this.gameState.platform == 2) || (this.gameState.platform == 3) || (this.gameState.platform == 10) || (this.gameState.platform == 9) || (this.gameState.platform == 12)) {
					this.gameState.mapRenderer.prepareBuffer();
				}
				this.gameState.mapRenderer.alignView();
				((Canvas) this.display.canvas).repaint();
				((Canvas) this.display.canvas).serviceRepaints();
				this.gameState.pendingScreen = this.gameState.returnScreen;
				this.gameState.soundController.playLoop(this.gameState.returnScreen);
				this.gameState.fader.startFadeFromBlack();
				this.gameState.newlineCodeB = 401;
				this.gameState.sceneTicker.follow(-1);
				this.gameState.sceneTicker.follow(this.gameState.eventStates.extra[0]);
			}
		} else if ((mode == 1) || (mode == 2)) {
			// Sets up stepping; the op 3 that called this yields until tick() reports arrival.
			result = false;
			if (mapId == 0) {
				if (actor == -2) {
					centerCamera = true;
				} else if (actor == -1) {
					actor = this.gameState.eventStates.extra[0];
				} else {
					actor = this.gameState.eventStates.findIndex(actor, 3);
				}
			}
			// actorIndex -1 tells tick() to pan the camera instead of moving a unit.
			if ((mapId == 0) && (actor == -2)) {
				this.gameState.actorIndex = -1;
			} else {
				this.gameState.actorIndex = actor;
			}
			// Mode 2 lets all axes step in the same frame; mode 1 moves one axis at a time.
			this.gameState.battleFlag = false;
			if (mode == 2) {
				this.gameState.battleFlag = true;
			}
			// Here an anchor is resolved even when the directions are 0, unlike mode 0's rules
			// after a map change.
			if (anchor != -2) {
				int slot = resolveStageIndex(targetMap, anchor);
				if (slot == -1) {
					return true;
				}
				x = this.gameState.eventStates.atkValues[slot] + x * dirX;
				y = this.gameState.eventStates.defValues[slot] + y * dirY;
				z = this.gameState.eventStates.rangeValues[slot] + z * dirZ;
				// For camera moves, half of the anchor's size is added so the screen centres on
				// the unit's middle rather than its corner.
				if (centerCamera) {
					x += (this.gameState.eventStates.resolveValue(this.gameState, slot) >> 1);
					y += (this.gameState.eventStates.resolveOther(this.gameState, slot) >> 1);
				}
			}
			this.gameState.targetX = x;
			this.gameState.targetY = y;
			// For the camera, the target becomes the top-left of a screen centred on (x, y).
			if (centerCamera) {
				this.gameState.targetX -= (this.gameState.screenWidth >> 1);
				this.gameState.targetY -= (this.gameState.screenHeight >> 1);
			} else if (actor != this.gameState.eventStates.extra[0]) {
				this.gameState.setCameraActor(false, actor);
			}
			this.gameState.targetZ = z;
			// The leader in mode 1 never steps slower than 6 per frame.
			if (mode == 1 && actor == this.gameState.eventStates.extra[0]) {
				this.gameState.moveSpeed = Math.max(6, speed);
			} else {
				this.gameState.moveSpeed = speed;
			}
			this.gameState.pathMode = pathMode;
			// 412 is read by tick() until every axis arrives, which returns it to 401.
			this.gameState.newlineCodeB = 412;
		}

		return result;
	}

	/**
	 * i -1 means the current map: i1 -1 gives the leader's slot, any other value is looked up as a
	 * character. For any other map, i1 is already a slot. The result can be -1 when the lookup
	 * fails.
	 */
	public int resolveStageIndex(int i, int i1) {
		int slot = -1;

		if (i == -1) {
			if (i1 == -1) {
				slot = gameState.eventStates.getLongValue(0);
			} else {
				slot = gameState.eventStates.findIndex(i1, 3);
			}
		} else {
			slot = i1;
		}

		return slot;
	}

	/**
	 * Returns {dirX, dirY, dirZ, stepX, stepY, stepZ}, adjusted. For a relative move with clamp it
	 * shortens steps at map edges and zeroes them when another unit blocks, trying a one-pixel
	 * side-step around it. An absolute request (all directions 0) turns a centre point into a
	 * top-left point.
	 */
	public int[] computeBounds(int slot, int dirX, int dirY, int dirZ, int stepX, int stepY, int stepZ, boolean clamp) {
		int[] is = new int[6];
		is[0] = dirX;
		is[1] = dirY;
		is[2] = dirZ;
		is[3] = stepX;
		is[4] = stepY;
		is[5] = stepZ;

		// Any non-zero direction makes the request relative.
		boolean moving = false;
		for (int l = 0; l < 3; l++) {
			if (is[l] != 0) {
				moving = true;
				break;
			}
		}

		if (moving) {
			boolean blocked = false;
			int moveX = stepX * dirX;
			int moveY = stepY * dirY;
			int moveZ = stepZ * dirZ;

			int[] box = gameState.eventStates.computeBase(gameState, slot);
			// Without clamping, or without a base box, the request comes back unchanged and
			// unchecked.
			if (!clamp || box == null) {
				return is;
			}

			// The base box is {left, top, right, bottom, z, depth}. A step that would cross an
			// edge is cut to the distance left. Example: left 3 moving left 6 gives step 3.
			if (box[0] + moveX < 0 && is[0] < 0) {
				is[3] = box[0];
			} else if (box[2] + moveX > gameState.mapWidth && is[0] > 0) {
				is[3] = gameState.mapWidth - box[2];
			}

			if (box[1] + moveY < 0 && is[1] < 0) {
				is[4] = box[1];
			} else if (box[3] + moveY > gameState.mapHeight && is[1] > 0) {
				is[4] = gameState.mapHeight - box[3];
			}

			is[5] = 0;

			// Z never moves on a clamped path, because is[5] was just zeroed. The linear search
			// finds the unit's place in orderIds; if it is absent, position equals the length and
			// only earlier entries are examined.
			int tmpLength = gameState.orderIds.length;
			int position;
			for (position = 0; position < tmpLength && slot != gameState.orderIds[position]; position++) {
			}
			if (position != -1) {
				int before = position - 1;
				int after = position + 1;
				int side = 0;
				short other = -1;
				// With battleLocked set, collisions are skipped entirely.
				if (!gameState.battleLocked) {
					// search outwards from the unit's place, alternating sides
					do {
						if (blocked) {
							break;
						}
						// Examines neighbours alternating sides, starting after: for position 5 of
						// 10 the order is 6, 4, 7, 3, 8, 2, …. When one side runs out the other
						// continues, and the loop ends when both are exhausted.
						side = (side == 0) ? 1 : 0;
						if (before < 0) {
							side = 1;
						} else if (after >= tmpLength) {
							side = 0;
						}
						int index;
						if (side == 0) {
							index = before;
							before--;
						} else {
							index = after;
							after++;
						}
						// Leaving the list means no unit blocks.
						if (index < 0 || index >= tmpLength) {
							break;
						}
						other = gameState.orderIds[index];
						// The leader and the unit whose character is guardId never block each
						// other.
						if ((slot == gameState.eventStates.extra[0] && gameState.eventStates.refIds[other] == gameState.guardId)
								|| (slot == gameState.guardId && gameState.eventStates.refIds[other] == gameState.eventStates.extra[0])) {
							blocked = false;
						} else {
							blocked = checkCollision(slot, other, (short) moveX, (short) moveY, (short) moveZ, false);
						}
					} while (!blocked);
				}

				// A block cancels the whole step. rectanglesIntersectDir may then offer a side (2,
				// 4, 6, 8) to shift one pixel toward. The recursive call passes clamp false, so
				// the side-step itself is not checked again.
				if (blocked) {
					is[3] = 0;
					is[4] = 0;
					is[5] = 0;
					if (clamp && other >= 0) {
						int side2 = rectanglesIntersectDir(slot, gameState.eventStates.computeBase(gameState, slot), gameState.eventStates.computeBase(gameState, other), moveX, moveY);
						int step = 1;

						// Case 2 shifts Y by -1, 4 shifts X by -1, 6 shifts X by +1, and 8 shifts
						// Y by +1.
						switch (side2) {
						case 2:
							is = this.computeBounds(slot, 1, -1, 1, 0, step, 0, false);
							break;
						case 4:
							is = this.computeBounds(slot, -1, 1, 1, step, 0, 0, false);
							break;
						case 6:
							is = this.computeBounds(slot, 1, 1, 1, step, 0, 0, false);
							break;
						case 8:
							is = this.computeBounds(slot, 1, 1, 1, 0, step, 0, false);
							break;
						default:
							break;
						}
					}
				}
			}
		} else {
			// Absolute path: subtracts half the stats-box width and height. Example: a 32×48 unit
			// sent to (100, 200) is stored at (84, 176).
			int[] bounds = gameState.eventStates.computeStats(gameState, slot);
			if (bounds != null) {
				int width = bounds[2] - bounds[0];
				int height = bounds[3] - bounds[1];
				is[3] -= width >> 1;
				is[4] -= height >> 1;
			}
		}

		return is;
	}

	/**
	 * Proposes a side for sliding around a blocker, for moves along exactly one axis. It picks the
	 * side where the mover sticks out further past the blocker and tests the shifted box for map
	 * bounds and overlaps. The box passed as is is modified in place. Returns 0 when no side is
	 * usable.
	 */
	public int rectanglesIntersectDir(int slot, int[] is, int[] other, int moveX, int moveY) {
		if ((is == null) || (other == null)) {
			return 0;
		}
		int axes = 0;
		if (moveX != 0) {
			axes++;
		}
		if (moveY != 0) {
			axes++;
		}
		// Diagonal or zero moves never slide.
		if (axes != 1) {
			return 0;
		}
		// A positive gapLeft means the mover extends further left than the blocker; gapRight,
		// gapTop and gapBottom compare the other edges the same way.
		int gapLeft = other[0] - is[0];
		int gapRight = is[2] - other[2];
		int gapTop = other[1] - is[1];
		int gapBottom = is[3] - other[3];
		// Vertical move: the box is placed just left of the blocker (4) or just right of it (6),
		// stretched by the move. Example: own 30..60 beside a blocker at 40..80 gives gapLeft 10
		// and a trial box 10..40 that must stay at x ≥ 0.
		if (moveX == 0) {
			if ((gapLeft > 0) && (gapLeft >= gapRight)) {
				is[0] = (short) (other[0] - (is[2] - is[0]));
				is[2] = (short) other[0];
				if (moveY > 0) {
					is[3] += moveY;
				} else {
					is[1] += moveY;
				}
				// Accepted only if the trial box stays on the map and touches no other unit.
				if ((is[0] >= 0) && (!hasOverlap(slot, is))) {
					return 4;
				}
				return 0;
			}
			if ((gapRight > 0) && (gapRight >= gapLeft)) {
				is[2] = (short) (other[2] + (is[2] - is[0]));
				is[0] = (short) other[2];
				if (moveY > 0) {
					is[3] += moveY;
				} else {
					is[1] += moveY;
				}
				if ((is[2] <= gameState.mapWidth) && (!hasOverlap(slot, is))) {
					return 6;
				}
				return 0;
			}
		} else if (moveY == 0) {
			// Horizontal move: the box is placed just above the blocker (2) or just below it (8),
			// stretched by the move, and checked the same way.
			if ((gapTop > 0) && (gapTop >= gapBottom)) {
				is[1] = (short) (other[1] - (is[3] - is[1]));
				is[3] = (short) other[1];
				if (moveX > 0) {
					is[2] += moveX;
				} else {
					is[0] += moveX;
				}
				if ((is[1] >= 0) && (!hasOverlap(slot, is))) {
					return 2;
				}
				return 0;
			}
			if ((gapBottom > 0) && (gapBottom >= gapTop)) {
				is[3] = (short) (other[3] + (is[3] - is[1]));
				is[1] = (short) other[3];
				if (moveX > 0) {
					is[2] += moveX;
				} else {
					is[0] += moveX;
				}
				if ((is[3] <= gameState.mapHeight) && (!hasOverlap(slot, is))) {
					return 8;
				}
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Looks for any unit, other than index i, whose base box intersects is. Entries of
	 * eventStates.ids are visited outward from i in the order i+1, i-1, i+2, i-2, …, and the walk
	 * stops at the first hit. Returns false for a null box or when nothing intersects.
	 */
	public boolean hasOverlap(int i, int[] is) {
		if (is == null) {
			return false;
		}

		boolean flag = false;
		int length = gameState.eventStates.ids.length;
		int offset = 1;

		// The walk starts on the lower side when i is the last entry.
		if (i + offset >= length) {
			offset = -offset;
		}

		if (i + offset < 0)
			return flag;
		int index = i + offset;

		// walk outwards from i, alternating sides
		while (!flag) {
			// ids holds slot numbers; negative entries are empty places and are skipped.
			short linkedSlot = gameState.eventStates.ids[index];
			if ((index != i) && (linkedSlot >= 0)) {
				int[] other = gameState.eventStates.computeBase(gameState, linkedSlot);
				if (other != null && rectanglesIntersect(is, other) == 1) {
					return true;
				}
			}
			// Flipping the sign and growing it on each positive turn gives the alternating order.
			offset = -offset;
			if (offset > 0) {
				offset++;
			}
			// When one side runs past the array, the walk continues on the other side only, and it
			// ends once both sides are past.
			if (i + offset < 0) {
				offset = -offset + 1;
				if (i + offset >= length) {
					return flag;
				}
			} else if (i + offset >= length) {
				offset = -offset;
				if (i + offset < 0) {
					return flag;
				}
			}
			index = i + offset;
		}

		return flag;
	}

	/**
	 * Records a unit change in unitList. Units on the current map (or with a negative map id) are
	 * first offered to storeActorState, and the leader is never recorded. Otherwise an existing
	 * entry with the same map and slot is updated in place, or the Cell is appended.
	 */
	public void registerEvent(Cell unit) {
		boolean locked = false;
		boolean bool2 = false;

		// A negative itemId counts as the current map.
		if ((unit.itemId < 0) || (gameState.cameraY == unit.itemId)) {
			if (unit.count == gameState.eventStates.extra[0]) {
				return;
			}
			// A true result means the state was stored elsewhere and unitList is left alone.
			locked = gameState.storeActorState(unit.count, unit.itemId, unit.costB, unit.costC, unit.costD, unit.locked);
		}

		if (!locked) {
			for (int i4 = 0; i4 < gameState.unitList.size(); i4++) {
				Cell temp = (Cell) gameState.unitList.elementAt(i4);
				// Entries are keyed by map and slot, and at most one per pair is updated.
				if ((temp.itemId == unit.itemId) && (temp.count == unit.count)) {
					bool2 = true;
					temp.itemId = unit.itemId;
					temp.count = unit.count;
					temp.costA = unit.costA;
					// Locked Cells, from moveActor, carry positions; unlocked ones, from the
					// animation updates, carry kind and level. Each kind overwrites only its own
					// fields.
					if (unit.locked) {
						temp.locked = unit.locked;
						temp.costB = unit.costB;
						temp.costC = unit.costC;
						temp.costD = unit.costD;
					} else {
						temp.kind = unit.kind;
						temp.level = unit.level;
					}
					gameState.unitList.setElementAt(temp, i4);
					break;
				}
			}
			// No match means the Cell itself is added, not a copy.
			if (!bool2) {
				gameState.unitList.addElement(unit);
			}
		}
	}

	/**
	 * Changes a unit's type and animation, or removes it. A negative mapId selects every unit of
	 * type |mapId| whose refId is slot; the current map's id selects the unit whose ids entry
	 * equals slot. Always registers the change unless skipRegister is set.
	 */
	public void updateEvent(int deleteAfterPlay, int deleteSource, int mapId, int slot, int kind, int animId, byte effect, boolean skipRegister) {
		Cell unit = new Cell();
		unit.itemId = (short) mapId;
		unit.count = (short) slot;
		unit.kind = (byte) kind;
		unit.level = (short) animId;

		// Level -1 marks removal: deleteSource always removes, and deleteAfterPlay removes at once
		// only for another map.
		if ((deleteSource == 1) || ((deleteAfterPlay == 1) && (gameState.cameraY != mapId))) {
			unit.level = -1;
		}
        
		unit.locked = false;
		unit.costA = -1;
		unit.costB = -1;
		unit.costC = -1;
		unit.costD = -1;
		
		// A removal on the current map (or a negative map) clears ids[slot], which hides the unit
		// from the ids walks.
		if (unit.level < 0) {
			if ((mapId < 0) || (gameState.cameraY == mapId)) {
				gameState.eventStates.ids[slot] = -1;
			}
		} else if ((mapId < 0) || (gameState.cameraY == mapId)) {
			// wantedKind is the type filter used only in the negative-map case.
			int len = gameState.eventStates.ids.length;
			int wantedKind = Math.abs(mapId);
			int l = 0;

			// On the current map the search can start at slot.
			if (gameState.cameraY == mapId) {
				l = slot;
			}

			// A current-map search stops at the first match; a negative-map search updates every
			// match.
			for (; l < len; l++) {
				if (((gameState.cameraY == mapId) && (gameState.eventStates.ids[l] == slot))
						|| ((mapId < 0) && (gameState.eventStates.types[l] == wantedKind) && (gameState.eventStates.refIds[l] == slot))) {
					// deleteAfterPlay 1 sets dirty, and deleteSource 1 sets alive and empties the
					// ids entry.
					if (deleteAfterPlay == 1) {
						gameState.eventStates.dirty[l] = true;
						System.out.println("播放完删除");
					} else {
						gameState.eventStates.dirty[l] = false;
					}

					if (deleteSource == 1) {
						System.out.println("删除源动画");
						gameState.eventStates.alive[l] = true;
						gameState.eventStates.ids[l] = -1;
					} else {
						gameState.eventStates.alive[l] = false;
					}

					// The type and animation are replaced, tags is set to 1, and both cached boxes
					// are nulled.
					gameState.eventStates.types[l] = (byte) kind;
					gameState.eventStates.refIds[l] = (short) animId;
					gameState.eventStates.tags[l] = 1;
					gameState.eventStates.statsCache[l] = null;
					gameState.eventStates.baseCache[l] = null;
					if (mapId >= 0) {
						break;
					}
				}
			}

			// pushStatusEntry receives whatever index the loop stopped at.
			gameState.sceneTicker.follow(slot);
			pushStatusEntry(effect, l);
		}
		// Op 1's depth case skips this, so that change stays out of unitList.
		if (!skipRegister) {
			registerEvent(unit);
		}
	}

    /**
     * Sets a unit's animation. Party members are found among the learnedCount party slots by
     * character id, and -1 means the leader. Other characters are looked up on the map with
     * findIndex(..., 3) and recorded in unitList. Party characters keep their animation in
     * skillTable.kindIds, indexed by character id, while kind 1 writes straight into eventStates.
     */
    public void setCharacterState(int deleteAfterPlay, int deleteSource, int characterId, int kind, int animId, byte effect) {
        boolean found = false;
        int k = -1;
        // found marks a party member; k is the unit's slot, while characterId stays a character
        // id.
        if (characterId != -1) {
            for (int l = 0; l < gameState.learnedCount; ++l) {
                short candidate = gameState.eventStates.getLongValue(l);
                if (characterId == gameState.eventStates.refIds[candidate]) {
                    found = true;
                    k = candidate;
                    break;
                }
            }
        }
        else {
            // -1 resolves to the leader's character and slot.
            found = true;
            characterId = gameState.eventStates.refIds[gameState.eventStates.getLongValue(0)];
            k = gameState.eventStates.getLongValue(0);
        }

        // slot holds a character id, used to index skillTable below.
        int slot = characterId;
        
        if (found) {
            // For the targetId character, any animation outside keyCodesA clears allowJump.
            if (characterId == gameState.targetId) {
                boolean forceCheck = false;
                for (int i5 = 0; i5 < gameState.keyCodesA.length; i5++) {
                    if (animId == gameState.keyCodesA[i5]) {
                        forceCheck = true;
                        break;
                    }
                }
                if (!forceCheck) {
                	gameState.allowJump = false;
                }
            }
        } else {
        	// Not in the party: looked up as a map unit.
        	k = gameState.eventStates.findIndex(characterId, 3);
        }
        
        // dirty and alive follow the same rules as in updateEvent.
        if (deleteAfterPlay == 1) {
        	gameState.eventStates.dirty[k] = true;
        } else {
        	gameState.eventStates.dirty[k] = false;
        }
        if (deleteSource == 1) {
        	gameState.eventStates.alive[k] = true;
        	gameState.eventStates.ids[k] = -1;
        } else {
        	gameState.eventStates.alive[k] = false;
            // Kind 1 replaces type and animation directly and nulls both caches.
            if (kind == 1) {
            	gameState.eventStates.types[k] = (byte)kind;
            	gameState.eventStates.refIds[k] = (short)animId;
            	gameState.eventStates.statsCache[k] = null;
            	gameState.eventStates.baseCache[k] = null;
            } else {
                // Caches are nulled and tags set only when the animation actually changes, so
                // repeated calls with the same id cost nothing.
                if (gameState.skillTable.kindIds[slot] != (short)animId) {
                	gameState.eventStates.tags[k] = 1;
                	gameState.skillTable.kindIds[slot] = (short)animId;
                	gameState.eventStates.statsCache[k] = null;
                	gameState.eventStates.baseCache[k] = null;
                }
                
                // forceTarget survives only while the targetId character shows one of the listed
                // animations: the four per-character ids, keyCodesA or keyCodesB. Any other
                // animation drops it.
                if (gameState.forceTarget && (characterId == gameState.targetId) && (animId != gameState.skillTable.offsetsY[characterId]) && (animId != gameState.skillTable.offsetsX[characterId]) && (animId != gameState.skillTable.colors[characterId]) && (animId != gameState.skillTable.lifetimes[characterId]) && (animId != gameState.keyCodesA[0]) && (animId != gameState.keyCodesA[1]) && (animId != gameState.keyCodesA[2]) && (animId != gameState.keyCodesA[3]) 
                		&& (animId != gameState.keyCodesB[0]) && (animId != gameState.keyCodesB[1]) && (animId != gameState.keyCodesB[2]) && (animId != gameState.keyCodesB[3])) {
                	gameState.forceTarget = false;
                }
                
                gameState.updateSlotColor(animId, slot, k);
            }
        }
        // Effects are queued whether or not the unit was found in the party.
        pushStatusEntry(effect, k);
        
        // Only non-party units are followed and recorded. Their kind is stored as 1 or 3, and any
        // delete flag stores level -1.
        if (!found) {
        	gameState.sceneTicker.follow(k);

            Cell unit = new Cell();
            unit.itemId = (short)gameState.cameraY;
            unit.count = (short)k;
            unit.kind = (byte)((kind == 1) ? 1 : 3);
            unit.level = (short)animId;
            if (deleteSource == 1 || deleteAfterPlay == 1) {
            	unit.level = -1;
            }
            unit.locked = false;
            unit.costA = -1;
            unit.costB = -1;
            unit.costC = -1;
            unit.costD = -1;
            registerEvent(unit);
        }
    }

	/**
	 * Free mode is 401, so i is an offset: 0 is 401, 2 is 403.
	 */
	public boolean isGameState(int i) {
		boolean result = (gameState.newlineCodeB == 401 + i) ? true : false;
		return result;
	}

	/**
	 * Each condition block is active when its field is ≥ 0, and every active block must pass; any
	 * failure returns false at once. The result is the value left by the last active block, with
	 * side effects: forIndex, gotoFlag, pendingSlot, pendingChange, maxValues markers and cleared
	 * input. With no active block the result is false.
	 */
	public boolean checkConditions(GameData data) {
		boolean bool = false;
		boolean bool2 = false;

		// requiredState is an offset from 401 (see isGameState).
		if (data.requiredState >= 0) {
			bool = isGameState(data.requiredState);
			if (!bool)
				return false;
		}

		// Area trigger: the leader's box must overlap a rectangle centred at areaX, areaY of size
		// areaW × areaH on map areaMapId, and ownBox[4] must equal areaDir.
		if (data.areaMapId >= 0) {
			int[] ownBox = gameState.eventStates.computeBase(gameState, gameState.eventStates.extra[0]);
			if (ownBox == null) {
				return false;
			}
			int[] is = ownBox;
			
			// A point-sized base box is replaced by the stats box.
			if (is[0] == is[2] && is[1] == is[3]) {
				is = gameState.eventStates.computeStats(gameState, gameState.eventStates.extra[0]);
			}

			// With allowJump, the stats box is shrunk: each side moves in by a quarter of the
			// width and the top moves down by 3/8 of the height. Example: a 32×48 box loses 8 per
			// side and 18 from the top.
			if (gameState.allowJump) {
				is = gameState.eventStates.computeStats(gameState, gameState.eventStates.extra[0]);

				int halfWidth = is[2] - is[0] >> 1;
				int halfHeight = is[3] - is[1] >> 1;

				is[0] += (halfWidth >> 1);
				is[2] -= (halfWidth >> 1);
				is[1] += (halfHeight >> 1) + (halfHeight >> 2);
			}

			if (is == null) {
				return false;
			}

			// Strict comparisons mean edges that only touch do not count.
			if (gameState.cameraY != data.areaMapId || data.areaX + (data.areaW >> 1) <= is[0] || data.areaX - (data.areaW >> 1) >= is[2] 
				|| data.areaY + (data.areaH >> 1) <= is[1] || data.areaY - (data.areaH >> 1) >= is[3] || ownBox[4] != data.areaDir) {
				return false;
			}
			
			bool = true;
		}

		// Every listed prerequisite must be completed (extraData 2).
		if (data.prereqCount >= 0) {
			int i2 = 0;
			for (int i2_6 = 0; i2_6 < data.prereqCount; i2_6++) {
				if (gameState.extraData[data.prereqEvents[i2_6]] == 2) {
					i2++;
				}
			}

			if (i2 != data.prereqCount) {
				return false;
			}
			bool = true;
		}

		// Every listed blocker must never have started (extraData 0).
		if (data.blockCount >= 0) {
			int i2 = 0;
			for (int i2_7 = 0; i2_7 < data.blockCount; i2_7++) {
				if (gameState.extraData[data.blockEvents[i2_7]] == 0) {
					i2++;
				}

				// An event that lists itself here gets gotoFlag, so completeEvent marks it filled
				// and it runs once at most.
				if (data.blockEvents[i2_7] == data.eventId) {
					data.gotoFlag = true;
				}
			}

			if (i2 != data.blockCount) {
				return false;
			}
			bool = true;
		}

		// The event only triggers on map intervalSize.
		if (data.intervalSize >= 0) {
			if (gameState.cameraY != data.intervalSize) {
				return false;
			}
			bool = true;
		}

		// None of the excluded maps may be the current one.
		if (data.excludeCount >= 0) {
			int i2 = 0;
			for (int i3 = 0; i3 < data.excludeCount; i3++) {
				if (gameState.cameraY != data.excludedMaps[i3])
					i2++;
			}

			if (i2 != data.excludeCount) {
				return false;
			}
			bool = true;
		}

		// Every listed skill must be at least its amount.
		if (data.itemCount >= 0) {
			int i2 = 0;
			for (int i3 = 0; i3 < data.itemCount; i3++) {
				short itemId = data.itemIds[i3];

				if (this.gameState.getSkillLevel(itemId) >= data.itemAmounts[i3]) {
					i2++;
				}
			}

			if (i2 != data.itemCount) {
				return false;
			}
			bool = true;
		}

		// Passes only when every listed skill is below its value; one value at or above its
		// threshold fails the block. Example: level 3 against 5 passes, level 5 against 5 fails.
		if (data.varCount >= 0) {
			boolean bool10 = true;

			for (int i2 = 0; i2 < data.varCount; i2++) {
				short v = data.varIds[i2];
				if (this.gameState.getSkillLevel(v) < data.varValues[i2])
					continue;
				bool10 = false;
				break;
			}

			bool = bool10;

			if (!bool) {
				return false;
			}
		}

		// Facing triggers search in front of the leader for a unit of type 1, 2 or 3 with the
		// given refId. The found unit's slot is saved in forIndex for op 1.
		if (data.bestIndex >= 0) {
			int[] found = this.resolveRange(1, data.bestIndex, -1);
			if (found[0] == 0) {
				bool = false;
			} else if (found[0] == 1) {
				bool = true;
				data.forIndex = (short)found[1];
			}
			if (!bool)
				return false;
		} else if (data.queued >= 0) {
			int[] found = this.resolveRange(2, data.queued, -1);
			if (found[0] == 0) {
				bool = false;
			} else if (found[0] == 1) {
				bool = true;
				data.forIndex = (short)found[1];
			}
			if (!bool)
				return false;
		} else if (data.pivot >= 0) {
			int[] found = this.resolveRange(3, data.pivot, -1);
			if (found[0] == 0) {
				bool = false;
			} else if (found[0] == 1) {
				bool = true;
				data.forIndex = (short)found[1];
			}
			if (!bool)
				return false;
		} else if (data.depth >= 0) {
			// A depth trigger matches the party index recorded by searchNearbyTarget, consumes it,
			// and returns true without checking any later block.
			if (data.depth == gameState.pendingSlot) {
				gameState.pendingSlot = -1;
				return true;
			}
			return false;
		}

		// NPC trigger: on map mapId the leader must overlap triggerNpc. The -10 margin shrinks the
		// NPC's box by 5 per side, or grows it by 5 with forceTarget.
		if (data.mapId >= 0) {
			if ((gameState.cameraY != data.mapId) 
					|| (!overlapsWithMargin(gameState.eventStates.extra[0], data.triggerNpc, -10, 1, 1))) {
				// Moving away turns a 253 marker back to 0.
				if (gameState.eventStates.maxValues[data.triggerNpc] == 253) {
					gameState.eventStates.maxValues[data.triggerNpc] = 0;
				}
				return false;
			}

			// While overlapping, an NPC with maxValues ≤ 0 and sizes 2 is marked 253.
			if ((gameState.eventStates.maxValues[data.triggerNpc] <= 0) && (gameState.eventStates.sizes[data.triggerNpc] == 2)) {
				gameState.eventStates.maxValues[data.triggerNpc] = 253;
			}

			// processActionState reads pendingChange to refuse key 18 while standing on an NPC
			// trigger.
			gameState.pendingChange = true;
			bool = true;
		}

		// Key conditions: a held action (iLevel) or a fresh press (stage). Either resets a 253
		// marker to 0.
		if (data.iLevel >= 0) {
			bool = isActionHeld(data.iLevel);
			if (!bool) {
				return false;
			}
			bool2 = true;
			if (gameState.eventStates.maxValues[data.triggerNpc] == 253) {
				gameState.eventStates.maxValues[data.triggerNpc] = 0;
			}
		}

		// Passes the stage value to wasActionPressed, cast to int.
		if (data.stage >= 0) {
			bool = wasActionPressed((int) data.stage);
			if (!bool) {
				return false;
			}
			bool2 = true;
			if (gameState.eventStates.maxValues[data.triggerNpc] == 253) {
				gameState.eventStates.maxValues[data.triggerNpc] = 0;
			}
		}

		// Passing a key condition clears all input so the same key does nothing else this frame.
		if (bool2) {
			input.clearAll();
		}

		return bool;
	}

	/**
	 * Grows extraData to i + 1 when needed, keeping old values and zeroing the rest, then marks
	 * event i as started (1). i must not be negative.
	 */
	public void markVisited(int i) {
		// Growth is exact, one event at a time, so ids should stay small.
		if ((gameState.extraData == null) || (i >= gameState.extraData.length)) {
			int oldLen = 0;
			if (gameState.extraData != null) {
				oldLen = gameState.extraData.length;
			}
			byte[] oldArray = new byte[oldLen];

			for (int i2 = 0; i2 < oldLen; i2++) {
				oldArray[i2] = gameState.extraData[i2];
			}
			gameState.extraData = new byte[i + 1];

			for (int i2 = 0; i2 < oldLen; i2++) {
				gameState.extraData[i2] = oldArray[i2];
			}

			int len = gameState.extraData.length;

			for (int i2 = oldLen; i2 < len; i2++) {
				gameState.extraData[i2] = 0;
			}
		}

		// Overwrites a previous 2, so a re-run event shows as started until it completes again.
		gameState.extraData[i] = 1;

		if (i >= 0 && gameState.eventIndexes[i] < gameState.eventIndexes.length) {
			return;
		}
	}

	/**
	 * Marks event i done (2) and updates eventLinks whose ids refer to it. It then pops the queue
	 * head and resets all five cursors, so it assumes i is the head event. A negative i does
	 * nothing.
	 */
	public void completeEvent(int i) {
		if (i < 0) {
			return;
		}

		// checkConditions' prerequisite and blocker blocks read this value.
		gameState.extraData[i] = 2;

		// dialogPending, set by a map change, is consumed here instead of marking the event
		// filled.
		if (!gameState.dialogPending) {
			if (gameState.eventList[gameState.eventIndexes[i]].gotoFlag) {
				gameState.eventList[gameState.eventIndexes[i]].filled = true;
			}
		} else {
			gameState.dialogPending = false;
		}

		int len = gameState.eventLinks.length;
		for (int i2 = 0; i2 < len; i2++) {
			// Links already at layer 2 are final and skipped.
			if (gameState.eventLinks[i2].layer == 2) {
				continue;
			}

			// groupId, width and index are compared with the event id in turn, and a link matching
			// several ends at the last one. Each match sets the layer (0, 1, 2). On the current
			// map it also copies frameX, frameY or frameW into the anchor unit's maxValues.
			if (gameState.eventLinks[i2].groupId == i) {
				gameState.eventLinks[i2].layer = 0;

				if (gameState.eventLinks[i2].mapId == gameState.cameraY) {
					gameState.eventStates.maxValues[gameState.eventLinks[i2].anchor] = gameState.eventLinks[i2].frameX;
				}
			}

			if (gameState.eventLinks[i2].width == i) {
				gameState.eventLinks[i2].layer = 1;

				if (gameState.eventLinks[i2].mapId == gameState.cameraY) {
					gameState.eventStates.maxValues[gameState.eventLinks[i2].anchor] = gameState.eventLinks[i2].frameY;
				}
			}

			if (gameState.eventLinks[i2].index == i) {
				gameState.eventLinks[i2].layer = 2;

				if (gameState.eventLinks[i2].mapId == gameState.cameraY) {
					gameState.eventStates.maxValues[gameState.eventLinks[i2].anchor] = gameState.eventLinks[i2].frameW;
				}
			}
		}

		// Without a queue, the cursors are left as they are.
		if (gameState.queue == null) {
			return;
		}

		// Only here are the cursors rewound, so every queued event starts reading its data from
		// position 0.
		gameState.queueSize--;
		gameState.queueHead = ((gameState.queueHead + 1) % gameState.queue.length);
		gameState.opIndex = gameState.charPos = gameState.shortPos = gameState.intPos = gameState.strPos = 0;
	}

	/**
	 * Finds the first unit, in draw order, that is shown (ids ≥ 0), has type i and refId i1, and
	 * collides with the leader shifted by (s1, s2, s3). Returns {1, ids value} on a hit and {0,
	 * -1} otherwise. With no orderIds it returns {0, 0}, which callers also read as not found
	 * because they test element 0.
	 */
	public int[] findNearbyBlocker(int i, int i1, short s1, short s2, short s3) {
		boolean flag = false;
		short found = -1;
		short slot;

		if (gameState.orderIds == null) {
			return new int[2];
		}
		
		int size = gameState.orderIds.length;
		for (int j1 = 0; j1 < size; j1++) {
			slot = gameState.orderIds[j1];
			short index = gameState.eventStates.ids[slot];
			// Units without an ids entry are skipped.
			if (index < 0 || (gameState.eventStates.types[slot] != i)
					|| (gameState.eventStates.refIds[slot] != i1))
				continue;
			flag = checkCollision(gameState.eventStates.extra[0], index, s1, s2, s3, false);
			if (!flag)
				continue;
			found = index;
			break;
		}

		int[] result = { 0, -1 };
		if (flag) {
			result[0] = 1;
			result[1] = found;
		}

		return result;
	}
	
	/**
	 * Tests whether unit i, shifted by (s1, s2, s3), overlaps unit i1. Followers never collide:
	 * false when i is an active follower or i1 is any follower. Base boxes are used, falling back
	 * to stats boxes when they are point-sized.
	 */
	public boolean checkCollision(int i, int i1, short s1, short s2, short s3, boolean useHitbox) {
		boolean bool = false;
		if ((i < 0) || (i1 < 0)) {
			return bool;
		}

		// The loop starts at 1, so the leader (extra[0]) is never excluded.
		for (int i2 = 1; i2 < gameState.learnedCount; i2++) {
			if ((gameState.teamFlags[i2] && (gameState.eventStates.extra[i2] == i)) || (gameState.eventStates.extra[i2] == i1)) {
				return bool;
			}
		}
		
		// A unit without a base box never collides.
		int[] first = gameState.eventStates.computeBase(gameState, i);
		if (first == null) {
			return bool;
		}

		int[] second = gameState.eventStates.computeBase(gameState, i1);
		if (second == null) {
			return bool;
		}

		// With allowJump the leader uses a shrunk stats box unless useHitbox asks for the base
		// box. Each side moves in by a quarter of the width and the top drops by about a quarter
		// of the height.
		if (gameState.allowJump) {
			if (i == gameState.eventStates.getLongValue(0)) {
				if (useHitbox) {
					first = gameState.eventStates.computeBase(gameState, i);
					if (first == null) {
						return bool;
					}
				} else {
					first = gameState.eventStates.computeStats(gameState, i);
					if (first == null) {
						return bool;
					}
					int halfWidth = first[2] - first[0] >> 1;
					int halfHeight = first[3] - first[1] >> 1;
					first[0] += (halfWidth >> 1);
					first[2] -= (halfWidth >> 1);
					// Example: height 48 gives halfHeight 24 and 24 >> 2 << 1 = 12. That is less
					// than the 3/8 used by checkConditions and overlapsWithMargin.
					first[1] += halfHeight >> 2 << 1;
				}
			} else if (i1 == gameState.eventStates.getLongValue(0)) {
				if (useHitbox) {
					second = gameState.eventStates.computeBase(gameState, i1);
					if (second == null) {
						return bool;
					}
				} else {
					second = gameState.eventStates.computeStats(gameState, i1);
					if (second == null) {
						return bool;
					}

					int halfWidth = second[2] - second[0] >> 1;
					int halfHeight = second[3] - second[1] >> 1;
					second[0] += (halfWidth >> 1);
					second[2] -= (halfWidth >> 1);
					second[1] += halfHeight >> 2 << 1;
				}
			}
		}

		// Six values are copied from each box before any fallback replaces them.
		int[] is = new int[6];
		int[] other = new int[6];

		for (int i2 = 0; i2 < 6; i2++) {
			is[i2] = first[i2];
			other[i2] = second[i2];
		}

		// A point-sized box is replaced by the stats box.
		if (is[0] == is[2] && is[1] == is[3]) {
			int[] is4 = gameState.eventStates.computeStats(gameState, i);
			if (is4 == null) {
				return bool;
			}

			for (int i2 = 0; i2 < is4.length; i2++) {
				is[i2] = is4[i2];
			}
		}

		if (other[0] == other[2] && other[1] == other[3]) {
			int[] is5 = gameState.eventStates.computeStats(gameState, i1);
			if (is5 == null) {
				return bool;
			}

			for (int i2 = 0; i2 < is5.length; i2++) {
				other[i2] = is5[i2];
			}
		}

		// s3 is added to both z-related entries.
		int[] moved = new int[6];
		moved[0] = (is[0] + s1);
		moved[1] = (is[1] + s2);
		moved[2] = (is[2] + s1);
		moved[3] = (is[3] + s2);
		moved[4] = (is[4] + s3);
		moved[5] = (is[5] + s3);

		if (this.rectanglesIntersect(moved, other) == 1)
			bool = true;
		return bool;
	}

	/**
	 * Tests whether unit i's stats box meets unit i1's stats box grown by half of each margin per
	 * side (i2 in x, i3 in y, i4 in z). A negative margin shrinks the box. Odd margins round down:
	 * a margin of 1 gives 0.
	 */
	public boolean overlapsWithMargin(int i, int i1, int i2, int i3, int i4) {
		if ((i < 0) || (i1 < 0)) {
			return false;
		}

		// forceTarget widens the x margin by 20. Example: -10 becomes 10, so the box grows by 5
		// per side instead of shrinking by 5.
		if (gameState.forceTarget) {
			i2 += 20;
		}

		short s1 = (short) i2;
		short s2 = (short) i3;
		short s3 = (short) i4;
		int[] is = gameState.eventStates.computeStats(gameState, i);

		if (is == null) {
			return false;
		}

		// The leader's box is shrunk the same way as in checkConditions when both forceTarget and
		// allowJump hold.
		if ((i == gameState.eventStates.extra[0]) && (gameState.forceTarget)
                 && (gameState.allowJump)) {
			is = gameState.eventStates.computeStats(gameState, gameState.eventStates.extra[0]);
			int halfWidth = is[2] - is[0] >> 1;
			int halfHeight = is[3] - is[1] >> 1;

			is[0] += (halfWidth >> 1);
			is[2] -= (halfWidth >> 1);
			is[1] += (halfHeight >> 1) + (halfHeight >> 2);
		}

		int[] targetBox = gameState.eventStates.computeStats(gameState, i1);
		if (targetBox == null) {
			return false;
		}

		int[] is2 = new int[6];
		int[] is3 = new int[6];

		for (int j = 0; j < 6; j++) {
			is2[j] = is[j];
			is3[j] = targetBox[j];
		}

		if (is2[0] == is2[2] && is2[1] == is2[3]) {
			int[] is4 = gameState.eventStates.computeStats(gameState, i);
			if (is4 == null) {
				return false;
			}

			for (int j = 0; j < is4.length; j++) {
				is2[j] = is4[j];
			}
		}

		if (is3[0] == is3[2] && is3[1] == is3[3]) {
			int[] is5 = gameState.eventStates.computeStats(gameState, i1);
			if (is5 == null) {
				return false;
			}

			for (int j = 0; j < is5.length; j++) {
				is3[j] = is5[j];
			}
		}

		// Each margin is halved once and applied to both sides.
		short halfX = (short) (s1 >> 1);
		short halfY = (short) (s2 >> 1);
		short halfZ = (short) (s3 >> 1);

		int[] grown = new int[6];
		grown[0] = (is3[0] - halfX);
		grown[1] = (is3[1] - halfY);
		grown[2] = (is3[2] + halfX);
		grown[3] = (is3[3] + halfY);
		grown[4] = (is3[4] - halfZ);
		grown[5] = (is3[5] + halfZ);

		if (rectanglesIntersect(is2, grown) == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Returns 1 when the x and y ranges overlap strictly and the z spans [start, start + length)
	 * intersect, using entries 4 and 5. Example: x ranges 0..10 and 10..20 only touch and give 0.
	 */
	public int rectanglesIntersect(int[] is, int[] is2) {
		if ((is[2] > is2[0]) && (is[0] < is2[2]) 
				&& (is[3] > is2[1]) && (is[1] < is2[3]) 
				&& (is[4] < is2[4] + is2[5]) && (is[4] + is[5] > is2[4])) {
			return 1;
		}
		return 0;
	}

	/**
	 * Checks whether the action's key is held. Actions 2, 4, 5, 6 and 8 also accept keys 14, 16,
	 * 18, 17 and 15. actionResult 2 blocks every action, and success sets it to 1.
	 */
	public boolean isActionHeld(int i) {
		if (gameState.actionResult == 2) {
        	return false;
        }
		
		switch (i) {
        case 0: {
        	if (this.input.isKeyDown((byte) 0)) {
        		gameState.actionResult = 1; 
				return true;
			}
        	break;
        }
        case 1: {
        	if (this.input.isKeyDown((byte) 1)) {
        		gameState.actionResult = 1; 
				return true;
			}
        	break;
        }
        // Keys 14 to 17 are also the walking keys in processActionState, so an event keyed to
        // action 2, 4, 6 or 8 can trigger while walking.
        case 2: {
        	if (this.input.isKeyDown((byte) 2) || this.input.isKeyDown((byte) 14)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 3: {
        	if (this.input.isKeyDown((byte) 3)) {
        		gameState.actionResult = 1; 
				return true;
			}
        	break;
        }
        case 4: {
        	if (this.input.isKeyDown((byte) 4) || this.input.isKeyDown((byte) 16)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 5: {
        	if (this.input.isKeyDown((byte) 5) || this.input.isKeyDown((byte) 18)) {
        		gameState.actionResult = 1; 
				return true;
        	}
        	break;
        }
        case 6: {
        	if (this.input.isKeyDown((byte) 6) || this.input.isKeyDown((byte) 17)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 7: {
        	if (this.input.isKeyDown((byte) 7)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 8: {
        	if (this.input.isKeyDown((byte) 8) || this.input.isKeyDown((byte) 15)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 9: {
        	if (this.input.isKeyDown((byte) 9)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 10: {
        	if (this.input.isKeyDown((byte) 10)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 11: {
        	if (this.input.isKeyDown((byte) 11)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 12: {
        	if (this.input.isKeyDown((byte) 12)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 13: {
        	if (this.input.isKeyDown((byte) 13)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
		}
		
		return false;
	}
	
	/**
	 * Same as isActionHeld but for fresh presses. Actions 9 and 11 swap roles on platform 4: there
	 * 9 runs tryStartBattle and 11 reports success; elsewhere 11 runs it and 9 reports success.
	 */
	public boolean wasActionPressed(int i) {
		if (gameState.actionResult == 2) {
			return false;
		}
		switch (i) {
        case 0: {
        	if (this.input.isKeyPressed((byte) 0)) {
        		gameState.actionResult = 1; 
				return true;
			}
        	break;
        }
        case 1: {
        	if (this.input.isKeyPressed((byte) 1)) {
        		gameState.actionResult = 1; 
				return true;
			}
        	break;
        }
        case 2: {
        	if (this.input.isKeyPressed((byte) 2) || this.input.isKeyPressed((byte) 14)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 3: {
        	if (this.input.isKeyPressed((byte) 3)) {
        		gameState.actionResult = 1; 
				return true;
			}
        	break;
        }
        case 4: {
        	if (this.input.isKeyPressed((byte) 4) || this.input.isKeyPressed((byte) 16)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 5: {
        	if (this.input.isKeyPressed((byte) 5) || this.input.isKeyPressed((byte) 18)) {
        		gameState.actionResult = 1; 
				return true;
        	}
        	break;
        }
        case 6: {
        	if (this.input.isKeyPressed((byte) 6) || this.input.isKeyPressed((byte) 17)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 7: {
        	if (this.input.isKeyPressed((byte) 7)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 8: {
        	if (this.input.isKeyPressed((byte) 8) || this.input.isKeyPressed((byte) 15)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        // On platform 4 the result is whatever tryStartBattle returns, which can be false even
        // though the key was pressed.
        case 9: {
        	if (this.input.isKeyPressed((byte) 9)) {
        		if (gameState.platform == 4) {
        			return tryStartBattle();
        		}
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 10: {
        	if (this.input.isKeyPressed((byte) 10)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 11: {
        	if (this.input.isKeyPressed((byte) 11)) {
        		if (gameState.platform != 4) {
        			return tryStartBattle();
        		}
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 12: {
        	if (this.input.isKeyPressed((byte) 12)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
        case 13: {
        	if (this.input.isKeyPressed((byte) 13)) {
        		gameState.actionResult = 1;
				return true;
			}
        	break;
        }
		}
		
		return false;
	}
    
    /**
     * Without the required item, state becomes 8 and the method returns true. Otherwise it probes
     * a small area at the foot of the leader. Any shown, not-alive unit overlapping the probe
     * makes actionResult 0 and the result false. A clear probe sets state 6 and returns true.
     */
    public boolean tryStartBattle() {
        gameState.actionResult = 1;
        // A level of 0 or less counts as not owning the item.
        if (gameState.getSkillLevel(gameState.requiredItem.id) <= 0) {
        	gameState.state = 8;
        } else {
        	boolean isOverlap = false;

        	int[] ownBox = gameState.eventStates.computeBase(gameState, gameState.eventStates.extra[0]);
        	if (ownBox == null) {
        		return false;
        	}

        	int[] area = new int[6];
        	int[] bounds = gameState.eventStates.computeStats(gameState, gameState.eventStates.extra[0]);
        	
        	if (bounds == null) {
        		return false;
        	}

        	// The probe spans the middle third of the stats box and its bottom quarter. Example:
        	// stats box 0..30 × 0..48 gives x 10..20, y 36..48.
        	int areaWidth = (bounds[2] - bounds[0]) / 3;
        	int areaHeight = (bounds[3] - bounds[1]) >> 2;
        	if (gameState.compactMode) {
        		areaWidth = 18;
        		areaHeight = 8;
        	}
        	area[0] = (short) (bounds[0] + areaWidth);
        	area[1] = (short) (bounds[3] - areaHeight);
        	area[2] = (short) (bounds[2] - areaWidth);
        	area[3] = (short) bounds[3];
        	area[4] = (short) ownBox[4];
        	area[5] = (short) ownBox[5];
        	// In compactMode the probe is a fixed 18×8 box at (23, 39) from the stats box's
        	// top-left.
        	if (gameState.compactMode) {
        		area[0] = (short) (bounds[0] + 23);
        		area[1] = (short) (bounds[1] + 39);
        		area[2] = (short) (area[0] + areaWidth);
        		area[3] = (short) (area[1] + areaHeight);
        	}

        	if (gameState.orderIds != null) {
        		int count = gameState.orderIds.length;
        		for (int j = 0; j < count; ++j) {
        			short slot1 = gameState.orderIds[j];
        			// Units with no ids entry, or flagged alive, are skipped.
        			if (gameState.eventStates.ids[slot1] < 0 || gameState.eventStates.alive[slot1]) {
        				continue;
        			}
        			int[] other = gameState.eventStates.computeBase(gameState, gameState.eventStates.ids[slot1]);
        			if (other == null) {
        				return false;
        			}
        			// Needs strict overlap in x and y and positive depth on the other unit.
        			if (!(other[0] < area[2]) || !(other[1] < area[3]) || !(other[2] > area[0]) || !(other[3] > area[1]) || !(other[5] > 0) || other[4] + other[5] <= 0) {
        				continue;
        			}
        			isOverlap = true;
        			break;
        		}
        	}

        	// state 6 or 8 is also the walking step length used by processActionState.
        	if (!isOverlap) {
        		gameState.state = 6;
        	} else {
        		gameState.actionResult = 0;
        	}
        }
        return gameState.actionResult == 1;
    }
	
	/**
	 * Runs after the leader moves relatively; other slots are ignored. With forceTarget all
	 * followers snap onto the leader. Otherwise the step lengths feed hitCounters and, for steps
	 * of 5 or more, the trail: the leader's step is recorded, and each active follower moves to
	 * the oldest step kept for the unit ahead, then records its own.
	 */
	public void moveAndClampHero(int counter, int dirX, int dirY, int dirZ) {
		if (gameState.eventStates.extra[0] == counter) {
			if (gameState.forceTarget) {
				short leader = gameState.eventStates.extra[0];
				applyStoredPath(leader, gameState.eventStates.atkValues[leader], gameState.eventStates.defValues[leader], gameState.eventStates.rangeValues[leader]);
			} else {
				// Only one axis is counted. processPoisonDamage resets a counter after it passes
				// 60.
				if (dirX != 0) {
					gameState.hitCounters[0] += Math.abs(dirX);
				} else if (dirY != 0) {
					gameState.hitCounters[0] += Math.abs(dirY);
				}
				// The trail has one row per follower pair: playerSlots - 1 rows of historyDepth
				// entries of {used, x, y, z, facing}.
				if (gameState.slotHistory == null) {
					gameState.slotHistory = new short[gameState.battleState.playerSlots - 1][gameState.historyDepth][5];
				}
				// Steps shorter than 5 leave the trail alone and also skip processPoisonDamage,
				// which only runs at the end. Walking steps of 6 or 8 (gameState.state) pass.
				if (((dirX != 0) && (Math.abs(dirX) < 5)) || ((dirY != 0) && (Math.abs(dirY) < 5))) {
					return;
				}

				// With only the leader in the party there is nothing to record.
				if (gameState.learnedCount > 1) {
					recordPathStep(0, counter);

					// Followers are visited in party order, and an inactive one is skipped without
					// stopping the rest.
					for (int i3 = 1; i3 < gameState.learnedCount; i3++) {
						if (!gameState.teamFlags[i3]) {
							continue;
						}
						int teamSlot2 = gameState.learnedIds[i3];
						short pos1 = gameState.eventStates.extra[(i3 - 1)];
						short pos2 = gameState.eventStates.extra[i3];

						// Manhattan distance to the unit ahead. Under 24 this follower and every
						// later one stay put this step.
						int distance = Math.abs(gameState.eventStates.atkValues[pos1] - gameState.eventStates.atkValues[pos2]) + Math.abs(gameState.eventStates.defValues[pos1] - gameState.eventStates.defValues[pos2]);

						if (distance < 24) {
							break;
						}

						if (dirX != 0) {
							gameState.hitCounters[i3] += Math.abs(dirX);
						} else if (dirY != 0) {
							gameState.hitCounters[i3] += Math.abs(dirY);
						}

						// Finds the first used entry in the row for the unit ahead, which is its
						// oldest kept step.
						int step = 0;
						while (gameState.slotHistory[(i3 - 1)][step][0] == 0) {
							if (step < gameState.slotHistory[(i3 - 1)].length) {
								step++;
							}
						}

						// An entry at (0, 0) ends the update for this and every later follower.
						if ((gameState.slotHistory[(i3 - 1)][step][1] == 0) && (gameState.slotHistory[(i3 - 1)][step][2] == 0)) {
							return;
						}

						// The follower jumps to the recorded position and facing; the facing then
						// picks its walking animation from the four per-direction skill-table
						// columns.
						gameState.eventStates.atkValues[pos2] = gameState.slotHistory[(i3 - 1)][step][1];
						gameState.eventStates.defValues[pos2] = gameState.slotHistory[(i3 - 1)][step][2];
						gameState.eventStates.rangeValues[pos2] = gameState.slotHistory[(i3 - 1)][step][3];
						gameState.eventStates.ranks[pos2] = (byte) gameState.slotHistory[(i3 - 1)][step][4];

						if (gameState.eventStates.ranks[pos2] == 2) {
							setCharacterState(0, 0, teamSlot2, 3, gameState.skillTable.attackPowers[teamSlot2], (byte) 0);
						} else if (gameState.eventStates.ranks[pos2] == 4) {
							setCharacterState(0, 0, teamSlot2, 3, gameState.skillTable.costsA[teamSlot2], (byte) 0);
						} else if (gameState.eventStates.ranks[pos2] == 6) {
							setCharacterState(0, 0, teamSlot2, 3, gameState.skillTable.frames[teamSlot2], (byte) 0);
						} else if (gameState.eventStates.ranks[pos2] == 8) {
							setCharacterState(0, 0, teamSlot2, 3, gameState.skillTable.defenses[teamSlot2], (byte) 0);
						}

						// The follower's own step goes into its row, which feeds the next
						// follower.
						recordPathStep(i3, pos2);
					}
				}
			}

			// Poison ticks only come from leader moves that reach this point.
			processPoisonDamage();
		}
	}
	
	/**
	 * When i is the leader, every active follower moves to (i1, i2, i3) and takes the facing of
	 * the one before it. The loop runs in party order, so all of them end with the leader's
	 * facing.
	 */
	public void applyStoredPath(int i, int i1, int i2, int i3) {
		if (gameState.eventStates.extra[0] == i) {
			if (gameState.slotHistory == null) {
				gameState.slotHistory = new short[gameState.battleState.playerSlots - 1][gameState.historyDepth][5];
			}
			if (gameState.learnedCount > 1) {
				for (int i6 = 1; i6 < gameState.learnedCount; i6++) {
					if (!gameState.teamFlags[i6]) {
						continue;
					}

					short previous = gameState.eventStates.extra[(i6 - 1)];
					short member = gameState.eventStates.extra[i6];
					// Copying from the previous unit works because that unit was updated earlier
					// in the same loop.
					gameState.eventStates.ranks[member] = gameState.eventStates.ranks[previous];
                    gameState.eventStates.atkValues[member] = (short) i1;
                    gameState.eventStates.defValues[member] = (short) i2;
                    gameState.eventStates.rangeValues[member] = (short) i3;
				}
			}
		}
	}
	
	/**
	 * Appends unit i1's current position and facing to trail row i. The last party index has no
	 * row and is ignored. A step that reverses the last stored facing (2 and 8, 4 and 6) erases
	 * that entry instead of adding one.
	 */
	public void recordPathStep(int i, int i1) {
		if (i == gameState.battleState.playerSlots - 1) {
			return;
		}

		if (gameState.slotHistory == null) {
			gameState.slotHistory = new short[gameState.battleState.playerSlots - 1][gameState.historyDepth][5];
		}

		// b becomes the first unused entry, or the last index when none is free.
		int b = gameState.historyDepth - 1;
		for (int i3 = 0; i3 < gameState.slotHistory[i].length; i3++) {
			if (gameState.slotHistory[i][i3][0] == 0) {
				b = i3;
				break;
			}
		}
		
		// i4 is the index at which the entry is written or cleared.
		int i4 = b;
		// Not full: write at b, or cancel the entry before it. When the only free entry is the
		// last one, b equals the last index and the full-row branch below handles it.
		if (b != gameState.historyDepth - 1) {
			// a step straight back cancels the previous one
			if ((b != 0)
					&& (((gameState.slotHistory[i][(i4 - 1)][4] == 2) && (gameState.eventStates.ranks[i1] == 8)) 
					|| ((gameState.slotHistory[i][(i4 - 1)][4] == 8) && (gameState.eventStates.ranks[i1] == 2)) 
					|| ((gameState.slotHistory[i][(i4 - 1)][4] == 6) && (gameState.eventStates.ranks[i1] == 4)) 
					|| ((gameState.slotHistory[i][(i4 - 1)][4] == 4) && (gameState.eventStates.ranks[i1] == 6)))) {
				// Clears every field of the cancelled entry so its used flag reads 0.
				gameState.slotHistory[i][(i4 - 1)][0] = 0;
                gameState.slotHistory[i][(i4 - 1)][1] = 0;
                gameState.slotHistory[i][(i4 - 1)][2] = 0;
                gameState.slotHistory[i][(i4 - 1)][3] = 0;
                gameState.slotHistory[i][(i4 - 1)][4] = 0;
			} else {
				// Records the unit's position and its facing from ranks.
				gameState.slotHistory[i][i4][0] = 1;
				gameState.slotHistory[i][i4][1] = gameState.eventStates.atkValues[i1];
				gameState.slotHistory[i][i4][2] = gameState.eventStates.defValues[i1];
				gameState.slotHistory[i][i4][3] = gameState.eventStates.rangeValues[i1];
				gameState.slotHistory[i][i4][4] = gameState.eventStates.ranks[i1];
			}
		} else if (((gameState.slotHistory[i][i4][4] == 2) && (gameState.eventStates.ranks[i1] == 8)) 
				|| ((gameState.slotHistory[i][i4][4] == 8) && (gameState.eventStates.ranks[i1] == 2)) 
				|| ((gameState.slotHistory[i][i4][4] == 6) && (gameState.eventStates.ranks[i1] == 4)) 
				|| ((gameState.slotHistory[i][i4][4] == 4) && (gameState.eventStates.ranks[i1] == 6))) {
			// Full row: a reversal clears the newest entry.
			gameState.slotHistory[i][i4][0] = 0;
            gameState.slotHistory[i][i4][1] = 0;
            gameState.slotHistory[i][i4][2] = 0;
            gameState.slotHistory[i][i4][3] = 0;
            gameState.slotHistory[i][i4][4] = 0;
		} else {
			// Otherwise the row shifts left by one, dropping the oldest entry, and the new step
			// goes last. The row thus always holds the most recent historyDepth steps.
			gameState.slotHistory[i][0][0] = 0;
	        gameState.slotHistory[i][0][1] = 0;
	        gameState.slotHistory[i][0][2] = 0;
	        gameState.slotHistory[i][0][3] = 0;
	        gameState.slotHistory[i][0][4] = 0;
			for (int i3 = 1; i3 < gameState.slotHistory[i].length; i3++) {
				gameState.slotHistory[i][(i3 - 1)][0] = 1;
				gameState.slotHistory[i][(i3 - 1)][1] = gameState.slotHistory[i][i3][1];
				gameState.slotHistory[i][(i3 - 1)][2] = gameState.slotHistory[i][i3][2];
				gameState.slotHistory[i][(i3 - 1)][3] = gameState.slotHistory[i][i3][3];
				gameState.slotHistory[i][(i3 - 1)][4] = gameState.slotHistory[i][i3][4];
			}
			gameState.slotHistory[i][i4][0] = 1;
			gameState.slotHistory[i][i4][1] = gameState.eventStates.atkValues[i1];
			gameState.slotHistory[i][i4][2] = gameState.eventStates.defValues[i1];
			gameState.slotHistory[i][i4][3] = gameState.eventStates.rangeValues[i1];
			gameState.slotHistory[i][i4][4] = gameState.eventStates.ranks[i1];
		}
	}

	/**
	 * Handles player keys in free mode (401) once idleTicks > 3. Keys 14 to 17 turn and walk the
	 * leader by gameState.state pixels (6 or 8) through runMoveCommand. Key 18 looks ahead for
	 * party triggers. Key 0 toggles forceTarget.
	 */
	public void processActionState() {
		switch (gameState.newlineCodeB) {
        case 401:
            // The same idle threshold used by tick() for keys 12 and 13.
            if (gameState.idleTicks <= 3) {
                return;
            }
            if (gameState.learnedIds == null) {
                return;
            }

            // Animations are chosen by the lead character id, learnedIds[0], while positions come
            // from the leader's slot, extra[0].
            int slot = gameState.learnedIds[0];
            byte facing = gameState.eventStates.ranks[gameState.eventStates.extra[0]];
            short leader = gameState.eventStates.extra[0];
            boolean doMove = true;
            short equippedAnim = gameState.skillTable.kindIds[slot];
            short posX = gameState.eventStates.atkValues[leader];
            short posY = gameState.eventStates.defValues[leader];
            short posZ = gameState.eventStates.rangeValues[leader];

            // Releasing every walking key resets all hit counters, so poison damage only
            // accumulates during continuous walking.
            if (!input.isKeyDown((byte) 14) && !input.isKeyDown((byte) 15) && !input.isKeyDown((byte) 16)
                    && !input.isKeyDown((byte) 17)) {
            	gameState.fillIntArray(gameState.hitCounters, 0);
            }
            
            // Key 14 walks with dirY -1 (facing 2). Keys 15, 16 and 17 mirror it for dirY +1 (8),
            // dirX -1 (4) and dirX +1 (6).
            if (input.isKeyDown((byte) 14)) {
                if (gameState.forceTarget) {
                	// centerUnit/uncenterUnit around the animation change keep the unit's
                	// horizontal centre and bottom edge in place while its size changes.
                	centerUnit(leader);
                    setCharacterState(0, 0, -1, 3, gameState.skillTable.offsetsX[slot], (byte) 0);
                    uncenterUnit(leader);
                    // Turning across, from facing 4/6 to a vertical key, tests the new shape for
                    // overlaps. If findReachableTarget cannot clear them, the old position and
                    // animation come back and the step is skipped.
                    if ((facing == 4) || (facing == 6)) {
                        if (findReachableTarget((byte) 2)) {
                            doMove = false;
                            gameState.eventStates.atkValues[leader] = posX;
                            gameState.eventStates.defValues[leader] = posY;
                            gameState.eventStates.rangeValues[leader] = posZ;
                            setCharacterState(0, 0, -1, 3, equippedAnim, (byte) 0);
                        } else {
                            searchNearbyTarget(facing);
                        }
                    }
                } else {
                    setCharacterState(0, 0, -1, 3, gameState.skillTable.attackPowers[slot], (byte) 0);
                }
                // A relative step through runMoveCommand mode 0 with anchor -2, so map-edge
                // clamping and collision apply.
                if (doMove) {
                    runMoveCommand(0, -1, 0, -2, 0, 0, 0, -1, 0, 0, gameState.state, 0, (byte)1);
                }

                // The look-ahead runs on the first press, or on every frame while isEventRunning
                // is set.
                if (gameState.isEventRunning || input.isKeyPressed((byte) 14)) {
                    searchNearbyTarget(-1);
                }
            } else if (input.isKeyDown((byte) 15)) {
                if (gameState.forceTarget) {
                	centerUnit(leader);
                    setCharacterState(0, 0, -1, 3, gameState.skillTable.offsetsY[slot], (byte) 0);
                    uncenterUnit(leader);
                    if ((facing == 4) || (facing == 6)) {
                        if (findReachableTarget((byte) 8)) {
                            doMove = false;
                            gameState.eventStates.atkValues[leader] = posX;
                            gameState.eventStates.defValues[leader] = posY;
                            gameState.eventStates.rangeValues[leader] = posZ;
                            setCharacterState(0, 0, -1, 3, equippedAnim, (byte) 0);
                        } else {
                            searchNearbyTarget(facing);
                        }
                    }
                } else {
                    setCharacterState(0, 0, -1, 3, gameState.skillTable.defenses[slot], (byte) 0);
                }
                if (doMove) {
                    runMoveCommand(0, -1, 0, -2, 0, 0, 0, 1, 0, 0, gameState.state, 0, (byte)1);
                }

                if (gameState.isEventRunning || input.isKeyPressed((byte) 15)) {
                    searchNearbyTarget(-1);
                }
            } else if (input.isKeyDown((byte) 16)) {
                if (gameState.forceTarget) {
                	centerUnit(leader);
                    setCharacterState(0, 0, -1, 3, gameState.skillTable.colors[slot], (byte) 0);
                    uncenterUnit(leader);
                    if ((facing == 2) || (facing == 8)) {
                        if (findReachableTarget((byte) 4)) {
                            doMove = false;
                            gameState.eventStates.atkValues[leader] = posX;
                            gameState.eventStates.defValues[leader] = posY;
                            gameState.eventStates.rangeValues[leader] = posZ;
                            setCharacterState(0, 0, -1, 3, equippedAnim, (byte) 0);
                        } else {
                            searchNearbyTarget(facing);
                        }
                    }
                } else {
                    setCharacterState(0, 0, -1, 3, gameState.skillTable.costsA[slot], (byte) 0);
                }
                if (doMove) {
                    runMoveCommand(0, -1, 0, -2, 0, 0, -1, 0, 0, gameState.state, 0, 0, (byte)1);
                }

                if (gameState.isEventRunning || input.isKeyPressed((byte) 16)) {
                    searchNearbyTarget(-1);
                }
            } else if (input.isKeyDown((byte) 17)) {
                if (gameState.forceTarget) {
                	centerUnit(leader);
                    setCharacterState(0, 0, -1, 3, gameState.skillTable.lifetimes[slot], (byte) 0);
                    uncenterUnit(leader);
                    if ((facing == 2) || (facing == 8)) {
                        if (findReachableTarget((byte) 6)) {
                            doMove = false;
                            gameState.eventStates.atkValues[leader] = posX;
                            gameState.eventStates.defValues[leader] = posY;
                            gameState.eventStates.rangeValues[leader] = posZ;
                            setCharacterState(0, 0, -1, 3, equippedAnim, (byte) 0);
                        } else {
                            searchNearbyTarget(facing);
                        }
                    }
                } else {
                    setCharacterState(0, 0, -1, 3, gameState.skillTable.frames[slot], (byte) 0);
                }
                if (doMove) {
                    runMoveCommand(0, -1, 0, -2, 0, 0, 1, 0, 0, gameState.state, 0, 0, (byte)1);
                }

                if (gameState.isEventRunning || input.isKeyPressed((byte) 17)) {
                    searchNearbyTarget(-1);
                }
            } else if (input.isKeyPressed((byte) 18)) {
            	searchNearbyTarget(-1);
                // pendingChange is set by checkConditions for the NPC trigger the leader stands
                // on.
                if (gameState.forceTarget && (!gameState.pendingChange)) {
                	gameState.allowJump = true;
                    switch (facing) {
                        case 2:
                            setCharacterState(0, 0, -1, 3, gameState.keyCodesA[0], (byte) 0);
                            gameState.allowJump = true;
                            break;
                        case 4:
                            setCharacterState(0, 0, -1, 3, gameState.keyCodesA[1], (byte) 0);
                            gameState.allowJump = true;
                            break;
                        case 6:
                            setCharacterState(0, 0, -1, 3, gameState.keyCodesA[2], (byte) 0);
                            gameState.allowJump = true;
                            break;
                        case 8:
                            setCharacterState(0, 0, -1, 3, gameState.keyCodesA[3], (byte) 0);
                            gameState.allowJump = true;
                            break;
                    }
                }
            } else if (input.isKeyPressed((byte) 0)) {
                // The toggle needs a positive level in an item looked up by a fixed name.
                if (gameState.getSkillLevel(gameState.findItemId("汗血宝马")) <= 0) {
                    return;
                }
                // The toggle only works while the lead character is targetId.
                if (gameState.learnedIds[gameState.noSelection] != gameState.targetId) {
                    return;
                }
                
                // loadHorseAnims runs before either animation set is chosen.
                gameState.loadHorseAnims();
                boolean wasMounted = gameState.forceTarget;
                centerUnit(leader);
                // centerUnit here pairs with an uncenterUnit in each branch below.
                gameState.forceTarget = !gameState.forceTarget;

                // Turning on uses the keyCodesB animation for the facing. If the new shape
                // overlaps anything, a dialog is shown and the animation, flag and position are
                // all restored.
                if (gameState.forceTarget) {
                    switch (facing) {
                        case 2:
                            setCharacterState(0, 0, -1, 3, gameState.keyCodesB[0], (byte) 0);
                            break;
                        case 4:
                            setCharacterState(0, 0, -1, 3, gameState.keyCodesB[1], (byte) 0);
                            break;
                        case 6:
                            setCharacterState(0, 0, -1, 3, gameState.keyCodesB[2], (byte) 0);
                            break;
                        case 8:
                            setCharacterState(0, 0, -1, 3, gameState.keyCodesB[3], (byte) 0);
                            break;
                    }
                    uncenterUnit(leader);
                    // -1 only asks whether anything overlaps and moves nothing.
                    if (findReachableTarget((byte) -1)) {
                        showDialog("请在空旷处上马！");
                        setCharacterState(0, 0, -1, 3, equippedAnim, (byte) 0);
                        gameState.forceTarget = wasMounted;
                        gameState.eventStates.atkValues[leader] = posX;
                        gameState.eventStates.defValues[leader] = posY;
                        gameState.eventStates.rangeValues[leader] = posZ;
                    } else {
                        // Followers get animation 252 once the switch succeeds.
                        for (int i = 1; i < gameState.learnedCount; ++i) {
                            int member = gameState.learnedIds[i];
                            setCharacterState(0, 0, member, 3, 252, (byte) 0);
                        }
                        gameState.sceneTicker.follow(leader);
                    }
                } else {
                    // Turning off gives every party member the per-facing animation from
                    // spriteIds, buffIds, debuffIds or skillIds.
                    switch (facing) {
                        case 2:
                            for (int i = 0; i < gameState.learnedCount; i++) {
                                setCharacterState(0, 0, gameState.learnedIds[i], 3, gameState.skillTable.spriteIds[gameState.learnedIds[i]], (byte) 0);
                            }
                            break;
                        case 4:
                            for (int i = 0; i < gameState.learnedCount; i++) {
                                setCharacterState(0, 0, gameState.learnedIds[i], 3, gameState.skillTable.buffIds[gameState.learnedIds[i]], (byte) 0);
                            }
                            break;
                        case 6:
                            for (int i = 0; i < gameState.learnedCount; i++) {
                                setCharacterState(0, 0, gameState.learnedIds[i], 3, gameState.skillTable.debuffIds[gameState.learnedIds[i]], (byte) 0);
                            }
                            break;
                        case 8:
                            for (int i = 0; i < gameState.learnedCount; i++) {
                                setCharacterState(0, 0, gameState.learnedIds[i], 3, gameState.skillTable.skillIds[gameState.learnedIds[i]], (byte) 0);
                            }
                            break;
                    }
                    
                    uncenterUnit(leader);
                    findReachableTarget(facing);
                    // The trail is dropped and followers are stacked on the leader, so trailing
                    // restarts from one point.
                    gameState.slotHistory = (short[][][]) null;
                    short first = gameState.eventStates.extra[0];
                    for (int i = 1; i < gameState.learnedCount; ++i) {
                        short member = gameState.eventStates.extra[i];
                        gameState.eventStates.atkValues[member] = gameState.eventStates.atkValues[first];
                        gameState.eventStates.defValues[member] = gameState.eventStates.defValues[first];
                        gameState.eventStates.rangeValues[member] = gameState.eventStates.rangeValues[first];
                        gameState.eventStates.ranks[member] = gameState.eventStates.ranks[first];
                    }
                    gameState.sceneTicker.follow(leader);
                }
                // Steps become 8 with forceTarget and 6 without.
                if (!gameState.forceTarget) {
                    gameState.state = 6;
                } else {
                    gameState.state = 8;
                }
            }
            break;
        default:
            break;
        }
    }
	
	/**
	 * Moves the stored point to the stats box's horizontal centre and bottom edge. uncenterUnit
	 * undoes it with the possibly different new size. Example: 32×48 → 48×40 nets x -8, y +8,
	 * keeping centre x and bottom fixed.
	 */
	public void centerUnit(int i) {
		int[] is = gameState.eventStates.computeStats(gameState, i);
		gameState.eventStates.atkValues[i] += is[2] - is[0] >> 1;
		gameState.eventStates.defValues[i] += is[3] - is[1];
	}
	
	/**
	 * Inverse of centerUnit, using the current stats box.
	 */
	public void uncenterUnit(int i) {
		int[] is = gameState.eventStates.computeStats(gameState, i);
		gameState.eventStates.atkValues[i] -= is[2] - is[0] >> 1;
		gameState.eventStates.defValues[i] -= is[3] - is[1];
	}

	/**
	 * Checks whether the leader overlaps any unit that is neither a party character nor the guard.
	 * b -1 only reports an overlap. Other values try to push the leader clear, along the facing
	 * axis first and the cross axis on a repeat. It returns true when it gives up and false when
	 * no overlap remains. With battleLocked it always returns false.
	 */
	public boolean findReachableTarget(byte b) {
        if (gameState.battleLocked) {
            return false;
        }
        // Remembers up to four blockers. Meeting a remembered one again counts as a repeat, and a
        // second repeat gives up.
        short[] visited = new short[4];
        gameState.fillShortArray(visited, (short) -1);
        byte repeats = 0;
        // Each pass rescans from the leader's current place after a push.
        while (true) {
            short leader = gameState.eventStates.extra[0];
            boolean found = false;
            int size = gameState.orderIds.length;
            int position;
            // Finds the leader's place in the draw order.
            for (position = 0; position < size && leader != gameState.orderIds[position]; position++) {
            }
            int before = position - 1;
            int after = position + 1;
            int side = 0;
            if (position == -1) {
                continue;
            }

            // search outwards from the leader's place, alternating sides
            while (!found) {
            	// Neighbours are checked alternating sides, after first; the first overlap found
            	// is handled.
            	side = (side == 0) ? 1 : 0;
            	if (before < 0) {
            		side = 1;
            	} else if (after >= size) {
            		side = 0;
            	}

            	int index;
            	if (side == 0) {
            		index = before;
            		before--;
            	} else {
            		index = after;
            		after++;
            	}
            	if ((index < 0) || (index >= size)) {
            		return false;
            	}

            	short other = gameState.orderIds[index];
            	// Negative entries are skipped.
            	if (other < 0) {
            		continue; // an empty place in the draw order
            	}

            	boolean isPartyMember = false;
            	// Party characters never count as blockers.
            	for (int partyIdx = 0; partyIdx < gameState.partyIds.length; partyIdx++) {
            		if (gameState.eventStates.refIds[other] == gameState.partyIds[partyIdx]) {
            			isPartyMember = true;
            			break;
            		}
            	}

            	if ((!isPartyMember) && (gameState.eventStates.refIds[other] != gameState.guardId)) {
            		found = checkCollision(leader, other, (short) 0, (short) 0, (short) 0, false);
            	} else {
            		found = false;
            	}

            	if (found) {
            		int[] own = gameState.eventStates.computeBase(gameState, leader);
            		int[] blocker = gameState.eventStates.computeBase(gameState, other);
            		// -1 reports the overlap without moving anything.
            		if (b == -1) {
            			return true;
            		}
            		// Facings 4 and 6 push along X first (repeats 0) and along Y on a repeat.
            		// Facings 2 and 8 push Y first, then X. Pushes on the cross axis are limited
            		// to under 30 pixels.
            		if ((b != 2) && (b != 8)) {
            			if ((b == 4) || (b == 6)) {
            				if (repeats == 0) {
            					// Example: own 10..42 overlapping a blocker at 0..20 moves x by 20
            					// - 10 + 1 = 11, one pixel past the blocker's right edge.
            					if (own[0] > blocker[0] && own[0] < blocker[2] && own[2] > blocker[2]) {
            						gameState.eventStates.atkValues[leader] += blocker[2] - own[0] + 1;
            					} else if (own[2] > blocker[0] && own[2] < blocker[2] && own[0] < blocker[0]) {
            						gameState.eventStates.atkValues[leader] -= own[2] - blocker[0] + 1;
            					}
            				} else if (repeats == 1) {
            					// Second-pass vertical push, skipped when 30 or more pixels would
            					// be needed.
            					if (own[1] < blocker[3] && own[1] > blocker[1] && own[3] > blocker[3]) {
            						if (blocker[3] - own[1] + 1 < 30) {
            							gameState.eventStates.defValues[leader] += blocker[3] - own[1] + 1;
            						}
            					} else if (own[3] > blocker[1] && blocker[3] > own[3] && own[1] < blocker[1] && own[3] - blocker[1] + 1 < 30) {
            						gameState.eventStates.defValues[leader] -= own[3] - blocker[1] + 1;
            					}
            				}
            			}
            		} else if (repeats == 0) {
            			if (own[1] < blocker[3] && own[1] > blocker[1] && own[3] > blocker[3]) {
            				gameState.eventStates.defValues[leader] += blocker[3] - own[1] + 1;
            			} else if (own[3] > blocker[1] && blocker[3] > own[3] && own[1] < blocker[1]) {
            				gameState.eventStates.defValues[leader] -= own[3] - blocker[1] + 1;
            			}
            		} else if (repeats == 1) {
            			if (own[0] > blocker[0] && own[0] < blocker[2] && own[2] > blocker[2]) {
            				if (blocker[2] - own[0] + 1 < 30) {
            					gameState.eventStates.atkValues[leader] += blocker[2] - own[0] + 1;
            				}
            			} else if (own[2] > blocker[0] && own[2] < blocker[2] && own[0] < blocker[0] && own[2] - blocker[0] + 1 < 30) {
            				gameState.eventStates.atkValues[leader] -= own[2] - blocker[0] + 1;
            			}
            		}

            		// A push that leaves the map gives up with true.
            		int[] moved = gameState.eventStates.computeBase(gameState, leader);
            		if (moved[0] >= 0 && moved[2] <= gameState.mapWidth) {
            			if (moved[1] >= 0 && moved[3] <= gameState.mapHeight) {
            				// Counts repeats against the remembered blockers and remembers new
            				// ones in the first free place.
            				boolean seen = false;
            				for (int i7 = 0; i7 < visited.length; i7++) {
            					if (other == visited[i7]) {
            						seen = true;
            						repeats++;
            						break;
            					}
            				}
            				// A second repeat means the pushes are going back and forth, and the
            				// search gives up.
            				if (repeats >= 2) {
            					return true;
            				}
            				if (!seen) {
            					for (int i7 = 0; i7 < visited.length; i7++) {
            						if (visited[i7] == -1) {
            							visited[i7] = other;
            							break;
            						}
            					}
            				}
            				// Leaves the inner scan so the outer loop rescans from the new
            				// position.
            				break;
            			}
            			return true;
            		}
            		return true;
            	}
            }
        }
    }
	
	/**
	 * Looks for a unit of type i with refId i1 just in front of the leader. i2 is a facing code,
	 * or -1 for the leader's own facing. The probe is 8 pixels, or 12 with forceTarget. Example:
	 * facing 6 with forceTarget shifts the leader's box 12 to the right before testing.
	 */
	public int[] resolveRange(int i, int i1, int i2) {
		int b = 8;

        if (gameState.forceTarget) {
        	b = 12;
        }

        int i3 = 0;
        int i4 = 0;
        int i5 = 0;

        if (i2 == -1) {
            i2 = gameState.eventStates.ranks[gameState.eventStates.getLongValue(0)];
        }

        // 2 probes up (-Y), 4 left, 6 right, 8 down; any other facing tests in place.
        switch (i2) {
            case 2:
                i4 = -b;
                break;
            case 4:
                i3 = -b;
                break;
            case 6:
                i3 = b;
                break;
            case 8:
                i4 = b;
                break;
        }

        // Z is never shifted.
        return findNearbyBlocker(i, i1, (short) i3, (short) i4, (short) i5);
	}
	
	/**
	 * Tries each partyIds entry in order for a type-2 unit in front, and records only the first
	 * one found. Nothing is cleared when none is found, so an earlier pending pair stays.
	 */
	public void searchNearbyTarget(int i) {
        int partySize = gameState.partyIds.length;
        for (int j1 = 0; j1 < partySize; j1++) {
            int[] is = resolveRange(2, gameState.partyIds[j1], i);
            if (is[0] == 1) {
            	// pendingSlot is 1-based so it can be matched with an event's depth in
            	// checkConditions; pendingTarget is the unit that op 1 will use.
            	gameState.pendingSlot = (byte)(j1 + 1);
            	gameState.pendingTarget = (short)is[1];
                break;
            }
        }
    }
	
	/**
	 * Queues {unit index, 0, effect} when effect > 0, and switches to mode 416 with idleTicks
	 * reset. Zero or negative effects do nothing.
	 */
	public void pushStatusEntry(byte b, int i) {
        if (b > 0) {
        	gameState.newlineCodeB = 416;
        	gameState.idleTicks = 0;
        	// The queue grows by one row per call, copying the existing rows through a temporary
        	// array.
        	if (gameState.effectQueue == null) {
        		gameState.effectQueue = new short[1][3];
        		gameState.effectQueue[0][0] = (short)i;
        		gameState.effectQueue[0][1] = 0;
        		gameState.effectQueue[0][2] = (short)b;
        	} else {
        		int slen = gameState.effectQueue.length;
        		short[][] arr = new short[slen][3];

        		for (int j1 = 0; j1 < slen; j1++) {
        			gameState.copyShorts(gameState.effectQueue[j1], arr[j1]);
        		}

        		gameState.effectQueue = (short[][]) null;
        		gameState.effectQueue = new short[slen + 1][3];

        		for (int j1 = 0; j1 < slen; j1++) {
        			gameState.copyShorts(arr[j1], gameState.effectQueue[j1]);
        		}

        		gameState.effectQueue[slen][0] = (short)i;
        		gameState.effectQueue[slen][1] = 0;
        		gameState.effectQueue[slen][2] = (short)b;
        	}
        }
    }
	
	/**
	 * Deals poison damage to each occupied player slot whose status entry 5 is negative, once its
	 * walk counter passes 60; the counter is then reset. Status -100, -150 and -200 deal 20, 35
	 * and 50, capped so HP never drops below 1.
	 */
	public void processPoisonDamage() {
        for (int i5 = 0; i5 < gameState.battleState.playerSlots; ++i5) {
            if (gameState.battleState.unitIds[i5] >= 0) {
                // Any other negative status resets the counter but deals no damage.
                if (gameState.battleState.statusValues[i5][5] < 0 && gameState.hitCounters[i5] > 60) {
                	gameState.hitCounters[i5] = 0;
                    int damage = 0;
                    // Example: HP 30 under -150 gives min(29, 35) = 29, so HP ends at 1.
                    if (gameState.battleState.statusValues[i5][5] == -100) {
                        damage = -Math.min(gameState.battleState.stats[i5][ArchiveScreen.hpIndex] - 1, 20);
                    } else if (gameState.battleState.statusValues[i5][5] == -150) {
                        damage = -Math.min(gameState.battleState.stats[i5][ArchiveScreen.hpIndex] - 1, 35);
                    } else if (gameState.battleState.statusValues[i5][5] == -200) {
                        damage = -Math.min(gameState.battleState.stats[i5][ArchiveScreen.hpIndex] - 1, 50);
                    }
                    // A unit already at 1 HP gets a damage of 0, and no text appears.
                    if (damage != 0) {
                    	gameState.addNpcValue(i5, ArchiveScreen.hpIndex, damage, false);
                        short x = gameState.eventStates.atkValues[gameState.eventStates.extra[i5]];
                        short y = gameState.eventStates.defValues[gameState.eventStates.extra[i5]];
                        gameState.addFloatText("中毒 " + damage, 16773120, x, y); // damage is negative
                    }
                }
            }
        }
    }
	
	public void onIdle() {}
	
	/**
	 * Returns -1 when parsing fails for any reason, including null, so a parsed "-1" looks the
	 * same as a failure.
	 */
	public int parseIntOrDefault(String s) {
        int value = -1;
        try {
            value = Integer.parseInt(s);
        }
        catch (Exception ex) {}
        return value;
    }
}
