import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoverScreen implements Updatable
{
// 이미지 리소스
	public Image
		headerImage,
		overlayImage,
		blinkImage;

	public ScrollableText textPanel;

	public CoverScreen()
	{
		if (!Game.initialized)
		{
			Game.initialize();

			Renderer.musicTrack = 30;
		}

		textPanel = new ScrollableText(2, Game.screenWidth - 32, Game.screenHeight - 32, 0xffffffff, 0x00000000, 0, 0);

		//### LOAD IMAGE RESOURCES ###
		Renderer.openPak("/cover.pak");
		headerImage = Renderer.loadImage(2);
		overlayImage = Renderer.loadImage(0);
		blinkImage = Renderer.loadImage(1);
		Renderer.closePak();

		Game.playSound(0, Renderer.musicTrack, 100);

		Game.coverReady = true;
	}


	public final void syncSound()
	{
		switch (Game.state)
		{
			case 0:
			case 2:
				Game.soundEnabled = false;
				break;

			case 1:
				Game.soundEnabled = true;
				break;
		}
	}


	public final void update()
	{
		switch (Game.state)
		{
			case 0:
				// any key
				if (Game.isKeyPressed(-1))
				{
					Game.setState(1);
				}
				break;

			case 1:
				switch (Game.getMenuResult())
				{
					case -2:
						Game.setState(0);
						return;

					case 3:
						Game.setMenuResult(-2);

						MenuManager.reset();

						Game.setGameMode(1);
						Game.setNextState(1);

						break;

					case 4:
						Game.setMenuResult(-2);

						MenuManager.reset();

						break;

					default:
						return;
				}
				Game.startLoading(6, 9);
				break;

		//### UI for Rolling Credits (+ scroll) ###
			case 2:
				if (textPanel.update() || Game.isKeyPressed(1))
				{
					Game.setMenuResult(-2);

					MenuManager.reset();

					Game.setNextState(1);

					Game.setReturnState(10);
				}
				break;
		}
	}


	public final void paint(Graphics g)
	{
		Game.clearScreen(g, 0xff000000);

		// paint title background
		if (Game.state == 0 || Game.state == 2 || (Game.state == 1 && Game.menuLevel == 0))
		{
			Renderer.drawImage(g, headerImage, 0, Game.screenHeight * 1 / 6, Game.screenWidth, Game.screenHeight, 0, 17);
		}

		switch (Game.state)
		{
		//### COVER UI ###
			case 0:
				// blinking image
				if (Renderer.frameCount % 10 < 7)
				{
					Renderer.drawImage(g, blinkImage, Game.cursorX, Game.cursorY, 1, 1, 0, 3);
				}

				Renderer.drawImage(g, overlayImage, 0, 0, Game.screenWidth, Game.screenHeight, 0, 33);
				break;

			case 1:
				Game.paintMenu(g);

				Renderer.drawImage(g, overlayImage, 0, 0, Game.screenWidth, Game.screenHeight, 0, 33);
				break;

		//### UI for Rolling Credits (+ scroll) ###
			case 2:
				textPanel.paintAligned(g, 0, 0, Game.screenWidth, Game.screenHeight, 3);
				break;
		}
	}
}
