/*
 * Checks the title screen through the running MIDlet by pressing keys and reading GameConfig.state
 * (0 cover, 1 menu, 2 credits, as the tests use them), menuCursor and soundEnabled. Two
 * ScrollableText checks build the text directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title screen, its menu and the credits, through the running MIDlet. */
public class TitleTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	private static CoverScreen cover()
	{
		return (CoverScreen) GameConfig.screen;
	}

	private static void toMenu() throws Exception
	{
		// KEY_0 from the cover or the credits brings up the menu; a frame is drawn before the
		// state is checked.
		if (GameConfig.state != 1)
			Phone.press(Phone.KEY_0);
		Phone.frames(1);
		assertEquals(1, GameConfig.state);
	}

	@Test
	public void coverShowsItsImagesAndAnyKeyOpensTheMenu() throws Exception
	{
		toMenu();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, GameConfig.state);
		assertNotNull(cover().headerImage);
		assertNotNull(cover().overlayImage);
		assertNotNull(cover().blinkImage);
		assertFalse(GameConfig.soundEnabled);

		// The cover was left with sound off; this key opens the menu, and the test expects sound
		// to be turned on.
		Phone.press(Phone.KEY_0 + 7);
		assertEquals(1, GameConfig.state);
		assertTrue(GameConfig.soundEnabled);
	}

	@Test
	public void menuMovesAndBackReturnsToTheCover() throws Exception
	{
		toMenu();
		int cursor = GameConfig.menuCursor;
		Phone.press(Phone.DOWN);
		// The cursor wraps over four entries: from 0, DOWN then UP twice gives 3.
		assertEquals((cursor + 1) % 4, GameConfig.menuCursor);
		Phone.press(Phone.UP);
		assertEquals(cursor, GameConfig.menuCursor);
		Phone.press(Phone.UP);
		assertEquals((cursor + 3) % 4, GameConfig.menuCursor);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, GameConfig.state);
	}

	@Test
	public void creditsRollAndTheZeroKeyReturnsToTheMenu() throws Exception
	{
		toMenu();
		// Entry 2 opens the credits, which leave sound off; KEY_0 returns to the menu with the
		// cursor still on entry 2.
		while (GameConfig.menuCursor != 2)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, GameConfig.state);
		assertFalse(GameConfig.soundEnabled);
		assertEquals("CREDITS", cover().textPanel.lines[0]);

		Phone.press(Phone.KEY_0);
		Phone.frames(2);
		assertEquals(1, GameConfig.state);
		assertEquals(2, GameConfig.menuCursor);
	}

	// mode 2 rolls a step a frame, four steps while down is held, none while up is held
	@Test
	public void rollingTextFollowsTheKeys() throws Exception
	{
		ScrollableText text = new ScrollableText(2, 200, 100, 0xffffffff, 0, 0, 0);
		text.setText("a|b|c|d|e|f|g|h");
		int normal = rollToTheEnd(text, 0);
		Phone.down(Phone.DOWN);
		int fast = rollToTheEnd(text, 0);
		Phone.up(Phone.DOWN);
		// Holding DOWN should finish in a quarter of the steps, within 4.
		assertEquals(normal, fast * 4, 4);
		Phone.down(Phone.UP);
		// With UP held, the text must not finish within twice the normal count.
		assertEquals(-1, rollToTheEnd(text, normal * 2));
		Phone.up(Phone.UP);
	}

	// text that overflows in mode 0 is laid out again, narrower for the scroll bar: its escapes count once, from the start
	@Test
	public void textLaidOutAgainForTheScrollBarKeepsItsStyles() throws Exception
	{
		ScrollableText text = new ScrollableText(0, 200, 30, 0xffffffff, 0, 0, 0);
		text.setText("`sAa|`cff0000b|c|d|e");
		// segments is private and read through Phone.get; the `c escape starts a second segment in
		// ff0000 at full alpha.
		int[][] segments = (int[][]) Phone.get(text, "segments");
		assertEquals(2, segments.length);
		assertEquals(495, segments[0][2]);
		assertEquals(0xffffffff, segments[0][3]);
		assertEquals(0xffff0000, segments[1][3]);
	}

	private static int rollToTheEnd(ScrollableText text, int limit)
	{
		// Counts update calls until one returns true; a limit of 0 allows up to 9999 calls, and -1
		// means the text never finished.
		for (int n = 1; n < 10000 && (limit == 0 || n <= limit); ++n)
		{
			if (text.update())
				return n;
		}
		return -1;
	}
}
