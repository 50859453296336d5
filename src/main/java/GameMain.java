/*
 * MIDlet entry point that creates one GameScreen on first start, reuses it on later starts, and
 * forwards pause and resume to it.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMain extends MIDlet
{
	private GameScreen screen;

	public GameMain()
	{
		// Publishes the MIDlet through a static field when the platform constructs it.
		instance = this;
	}

	public final void destroyApp (boolean unconditional)
	{
		notifyDestroyed();
	}

	public final void pauseApp()
	{
		screen.hideNotify();
	}

	public final void startApp()
	{
		if (screen == null)
		{
			screen = new GameScreen();
		}
		screen.showNotify();
	}
	static GameMain instance;
}
