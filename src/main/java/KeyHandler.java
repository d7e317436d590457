/**
 * Turns pointer and key events into two parallel boolean arrays on the shared game object:
 * keysDown tracks what is held now, and keysPressed latches each press until clearPressed runs.
 * Each key code sets one or more logical slots, and keyReleased clears them again. inputReady and
 * inputDirty are raised on every press and dropped on every release. The query methods only read
 * these fields, so consumers poll them and call clearPressed to reset the latches.
 */
public final class KeyHandler {
  ArchiveScreen game = null;
  
  public KeyHandler(ArchiveScreen g) {
    game = g;
  }
  
  public final boolean hasInput() {
    return game.inputReady;
  }
  
  public final boolean isDirty() {
    return game.inputDirty;
  }
  
  public final boolean isKeyDown(byte key) {
    // A slot counts as down if it is held now or was pressed since the last clearPressed, so a tap
    // that is released before the next poll is still seen.
    return game.keysPressed[key] | game.keysDown[key];
  }
  
  public final boolean isKeyPressed(byte key) {
    // key is used directly as an array index, so it must be a valid slot number.
    return game.keysPressed[key];
  }
  
  /**
   * Returns the lowest latched slot, or -1 when none is set; with slots 4 and 16 both latched it
   * returns 4.
   */
  public final int firstPressedKey() {
    int len = game.keysPressed.length;
    for (int i = 0; i < len; i++) {
      if (game.keysPressed[i])
        return i;
    }
    return -1;
  }
  
  /**
   * Leaves keysDown and inputReady untouched, so keys that are still held stay down after the
   * latches are cleared.
   */
  public final void clearPressed() {
    int len = game.keysPressed.length;
    for (int i = 0; i < len; i++) {
      game.keysPressed[i] = false;
    }
    game.inputDirty = false;
  }
  
  public final void clearAll() {
    // Indexes keysPressed with keysDown's length, so both arrays must be the same length.
    int len = game.keysDown.length;
    for (int i = 0; i < len; i++) {
      game.keysDown[i] = false;
      game.keysPressed[i] = false;
    }
    game.inputReady = false;
    game.inputDirty = false;
  }
  
  /**
   * Only touches in the bottom 50-pixel strip map to keys: the left 50 pixels set slot 12 and the
   * right 50 pixels set slot 13. On a 240x320 screen, a touch at (10, 300) sets slot 12, while one
   * at (120, 300) only raises the ready, dirty and touched flags.
   */
  public void pointerPressed(int x, int y) {
    game.inputReady = true;
    game.inputDirty = true;
    game.touched = true;
    int buttonSize = 36;
    int iconSize = 42;
    int edgeMargin = 50;
    if (y > game.screenHeight - edgeMargin) {
      if (x < edgeMargin) {
        game.keysDown[12] = true;
        game.keysPressed[12] = true;
      } else if (x > game.screenWidth - edgeMargin) {
        game.keysDown[13] = true;
        game.keysPressed[13] = true;
      }
    }
  }
  
