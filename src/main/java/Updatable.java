import javax.microedition.lcdui.Graphics;

/** A screen that the frame loop runs: CoverScreen and GameScreen. */
public interface Updatable
{
	void update();

	void paint(Graphics g);
}
