import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A stage of the shipped data: loading, drawing, and moving a sprite through its cells. */
public class WorldTest
{
	private static TileMap world;
	private static short[][] objects;

	@BeforeClass
	public static void loadStage() throws Exception
	{
		Phone.start();
		world = new TileMap();
		// reset so the check that it reads 100 shows loading set it
		Draw.progress = 0;
		objects = world.loadSegment(0, 0, 100);
	}

	// the player's type, standing with its feet at x, y
	private static Sprite player(int x, int y)
	{
		Sprite sprite = world.spritesByType[1].copy();
		sprite.setPixelPosition(x, y);
		return sprite;
	}

	// moves the sprite by vx, vy pixels a step until something stops it; the collision bits
	private static int moveUntilStopped(Sprite sprite, int vx, int vy)
	{
		return moveUntilStopped(sprite, vx, vy, null);
	}

	private static int moveUntilStopped(Sprite sprite, int vx, int vy, int[] layers)
	{
		for (int i = 0; i < 100; ++i)
		{
			// velocities carry 8 fractional bits: 5 becomes 1280
			sprite.velocityX = vx << 8;
			sprite.velocityY = vy << 8;
			int bits = world.moveSprite(sprite, layers, false);
			if (bits != 0)
				return bits;
		}
		// 0 when 100 steps pass with nothing in the way
		return 0;
	}