  public final void keyPressed(int keyCode, GameCanvas canvasComponent) {
    game.inputReady = true;
    game.inputDirty = true;
    int gameAction = 0;
    // On presses, the soft-key constants map to slots 12 and 13 on every platform; on releases,
    // the codes for these two slots depend on the platform.
    if (keyCode == ArchiveScreen.LEFT_SOFT_KEY) {
      gameAction = 1;
    } else if (keyCode == ArchiveScreen.RIGHT_SOFT_KEY) {
      gameAction = 2;
    }
    if (gameAction == 1) {
      game.keysDown[12] = true;
      game.keysPressed[12] = true;
    } else if (gameAction == 2) {
      game.keysDown[13] = true;
      game.keysPressed[13] = true;
    }
    // Platform 4 adds a second table of codes on top of the common switch below. Where the two
    // overlap, one press sets several slots: -4 sets 11 here plus 6 and 17 below, and 104 sets 18
    // and 5 here plus 6 and 17 below.
    if (game.platform == 4) {
      switch (keyCode) {
        case -4:
          game.keysDown[11] = true;
          game.keysPressed[11] = true;
          break;
        case -3:
          game.keysDown[10] = true;
          game.keysPressed[10] = true;
          break;
        case 32:
          game.keysDown[0] = true;
          game.keysPressed[0] = true;
          break;
        case 98:
        case 118:
          game.keysDown[15] = true;
          game.keysPressed[15] = true;
          game.keysDown[8] = true;
          game.keysPressed[8] = true;
          break;
        case 99:
        case 120:
          game.keysDown[7] = true;
          game.keysPressed[7] = true;
          break;
        case 100:
        case 102:
          game.keysDown[16] = true;
          game.keysPressed[16] = true;
          game.keysDown[4] = true;
          game.keysPressed[4] = true;
          break;
        case 101:
        case 114:
          game.keysDown[1] = true;
          game.keysPressed[1] = true;
          break;
        case 103:
        case 104:
          game.keysDown[18] = true;
          game.keysPressed[18] = true;
          game.keysDown[5] = true;
          game.keysPressed[5] = true;
          break;
        case 105:
        case 117:
          game.keysDown[3] = true;
          game.keysPressed[3] = true;
          break;
        case 106:
        case 107:
          game.keysDown[17] = true;
          game.keysPressed[17] = true;
          game.keysDown[6] = true;
          game.keysPressed[6] = true;
          break;
        case 109:
        case 110:
          game.keysDown[9] = true;
          game.keysPressed[9] = true;
          break;
        case 116:
        case 121:
          game.keysDown[14] = true;
          game.keysPressed[14] = true;
          game.keysDown[2] = true;
          game.keysPressed[2] = true;
          break;
        default:
          break;
      }
    }
    // Applies on every platform. The Canvas KEY_NUM0 to KEY_NUM9 codes (48 to 57), KEY_STAR (42)
    // and KEY_POUND (35), along with the codes -1 to -5 and one extra code each, go to fixed
    // slots. Directional codes set a primary slot (2, 4, 6 or 8) and an alias slot (14, 16, 17 or
    // 15), and 53 or 103 sets slots 5 and 18.
    switch (keyCode) {
      case -5:
        game.keysDown[18] = true;
        game.keysPressed[18] = true;
        break;
      case -4:
      case 54:
      case 104:
        game.keysDown[6] = true;
        game.keysPressed[6] = true;
        game.keysDown[17] = true;
        game.keysPressed[17] = true;
        break;
      case -3:
      case 52:
      case 102:
        game.keysDown[4] = true;
        game.keysPressed[4] = true;
        game.keysDown[16] = true;
        game.keysPressed[16] = true;
        break;
      case -2:
      case 56:
      case 98:
        game.keysDown[8] = true;
        game.keysPressed[8] = true;
        game.keysDown[15] = true;
        game.keysPressed[15] = true;
        break;
      case -1:
      case 50:
      case 116:
        game.keysDown[2] = true;
        game.keysPressed[2] = true;
        game.keysDown[14] = true;
        game.keysPressed[14] = true;
        break;
      case 35:
      case 106:
        game.keysDown[11] = true;
        game.keysPressed[11] = true;
        break;
      case 42:
      case 117:
        game.keysDown[10] = true;
        game.keysPressed[10] = true;
        break;
      case 48:
      case 109:
        game.keysDown[0] = true;
        game.keysPressed[0] = true;
        break;
      case 49:
      case 114:
        game.keysDown[1] = true;
        game.keysPressed[1] = true;
        break;
      case 51:
      case 121:
        game.keysDown[3] = true;
        game.keysPressed[3] = true;
        break;
      case 53:
      case 103:
        game.keysDown[5] = true;
        game.keysPressed[5] = true;
        game.keysDown[18] = true;
        game.keysPressed[18] = true;
        break;
      case 55:
      case 118:
        game.keysDown[7] = true;
        game.keysPressed[7] = true;
        break;
      case 57:
      case 110:
        game.keysDown[9] = true;
        game.keysPressed[9] = true;
        break;
      default:
        break;
    }
  }
  
