/*
 * Builds the game once and runs its frame loop. The first startApp stores itself in Draw, creates
 * the GameConfig canvas and calls switchScreen(2). It then starts a single thread that calls
 * GameConfig.frame about every 50 ms. destroyApp clears loop, and that ends the thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start class: creates the game canvas, makes it current and runs the frame loop. */
public final class GameMidlet extends MIDlet implements Runnable
{
	private Thread loop;

	protected void startApp()
	{
		if (GameConfig.canvas == null)
		{
			Draw.midlet = this;
			GameConfig.canvas = new GameConfig();
			GameConfig.switchScreen(2);
		}
		Display.getDisplay(this).setCurrent(GameConfig.canvas);
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		loop = null;
	}

	public void run()
	{
		// The loop lasts only while this thread is the one stored in loop, so nulling it stops the
		// loop after the current frame.
		while (loop == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			GameConfig.frame();
			long wait = 50 - (System.currentTimeMillis() - start);
			try
			{
				// If a frame takes 20 ms, the thread sleeps 30 ms. If it takes 48 ms or more, it
				// still sleeps 5 ms.
				Thread.sleep(wait > 5 ? wait : 5);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
