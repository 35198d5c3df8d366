/*
 * Checks the stage select reached through Phone.stageSelect with 1 (continue) and 0 (new game).
 * Each test writes record 1 first, then reads the panel sprite's frame as the shown stage, its
 * sequence as locked or not, and the bestScores entry for the shown stage.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stage select: reached by new game and continue, its shown stage and best score, starting a stage, back. */
public class StageSelectTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	private static Sprite panel(GameScreen game) throws Exception
	{
		return (Sprite) Phone.get(game, "target");
	}

	@Test
	public void continueShowsTheStagesReachedWithTheirBestScoresAndStartsABoughtOne() throws Exception
	{
		// Best scores 100 and 250 for stages 0 and 1, value 11 at 2 and 12 at 1, saved so that
		// stageSelect reads them from the record.
		GameConfig.loadRecord(1);
		GameConfig.setValue(0, 100);
		GameConfig.setValue(1, 250);
		GameConfig.setValue(11, 2);
		GameConfig.setValue(12, 1);
		GameConfig.saveRecord(1);

		GameScreen game = Phone.stageSelect(1);
		assertEquals(9, ((Byte) Phone.get(game, "curState")).intValue());
		assertEquals(0, panel(game).frameIndex);
		assertEquals(100, ((int[]) Phone.get(game, "bestScores"))[panel(game).frameIndex]);
		// right as far as the highest stage reached, left back
		Phone.press(Phone.RIGHT);
		assertEquals(1, panel(game).frameIndex);
		assertEquals(250, ((int[]) Phone.get(game, "bestScores"))[panel(game).frameIndex]);
		// Two more presses stop at frame 2, the highest that value 11 allows.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(2, panel(game).frameIndex);
		// a stage beyond those bought shows locked
		assertEquals(1, panel(game).seqIndex);
		Phone.press(Phone.LEFT);
		assertEquals(1, panel(game).frameIndex);
		assertEquals(0, panel(game).seqIndex);

		Phone.press(Phone.FIRE);
		Phone.loaded();
		assertSame(game, GameConfig.screen);
		assertEquals(0, ((Byte) Phone.get(game, "curState")).intValue());
		assertEquals(1, game.stageIndex);
		assertNotNull(Phone.get(game, "player"));
	}

	@Test
	public void newGameStartsAnewKeepingBestScoresAndBackReturnsToTheTitle() throws Exception
	{
		GameConfig.loadRecord(1);
		GameConfig.setValue(0, 100);
		GameConfig.setValue(8, 1);
		GameConfig.setValue(11, 2);
		GameConfig.setValue(12, 1);
		GameConfig.saveRecord(1);

		// New game: RIGHT does not move, and afterwards the record shows value 8 set to 3 and 11
		// set to 0, while the best score and value 12 stay.
		GameScreen game = Phone.stageSelect(0);
		assertEquals(0, panel(game).frameIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(0, panel(game).frameIndex);
		GameConfig.loadRecord(1);
		assertEquals(3, GameConfig.getValue(8));
		assertEquals(0, GameConfig.getValue(11));
		assertEquals(100, GameConfig.getScore(0));
		assertEquals(1, GameConfig.getValue(12));

		// SOFT_RIGHT goes back; two frames let the title screen take over.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.frames(2);
		assertTrue(GameConfig.screen instanceof CoverScreen);
	}
}
