import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its state: screen size, keys, the on-screen buttons, the current screen and its
 * state, the title and in-game menus, loading, sound and the saved record.
 * Keys are one bit each: 0-9 number keys, 10 *, 11 #, 12-15 up, down, left, right, 16 left soft key,
 * 17 right soft key, 18 fire, 20 clear, 27 the pointer.
 */
public final class GameConfig extends Canvas
{
	public static GameConfig canvas;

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
	// true while the canvas is hidden (a form, a call, another application)
	public static boolean suspended;
	// the game is to pause (set when the canvas is hidden), or is paused
	public static boolean pauseRequested;
	// the screen is cleared before the current screen paints, every frame; refresh() does it once
	public static boolean fullRedraw;
	private static boolean refreshing;

//### KEYS ###
	public static int pointerX;
	public static int pointerY;
	private static int keysDown;
	private static int keysHit;
	private static int keysLifted;
	// the keys pressed this frame (the pointer's press left out where a button took it), and released
	public static int keysPressed;
	private static int keysReleased;

//### ON-SCREEN BUTTONS ###
	public static ImageEffect[] buttons = new ImageEffect[0];
	// the button that the pointer pressed this frame
	private static ImageEffect buttonHit;
	// whether the buttons are drawn
	public static boolean softKeysVisible = true;

//### TITLE MENU ###
	public static boolean coverReady;
	public static int promptX;
	public static int promptY;
	public static int menuLevel;
	public static int menuCursor;
	private static int menuResult = -1;
	private static int returnItem = -1;
	// results of the menu's items: new game, continue, credits, all stages' records
	private static final int[] MENU_ITEMS = { 3, 4, 10, 11 };
	private static String[] menuLabels;

//### IN-GAME MENU ###
	// results of its items: resume, quit; /s.pak holds no labels for them
	private static final int[] GAME_ITEMS = { 12, 1 };
	private static final String[] GAME_LABELS = { "Resume", "Quit" };
	// frames that the menu has been drawn since the screen was last cleared: its backdrop is drawn at 0
	public static int overlayCounter;
	private static int overlayColor;

//### LOADING ###
	public static int gameMode;
	public static boolean loading;
	// whether the game screen's resources for screenState are loaded
	public static boolean resourcesLoaded;
	// the loading job, started once the frame's update is over
	private static Thread loader;

//### SOUND ###
	public static boolean soundEnabled;
	private static Player player;
	private static Player effectPlayer;
	private static int soundTrack = -1;
	private static int soundVolume;

//### SAVED RECORD ###
	// 0-7 best score per stage, 8 lives, 9 stage, 11 highest stage reached, 12 stages bought
	private static int[] values = new int[13];
	private static byte[] weaponLevels = new byte[5];

	public GameConfig()
	{
		setFullScreenMode(true);
	}

	public static void init()
	{
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		promptX = screenWidth / 2;
		promptY = screenHeight * 3 / 4;
		menuLabels = Draw.split(Draw.readText("/s.pak", 1), '\n');
		initialized = true;
	}

//### FRAME LOOP ###
	// one frame: read the keys, update the current screen, repaint it
	public static void frame()
	{
		// The key and pointer handlers are synchronized on this canvas, so the lock gives a
		// consistent snapshot. Clearing the hits here means each press or release is seen in
		// exactly one frame.
		synchronized (canvas)
		{
			keysPressed = keysHit;
			keysReleased = keysLifted;
			keysHit = 0;
			keysLifted = 0;
		}
		// the top button under the pointer's press takes it
		buttonHit = null;
		// This runs only on a pointer press. It looks from the last button added, which is painted
		// on top, down to the first.
		for (int i = buttons.length - 1; i >= 0 && buttonHit == null && isKeyPressed(1 << 27); --i)
		{
			if (buttons[i].contains(pointerX, pointerY))
			{
				buttonHit = buttons[i];
				// The pointer bit is taken out so the screen does not also see the press as a tap.
				keysPressed &= ~(1 << 27);
			}
		}
		// While loading, neither a queued state nor the screen's update runs; nextState waits for
		// the next frame.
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
		// The job starts after the update, so its changes to screen and state never come in the
		// middle of one.
		if (loader != null)
		{
			loader.start();
			loader = null;
		}
		if (!suspended)
		{
			canvas.repaint();
			// serviceRepaints waits for paint, so each frame is painted before the next begins.
			canvas.serviceRepaints();
		}
		++Draw.frameCount;
	}

