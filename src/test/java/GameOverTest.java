import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Lives and game over: the continue countdown (state 7), its end or back to the stage select. */
public class GameOverTest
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
		assertEquals(0, state());
	}

	private static int state() throws Exception
	{
		return (Byte) Phone.get(game, "curState");
	}

	private static int lives() throws Exception
	{
		return (Integer) Phone.get(game, "lives");
	}

	// the gauge nearly empty, the player drops out of the map: the fall takes the rest of it
	private static void fall() throws Exception
	{
		Sprite player = (Sprite) Phone.get(game, "player");
		TileMap world = (TileMap) Phone.get(game, "world");
		Phone.set(game, "health", 5);
		// The player's top edge (posY + minY) ends up 8 pixels below the map's bottom.
		player.setPixelPosition(player.posX, world.mapPixelHeight - player.minY + 8);
	}

	// loses the lives left, each at its own fall; then the continue countdown shows
	private static void loseAllLives() throws Exception
	{
		// Counts down from lives - 1, so each fall expects one life fewer and the last one expects
		// 0.
		for (int left = lives() - 1; left >= 0; --left)
		{
			final int expected = left;
			fall();
			assertTrue(Phone.until(() -> lives() == expected, 10));
			// Between falls it waits for the action to leave 7, so the next fall meets a player
			// back in play.
			if (left > 0)
				assertTrue(Phone.until(() -> ((Sprite) Phone.get(game, "player")).action != 7, 100));
		}
		assertTrue(Phone.until(() -> state() == 7, 100));
	}

	@Test
	public void eachFallThatEmptiesTheGaugeCostsALifeUntilTheCountdownEndsInTheStageSelect() throws Exception
	{
		assertEquals(3, lives());
		Sprite player = (Sprite) Phone.get(game, "player");
		// After the fall the player must come back to this position.
		int checkpointX = player.extraShorts[0], checkpointY = player.extraShorts[1];
		fall();
		assertTrue(Phone.until(() -> lives() == 2, 10));
		// back at the checkpoint with a full gauge
		assertTrue(Phone.until(() -> player.action != 7, 100));
		assertEquals(checkpointX, player.posX);
		assertEquals(checkpointY, player.posY);
		assertEquals(Phone.get(game, "maxHealth"), Phone.get(game, "health"));
		assertEquals(0, state());

		loseAllLives();
		assertEquals(0, lives());
		assertTrue(Phone.until(() -> Phone.get(game, "countdown") != null, 10));
		// the countdown runs out: the stage select, with the lives of the record
		assertTrue(Phone.until(() -> state() == 9, 200));
		// After the stage select the lives are 3 again.
		assertEquals(3, lives());
	}

	@Test
	public void backLeavesTheCountdownForTheStageSelect() throws Exception
	{
		loseAllLives();
		Phone.frames(6);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.loaded();
		assertEquals(9, state());
	}
}