  public final void keyReleased(int keyCode, GameCanvas canvasComponent) {
    // Any release drops inputReady and inputDirty, even while other keys are still held.
    game.inputReady = false;
    game.inputDirty = false;
    int gameAction = 0;
    // Which code releases a soft-key slot depends on the platform. Platforms 2, 3 and 10 compare
    // against the arrow-key constants; platform 4 uses its own list (-6, 113 and 119 for left; -7,
    // 111 and 112 for right); all others use the soft-key constants. Only keysDown is cleared for
    // slots 12 and 13, so their latch survives until clearPressed.
    if (game.platform == 2 || game.platform == 3 || game.platform == 10) {
      if (keyCode == ArchiveScreen.LEFT_ARROW_KEY) {
        gameAction = 1;
      } else if (keyCode == ArchiveScreen.RIGHT_ARROW_KEY) {
        gameAction = 2;
      }
    } else if (game.platform == 4) {
      switch (keyCode) {
        case -7:
        case 111:
        case 112:
          gameAction = 2;
          break;
        case 113:
        case 119:
        case -6:
          gameAction = 1;
          break;
      }
    } else if (keyCode == ArchiveScreen.LEFT_SOFT_KEY) {
      gameAction = 1;
    } else if (keyCode == ArchiveScreen.RIGHT_SOFT_KEY) {
      gameAction = 2;
    }
    if (gameAction == 1) {
      game.keysDown[12] = false;
    } else if (gameAction == 2) {
      game.keysDown[13] = false;
    }
    // This table clears only keysDown, whereas the common switch below clears both arrays. So for
    // -4 on platform 4, slots 6 and 17 lose their latch while slot 11 keeps its latch.
    if (game.platform == 4) {
      switch (keyCode) {
        case -4:
          game.keysDown[11] = false;
          break;
        case -3:
          game.keysDown[10] = false;
          break;
        case 32:
          game.keysDown[0] = false;
          break;
        case 98:
        case 118:
          game.keysDown[15] = false;
          game.keysDown[8] = false;
          break;
        case 99:
        case 120:
          game.keysDown[7] = false;
          break;
        case 100:
        case 102:
          game.keysDown[16] = false;
          game.keysDown[4] = false;
          break;
        case 101:
        case 114:
          game.keysDown[1] = false;
          break;
        case 103:
        case 104:
          game.keysDown[18] = false;
          game.keysDown[5] = false;
          break;
        case 105:
        case 117:
          game.keysDown[3] = false;
          break;
        case 106:
        case 107:
          game.keysDown[17] = false;
          game.keysDown[6] = false;
          break;
        case 109:
        case 110:
          game.keysDown[9] = false;
          break;
        case 116:
        case 121:
          game.keysDown[14] = false;
          game.keysDown[2] = false;
          break;
        default:
          break;
      }
    }
    // Mirrors the press switch. A slot shared by two codes, such as 18 for both -5 and 53, is
    // cleared by releasing either one.
    switch (keyCode) {
      case -5:
        game.keysDown[18] = false;
        game.keysPressed[18] = false;
        break;
      case -4:
      case 54:
      case 104:
        game.keysDown[6] = false;
        game.keysPressed[6] = false;
        game.keysDown[17] = false;
        game.keysPressed[17] = false;
        break;
      case -3:
      case 52:
      case 102:
        game.keysDown[4] = false;
        game.keysPressed[4] = false;
        game.keysDown[16] = false;
        game.keysPressed[16] = false;
        break;
      case -2:
      case 56:
      case 98:
        game.keysDown[8] = false;
        game.keysPressed[8] = false;
        game.keysDown[15] = false;
        game.keysPressed[15] = false;
        break;
      case -1:
      case 50:
      case 116:
        game.keysDown[2] = false;
        game.keysPressed[2] = false;
        game.keysDown[14] = false;
        game.keysPressed[14] = false;
        break;
      case 35:
      case 106:
        game.keysDown[11] = false;
        game.keysPressed[11] = false;
        break;
      case 42:
      case 117:
        game.keysDown[10] = false;
        game.keysPressed[10] = false;
        break;
      case 48:
      case 109:
        game.keysDown[0] = false;
        game.keysPressed[0] = false;
        break;
      case 49:
      case 114:
        game.keysDown[1] = false;
        game.keysPressed[1] = false;
        break;
      case 51:
      case 121:
        game.keysDown[3] = false;
        game.keysPressed[3] = false;
        break;
      case 53:
      case 103:
        game.keysDown[5] = false;
        game.keysPressed[5] = false;
        game.keysDown[18] = false;
        game.keysPressed[18] = false;
        break;
      case 55:
      case 118:
        game.keysDown[7] = false;
        game.keysPressed[7] = false;
        break;
      case 57:
      case 110:
        game.keysDown[9] = false;
        game.keysPressed[9] = false;
        break;
      default:
        break;
    }
  }
}
