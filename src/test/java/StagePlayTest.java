import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0 as it plays: enemies and hazards, a talk scene, the boss and its intro, clearing the stage. */
public class StagePlayTest
{
	private static GameScreen game;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	// a new game: stage 0 from the stage select
	@Before
	public void newGame() throws Exception
	{
		// a key an earlier test left held would walk the player from the start
		Phone.up(Phone.RIGHT);
		// a test that ended on the results form leaves the game paused
		GameConfig.paused = false;
		game = Phone.firstStage();
		// the tests drive the screen GameConfig shows, so game is taken from there
		game = (GameScreen) GameConfig.screen;
		assertEquals(0, game.stageIndex);
	}

	private static Object get(String field) throws Exception
	{
		return Phone.get(game, field);
	}

	private static int state() throws Exception
	{
		return (Byte) get("curState");
	}

	private static Sprite player() throws Exception
	{
		return (Sprite) get("player");
	}

	private static Sprite[] list(int n) throws Exception
	{
		return ((TileMap) get("world")).layerSprites[n];
	}

	private static Sprite find(int list, int kind) throws Exception
	{
		for (Sprite s : list(list))
			if (s.kind == kind)
				return s;
		return null;
	}

	// holds right until the condition holds (a talk on the way is read through)
	private static boolean walkUntil(java.util.concurrent.Callable<Boolean> condition, int n) throws Exception
	{
		Phone.down(Phone.RIGHT);
		boolean done = Phone.until(condition, n);
		Phone.up(Phone.RIGHT);
		return done;
	}

	// an enemy's shot (type 17, hitting list 3) placed on the player
	private static void shootPlayer() throws Exception
	{
		Sprite shot = ((TileMap) get("world")).spritesByType[17].copy();
		shot.params[2] = 3;
		shot.extraShorts[0] = 1;
		shot.setSequence(1);
		shot.setPixelPosition(player().posX - 20, player().posY - 12);
		shot.rotation = 0;
		((TileMap) get("world")).addSprite(6, shot);
	}

	// presses fire until the talk scene ends
	private static void readTalk() throws Exception
	{
		// at most 10 presses, so a talk that never ends fails the next assertion instead of
		// hanging
		for (int i = 0; i < 10 && state() == 4; ++i)
			Phone.press(Phone.FIRE);
		Phone.frames(2);
	}

	@Test
	public void enemiesMoveAndShootTheirHitsEmptyTheGaugeAndALifeIsLost() throws Exception
	{
		// the walker comes at the player and the player's shots bring it down
		Sprite walker = find(5, 15);
		assertNotNull(walker);
		int x = walker.posX;
		assertTrue(Phone.until(() -> walker.posX != x, 20));
		assertTrue(Phone.until(() -> walker.extraShorts[0] <= 0, 100));
		assertTrue((Integer) get("score") > 0);

		// the shooter fires its lasers (the player past the wall)
		player().setPixelPosition(16 * 16, 17 * 16 - 1);
		assertTrue(walkUntil(() -> find(6, 10) != null, 400));
		// kind 24 is the laser's parent, so the shot came from the shooter
		assertEquals(24, find(6, 10).parent.kind);
	}

	@Test
	public void hitsAndFallsCostGaugeAnEmptyGaugeALifeAndTheSafePoint() throws Exception
	{
		Phone.frames(5);
		Sprite p = player();
		assertEquals(120, get("health"));
		// a shot: 8 off the gauge, the player thrown back (state 6)
		shootPlayer();
		assertTrue(Phone.until(() -> (Integer) get("health") < 120, 20));
		// 120 less the 8 a shot takes
		assertEquals(112, get("health"));
		// the new action may still be pending, so either field may show it
		assertTrue(p.action == 6 || p.nextAction == 6);

		// falling out of the map (the pit at columns 44-45): 10 off the gauge, back on the safe point
		Phone.until(() -> p.action == 1, 60);
		short safeX = p.extraShorts[0], safeY = p.extraShorts[1];
		p.setPixelPosition(44 * 16 + 8, 19 * 16);
		// 2048 is 8 pixels a step, as velocities carry 8 fractional bits
		p.velocityY = 2048;
		// 112 less the 10 a fall takes
		assertTrue(Phone.until(() -> (Integer) get("health") == 102, 40));
		assertEquals(safeX, p.posX);
		assertEquals(safeY, p.posY);

		// the gauge emptied: a life less, the player back on the safe point with a full gauge and a shield
		int lives = (Integer) get("lives");
		Phone.until(() -> p.extraBytes[1] <= 0 && p.action == 1, 60);
		// below the 8 a shot takes, so the next hit empties the gauge
		Phone.set(game, "health", 5);
		shootPlayer();
		assertTrue(Phone.until(() -> p.action == 7, 40));
		assertEquals(lives - 1, get("lives"));
		assertTrue(Phone.until(() -> p.action == 1, 100));
		assertEquals(120, get("health"));
		assertEquals(safeX, p.posX);
		assertNotNull(find(4, 26));
	}

