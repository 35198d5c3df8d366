import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The ending: clearing the last stage rolls the ending text and returns to the title; the credits ticker in play. */
public class EndingTest
{
	private static GameScreen game;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	private static Object get(String field) throws Exception
	{
		return Phone.get(game, field);
	}

	@Test
	public void clearingTheLastStageRollsTheEndingAndReturnsToTheTitle() throws Exception
	{
		// a record that reached and bought the last stage
		GameConfig.loadRecord(1);
		GameConfig.setValue(11, 7);
		GameConfig.setValue(12, 7);
		GameConfig.saveRecord(1);
		game = Phone.stageSelect(1);
		// Seven presses right move the select from stage 0 to stage 7.
		for (int i = 0; i < 7; ++i)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.loaded();
		assertEquals(7, get("stageIndex"));

		// the credits ticker runs along the bottom
		int offset = (Integer) get("textOffset");
		Phone.frames(40);
		// In 40 frames the ticker must move more than 30 pixels.
		assertTrue((Integer) get("textOffset") > offset + 30);
		int[] screen = Phone.screen();
		boolean text = false;
		// Only the bottom rows, one font height, are searched for white pixels.
		for (int i = GameConfig.screenWidth * (GameConfig.screenHeight - Draw.fontHeight); i < screen.length; ++i)
			text |= screen[i] == 0xFFFFFF;
		assertTrue(text);

		// the exit: the results of stage 7, then the ending
		Phone.set(game, "score", 450);
		// Setting the next mode and state ends the stage as the exit does, and the results form
		// then pauses the game.
		Phone.set(game, "nextMode", (byte) 4);
		Phone.set(game, "nextState", (byte) 8);
		assertTrue(Phone.until(() -> GameConfig.paused, 5));
		assertEquals((byte) 8, get("curState"));
		Form form = (Form) Display.getDisplay(Draw.midlet).getCurrent();
		String results = ((javax.microedition.lcdui.StringItem) form.get(1)).getText();
		assertTrue(results, results.startsWith("Score: 450\nBest: 450\n"));
		assertEquals(450, GameConfig.getScore(7));
		Phone.command("Continue");
		assertFalse(GameConfig.paused);
		// the ending has no HUD: a tap on the screen goes by
		Phone.tap(110, 30);
		int frame = Draw.frameCount;
		Phone.frames(1);
		assertTrue("the frame loop goes on", Draw.frameCount > frame);
		// The ending may take up to 600 frames before the title comes back.
		assertTrue(Phone.until(() -> GameConfig.screen instanceof CoverScreen, 600));

		GameConfig.loadRecord(1);
		// The score and value 11 are read back from the saved record, not from memory.
		assertEquals(450, GameConfig.getScore(7));
		assertEquals(7, GameConfig.getValue(11));
	}
}
