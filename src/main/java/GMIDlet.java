import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts once per MIDlet: startApp can run again after a pause, so setup is guarded by the display
 * being null.
 */
public class GMIDlet extends MIDlet
{
	public static Display display = null;
	
	public final void startApp()
	{
		if(display == null)
		{
			display = Display.getDisplay(this);
			GameCanvasScreen.getGame().start(this);
			
			// Seeded from the clock only for a new save; otherwise loadSave has restored it.
			if(GameCanvasScreen.newSave)
			{
				CommunityUrl.guidHigh = System.currentTimeMillis();
			}
		}
	}
 
	public final void pauseApp()
	{
		if(GameCanvasScreen.game != null)
		{
			GameCanvasScreen.getGame().pauseGame();
		}
	}

	public final void destroyApp(boolean unconditional) 
	{
		GameCanvasScreen.getGame().stopGame();
	}
}
