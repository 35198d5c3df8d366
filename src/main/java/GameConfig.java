import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its state: screen size, keys, the current screen and its state, the title menu,
 * loading, sound and the saved record.
 * Keys are one bit each: 0-9 number keys, 10 *, 11 #, 12-15 up, down, left, right, 16 left soft key,
 * 17 right soft key, 18 fire, 20 clear, 27 the pointer.
 */
public final class GameConfig extends Canvas
{
	public static GameConfig gameScreen;

	public static boolean initialized;
	public static int screenWidth;
	public static int screenHeight;

	// the current screen and its state
	public static Updatable screen;
	public static int state;
	public static int screenState;
	private static int nextState = -1;
	// true while a form over the game is shown
	public static boolean paused;

//### KEYS ###
	public static int pointerX;
	public static int pointerY;
	private static int keysDown;
	private static int keysHit;
	private static int keysPressed;

//### TITLE MENU ###
	public static boolean coverReady;
	public static int cursorX;
	public static int cursorY;
	public static int menuLevel;
	public static int menuCursor;
	private static int menuResult = -1;
	private static int returnState = -1;
	// results of the menu's items: new game, continue, credits
	private static final int[] MENU_ITEMS = { 3, 4, 10 };
	private static String[] menuLabels;

//### LOADING ###
	public static int gameMode;
	public static boolean loading;

//### SOUND ###
	public static boolean soundEnabled;
	private static Player player;
	private static int soundTrack = -1;
	private static int soundVolume;

//### SAVED RECORD ###
	// 0-7 best score per stage, 8 lives, 9 stage, 11 highest stage reached, 12 stages bought
	private static int[] values = new int[13];
	private static byte[] counters = new byte[5];

	public GameConfig()
	{
		setFullScreenMode(true);
	}

	public static void init()
	{
		screenWidth = gameScreen.getWidth();
		screenHeight = gameScreen.getHeight();
		cursorX = screenWidth / 2;
		cursorY = screenHeight * 3 / 4;
		menuLabels = Draw.split(Draw.readText("/s.pak", 1), '\n');
		initialized = true;
	}

//### FRAME LOOP ###
	// one frame: read the keys, update the current screen, repaint it
	public static void frame()
	{
		synchronized (gameScreen)
		{
			keysPressed = keysHit;
			keysHit = 0;
		}
		if (!loading)
		{
			if (nextState != -1)
			{
				int s = nextState;
				nextState = -1;
				setState(s);
			}
			if (screen != null)
				screen.update();
		}
		gameScreen.repaint();
		gameScreen.serviceRepaints();
		++Draw.frameCount;
	}

	protected void paint(Graphics g)
	{
		if (loading || screen == null)
		{
			// the loading screen
			clearScreen(g, 0xff000000);
			Draw.drawRect(g, screenWidth / 4, screenHeight / 2 - 4, screenWidth / 2, 8, 1, 0xffffffff);
			Draw.fillRect(g, screenWidth / 4 + 2, screenHeight / 2 - 2, (screenWidth / 2 - 4) * Draw.progress / 100, 4, 0xffffffff);
		}
		else
			screen.paint(g);
	}

	public static void clearScreen(Graphics g, int color)
	{
		Draw.fillRect(g, 0, 0, screenWidth, screenHeight, color);
	}

//### SCREENS ###
	// 2 the title
	private static Updatable createScreen(int id)
	{
		switch (id)
		{
			case 2:
				return new CoverScreen();
		}
		return null;
	}

	// goes to a screen at once, in the state set by setNextState (the cover where none is)
	public static void switchScreen(int id)
	{
		screen = createScreen(id);
		setState(nextState != -1 ? nextState : 0);
		nextState = -1;
	}

	// shows the loading screen while the screen is made, which then starts in the given state
	public static void startLoading(final int id, final int newState)
	{
		loading = true;
		Draw.progress = 0;
		screenState = newState;
		new Thread()
		{
			public void run()
			{
				Updatable next = createScreen(id);
				if (next != null)
				{
					screen = next;
					Draw.progress = 100;
					state = newState;
					nextState = -1;
					loading = false;
				}
			}
		}.start();
	}

	public static void setState(int newState)
	{
		state = newState;
		if (screen instanceof CoverScreen)
		{
			((CoverScreen) screen).syncSound();
			playSound(0, soundTrack, soundVolume);
		}
	}

	// the state to go into at the next frame
	public static void setNextState(int newState)
	{
		nextState = newState;
	}

	// the title menu's item that the cursor returns to
	public static void setReturnState(int item)
	{
		returnState = item;
	}

	public static void setGameMode(int mode)
	{
		gameMode = mode;
	}

//### KEYS ###
	public static boolean isKeyPressed(int mask)
	{
		return (keysPressed & mask) != 0;
	}

