import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Drawing, resources and helpers.
 * A pak is a resource holding numbered entries: a big-endian short count, an int length per entry,
 * then the entries' bytes one after another.
 */
public final class Draw
{
	public static MIDlet midlet;

	// frames run since the start
	public static int frameCount;

	// loading progress, 0 to 100
	public static int progress;

	public static int musicTrack;

	public static Font font = Font.getDefaultFont();
	public static int fontHeight = font.getHeight();

	// the entries of the open pak
	public static byte[][] pakEntries;

//### PAK READER ###
	// the pak's entries become the open pak's
	public static byte[][] loadPak(String path)
	{
		pakEntries = readPak(path);
		return pakEntries;
	}

	// all entries of a pak; none where it is missing
	private static byte[][] readPak(String path)
	{
		try
		{
			DataInputStream in = new DataInputStream(open(path));
			// The count is a signed short, so a pak holds at most 32767 entries.
			byte[][] entries = new byte[in.readShort()][];
			// All lengths come before any bytes, so the arrays are sized in one pass and filled in
			// a second, in the same order.
			for (int i = 0; i < entries.length; ++i)
			{
				entries[i] = new byte[in.readInt()];
			}
			for (int i = 0; i < entries.length; ++i)
			{
				in.readFully(entries[i]);
			}
			in.close();
			return entries;
		}
		catch (IOException e)
		{
			// A missing or cut-short pak gives no entries instead of an error.
			return new byte[0][];
		}
	}

	public static void flushPak()
	{
		pakEntries = null;
	}

	public static void openPack(String path)
	{
		loadPak(path);
	}

	public static void closePack()
	{
		flushPak();
	}

	// an image of the open pak; null where the entry is missing
	public static Image loadImage(int index)
	{
		if (pakEntries == null || index >= pakEntries.length || pakEntries[index] == null)
			return null;
		return Image.createImage(pakEntries[index], 0, pakEntries[index].length);
	}

