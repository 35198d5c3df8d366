import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An on-screen button: its kind, its image or label (none: an unseen button), and where
 * GameConfig.addButton put it. The pointer presses it (GameConfig.isButtonPressed, isSoftKeyPressed).
 */
public final class ImageEffect
{
	// the kinds
	public static final int PAUSE = 0;
	public static final int MENU = 1;
	public static final int RESUME = 2;
	public static final int BUTTON_OK = 3;
	public static final int BUTTON_BACK = 4;
	public static final int BUTTON_PREV = 5;
	public static final int BUTTON_NEXT = 6;

	public final int kind;
	private Image image;
	private String label;

	// where it lies on the screen
	public int x;
	public int y;
	public int width;
	public int height;
	// the on-screen soft key it stands for: 0 left, 1 right, -1 none
	public int side = -1;

	public ImageEffect(int kind, Image image)
	{
		this.kind = kind;
		this.image = image;
	}

	public ImageEffect(int kind, String label)
	{
		this.kind = kind;
		this.label = label;
	}

	public boolean contains(int px, int py)
	{
		return Draw.contains(px, py, x, y, width, height);
	}

	// the image centred in the button, or the label
	public void paint(Graphics g)
	{
		if (image != null)
			Draw.drawImage(g, image, x, y, width, height, 0, Graphics.HCENTER | Graphics.VCENTER);
		else if (label != null)
			Draw.drawString(g, label, 0xffffffff, 0xff000000, Draw.alignX(Draw.stringWidth(label), x, width, Graphics.HCENTER),
					Draw.alignY(Draw.fontHeight, y, height, Graphics.VCENTER), width, height, 256, 0);
	}
}