	public static boolean isKeyDown(int mask)
	{
		return (keysDown & mask) != 0;
	}

	private int keyBit(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << (keyCode - KEY_NUM0);
		switch (keyCode)
		{
			case KEY_STAR:
				return 1 << 10;
			case KEY_POUND:
				return 1 << 11;
			case -6:
				return 1 << 16;
			case -7:
				return 1 << 17;
			case -8:
				return 1 << 20;
		}
		switch (getGameAction(keyCode))
		{
			case UP:
				return 1 << 12;
			case DOWN:
				return 1 << 13;
			case LEFT:
				return 1 << 14;
			case RIGHT:
				return 1 << 15;
			case FIRE:
				return 1 << 18;
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		keysDown |= bit;
		keysHit |= bit;
	}

	protected synchronized void keyReleased(int keyCode)
	{
		keysDown &= ~keyBit(keyCode);
	}

	protected synchronized void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		keysDown |= 1 << 27;
		keysHit |= 1 << 27;
	}

	protected synchronized void pointerDragged(int x, int y)
	{
		pointerX = x;
		pointerY = y;
	}

	protected synchronized void pointerReleased(int x, int y)
	{
		keysDown &= ~(1 << 27);
	}

//### TITLE MENU ###
	// -1 nothing yet, -2 back, else the chosen item's result; the credits item shows the credits itself
	public static int getMenuResult()
	{
		if (returnState != -1)
		{
			for (int i = 0; i < MENU_ITEMS.length; ++i)
			{
				if (MENU_ITEMS[i] == returnState)
					menuCursor = i;
			}
			returnState = -1;
		}
		if (menuResult == -1)
		{
			if (isKeyPressed(4100))
				menuCursor = (menuCursor + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
			else if (isKeyPressed(8448))
				menuCursor = (menuCursor + 1) % MENU_ITEMS.length;
			else if (isKeyPressed(1179648))
				menuResult = -2;
			else if (isKeyPressed(327712))
			{
				if (MENU_ITEMS[menuCursor] == 10)
				{
					CoverScreen cover = (CoverScreen) screen;
					cover.textPanel.setText(Draw.readText("/s.pak", 3));
					setState(2);
				}
				else
					menuResult = MENU_ITEMS[menuCursor];
			}
		}
		int result = menuResult;
		menuResult = -1;
		return result;
	}

	public static void setMenuResult(int result)
	{
		menuResult = result;
	}

	public static void paintMenu(Graphics g)
	{
		int lineHeight = Draw.fontHeight + 4;
		int y = screenHeight - (MENU_ITEMS.length + 1) * lineHeight;
		for (int i = 0; i < MENU_ITEMS.length; ++i, y += lineHeight)
		{
			String label = i < menuLabels.length ? menuLabels[i] : "";
			int x = Draw.alignX(Draw.stringWidth(label), 0, screenWidth, Graphics.HCENTER);
			if (i == menuCursor)
				Draw.fillRect(g, x - 4, y - 2, Draw.stringWidth(label) + 8, lineHeight, 0xff3050a0);
			Draw.drawString(g, label, 0xffffffff, 0xff000000, x, y, screenWidth, lineHeight, 256, 0);
		}
	}

//### SOUND ###
	// plays the track (the resource /<track>.mid) over and over while sound is enabled
	public static void playSound(int channel, int track, int volume)
	{
		if (player != null && (track != soundTrack || !soundEnabled))
		{
			player.close();
			player = null;
		}
		soundTrack = track;
		soundVolume = volume;
		if (player != null || !soundEnabled || track < 0)
			return;
		try
		{
			InputStream in = GameConfig.class.getResourceAsStream("/" + track + ".mid");
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(-1);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
			player.start();
		}
		catch (Exception e)
		{
			player = null;
		}
	}

//### SAVED RECORD ###
	public static void loadRecord(int id)
	{
		values = new int[values.length];
		counters = new byte[counters.length];
		try
		{
			RecordStore store = RecordStore.openRecordStore("game", true);
			if (store.getNumRecords() >= id)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
				for (int i = 0; i < values.length; ++i)
					values[i] = in.readInt();
				in.readFully(counters);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static void saveRecord(int id)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < values.length; ++i)
				out.writeInt(values[i]);
			out.write(counters);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("game", true);
			while (store.getNumRecords() < id)
				store.addRecord(null, 0, 0);
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static int getValue(int index)
	{
		return values[index];
	}

	public static void setValue(int index, int value)
	{
		values[index] = value;
	}

	public static byte getCounter(int index)
	{
		return counters[index];
	}

	public static void setCounter(int index, byte value)
	{
		counters[index] = value;
	}

	// the best score of a stage
	public static int getScore(int stage)
	{
		return values[stage];
	}
}
