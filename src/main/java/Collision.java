/**
 * One frame's collision boxes. A box is packed in an int: left (signed byte) << 24, top (signed byte) << 16,
 * width << 8, height. Its attributes are four bytes read as one int, the first byte lowest:
 * for tiles bit 0 solid, bit 1 solid from above only, bits 2-7 slopes (see TileMap.checkStairs).
 */
public final class Collision
{
	public int count;
	// [box] left, top, width, height
	private short[][] boxes = new short[0][];
	public int[] attributes = new int[0];

	public void add(int packed, byte[] attrs)
	{
		short[][] oldBoxes = boxes;
		int[] oldAttributes = attributes;
		// Each add grows both arrays by exactly one and copies everything, so their lengths always
		// equal count.
		boxes = new short[count + 1][];
		attributes = new int[count + 1];
		System.arraycopy(oldBoxes, 0, boxes, 0, count);
		System.arraycopy(oldAttributes, 0, attributes, 0, count);
		// Left and top go through byte so they keep their sign, e.g. a top byte of 0xF0 gives -16;
		// width and height are masked to 0-255.
		boxes[count] = new short[] { (byte) (packed >> 24), (byte) (packed >> 16), (short) ((packed >> 8) & 0xFF), (short) (packed & 0xFF) };
		attributes[count] = (attrs[0] & 0xFF) | (attrs[1] & 0xFF) << 8 | (attrs[2] & 0xFF) << 16 | (attrs[3] & 0xFF) << 24;
		++count;
	}

	public int left(int box)
	{
		return boxes[box][0];
	}

	public int top(int box)
	{
		return boxes[box][1];
	}

	public int width(int box)
	{
		return boxes[box][2];
	}

	public int height(int box)
	{
		return boxes[box][3];
	}

	public int right(int box)
	{
		return boxes[box][0] + boxes[box][2];
	}

	public int bottom(int box)
	{
		return boxes[box][1] + boxes[box][3];
	}

	public Collision copy()
	{
		Collision copy = new Collision();
		copy.count = count;
		// Each box gets its own array because transform changes boxes in place, and the copy must
		// not follow the original.
		copy.boxes = new short[count][];
		for (int i = 0; i < count; ++i)
			copy.boxes[i] = new short[] { boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3] };
		copy.attributes = new int[count];
		System.arraycopy(attributes, 0, copy.attributes, 0, count);
		return copy;
	}

	// turns every box by the transform (0-7, as MIDP's) about the point x, y
	public void transform(int transform, int x, int y, boolean asBoxes)
	{
		for (int i = 0; i < count; ++i)
		{
			short[] box = this.boxes[i];
			int[] corner = Draw.transformPoint(box[0], box[1], box[2], box[3], x, y, transform, asBoxes);
			box[0] = (short) corner[0];
			box[1] = (short) corner[1];
			// Transforms 4-7 swap the axes, so width and height change places.
			if (transform >= 4)
			{
				short width = box[2];
				box[2] = box[3];
				box[3] = width;
			}
		}
	}

	/**
	 * Whether box boxA of a at ax, ay and box boxB of b at bx, by meet: with strict, only when they overlap,
	 * else also when their edges touch.
	 */
	public static boolean collide(Collision a, int boxA, int ax, int ay, Collision b, int boxB, int bx, int by, boolean strict)
	{
		// With grow 1, box a is one pixel wider on every side, so boxes sharing an edge count as
		// meeting.
		int grow = strict ? 0 : 1;
		return intersects(ax + a.left(boxA) - grow, ay + a.top(boxA) - grow, a.width(boxA) + 2 * grow, a.height(boxA) + 2 * grow,
				bx + b.left(boxB), by + b.top(boxB), b.width(boxB), b.height(boxB));
	}

	// whether the two rectangles overlap
	public static boolean intersects(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1)
	{
		// The comparisons are strict, so rectangles that only touch do not overlap, and a zero
		// width or height never does.
		return x0 < x1 + w1 && x1 < x0 + w0 && y0 < y1 + h1 && y1 < y0 + h0;
	}
}
