import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
	public static byte[][] imageCache;

//### PAK READER ###
	public static byte[][] loadPak(String path)
	{
		imageCache = null;
		try
		{
			DataInputStream in = new DataInputStream(open(path));
			byte[][] entries = new byte[in.readShort()][];
			for (int i = 0; i < entries.length; ++i)
			{
				entries[i] = new byte[in.readInt()];
			}
			for (int i = 0; i < entries.length; ++i)
			{
				in.readFully(entries[i]);
			}
			in.close();
			imageCache = entries;
		}
		catch (IOException e)
		{
			imageCache = new byte[0][];
		}
		return imageCache;
	}

	public static void flushPak()
	{
		imageCache = null;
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
		if (imageCache == null || index >= imageCache.length || imageCache[index] == null)
			return null;
		return Image.createImage(imageCache[index], 0, imageCache[index].length);
	}

	// one entry of a pak as text
	public static String readText(String path, int index)
	{
		byte[][] entries = loadPak(path);
		flushPak();
		try
		{
			return new String(entries[index], "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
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
		if ((shadowColor >>> 24) != 0)
		{
			g.setColor(shadowColor);
			for (int i = 0; i < 9; ++i)
			{
				if (i != 4 && (mode & (1 << i)) != 0)
					g.drawString(s, x + i % 3 - 1, y + i / 3 - 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static String[] split(String s, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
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
		g.setClip(clipX, clipY, clipWidth, clipHeight);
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
	public static int clamp(int value, int min, int max)
	{
		return value < min ? min : value > max ? max : value;
	}

	// a digest of the text: its hash code as eight hex digits
	public static String hash(String text)
	{
		String hex = Integer.toHexString(text.hashCode());
		return "00000000".substring(hex.length()) + hex;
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
			connection.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream out = connection.openOutputStream();
			out.write(body);
			out.close();
			InputStream in = connection.openInputStream();
			StringBuffer answer = new StringBuffer();
			for (int c = in.read(); c >= 0; c = in.read())
				answer.append((char) c);
			in.close();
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
				if (connection != null)
					connection.close();
			}
			catch (IOException e)
			{
			}
		}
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
