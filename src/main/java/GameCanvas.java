/*
 * Sets up a full-screen canvas that builds the game state, renderer, key handler and game thread,
 * then runs a slow watcher loop. run must be started on a separate thread, because it blocks until
 * stopGame clears running and then quits the MIDlet. Key and pointer events are forwarded to the
 * KeyHandler once it exists. Show and hide events clear input and toggle the game's suspended
 * flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  MainMIDlet midlet = null;
  Display display;
  GameRenderer2 renderer = null;
  GameThread gameLoop = null;
  ArchiveScreen game = null;
  KeyHandler input = null;
  boolean running = true;
  boolean paused = false;
  int sleepMs = 60;
  
  public GameCanvas(MainMIDlet m, Display d) {
    this.display = d;
    this.midlet = m;
    setFullScreenMode(true);
  }
  
  protected final void paint(Graphics g) {
    if (this.renderer != null)
      this.renderer.paint(g);
  }
  
  public final void run() {
    this.game = new ArchiveScreen(this);
    this.renderer = new GameRenderer2(this, this.game);
    this.renderer.state = this.game;
    this.display.setCurrent(this);
    repaint();
    serviceRepaints();
    // Input and the game thread are created only after the first paint; until then the null checks
    // in the event handlers drop every key and pointer event.
    this.input = new KeyHandler(this.game);
    this.gameLoop = new GameThread(this, this.game, this.input);
    this.gameLoop.start();
    while (this.running) {
      // Waits in 1 ms steps while the game is suspended or screenMode is 0.
      while (this.game.suspended || this.game.screenMode == 0) {
        this.midlet.sleepMillis(1L);
      }
      int width = getWidth();
      int height = getHeight();
      // Any change in canvas size rebuilds the game's buffers before the fade check runs.
      if (width != this.game.screenWidth || height != this.game.screenHeight) {
        this.game.screenWidth = width;
        this.game.screenHeight = height;
        this.game.initBuffers();
      }
      // In screen mode 700 the fade advances on time alone: stage 1 becomes 2 after fadeDelay ms
      // and stage 2 becomes 3 after fadeDelay plus fadeExtraDelay. With 500 and 300, that is at
      // 500 and 800 ms after fadeStartTime.
      if (this.game.screenMode == 700) {
        switch (this.game.fadeStage) {
        case 1:
          if (System.currentTimeMillis() - this.game.fadeStartTime >= this.game.fadeDelay) {
            this.game.fadeStage = 2;
            break;
          } else {
            break;
          }
        case 2:
          if (System.currentTimeMillis() - this.game.fadeStartTime >= this.game.fadeDelay + this.game.fadeExtraDelay) {
            this.game.fadeStage = 3;
            break;
          } else {
            break;
          }
        }
      }
      // Repaints are forced here only while a fade is active; in either case the loop then sleeps
      // sleepMs.
      if (this.game.fadeActive) {
        repaint();
        serviceRepaints();
        this.sleepMs = 100;
      } else {
        this.sleepMs = 100;
      }
      this.midlet.sleepMillis(this.sleepMs);
    }
    this.midlet.quit();
  }
  
  public void pointerPressed(int x, int y) {
    if (this.input != null)
      this.input.pointerPressed(x, y);
  }
  
  public void keyPressed(int keyCode) {
    if (this.input != null)
      this.input.keyPressed(keyCode, this);
  }
  
  public void keyReleased(int keyCode) {
    if (this.input != null)
      this.input.keyReleased(keyCode, this);
  }
  
  public void showNotify() {
    if (this.input != null)
      this.input.clearAll();
    if (this.game != null) {
      this.game.suspended = false;
    }
    repaint();
    // MicroEmulator calls showNotify before the canvas becomes current; servicing repaints then fails
    if (isShown())
      serviceRepaints();
  }
  
  public void hideNotify() {
    if (this.input != null)
      this.input.clearAll();
    if (this.game != null) {
      // Suspending also holds the watcher loop in run until showNotify clears the flag.
      this.game.suspended = true;
      // no game thread after stopGame: quitting (destroyApp's setCurrent(null)) hides the canvas too
      if (this.game.gameThread != null)
        this.game.gameThread.wake();
    }
    repaint();
    serviceRepaints();
  }
  
  public void cleanup() {
    // Stops only the canvas's own reference to the loop; the game's gameThread field is handled by
    // stopGame.
    this.gameLoop.running = false;
    this.gameLoop = null;
    this.renderer = null;
    this.input = null;
  }
  
  public void stopGame() {
    // Clearing gameThread after the wake makes a later hideNotify skip its wake; clearing running
    // ends run, which then calls midlet.quit.
    this.game.gameThread.running = false;
    this.game.gameThread.wake();
    this.game.gameThread = null;
    this.running = false;
  }
}
