/*
 * Entry point that builds and initializes one shared GameCanvas the first time the app starts,
 * then shows it on each start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet
{
	public static CMidlet instance = null;
	
	public static GameCanvas canvas = null;
	
	public CMidlet()
	{
		instance = this;
	}
	
	public final void startApp()
	{
		// The null check keeps a resumed app from building the canvas and running init again.
		if( canvas == null )
		{
			canvas = new GameCanvas();
			canvas.init();
		}
		
		Display.getDisplay( instance ).setCurrent( canvas );
	}
	
	public final void pauseApp()
    {
	}
	
	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
