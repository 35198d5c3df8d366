import javax.microedition.lcdui.Canvas;

/** Runs the MIDlet on MicroEmulator's headless phone, in this JVM, and presses its keys. */
public final class Phone
{
	private static boolean started;

	public static synchronized void start() throws InterruptedException
	{
		if (!started)
		{
			started = true;
			new Thread()
			{
				public void run()
				{
					// Records live in memory for this JVM only. With the system class loader the
					// tests and the MIDlet share the same static `GameConfig` and `Draw`.
					org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet" });
				}
			}.start();
		}
		// After 200 tries of 50 ms this returns without error even if the title never became
		// ready.
		for (int i = 0; i < 200 && !GameConfig.coverReady; ++i)
			Thread.sleep(50);
		// Every test class calls `start`, but the emulator is launched once per JVM; later calls
		// only wait.
		frames(2);
	}

	// waits until the frame loop has run n more frames
	public static void frames(int n) throws InterruptedException
	{
		int end = Draw.frameCount + n;
		// Gives up quietly after n times 100 waits of 10 ms, so a stalled loop cannot hang the
		// test.
		for (int i = 0; i < 100 * n && Draw.frameCount < end; ++i)
			Thread.sleep(10);
	}

	public static void down(int keyCode)
	{
		// Key events go straight to the canvas from the test thread.
		GameConfig.canvas.keyPressed(keyCode);
	}

	public static void up(int keyCode) throws InterruptedException
	{
		GameConfig.canvas.keyReleased(keyCode);
		frames(1);
	}

	public static void press(int keyCode) throws InterruptedException
	{
		down(keyCode);
		// The key stays down 2 frames so the frame loop sees it before the release.
		frames(2);
		up(keyCode);
	}

	// waits until the loading screen is gone
	public static void loaded() throws InterruptedException
	{
		// Waits at most 500 times 10 ms.
		for (int i = 0; i < 500 && (GameConfig.loading || GameConfig.screen == null); ++i)
			Thread.sleep(10);
		frames(2);
	}

	// from the title: the menu's item (0 new game, 1 continue), then the stage select
	public static GameScreen stageSelect(int item) throws Exception
	{
		if (!(GameConfig.screen instanceof CoverScreen))
		{
			GameConfig.switchScreen(2);
			frames(1);
		}
		if (GameConfig.state != 1)
			press(KEY_0);
		while (GameConfig.menuCursor != item)
			press(DOWN);
		press(FIRE);
		loaded();
		return (GameScreen) GameConfig.screen;
	}

	// a new game's first stage, in play
	public static GameScreen firstStage() throws Exception
	{
		GameScreen game = stageSelect(0);
		press(FIRE);
		loaded();
		return game;
	}

	// a field of the object (a class: its static field), read or written by name
	public static Object get(Object of, String name) throws Exception
	{
		// For a Class the static field is read with no receiver.
		return field(of, name).get(of instanceof Class ? null : of);
	}

	public static void set(Object of, String name, Object value) throws Exception
	{
		field(of, name).set(of instanceof Class ? null : of, value);
	}

	private static java.lang.reflect.Field field(Object of, String name) throws Exception
	{
		// `getDeclaredField` finds only fields declared by the class itself, not inherited ones.
		java.lang.reflect.Field f = (of instanceof Class ? (Class) of : of.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// runs frames until the condition holds, at most n; whether it holds
	public static boolean until(java.util.concurrent.Callable<Boolean> condition, int n) throws Exception
	{
		for (int i = 0; i < n && !condition.call(); ++i)
			frames(1);
		// Checked once more after the last frame, so the result reflects the final state.
		return condition.call();
	}

	// the pointer touches the screen at x, y and lifts
	public static void tap(int x, int y) throws InterruptedException
	{
		GameConfig.canvas.pointerPressed(x, y);
		frames(2);
		GameConfig.canvas.pointerReleased(x, y);
		frames(1);
	}

	// the screen as it paints now: its pixels 0xRRGGBB, row by row
	public static int[] screen()
	{
		int w = GameConfig.screenWidth, h = GameConfig.screenHeight;
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
		// Paints into a fresh off-screen image, apart from what the emulator shows.
		GameConfig.canvas.paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; ++i)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	// picks the command with that label on the form the phone shows, as the phone does
	public static void command(String label) throws Exception
	{
		javax.microedition.lcdui.Displayable form = javax.microedition.lcdui.Display.getDisplay(Draw.midlet).getCurrent();
		// `getCommands` is not public, so it is reached by reflection on `Displayable`.
		java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		java.util.Vector list = (java.util.Vector) commands.invoke(form);
		for (int i = 0; i < list.size(); ++i)
		{
			javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) list.elementAt(i);
			if (c.getLabel().equals(label))
			{
				((javax.microedition.lcdui.CommandListener) form).commandAction(c, form);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + form);
	}

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final int KEY_0 = Canvas.KEY_NUM0, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
}