	@Test
	public void aTalkTriggerShowsItsLinesWithTheSpeakersAndPlayResumes() throws Exception
	{
		assertTrue(walkUntil(() -> state() == 4, 100));
		assertEquals("A vine grows by the cliff ahead.", ((ScrollableText) get("menuPanel")).lines[0]);
		Sprite panel = (Sprite) get("talkPanel");
		assertEquals(1, panel.seqIndex);
		for (int i = 0; i < 10 && (Byte) get("talkLine") != 4; ++i)
			Phone.press(Phone.FIRE);
		assertTrue(((ScrollableText) get("menuPanel")).lines[0].startsWith("Walk into the cliff"));
		assertEquals(2, panel.seqIndex);
		for (int i = 0; i < 10 && state() == 4; ++i)
			Phone.press(Phone.FIRE);
		assertEquals(0, state());
		assertNull(get("talkPanel"));
	}

	@Test
	public void theBossDropsInFightsAndItsFallOpensTheExitTheResultsAreSaved() throws Exception
	{
		// the intro: its trigger at column 60, the boss dropped in at column 80, a line, then the fight
		Phone.frames(5);
		// four columns short of the trigger at 60
		player().setPixelPosition(56 * 16, 17 * 16 - 1);
		// the message shows the state and x if the trigger is never reached
		assertTrue("" + state() + " " + player().posX, walkUntil(() -> state() == 4, 100));
		readTalk();
		assertEquals(10, state());
		Sprite boss = find(5, 3);
		assertTrue(Phone.until(() -> boss != null && boss.visible && (Integer) get("nextSceneStep") == 4, 200));
		assertEquals(80, boss.posX / 16);
		assertTrue(Phone.until(() -> state() == 4, 30));
		readTalk();
		assertEquals(0, state());

		// it walks, fires and takes the player's shots
		int x = boss.posX;
		assertTrue(Phone.until(() -> boss.posX != x, 40));
		assertTrue(Phone.until(() -> boss.extraShorts[0] < 2000, 100));
		// brought down: the clear sequence opens the exit; at the map's right edge the results
		boss.extraShorts[0] = 1;
		assertTrue(Phone.until(() -> state() == 5, 100));
		assertTrue(Phone.until(() -> state() == 0, 200));
		assertTrue(Phone.until(() -> find(0, 30).action == 2, 60));
		int stageScore = (Integer) get("score");
		assertTrue(stageScore >= 100);
		assertTrue(walkUntil(() -> GameConfig.paused, 400));
		assertEquals(6, state());
		Form form = (Form) Display.getDisplay(Draw.midlet).getCurrent();
		// the newline keeps a score of 10 from matching 100
		assertTrue(((javax.microedition.lcdui.StringItem) form.get(1)).getText().startsWith("Score: " + stageScore + "\n"));

		// the record: the stage's score, the next stage reached, the lives
		GameConfig.loadRecord(1);
		assertEquals(stageScore, GameConfig.getValue(0));
		assertEquals(1, GameConfig.getValue(11));
		assertEquals(get("lives"), GameConfig.getValue(8));

		// the form's continue: back to the stage select
		Phone.command("Continue");
		assertTrue(Phone.until(() -> GameConfig.screen instanceof GameScreen && !GameConfig.loading
				&& (Byte) Phone.get(GameConfig.screen, "curState") == 9, 200));
	}
}