	protected void paint(Graphics g)
	{
		if (loading || screen == null)
		{
			// the loading screen
			clearScreen(g, 0xff000000);
			Draw.drawRect(g, screenWidth / 4, screenHeight / 2 - 4, screenWidth / 2, 8, 1, 0xffffffff);
			// The inner bar is (screenWidth / 2 - 4) * progress / 100 wide, e.g. 58 pixels at 50
			// on a 240-wide screen.
			Draw.fillRect(g, screenWidth / 4 + 2, screenHeight / 2 - 2, (screenWidth / 2 - 4) * Draw.progress / 100, 4, 0xffffffff);
		}
		else
		{
			if (fullRedraw || refreshing)
			{
				clearScreen(g, 0xff000000);
				refreshing = false;
				// This reset makes the menu draw its backdrop again over the cleared screen.
				overlayCounter = 0;
			}
			screen.paint(g);
			for (int i = 0; i < buttons.length && softKeysVisible; ++i)
				buttons[i].paint(g);
		}
	}

	// the screen is painted in full at the next frame
	public static void refresh()
	{
		refreshing = true;
	}

	protected void hideNotify()
	{
		suspended = true;
		// pauseRequested stays set after the canvas is shown again; only switchScreen clears it.
		pauseRequested = true;
	}

	protected void showNotify()
	{
		suspended = false;
		refresh();
	}

	public static void clearScreen(Graphics g, int color)
	{
		Draw.fillRect(g, 0, 0, screenWidth, screenHeight, color);
	}

//### SCREENS ###
	// 2 the title, 6 the game (the stage select and the stages); a new game starts its record anew
	private static Updatable createScreen(int id)
	{
		switch (id)
		{
			case 2:
				return new CoverScreen();
			case 6:
				// gameMode 1 starts a new game; newGame sets gameMode back to 0, so a later game
				// screen keeps the record.
				if (gameMode == 1)
					newGame();
				return new GameScreen();
		}
		return null;
	}

	// whether the current screen is the game's (the one screen besides the title)
	private static boolean inGame()
	{
		return screen != null && !(screen instanceof CoverScreen);
	}

	// goes to a screen at once, in the state set by setNextState (the cover where none is)
	public static void switchScreen(int id)
	{
		clearButtons();
		pauseRequested = false;
		screen = createScreen(id);
		// A queued state is used up here, so it does not also fire at the next frame.
		setState(nextState != -1 ? nextState : 0);
		nextState = -1;
	}

	/**
	 * Shows the loading screen while the screen is made (id -1: the current one stays), which then starts in
	 * the given state; the game screen loads its resources for it. The job starts once the frame's update
	 * is over.
	 */
	public static void startLoading(final int id, final int newState)
	{
		loading = true;
		// resourcesLoaded becomes true only when loadResources finishes on the loading thread.
		resourcesLoaded = false;
		Draw.progress = 0;
		screenState = newState;
		clearButtons();
		loader = new Thread()
		{
			public void run()
			{
				// This runs on the loading thread. loading turns false last, so frame resumes
				// updating only once the screen and state are set.
				Updatable next = id != -1 ? createScreen(id) : screen;
				if (next != null)
				{
					screen = next;
					// createScreen makes only the title or a GameScreen, so any other screen is
					// cast to GameScreen in loadResources.
					if (inGame())
						loadResources();
					Draw.progress = 100;
					state = newState;
					nextState = -1;
					loading = false;
				}
			}
		};
	}

	// the game screen's resources for screenState: 9 the stage select, else the stage to play
	public static void loadResources()
	{
		((GameScreen) screen).loadResources();
		resourcesLoaded = true;
	}

	// the game screen loads again for the state: 9 the stage select, else the stage to play
	public static void setState(int newState)
	{
		// On the game screen, every state change reloads its resources.
		if (inGame())
		{
			startLoading(-1, newState);
			return;
		}
		state = newState;
		if (screen instanceof CoverScreen)
		{
			((CoverScreen) screen).syncSound();
			// playSound keeps the same track playing, so the title music restarts only when
			// syncSound changed the track.
			playSound(0, soundTrack, soundVolume);
		}
	}

	// the state to go into at the next frame
	public static void setNextState(int newState)
	{
		nextState = newState;
	}

