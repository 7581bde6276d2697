/*
 * MIDlet entry point that builds the game canvas once, shows it and runs it on a thread, then
 * forwards later resumes and pauses to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class main extends MIDlet
{
    private int startCount = 0;
    private GameCanvas canvas;
    
    protected void startApp ()
    {
        // The platform calls startApp again on each resume, so only the first call creates the
        // canvas and thread.
        if ( startCount == 0 ) {
            ++startCount;
            canvas = new GameCanvas(this);
            Display disp = Display.getDisplay(this);
            disp.setCurrent(canvas);
            Thread thread = new Thread(canvas);
            thread.start();
            return;
        }
        
        if ( canvas != null ) {
            canvas.showNotify();
        }
    }

    protected void destroyApp (boolean unconditional)
    {
    }

    final void terminate ()
    {
        destroyApp( false );
        notifyDestroyed();
    }
    
    protected void pauseApp ()
    {
        if ( canvas != null ) {
            canvas.hideNotify();
        }
    }
}