	@Test
	public void stageLoadsDrawsAndStopsASpriteAtGroundAndWalls() throws Exception
	{
		assertEquals(100, Draw.progress);
		assertEquals(88 * 16, world.mapPixelWidth);
		assertNotNull(world.spritesByType[1]);
		assertEquals(1, objects[0][0]);
		assertEquals(2, objects[0][1]);
		assertEquals(16, objects[0][2]);

		// drawn: sky above the ground, the ground, and the sprite over them
		world.createRenderer();
		world.renderer.setSize(160, 240);
		// scrolled down 80: feet at 230 show at 150, so 140 is inside the sprite; screen y 100 is
		// world 180, sky, and 200 is 280, below the ground's top at 272
		world.renderer.scrollTo(0, 80);
		Sprite sprite = player(40, 230);
		world.addSprite(3, sprite);
		Image screen = Image.createImage(160, 240);
		world.render(screen.getGraphics());
		assertEquals(0x6EAAE6, pixel(screen, 100, 100));
		assertEquals(0x785028, pixel(screen, 100, 200));
		assertEquals(0xE62828, pixel(screen, 40, 140));
		// taken off again, as the world is shared by all the tests
		world.removeSpriteFrom(3, sprite);

		// falls onto the ground at row 17
		sprite = player(40, 250);
		// bit 1 is stopped from below; 4 right, 2 left and 64 above in the moves that follow
		assertEquals(1, moveUntilStopped(sprite, 0, 5));
		assertEquals(17 * 16, sprite.posY);
		// walks into the wall at column 14
		assertEquals(4, moveUntilStopped(sprite, 3, 0));
		assertEquals(14 * 16, sprite.posX + sprite.boxes.right(0));
		// and from its other side
		sprite = player(17 * 16, 17 * 16);
		assertEquals(2, moveUntilStopped(sprite, -3, 0));
		// 240 is the right edge of column 14, so the wall is that one column
		assertEquals(15 * 16, sprite.posX + sprite.boxes.left(0));
		// jumps into the block overhead at column 20, row 13
		sprite = player(20 * 16 + 8, 17 * 16);
		assertEquals(64, moveUntilStopped(sprite, 0, -5));
		assertEquals(14 * 16, sprite.posY + sprite.boxes.top(0));
	}

	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// alpha masked off so colours compare as 0xRRGGBB
		return rgb[0] & 0xFFFFFF;
	}

	// a step that sinks into a sprite on any of the layers it collides with is pushed back out onto it
	@Test
	public void aFallingSpriteLandsOnAPlatformOfAnyCollisionLayer()
	{
		// a moving platform (type 29, solid from above) in the air, its top at 192
		Sprite platform = world.spritesByType[29].copy();
		platform.setPixelPosition(40, 200);
		world.addSprite(1, platform);
		Sprite sprite = player(40, 189);
		// falling 5 a step from 189 would sink 2 into the platform's top at 192; the step is
		// pushed back to it
		assertEquals(1, moveUntilStopped(sprite, 0, 5, new int[] { 1, 2 }));
		assertEquals(192, sprite.posY);
		world.removeSpriteFrom(1, platform);
	}

	@Test
	public void slopeLiftsASpriteOntoItsSurfaceAndLetsItWalkUp()
	{
		// the slope at column 35, row 16 rises to the right: its surface is 7 pixels down at 7 from its right edge
		Sprite sprite = player(35 * 16 + 8 - 5, 16 * 16 + 14);
		assertEquals(1, world.checkStairs(sprite));
		assertEquals(16 * 16 + 7, sprite.posY);
		// above the surface nothing happens
		sprite = player(35 * 16 + 8 - 5, 16 * 16 + 4);
		assertEquals(0, world.checkStairs(sprite));
		assertEquals(16 * 16 + 4, sprite.posY);
		// on flat ground neither
		sprite = player(100, 17 * 16);
		assertEquals(0, world.checkStairs(sprite));

		// walking right along the ground climbs the slope instead of being stopped by it, onto the step
		sprite = player(33 * 16, 17 * 16);
		for (int i = 0; i < 40; ++i)
		{
			sprite.velocityX = 2 << 8;
			sprite.velocityY = 2 << 8;
			// bit 4 never set: the slope never stops it from the right
			assertEquals(0, world.moveSprite(sprite, null, false) & 4);
		}
		assertEquals(16 * 16, sprite.posY);
		assertTrue(sprite.posX > 36 * 16);
	}

	@Test
	public void cellsAndQueriesReadTheMap()
	{
		assertEquals(1, world.getCellTile(14, 15));
		assertEquals(0, world.getCellTile(14, 14));
		assertEquals(3, world.getCellTile(35, 16));
		assertEquals(1, world.getCellTile(0, 19));

		world.buildCellIndex(objects, 4, 4);
		// far from the player's entry: nothing in range; coming near brings it in once
		assertEquals(0, world.queryRect(30 * 16, 11 * 16, 2, 2).length);
		short[][] found = world.updateQuery(3 * 16, 16 * 16);
		assertEquals(1, found.length);
		assertEquals(1, found[0][0]);
		// an object is given once: asking again, or a column on, finds nothing new
		assertEquals(0, world.updateQuery(3 * 16, 16 * 16).length);
		assertEquals(0, world.updateQuery(4 * 16, 16 * 16).length);
	}

	@Test
	public void boxesMeetWhenTheyOverlapOrStrictlyOnlyThen()
	{
		Collision a = new Collision();
		a.add(0x00000A0A, new byte[] { 1, 0, 0, 0 });
		// overlapping, touching, one pixel apart
		assertTrue(Collision.collide(a, 0, 0, 0, a, 0, 9, 9, true));
		assertFalse(Collision.collide(a, 0, 0, 0, a, 0, 10, 0, true));
		assertTrue(Collision.collide(a, 0, 0, 0, a, 0, 10, 0, false));
		assertFalse(Collision.collide(a, 0, 0, 0, a, 0, 11, 0, false));
		assertEquals(1, a.attributes[0]);
	}

	@Test
	public void transformsTurnBoxesAboutTheOrigin()
	{
		Collision mirrored = new Collision();
		mirrored.add(0x02F60406, new byte[4]);
		// copied before mirroring, so turned starts from the same box
		Collision turned = mirrored.copy();
		mirrored.transform(2, 0, 0, true);
		assertArrayEquals(new int[] { -6, -10, 4, 6 }, box(mirrored));
		// a quarter clockwise
		turned.transform(5, 0, 0, true);
		assertArrayEquals(new int[] { 4, 2, 6, 4 }, box(turned));

		// a sprite turned to face left has its boxes mirrored
		Sprite sprite = player(100, 100);
		sprite.rotate(2);
		assertEquals(2, sprite.transform);
		assertEquals(-6, sprite.boxes.left(0));
		assertEquals(6, sprite.boxes.right(0));
		assertEquals(6, sprite.rotation);
	}

	private static int[] box(Collision c)
	{
		return new int[] { c.left(0), c.top(0), c.width(0), c.height(0) };
	}
}
