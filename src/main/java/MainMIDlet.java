/*
 * MIDlet entry point: the constructor stores itself in the static instance, gets the Display and
 * starts a GameCanvas on its own thread, so the game runs even though startApp does nothing.
 * pauseApp and destroyApp pass on to the canvas; quit goes through destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet { // 主程序类
   private static Display display = null;
   public static MainMIDlet instance = null;
   private static GameCanvas runner = null;
   private Thread thread = null;

   public MainMIDlet() { // 构造
      instance = this;
      display = Display.getDisplay(this);
      runner = new GameCanvas(this, display);
      thread = new Thread(runner);
      thread.start();
   }
   
   @Override
   protected void startApp() throws MIDletStateChangeException { // 启动
   }

   public final void sleepMillis(long ms) { // 线程休眠
      try {
         // sleep is static on Thread, so this pauses whichever thread calls it, not the game
         // thread.
         thread.sleep(ms);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   // 闪烁背光
   public final void flashScreen() {
      display.flashBacklight(1000000);

   }

   // 退出程序
   public void quit() {
      destroyApp(true);

   }

   @Override
   protected void destroyApp(boolean arg0) {
      display.setCurrent(null);
      runner.cleanup();
      runner = null;
      notifyDestroyed();
   }

   @Override
   protected void pauseApp() {
      runner.hideNotify();
      notifyPaused();

   }

}