	// the title menu's item that the cursor returns to
	public static void setReturnItem(int item)
	{
		returnItem = item;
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

	public static boolean isKeyReleased(int mask)
	{
		return (keysReleased & mask) != 0;
	}

	// forgets the keys pressed, held and released, and the button pressed
	public static void resetKeys()
	{
		synchronized (canvas)
		{
			keysDown = 0;
			keysHit = 0;
			keysLifted = 0;
		}
		keysPressed = 0;
		keysReleased = 0;
		buttonHit = null;
	}

	private int keyBit(int keyCode)
	{
		// MIDP's number key codes run from KEY_NUM0 to KEY_NUM9 in order, so key n maps to bit n.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << (keyCode - KEY_NUM0);
		switch (keyCode)
		{
			case KEY_STAR:
				return 1 << 10;
			case KEY_POUND:
				return 1 << 11;
			// These raw codes are checked before getGameAction, so they map to bits 16, 17 and 20
			// whatever game action the device gives them.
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
		int bit = keyBit(keyCode);
		keysDown &= ~bit;
		keysLifted |= bit;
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
		keysLifted |= 1 << 27;
	}

//### ON-SCREEN BUTTONS ###
	// puts the button, width by height, in the box by the anchor; a button at the box's left or right stands for that soft key
	public static void addButton(ImageEffect button, int width, int height, int boxX, int boxY, int boxWidth, int boxHeight, int anchor)
	{
		button.width = width;
		button.height = height;
		button.x = Draw.alignX(width, boxX, boxWidth, anchor);
		button.y = Draw.alignY(height, boxY, boxHeight, anchor);
		// LEFT is checked first; a button anchored neither left nor right gets side -1 and answers
		// no soft key.
		button.side = (anchor & Graphics.LEFT) != 0 ? 0 : (anchor & Graphics.RIGHT) != 0 ? 1 : -1;
		// a new array: a screen may keep the old one and put it back
		ImageEffect[] grown = new ImageEffect[buttons.length + 1];
		System.arraycopy(buttons, 0, grown, 0, buttons.length);
		grown[buttons.length] = button;
		buttons = grown;
	}

	public static void clearButtons()
	{
		buttons = new ImageEffect[0];
	}

	// whether the pointer pressed a button of the kind this frame
	public static boolean isButtonPressed(int kind)
	{
		return buttonHit != null && buttonHit.kind == kind;
	}

	// whether the pointer pressed the button of the on-screen soft key this frame: 0 left, 1 right
	public static boolean isSoftKeyPressed(int side)
	{
		return buttonHit != null && buttonHit.side == side;
	}

//### TITLE MENU ###
	// -1 nothing yet, -2 back, else the chosen item's result; the credits and All stages items are opened here and give no result
	public static int getMenuResult()
	{
		if (returnItem != -1)
		{
			// A returnItem that is not in MENU_ITEMS leaves the cursor where it is.
			for (int i = 0; i < MENU_ITEMS.length; ++i)
			{
				if (MENU_ITEMS[i] == returnItem)
					menuCursor = i;
			}
			returnItem = -1;
		}
		if (menuResult == -1)
		{
			int item = pickItem(MENU_ITEMS);
			if (item == 10)
			{
				((CoverScreen) screen).textPanel.setText(Draw.readText("/s.pak", 3));
				// Called on the title screen, setState sets the state directly without loading.
				setState(2);
			}
			else if (item == 11)
				new MenuForm(4).show();
			else
				menuResult = item;
		}
		int result = menuResult;
		// A result is handed out once; a result set with setMenuResult is returned at the next
		// call.
		menuResult = -1;
		return result;
	}

	// moves the cursor over the items by the keys: the item's result when picked, -2 back, -1 nothing
	private static int pickItem(int[] items)
	{
		// The masks are 4100 (up or 2), 8448 (down or 8), 1179648 (clear or right soft key) and
		// 327712 (fire, left soft key or 5). Only the first match counts in a frame.
		if (isKeyPressed(4100))
			menuCursor = (menuCursor + items.length - 1) % items.length;
		else if (isKeyPressed(8448))
			menuCursor = (menuCursor + 1) % items.length;
		else if (isKeyPressed(1179648))
			return -2;
		else if (isKeyPressed(327712))
			return items[menuCursor];
		return -1;
	}

	public static void setMenuResult(int result)
	{
		menuResult = result;
	}

	public static void paintMenu(Graphics g)
	{
		paintItems(g, MENU_ITEMS.length, menuLabels, screenHeight - (MENU_ITEMS.length + 1) * (Draw.fontHeight + 4));
	}

	// count items' labels one under the other from y, the cursor's highlighted
	private static void paintItems(Graphics g, int count, String[] labels, int y)
	{
		int lineHeight = Draw.fontHeight + 4;
		for (int i = 0; i < count; ++i, y += lineHeight)
		{
			// Items without a label are drawn with an empty one.
			String label = i < labels.length ? labels[i] : "";
			int x = Draw.alignX(Draw.stringWidth(label), 0, screenWidth, Graphics.HCENTER);
			if (i == menuCursor)
				Draw.fillRect(g, x - 4, y - 2, Draw.stringWidth(label) + 8, lineHeight, 0xff3050a0);
			// Mode 256 gives a black shadow one pixel right and down.
			Draw.drawString(g, label, 0xffffffff, 0xff000000, x, y, screenWidth, lineHeight, 256, 0);
		}
	}

//### IN-GAME MENU ###
	/**
	 * Opens the menu (2: the in-game one, resume and quit, the only one there is) with the cursor on the
	 * item given, over a backdrop shade percent dark (100 black).
	 */
	public static void openMenu(int menu, int cursor, int shade)
	{
		menuCursor = cursor;
		// Shade 30 gives c = 255 * 70 / 100 = 178, so the backdrop is 0xffb2b2b2.
		int c = 0xff * (100 - Draw.clamp(shade, 0, 100)) / 100;
		overlayColor = 0xff000000 | c << 16 | c << 8 | c;
		overlayCounter = 0;
	}

	// the open menu's answer to the keys: 12 resume or 1 quit when picked, -2 back, -1 nothing
	public static int menuSelection()
	{
		return pickItem(GAME_ITEMS);
	}

	public static void drawOverlayBackground(Graphics g)
	{
		clearScreen(g, overlayColor);
	}

	// the open menu's items, in the middle of the screen
	public static void drawOverlay(Graphics g)
	{
		paintItems(g, GAME_ITEMS.length, GAME_LABELS, (screenHeight - GAME_ITEMS.length * (Draw.fontHeight + 4)) / 2);
		++overlayCounter;
	}

//### BACKGROUNDS ###
	// the menu's two images: the first at the top, the second at the bottom, centred
	public static void drawImages(Graphics g, Image[] images)
	{
		Draw.drawImage(g, images[0], 0, 0, screenWidth, screenHeight, 0, Graphics.TOP | Graphics.HCENTER);
		Draw.drawImage(g, images[1], 0, 0, screenWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
	}

	// black under the menu's images
	public static void drawBackground(Graphics g, Image[] images)
	{
		clearScreen(g, 0xff000000);
		drawImages(g, images);
	}

//### SOUND ###
	/**
	 * Channel 0, the music: plays the track (the resource /<track>.mid) over and over while sound is enabled.
	 * Other channels: plays the track once over the music.
	 */
	public static void playSound(int channel, int track, int volume)
	{
		if (channel != 0)
		{
			if (effectPlayer != null)
				effectPlayer.close();
			// The previous effect is closed even when sound is off.
			effectPlayer = soundEnabled ? createPlayer(track, volume, 1) : null;
			return;
		}
		// Music restarts only when the track changes or sound is off; a running track keeps its
		// old volume.
		if (player != null && (track != soundTrack || !soundEnabled))
		{
			player.close();
			player = null;
		}
		// The track is remembered even while sound is off, so setState can start it later.
		soundTrack = track;
		soundVolume = volume;
		// A negative track only stops the music.
		if (player != null || !soundEnabled || track < 0)
			return;
		player = createPlayer(track, volume, -1);
	}

	// a started player of the track, playing it count times (-1 for ever); null where it can't play
	private static Player createPlayer(int track, int volume, int count)
	{
		Player p = null;
		try
		{
			InputStream in = GameConfig.class.getResourceAsStream("/" + track + ".mid");
			// A missing track resource makes this throw, and the catch gives null.
			p = Manager.createPlayer(in, "audio/midi");
			p.realize();
			p.setLoopCount(count);
			VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
			p.start();
			return p;
		}
		catch (Exception e)
		{
			// A player that failed partway is closed so it does not stay open.
			if (p != null)
				p.close();
			return null;
		}
	}

//### SAVED RECORD ###
	public static void loadRecord(int id)
	{
		// The arrays are made anew with defaults, so fields not read from the store keep those
		// defaults.
		values = new int[values.length];
		weaponLevels = new byte[weaponLevels.length];
		// a record not saved yet: three lives and the first item
		values[8] = 3;
		weaponLevels[0] = 1;
		try
		{
			// A record holds the 13 values as big-endian ints, then the 5 weapon levels: 57 bytes.
			RecordStore store = RecordStore.openRecordStore("game", true);
			// Record ids start at 1.
			if (store.getNumRecords() >= id)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
				for (int i = 0; i < values.length; ++i)
					values[i] = in.readInt();
				in.readFully(weaponLevels);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// a new game: three lives from the first stage with the first item; the best scores and the stages bought stay
	private static void newGame()
	{
		// The old record is loaded first so the best scores and the stages bought carry over.
		loadRecord(1);
		values[8] = 3;
		values[9] = 0;
		values[11] = 0;
		weaponLevels = new byte[weaponLevels.length];
		weaponLevels[0] = 1;
		saveRecord(1);
		gameMode = 0;
	}

	public static void saveRecord(int id)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < values.length; ++i)
				out.writeInt(values[i]);
			out.write(weaponLevels);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("game", true);
			// Empty records are added until id exists, since setRecord needs an existing record.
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

	public static byte getWeaponLevel(int index)
	{
		return weaponLevels[index];
	}

	public static void setWeaponLevel(int index, byte value)
	{
		weaponLevels[index] = value;
	}

	// the best score of a stage
	public static int getScore(int stage)
	{
		return values[stage];
	}
}
