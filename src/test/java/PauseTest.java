import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pause and the in-game menu, by the soft keys and by the on-screen buttons. */
public class PauseTest
{
	private static GameScreen game;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	// a new game's first stage, in play
	@Before
	public void play() throws Exception
	{
		game = Phone.firstStage();
		assertEquals(0, mode());
	}

	private static int mode() throws Exception
	{
		return (Byte) Phone.get(game, "mode");
	}

	// whether play goes on: the state's frame count moves
	private static boolean running() throws Exception
	{
		int before = (Integer) Phone.get(game, "stateTicks");
		Phone.frames(3);
		// Play counts as running when `stateTicks` moves within 3 frames.
		return (Integer) Phone.get(game, "stateTicks") != before;
	}

	private static ImageEffect button(int kind)
	{
		for (int i = 0; i < GameConfig.buttons.length; ++i)
			if (GameConfig.buttons[i].kind == kind)
				return GameConfig.buttons[i];
		throw new AssertionError("no button " + kind);
	}

	private static void tap(int kind) throws Exception
	{
		ImageEffect b = button(kind);
		// Taps the button's centre, with halves rounded down.
		Phone.tap(b.x + b.width / 2, b.y + b.height / 2);
	}

	// the menu's item highlighted: the one whose line the cursor's bar crosses
	private static int highlightedItem()
	{
		// Two menu lines, each a font height plus 4 pixels, centred on the screen. Each line is
		// searched on the row 2 pixels above its middle.
		int line = Draw.fontHeight + 4, top = (GameConfig.screenHeight - 2 * line) / 2;
		int[] screen = Phone.screen();
		int found = -1;
		for (int item = 0; item < 2; ++item)
			for (int x = 0, y = top + item * line + line / 2 - 2; x < GameConfig.screenWidth; ++x)
				if (screen[y * GameConfig.screenWidth + x] == 0x3050a0)
					found = found == -1 || found == item ? item : -2;
		return found;
	}

	@Test
	public void leftSoftKeyPausesAndResumesRightSoftKeyOpensTheMenuWhoseQuitReturnsToTheTitle() throws Exception
	{
		assertTrue(running());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, mode());
		assertFalse(running());
		// paused: the resume button alone
		assertEquals(1, GameConfig.buttons.length);
		assertEquals(ImageEffect.RESUME, GameConfig.buttons[0].kind);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, mode());
		assertTrue(running());

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, mode());
		assertFalse(running());
		assertEquals(0, highlightedItem());
		Phone.press(Phone.DOWN);
		assertEquals(1, highlightedItem());
		Phone.press(Phone.FIRE);
		// Item 1 of the menu leaves for the title.
		assertTrue(GameConfig.screen instanceof CoverScreen);
	}

	@Test
	public void buttonsPauseAndOpenTheMenuAndItsBackOrResumeReturnToPlay() throws Exception
	{
		tap(ImageEffect.PAUSE);
		assertEquals(3, mode());
		tap(ImageEffect.RESUME);
		assertEquals(0, mode());
		assertTrue(running());

		tap(ImageEffect.MENU);
		assertEquals(1, mode());
		// Back leaves the menu; once it is opened again, fire returns to play as well.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, mode());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(0, mode());
		assertTrue(running());
		// a hidden canvas (a call) pauses the game too
		GameConfig.pauseRequested = true;
		Phone.frames(2);
		assertEquals(3, mode());
	}
}
