import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view onto the map: the part of the world at viewX, viewY, viewWidth by viewHeight pixels, drawn at
 * offsetX, offsetY on the screen. Each frame draws the visible cells, the sprites placed in cells and the
 * sprites handed to it, in layer order.
 */
public final class TileRenderer
{
	private TileMap map;

	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public int offsetX;
	public int offsetY;
	// the point the view follows, in world pixels
	public int[] target;
	// the image the stage intro tiles as its backdrop
	public Image image;
	// frames left to draw the view shaken, and by how much at most
	private int shakeFrames;
	private int shakeMin;
	private int shakeMax;

	// the sprites to draw this frame
	private Sprite[] sprites = new Sprite[0];
	private int spriteCount;

	public TileRenderer(TileMap map)
	{
		this.map = map;
		setSize(GameConfig.screenWidth, GameConfig.screenHeight);
	}

	public void release()
	{
		map = null;
		sprites = new Sprite[0];
		spriteCount = 0;
	}

	public void reset()
	{
		spriteCount = 0;
	}

	public void addSprite(Sprite sprite)
	{
		if (spriteCount == sprites.length)
		{
			Sprite[] old = sprites;
			// The array grows 8 slots at a time, and `reset` keeps it, emptying only the count.
			sprites = new Sprite[spriteCount + 8];
			System.arraycopy(old, 0, sprites, 0, spriteCount);
		}
		sprites[spriteCount++] = sprite;
	}

	// the cells changed; every frame draws all visible cells anew, so nothing is kept to redraw
	public void invalidate(int col0, int row0, int col1, int row1)
	{
	}

//### THE VIEW ###
	public void setSize(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	public void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	// moves the view's top left corner there, kept inside the map
	public void scrollTo(int x, int y)
	{
		// Clamped to 0 last, so on a map smaller than the view the corner rests at 0 and never
		// goes negative.
		viewX = Math.max(0, Math.min(x, map.mapPixelWidth - viewWidth));
		viewY = Math.max(0, Math.min(y, map.mapPixelHeight - viewHeight));
	}

	public void centerOn(int x, int y)
	{
		scrollTo(x - (viewWidth >> 1), y - (viewHeight >> 1));
	}

	// moves the view's centre the given percentages of the way to x, y
	public void follow(int x, int y, int percentX, int percentY)
	{
		// Example: centre 100, x 200 and 50 percent give a new centre of 150; 100 percent centres
		// on x.
		centerOn(centerX() + (x - centerX()) * percentX / 100, centerY() + (y - centerY()) * percentY / 100);
	}

	public int centerX()
	{
		return viewX + (viewWidth >> 1);
	}

	public int centerY()
	{
		return viewY + (viewHeight >> 1);
	}

	public int toScreenX(int x)
	{
		return x - viewX + offsetX;
	}

	public int toScreenY(int y)
	{
		return y - viewY + offsetY;
	}

	public int toWorldX(int x)
	{
		return x - offsetX + viewX;
	}

	public int toWorldY(int y)
	{
		return y - offsetY + viewY;
	}

	// draws the view displaced by a random amount from min to max pixels for the next frames
	public void shake(int min, int max, int frames)
	{
		shakeMin = min;
		shakeMax = max;
		shakeFrames = frames;
	}

	// whether the sprite lies wholly outside the view
	public boolean isOutside(Sprite sprite)
	{
		// A sprite whose edge only touches the view's edge counts as outside.
		return sprite.posX + sprite.maxX <= viewX || sprite.posX + sprite.minX >= viewX + viewWidth
				|| sprite.posY + sprite.maxY <= viewY || sprite.posY + sprite.minY >= viewY + viewHeight;
	}

//### DRAWING ###
	public void render(Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// This narrows the caller's clip to the view; the clip saved above is put back at the end
		// so later drawing is not confined.
		g.clipRect(offsetX, offsetY, viewWidth, viewHeight);

		int gw = map.gridWidth;
		int gh = map.gridHeight;
		// Example: viewX 50, width 240, cells 16 wide give columns 3 to 18, cut to the map's last
		// column.
		int col0 = Math.max(0, viewX / gw);
		int row0 = Math.max(0, viewY / gh);
		int col1 = Math.min(map.gridCountH - 1, (viewX + viewWidth - 1) / gw);
		int row1 = Math.min(map.gridCountV - 1, (viewY + viewHeight - 1) / gh);
		int dx = offsetX - viewX;
		int dy = offsetY - viewY;
		// The shake moves cells and sprites alike for this frame, and each drawn frame uses up
		// one.
		if (shakeFrames > 0)
		{
			--shakeFrames;
			dx += Draw.randomRange(shakeMin, shakeMax);
			dy += Draw.randomRange(shakeMin, shakeMax);
		}

		for (int row = row0; row <= row1; ++row)
		{
			for (int col = col0; col <= col1; ++col)
			{
				int tile = map.getCellTileIndex(col, row);
				// Tile indices without an image draw nothing.
				if (tile < map.tileFrames.images.length && map.tileFrames.images[tile] != null)
					map.tileFrames.drawImage(g, tile, col * gw + dx, row * gh + dy);
			}
		}

		// the sprites placed in cells, by their layer; their images may reach into the view from cells before it
		for (int layer = 0; layer < 4; ++layer)
		{
			// The sprite search starts 8 cells left of and above the view; images reaching in from
			// farther away are not drawn.
			for (int row = Math.max(0, row0 - 8); row <= row1; ++row)
			{
				for (int col = Math.max(0, col0 - 8); col <= col1; ++col)
				{
					if (!map.hasCellSprite(col, row))
						continue;
					int index = map.getCellSpriteIndex(col, row);
					byte[] data = map.spriteData[index];
					if (data[5] != layer)
						continue;
					int iw = map.spriteImages.getImageWidth(index);
					int ih = map.spriteImages.getImageHeight(index);
					// The image is centred across `data[2]` cells from col, with its bottom at row
					// + `data[3]` cells, raised by `data[4]` pixels. Example: cells 16 wide,
					// `data[2]` 2 and an image 20 wide give x = col * 16 + 6.
					map.spriteImages.drawImage(g, index, col * gw + ((data[2] * gw - iw) >> 1) + dx,
							(row + data[3]) * gh - ih - data[4] + dy);
				}
			}
		}

		// the sprites handed on, in the order of their layers
		for (int i = 0; i < spriteCount; ++i)
		{
			// Sprites draw in the order they were added; the outside test uses the view without
			// the shake.
			if (!isOutside(sprites[i]))
				sprites[i].paint(g, dx, dy);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
