import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a stage: it loads, the player stands, walks, jumps and climbs, tiles block, the view follows, the HUD. */
public class PlayTest
{
	private static GameScreen game;
	private static Sprite player;
	private static TileMap world;

	@BeforeClass
	public static void startStage() throws Exception
	{
		Phone.start();
		// All tests share this one stage and player, so each starts from where the one before left
		// him.
		game = Phone.firstStage();
		player = (Sprite) Phone.get(game, "player");
		world = (TileMap) Phone.get(game, "world");
		Phone.frames(20);
	}

	private static boolean solid(int x, int y)
	{
		// Any tile index other than 0 counts as solid.
		return world.getCellTile(x / world.gridWidth, y / world.gridHeight) != 0;
	}

	// holds the key down for n frames
	private static void hold(int key, int n) throws Exception
	{
		Phone.down(key);
		Phone.frames(n);
		Phone.up(key);
	}

	@Test
	public void thePlayerStandsWalksJumpsAndTheViewFollows() throws Exception
	{
		assertEquals(100, Draw.progress);
		assertEquals(0, ((Byte) Phone.get(game, "curState")).intValue());
		int ground = player.posY;
		// posY is the player's feet: the pixel at posY is solid and the one above it is empty.
		assertTrue(solid(player.posX, ground) && !solid(player.posX, ground - 1));
		Phone.frames(5);
		assertEquals(ground, player.posY);

		int x = player.posX;
		hold(Phone.RIGHT, 15);
		assertTrue(player.posX > x + 20);
		assertTrue(world.renderer.viewX > 0);

		Phone.press(Phone.UP);
		Phone.frames(3);
		// 3 frames after the jump he is more than 8 pixels higher, and 40 frames later he is back
		// on the same ground.
		assertTrue(player.posY < ground - 8);
		Phone.frames(40);
		assertEquals(ground, player.posY);

		// left turns him and walks him back, right turns him again, and the game runs on
		for (int i = 0; i < 2; ++i)
		{
			x = player.posX;
			hold(Phone.LEFT, 10);
			// Rotation 6 faces left, 2 faces right.
			assertEquals(6, player.rotation);
			assertTrue(player.posX < x - 10);
			x = player.posX;
			hold(Phone.RIGHT, 10);
			assertEquals(2, player.rotation);
			assertTrue(player.posX > x + 10);
		}
	}

	@Test
	public void aWallStopsThePlayerAndAVineTakesHimUpTheCliff() throws Exception
	{
		// before the wall two cells high at column 14
		int ground = player.posY;
		// Placed two cells before the wall at column 14.
		player.setPixelPosition(12 * world.gridWidth, ground);
		hold(Phone.RIGHT, 25);
		assertEquals(ground, player.posY);
		// Box 0's right edge stops at or before the wall's left edge.
		assertTrue(player.posX + player.boxes.right(0) <= 14 * world.gridWidth);

		// at the vine by the cliff, six cells high, up the vine onto the cliff's top
		player.setPixelPosition(26 * world.gridWidth, ground);
		hold(Phone.RIGHT, 20);
		Phone.frames(5);
		hold(Phone.UP, 90);
		Phone.frames(20);
		// He ends six cells above the ground he started on.
		assertEquals(ground - 6 * world.gridHeight, player.posY);
	}

	@Test
	public void theHudShowsGaugeLivesScoreAndTheItemThatStarAndPoundChange() throws Exception
	{
		assertNotNull(Phone.get(game, "hud"));
		assertEquals(10, ((ImageSet) Phone.get(game, "font")).images.length);
		assertEquals(3, ((Integer) Phone.get(game, "lives")).intValue());
		byte[] weaponLevels = (byte[]) Phone.get(game, "weaponLevels");
		Sprite item = (Sprite) Phone.get(game, "weaponIcon");
		assertEquals(0, item.frameIndex);

		// only items with a level can be chosen: next skips item 1
		weaponLevels[2] = 2;
		Phone.press(Phone.STAR);
		assertEquals(2, ((Integer) Phone.get(game, "currentWeapon")).intValue());
		// With item 2 chosen the icon shows frame `weaponLevels.length` + 2; with item 0 it shows
		// frame 0.
		assertEquals(weaponLevels.length + 2, item.frameIndex);
		Phone.press(Phone.POUND);
		assertEquals(0, ((Integer) Phone.get(game, "currentWeapon")).intValue());
		assertEquals(0, item.frameIndex);

		// the HUD's arrows (boxes 5 next, 4 previous) by touch, at the screen's coordinates wherever the view is
		Sprite hud = (Sprite) Phone.get(game, "hud");
		player.setPixelPosition(26 * world.gridWidth, player.posY);
		Phone.frames(30);
		// The view has scrolled at least a screen width, so the taps prove the HUD is hit in
		// screen coordinates.
		assertTrue(world.renderer.viewX >= GameConfig.screenWidth);
		Phone.tap(hud.posX + hud.boxes.left(5) + hud.boxes.width(5) / 2, hud.posY + hud.boxes.top(5) + hud.boxes.height(5) / 2);
		assertEquals(2, ((Integer) Phone.get(game, "currentWeapon")).intValue());
		Phone.tap(hud.posX + hud.boxes.left(4) + hud.boxes.width(4) / 2, hud.posY + hud.boxes.top(4) + hud.boxes.height(4) / 2);
		assertEquals(0, ((Integer) Phone.get(game, "currentWeapon")).intValue());
	}
}
