/*
 * Runs the title screen from GameConfig.state: 0 shows a blinking prompt until any key, 1 shows
 * the menu and acts on its result, and 2 rolls the credits text. The constructor must run first,
 * since it sets up GameConfig once, loads the images, starts music and sets coverReady. update
 * changes state from input, and paint draws the frame for that state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoverScreen implements Updatable
{
// image resources
	public Image
		headerImage,
		overlayImage,
		blinkImage;

	public ScrollableText textPanel;

	public CoverScreen()
	{
		if (!GameConfig.initialized)
		{
			GameConfig.init();

			// The track is chosen only on first initialization; later constructions reuse the
			// current musicTrack.
			Draw.musicTrack = 30;
		}

		textPanel = new ScrollableText(2, GameConfig.screenWidth - 32, GameConfig.screenHeight - 32, 0xffffffff, 0x00000000, 0, 0);

		//### LOAD IMAGE RESOURCES ###
		Draw.openPack("/cover.pak");
		// Images load by index from the open pack, so closePack must follow all three loads.
		headerImage = Draw.loadImage(2);
		overlayImage = Draw.loadImage(0);
		blinkImage = Draw.loadImage(1);
		Draw.closePack();

		GameConfig.playSound(0, Draw.musicTrack, 100);

		GameConfig.coverReady = true;
	}


	public final void syncSound()
	{
		switch (GameConfig.state)
		{
			case 0:
			case 2:
				GameConfig.soundEnabled = false;
				break;

			case 1:
				GameConfig.soundEnabled = true;
				break;
		}
	}


	public final void update()
	{
		switch (GameConfig.state)
		{
			case 0:
				// any key
				if (GameConfig.isKeyPressed(-1))
				{
					GameConfig.setState(1);
				}
				break;

			case 1:
				switch (GameConfig.getMenuResult())
				{
					// Result -2 returns to the prompt; 3 and 4 reset the menu and reach
					// startLoading; other results wait.
					case -2:
						GameConfig.setState(0);
						return;

					case 3:
						GameConfig.setMenuResult(-2);

						MenuManager.reset();

						GameConfig.setGameMode(1);
						GameConfig.setNextState(1);

						break;

					case 4:
						GameConfig.setMenuResult(-2);

						MenuManager.reset();

						break;

					default:
						return;
				}
				GameConfig.startLoading(6, 9);
				break;

		//### UI for Rolling Credits (+ scroll) ###
			case 2:
				// Credits end when the panel reports it has rolled past the end, or on key 1;
				// either way the menu reopens.
				if (textPanel.update() || GameConfig.isKeyPressed(1))
				{
					GameConfig.setMenuResult(-2);

					MenuManager.reset();

					GameConfig.setNextState(1);

					GameConfig.setReturnItem(10);
				}
				break;
		}
	}


	public final void paint(Graphics g)
	{
		GameConfig.clearScreen(g, 0xff000000);

		// paint title background
		if (GameConfig.state == 0 || GameConfig.state == 2 || (GameConfig.state == 1 && GameConfig.menuLevel == 0))
		{
			Draw.drawImage(g, headerImage, 0, GameConfig.screenHeight * 1 / 6, GameConfig.screenWidth, GameConfig.screenHeight, 0, Graphics.TOP | Graphics.HCENTER);
		}

		switch (GameConfig.state)
		{
		//### COVER UI ###
			case 0:
				// blinking image
				if (Draw.frameCount % 10 < 7)
				{
					Draw.drawImage(g, blinkImage, GameConfig.promptX, GameConfig.promptY, 1, 1, 0, Graphics.HCENTER | Graphics.VCENTER);
				}

				Draw.drawImage(g, overlayImage, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
				break;

			case 1:
				GameConfig.paintMenu(g);

				Draw.drawImage(g, overlayImage, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
				break;

		//### UI for Rolling Credits (+ scroll) ###
			case 2:
				textPanel.paintAligned(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.HCENTER | Graphics.VCENTER);
				break;
		}
	}
}