	// one entry of a pak as text; the open pak stays open
	public static String readText(String path, int index)
	{
		// The pak is read again into a local, so pakEntries is not touched.
		byte[][] entries = readPak(path);
		try
		{
			// An index outside the pak ends in the catch and gives "".
			return new String(entries[index], "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	// a whole resource; an empty array where it is missing
	public static byte[] loadBytes(String path)
	{
		try
		{
			InputStream in = open(path);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at the end, which stops the loop.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return new byte[0];
		}
	}

	public static Image getImage(Image[] images, int index)
	{
		return images[index];
	}

	private static InputStream open(String path) throws IOException
	{
		InputStream in = Draw.class.getResourceAsStream(path);
		if (in == null)
			throw new IOException(path);
		return in;
	}

//### TEXT ###
	public static void setFont(int size)
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		fontHeight = font.getHeight();
	}

	public static int stringWidth(String s)
	{
		return font.stringWidth(s);
	}

	// mode: one bit a shadow offset of the 3x3 square around the text (bit 4 is the text itself)
	public static void drawString(Graphics g, String s, int color, int shadowColor, int x, int y, int width, int height, int mode, int size)
	{
		g.setFont(font);
		// A shadow colour with a zero alpha byte draws no shadow at all.
		if ((shadowColor >>> 24) != 0)
		{
			g.setColor(shadowColor);
			for (int i = 0; i < 9; ++i)
			{
				// Bit i shadows at offset (i % 3 - 1, i / 3 - 1), e.g. mode 256 (bit 8) gives one
				// shadow one pixel right and down.
				if (i != 4 && (mode & (1 << i)) != 0)
					g.drawString(s, x + i % 3 - 1, y + i / 3 - 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// the text on one line, as a ticker shows it: its escapes (see ScrollableText) dropped, its line breaks spaces
	public static String formatText(String text)
	{
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);
			if (c == '`')
				i += text.charAt(i + 1) == 's' ? 2 : 7;
			else
				line.append(c == '\n' || c == '|' ? ' ' : c);
		}
		return line.toString();
	}

	/**
	 * Draws the text with the font's images, one a character from first on, spacing pixels apart, the whole
	 * aligned by the anchor in the box at x, y. Characters without an image are left out.
	 */
	public static void drawText(Graphics g, ImageSet font, char first, int spacing, String text, int x, int y, int boxWidth, int boxHeight, int anchor)
	{
		Image[] images = new Image[text.length()];
		// Starting at -spacing leaves n - 1 gaps for n images, e.g. two 5-wide images with spacing
		// 1 give 11.
		int width = -spacing;
		int height = 0;
		for (int i = 0; i < images.length; ++i)
		{
			int index = text.charAt(i) - first;
			images[i] = index >= 0 && index < font.images.length ? font.images[index] : null;
			if (images[i] != null)
			{
				width += images[i].getWidth() + spacing;
				height = Math.max(height, images[i].getHeight());
			}
		}
		x = alignX(width, x, boxWidth, anchor);
		y = alignY(height, y, boxHeight, anchor);
		for (int i = 0; i < images.length; ++i)
		{
			if (images[i] != null)
			{
				g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
				x += images[i].getWidth() + spacing;
			}
		}
	}

	public static String[] split(String s, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		// Adjacent separators give empty parts, and a separator at the end gives a last empty
		// part; without a separator the whole string is the one part.
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start))
		{
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

//### SHAPES AND IMAGES ###
	// x position of something width wide, aligned by the anchor in the box at x, boxWidth wide
	public static int alignX(int width, int x, int boxWidth, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
			return x + (boxWidth - width) / 2;
		if ((anchor & Graphics.RIGHT) != 0)
			return x + boxWidth - width;
		return x;
	}

	public static int alignY(int height, int y, int boxHeight, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
			return y + (boxHeight - height) / 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			return y + boxHeight - height;
		return y;
	}

	// draws the image with a MIDP transform (4 to 7 turn it a quarter), aligned by the anchor in the box
	public static void drawImage(Graphics g, Image img, int x, int y, int boxWidth, int boxHeight, int transform, int anchor)
	{
		if (img == null)
			return;
		int w = img.getWidth();
		int h = img.getHeight();
		// Transforms 4-7 draw the image turned, so its width and height swap for alignment.
		if ((transform & 4) != 0)
		{
			w = h;
			h = img.getWidth();
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform,
				alignX(w, x, boxWidth, anchor), alignY(h, y, boxHeight, anchor), Graphics.TOP | Graphics.LEFT);
	}

	// draws the image at x, y with a MIDP transform
	public static void drawTransformed(Graphics g, Image img, int x, int y, int transform)
	{
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// draws the image at x, y, only inside the rectangle left, top to right, bottom
	public static void drawClipped(Graphics g, Image img, int x, int y, int left, int top, int right, int bottom)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(left, top, right - left, bottom - top);
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		// The clip is put back so that later drawing is not limited to the rectangle.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// the outline of the rectangle left, top to right, bottom
	public static void drawRect(Graphics g, int left, int top, int right, int bottom, int color)
	{
		drawRect(g, left, top, right - left, bottom - top, 1, color);
	}

	// lines outlines around the rectangle, spread pixels apart at most, their distance pulsing over period frames
	public static void drawGlowRect(Graphics g, int left, int top, int right, int bottom, int spread, int period, int lines, int color)
	{
		// grow runs from 0 to spread - 1 and starts over, e.g. spread 8, period 16, frame 20 gives
		// 8 * 4 / 16 = 2.
		int grow = spread * (frameCount % period) / period;
		for (int i = 1; i <= lines; ++i)
		{
			// The + 1 keeps even the innermost outline at least one pixel outside the rectangle.
			int d = grow * i / lines + 1;
			drawRect(g, left - d, top - d, right + d, bottom + d, color);
		}
	}

	// colours are 0xAARRGGBB: a clear colour draws nothing
	public static void fillRect(Graphics g, int x, int y, int width, int height, int color)
	{
		if ((color >>> 24) == 0)
			return;
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static void drawRect(Graphics g, int x, int y, int width, int height, int thickness, int color)
	{
		if ((color >>> 24) == 0)
			return;
		g.setColor(color);
		for (int i = 0; i < thickness; ++i)
			g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
	}

//### HELPERS ###
	private static final Random RANDOM = new Random();

	public static int clamp(int value, int min, int max)
	{
		return value < min ? min : value > max ? max : value;
	}

	// a random number from min to max, both included
	public static int randomRange(int min, int max)
	{
		if (max < min)
			return randomRange(max, min);
		// The shift drops the sign so the modulo is never negative, e.g. 3 to 5 gives 3 + n % 3.
		return min + (RANDOM.nextInt() >>> 1) % (max - min + 1);
	}

	// the middle of start to end: where the overlap of two boxes, from the greater left to the lesser right, is centred
	public static int midpoint(int start, int end)
	{
		return (start + end) / 2;
	}

	// a digest of the text: its hash code as eight hex digits
	public static String hash(String text)
	{
		String hex = Integer.toHexString(text.hashCode());
		// Pads the hex to eight digits, e.g. "1a2b" becomes "00001a2b".
		return "00000000".substring(hex.length()) + hex;
	}

	// a big-endian short or int in the bytes at pos
	public static short readShort(byte[] data, int pos)
	{
		return (short) ((data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF));
	}

	public static int readInt(byte[] data, int pos)
	{
		return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
	}

	// whether any of the mask's bits is set
	public static boolean testBits(int value, int mask)
	{
		return (value & mask) != 0;
	}

	// the value with the mask's bits set or cleared
	public static int setFlag(int value, boolean on, int mask)
	{
		return on ? value | mask : value & ~mask;
	}

	// the field under the mask, shifted down
	public static int extractBits(int value, int mask, int shift)
	{
		return (value & mask) >>> shift;
	}

	// the value with the field under the mask written, shifted into place
	public static int setBits(int value, int field, int mask, int shift)
	{
		return (value & ~mask) | ((field << shift) & mask);
	}

	// the array with count elements inserted at index, or removed there when count is negative
	public static short[][] resize(short[][] array, int index, int count)
	{
		short[][] result = new short[array.length + count][];
		copyResized(array, array.length, result, index, count);
		return result;
	}

	public static byte[] resize(byte[] array, int index, int count)
	{
		byte[] result = new byte[array.length + count];
		copyResized(array, array.length, result, index, count);
		return result;
	}

	private static void copyResized(Object array, int length, Object result, int index, int count)
	{
		System.arraycopy(array, 0, result, 0, index);
		// A positive count shifts the tail up, leaving count empty slots at index. A negative one
		// skips -count elements, e.g. length 5, index 1, count -2 moves elements 3 and 4 to 1 and
		// 2.
		if (count > 0)
			System.arraycopy(array, index, result, index + count, length - index);
		else
			System.arraycopy(array, index - count, result, index, length - index + count);
	}

	// whether the point is in the rectangle x, y, width, height
	public static boolean contains(int px, int py, int x, int y, int width, int height)
	{
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	// whether x, y is in x0, y0 (included) to x1, y1 (excluded)
	public static boolean inRange(int x, int y, int x0, int y0, int x1, int y1)
	{
		return x >= x0 && x < x1 && y >= y0 && y < y1;
	}

	// whether x, y is in x0, y0 to x1, y1, both included
	public static boolean inRangeInclusive(int x, int y, int x0, int y0, int x1, int y1)
	{
		return x >= x0 && x <= x1 && y >= y0 && y <= y1;
	}

	// the cell that a pixel lies in
	public static int cellOf(int pixel, int cellSize)
	{
		// This rounds negative pixels down, e.g. with 16-pixel cells -1 and -16 are cell -1, and
		// -17 is cell -2.
		return pixel >= 0 ? pixel / cellSize : (pixel + 1) / cellSize - 1;
	}

	/**
	 * Where the box x, y, width, height lies after the transform (0-7, as MIDP's) about cx, cy: its new
	 * top left corner. Without box, where the point x, y goes.
	 */
	public static int[] transformPoint(int x, int y, int width, int height, int cx, int cy, int transform, boolean box)
	{
		// The turn is relative to cx, cy, which is added back afterwards.
		int[] a = turn(x - cx, y - cy, transform);
		if (!box)
			return new int[] { a[0] + cx, a[1] + cy };
		int[] b = turn(x + width - cx, y + height - cy, transform);
		// Opposite corners are turned, and the smaller coordinates of the two make the new top
		// left corner.
		return new int[] { Math.min(a[0], b[0]) + cx, Math.min(a[1], b[1]) + cy };
	}

	private static int[] turn(int x, int y, int transform)
	{
		switch (transform)
		{
			case 1:
				return new int[] { x, -y };
			case 2:
				return new int[] { -x, y };
			case 3:
				return new int[] { -x, -y };
			case 4:
				return new int[] { y, x };
			case 5:
				return new int[] { -y, x };
			case 6:
				return new int[] { y, -x };
			case 7:
				return new int[] { -y, -x };
		}
		// 0, and any value outside 1-7, leaves the point as it is.
		return new int[] { x, y };
	}

//### OUTSIDE ###
	// posts the message to the address; the server's answer, 1 when it accepted it, -1 when it can't be reached
	public static int send(String message, String address)
	{
		HttpConnection connection = null;
		try
		{
			connection = (HttpConnection) Connector.open(address);
			connection.setRequestMethod(HttpConnection.POST);
			byte[] body = message.getBytes("UTF-8");
			// MIDP allows request properties only before the output stream is opened.
			connection.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream out = connection.openOutputStream();
			out.write(body);
			out.close();
			InputStream in = connection.openInputStream();
			StringBuffer answer = new StringBuffer();
			for (int c = in.read(); c >= 0; c = in.read())
				answer.append((char) c);
			in.close();
			// Any failure, a non-numeric answer included, gives -1 through the catch.
			return Integer.parseInt(answer.toString().trim());
		}
		catch (Exception e)
		{
			return -1;
		}
		finally
		{
			try
			{
				// The connection is closed on every path, and errors in closing are ignored.
				if (connection != null)
					connection.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	// the game's payment: asks the payment service to charge for what the title and message name; 1 when paid
	public static int confirm(String title, String message)
	{
		return PaymentService.pay(title, message) ? 1 : 0;
	}

	// opens the link on the phone
	public static void launch(String url)
	{
		try
		{
			midlet.platformRequest(url);
		}
		catch (Exception e)
		{
		}
	}
}
