/*
 * Runs the application lifecycle: the first startApp starts a GameCanvas, later startApp and
 * resumeGame calls go to showGame, and pauseApp hides the canvas. showGame sets instance before
 * starting the canvas thread, which GameScreen.run uses to end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet {

    public static int startCount = 0;
    static Gamelet instance;
    private GameScreen canvas;
    

    public void startApp() {
        if (Gamelet.startCount == 0) {
            new GameCanvas(this, 0).start();
            startCount++;
        } else {
            showGame();
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            // hideNotify makes paint skip drawing until key code -6 is held.
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void releaseResources() {
    }
    
    /* 首次调用时创建画布并启动线程, 之后只恢复显示 */
    public void showGame() {
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        instance = this;
        canvas = new GameScreen();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public void pauseGame() {
        releaseResources();
    }

    public void resumeGame() {
        showGame();
    }

}
