import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Saving and continuing: a cleared stage's score, the next stage and the lives go to the record; continue offers them. */
public class SaveTest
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

	// plays the stage the select shows
	private static void play() throws Exception
	{
		Phone.press(Phone.FIRE);
		Phone.loaded();
		assertEquals((byte) 0, get("curState"));
	}

	// scores the points and reaches the exit as its code does; the results form's Continue goes back to the
	// stage select
	private static void clear(int score) throws Exception
	{
		Phone.set(game, "score", score);
		Phone.set(game, "nextMode", (byte) 4);
		Phone.set(game, "nextState", (byte) 6);
		// the results form sets GameConfig.paused, and waiting for that is how the exit is known
		// to be reached
		assertTrue(Phone.until(() -> GameConfig.paused, 5));
		Phone.command("Continue");
		assertTrue(Phone.until(() -> (Byte) get("curState") == 9, 100));
	}

	// a record never saved
	@Before
	public void freshRecord()
	{
		// run before each test, so the first test's save can't carry into the second
		GameConfig.loadRecord(2);
		GameConfig.saveRecord(1);
	}

	private static int selected() throws Exception
	{
		return ((Sprite) get("target")).frameIndex;
	}

	@Test
	public void aClearedStageIsSavedAndContinueOffersTheStagesReachedWithTheirBestScores() throws Exception
	{
		game = Phone.stageSelect(0);
		play();
		clear(700);
		// clearing stage 0 moves the select on to stage 1
		assertEquals(1, selected());

		// the MIDlet starts again: nothing but the record store is left
		GameConfig.loadRecord(2);
		// the score in memory is gone, so the 700 below can only come back through continue
		// reading the store
		assertEquals(0, GameConfig.getScore(0));
		game = Phone.stageSelect(1);
		assertEquals(1, get("maxStage"));
		assertEquals(1, selected());
		assertEquals(700, ((int[]) get("bestScores"))[0]);
		assertEquals(0, ((int[]) get("bestScores"))[1]);
		// no further than the stage reached
		Phone.press(Phone.RIGHT);
		assertEquals(1, selected());
		Phone.press(Phone.LEFT);
		assertEquals(0, selected());
	}

	@Test
	public void aLowerScoreLeavesTheBestAndTheClearSavesTheLivesLeftAndTheNextStage() throws Exception
	{
		game = Phone.stageSelect(0);
		play();
		clear(500);
		Phone.press(Phone.LEFT);
		play();
		Phone.set(game, "lives", 2);
		clear(200);
		GameConfig.loadRecord(1);
		assertEquals(500, GameConfig.getScore(0));
		assertEquals(2, GameConfig.getValue(8));
		assertEquals(1, GameConfig.getValue(9));
		// clearing stage 0 again leaves the next stage at 1
		assertEquals(1, GameConfig.getValue(11));
	}
}
