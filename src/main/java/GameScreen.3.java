import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Central game state machine handling input, rendering and logic.
 */
public final class GameScreen implements Updatable {
	/** When set, HUD parts are only redrawn when flagged, each over a black background. */
	public boolean lowDetail = false;
	/** Fixed-point sizes, smaller on small screens. */
	public int cellSize = smallScreen ? 576 : 768;
	public int cacheSize = smallScreen ? 11520 : 15360;
	public int climbSpeed = smallScreen ? 7680 : 10240;
	/** Image array handed to {@link GameConfig#drawBackground} in state 9. */
	private static Image[] images;
	/** Screen dimensions copied from {@link GameConfig}. */
	private int screenWidth = GameConfig.screenWidth;
	private int screenHeight = GameConfig.screenHeight;
	private byte mode;
	/** Current state of the screen's state machine. */
	private byte curState;
	private int cursorIndex;
	public int cellCount;
	public int cellWidth;
	public int cellHeight;
	private Sprite player;
	private Sprite target;
	private int alertTimer;
	private int gaugeTotal;
	private int lives;
	private int combo;
	private int[] stats;
	/** Gauge width currently drawn; eased towards its target each frame. */
	private int gaugeShown;
	private BitmapFont font;
	/** Bit flags marking HUD parts that still need redrawing. */
	public static int activeButton = -1;
	private Sprite hudA;
	private Sprite effectSprite;
	private Sprite dialogue;
	private Sprite countdown;
	private TileMap world;
	private ScrollableText menuPanel;
	private boolean active;

	@Override
	public final void paint(Graphics graphics) {
		switch (this.curState) {
			case 1: {
				if (this.world.renderer != null) {
					if (this.cursorIndex < 100) {
						int tileX = this.world.renderer.viewX / this.world.gridWidth * this.world.gridHeight;
						int offset = -this.cellCount % this.cellHeight;
						int rowEnd = this.cellCount + this.world.renderer.viewWidth;

						while (offset < this.world.renderer.viewWidth && offset + this.cellCount < this.cellWidth) {
							drawWrapped(graphics, this.world.renderer.image, 0,
									this.world.renderer.viewY % this.world.gridHeight, this.cellHeight,
									this.world.renderer.viewHeight, tileX, offset + this.world.renderer.offsetX,
									this.world.renderer.offsetY);
							offset += this.cellHeight;
						}

						if (rowEnd > this.cellWidth) {
							drawWrapped(graphics, this.world.renderer.image, 0,
									this.world.renderer.viewY % this.world.gridHeight, rowEnd - this.cellWidth,
									this.world.renderer.viewHeight, tileX, offset + this.world.renderer.offsetX,
									this.world.renderer.offsetY);
						}

						offset = -(this.cellCount * 2) % 96;

						this.world.spritesByType[33].setSequence(1);

						while (offset < this.world.renderer.viewWidth && offset + this.cellCount * 2 < this.cellWidth * 2
								- this.world.renderer.viewWidth * 1) {
							this.world.spritesByType[33].paint(graphics, this.world.renderer.offsetX + offset,
									this.world.renderer.offsetY - this.world.renderer.viewY);
							offset += 96;
						}

						offset = -(this.cellCount * 3) % 96;
						this.world.spritesByType[33].setSequence(0);
						while (offset < this.world.renderer.viewWidth && offset + this.cellCount * 3 < this.cellWidth * 3
								- this.world.renderer.viewWidth * 2) {
							this.world.spritesByType[33].paint(graphics, this.world.renderer.offsetX + offset,
									this.world.renderer.offsetY - this.world.renderer.viewY);
							offset += 96;
						}

						this.player.paint(graphics, this.world.renderer.offsetX,
								this.world.renderer.offsetY - this.world.renderer.viewY);
						this.world.spritesByType[33].setSequence(1);
						offset = -(this.cellCount * 4) % 192;

						while (offset < this.world.renderer.viewWidth && offset + this.cellCount * 4 < this.cellWidth * 4
								- this.world.renderer.viewWidth * 3) {
							this.world.spritesByType[33].paint(graphics, this.world.renderer.offsetX + offset,
									this.world.renderer.offsetY - this.world.renderer.viewY);
							offset += 192;
						}
					} else {
						this.world.render(graphics);
					}
				}
				break;
			}
			case 3: {
				this.menuPanel.paint(graphics, 10, 5);
				break;
			}
			default:
				if (this.world.renderer != null) {
					this.world.render(graphics);
				}
				break;
			case 9: {
				GameConfig.drawBackground(graphics, images);

				for (int layer = 0; layer < 10; ++layer) {
					Sprite[] sprites = this.world.layerSprites[layer];
					for (int index = sprites.length - 1; index >= 0; --index) {
						sprites[index].paint(graphics, 0, 0);
					}
				}

				Draw.drawText(graphics, this.font, (char) 48, 1, String.valueOf(
						this.stats[this.target.frameIndex]), 0, 0, this.screenWidth, this.screenHeight - 20, 33);
				break;
			}
			case 8: {
				GameConfig.clearScreen(graphics, -16774371);
				if (this.menuPanel != null) {
					this.menuPanel.paint(graphics, this.screenWidth - this.menuPanel.width >> 1,
							this.screenHeight - this.menuPanel.height >> 1);
				}
				break;
			}
			case 11: {
				drawMenu(graphics);
				break;
			}
			case 12: {
				drawMenu(graphics);
				break;
			}
			case 7: {
				if (this.world.renderer != null) {
					this.world.render(graphics);
				}

				if (this.dialogue != null) {
					this.dialogue.paint(graphics, 0, 0);
				}

				if (this.countdown != null) {
					this.countdown.paint(graphics, 0, 0);
					break;
				}
				break;
			}
		}

		if (this.hudA != null && this.curState != 11) {
			if (!this.lowDetail || Draw.testBits(activeButton, 2)) {
				if (this.lowDetail) {
					Draw.fillRect(graphics, 0, 0, this.screenWidth, 27, -16777216);
				}

				activeButton = Draw.setFlag(activeButton, false, 2);
				this.hudA.paint(graphics, 0, 0);
			}

			if (Draw.testBits(activeButton, 4)) {
				int gaugeTarget = this.hudA.frame.width(0) * this.alertTimer / this.gaugeTotal;
				int delta = gaugeTarget - this.gaugeShown;
				if (delta != 0) {
					int step = delta >> 2;
					this.gaugeShown += step != 0 ? step : step < 0 ? -1 : 1;
				}

				if (this.lowDetail) {
					Draw.fillRect(graphics, this.hudA.posX + this.hudA.frame.left(0), this.hudA.posY
							+ this.hudA.frame.top(0), this.hudA.frame.width(0), this.hudA.frame.height(0),
							-16777216);
				}

				Draw.fillRect(graphics, this.hudA.posX + this.hudA.frame.left(0), this.hudA.posY
						+ this.hudA.frame.top(0), this.gaugeShown, this.hudA.frame.height(0), -65536);
			}

			if (!this.lowDetail || Draw.testBits(activeButton, 8)) {
				activeButton = Draw.setFlag(activeButton, false, 8);
				if (this.lowDetail) {
					Draw.fillRect(graphics, this.hudA.posX + this.hudA.frame.left(1), this.hudA.posY
							+ this.hudA.frame.top(1), this.hudA.frame.width(1), this.hudA.frame.height(1),
							-16777216);
				}

				Draw.drawText(graphics, this.font, (char) 48, 1,
						String.valueOf(this.lives - 1 > 0 ? this.lives - 1 : 0),
						this.hudA.posX + this.hudA.frame.left(1) + (this.hudA.frame.width(1) >> 1),
						this.hudA.posY + this.hudA.frame.top(1) + (this.hudA.frame.height(1) >> 1), 0, 0, 3);
			}

			if (!this.lowDetail || Draw.testBits(activeButton, 16)) {
				activeButton = Draw.setFlag(activeButton, false, 16);
				if (this.lowDetail) {
					Draw.fillRect(graphics, this.hudA.posX + this.hudA.frame.left(2), this.hudA.posY
							+ this.hudA.frame.top(2), this.hudA.frame.width(2), this.hudA.frame.height(2),
							-16777216);
				}

				Draw.drawText(graphics, this.font, (char) 48, 1,
						String.valueOf(this.combo), this.hudA.posX + this.hudA.frame.left(2) + (this.hudA.frame.width(
								2) >> 1), this.hudA.posY + this.hudA.frame.top(2) + (this.hudA.frame.height(2) >> 1),
						0, 0, 3);
			}

			if (!this.lowDetail || Draw.testBits(activeButton, 32)) {
				activeButton = Draw.setFlag(activeButton, false, 32);
				if (this.lowDetail) {
					Draw.fillRect(graphics, this.hudA.posX + this.hudA.frame.left(3), this.hudA.posY
							+ this.hudA.frame.top(3), this.hudA.frame.width(3), this.hudA.frame.height(3),
							-16777216);
				}

				this.effectSprite.layer = this.effectSprite.seqIndex;
				this.effectSprite.subtype = this.effectSprite.frameIndex;
				this.effectSprite.paint(graphics, this.hudA.posX + this.hudA.frame.left(3) + (this.hudA.frame.width(
						3) >> 1), this.hudA.posY + this.hudA.frame.top(3) + (this.hudA.frame.height(3) >> 1));
			}
		}

		if (this.mode == 1) {
			if (GameConfig.overlayCounter == 0) {
				GameConfig.drawOverlayBackground(graphics);
			}

			GameConfig.drawOverlay(graphics);
		}

		if (this.curState == 4) {
			drawTalk(graphics);
		}

		if (this.curState != 9 && this.curState != 11 && this.curState != 12) {
			drawCredits(graphics);
		}
	}

	/**
	 * While input is active, tests the mask with {@link GameConfig#isKeyPressed(int)} or by the pointer hit test.
	 */
	private boolean canActivateLeft(int button) {
		return !(!this.active || !GameConfig.isKeyPressed((int) button)
				&& !this.canHitLeft((int) button));
	}

	/** Same as {@link #canActivateLeft(int)}, using {@link GameConfig#isKeyHeld(int)}. */
	private boolean canActivateRight(int button) {
		return !(!this.active || !GameConfig.isKeyDown((int) button)
				&& !this.canHitRight((int) button));
	}

	/** Same as {@link #canActivateLeft(int)}, using {@link GameConfig#isKeyReleased(int)}. */
	private boolean canActivateUp(int button) {
		return !(!this.active || !GameConfig.isKeyReleased((int) button)
				&& !this.canHitUp((int) button));
	}

	/**
	 * Finds the screen region around the player that holds the pointer and tests that region's key bits
	 * against the mask.
	 */
	private boolean checkHitbox(int button) {
		int left = this.world.renderer.toScreenX(this.player.posX) + this.player.frame.left(0) - 8;
		int top = this.world.renderer.toScreenY(this.player.posY) + this.player.frame.top(0) - 8;
		int right = left + this.player.frame.width(0) + 16;
		int bottom = top + this.player.frame.height(0) + 8;
		if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, left, top, right, bottom)) {
			return (button & 262176) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, 0, top, left, bottom)) {
			return (button & 16400) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, left, top, GameConfig.screenWidth, bottom)) {
			return (button & 32832) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, left, 0, right, top)) {
			return (button & 4100) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, 0, 0, left, top)) {
			return (button & 2) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, right, 0, GameConfig.screenWidth, top)) {
			return (button & 8) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, 0, bottom, GameConfig.screenWidth,
				GameConfig.screenHeight)) {
			return (button & 8448) != 0;
		} else {
			return false;
		}
	}

	/** Pointer hit test via {@link #checkHitbox(int)}, only when the pointer bit is pressed. */
	private boolean canHitLeft(int button) {
		return GameConfig.isKeyPressed(134217728) ? this.checkHitbox((int) button) : false;
	}

	/** Pointer hit test via {@link #checkHitbox(int)}, only when the pointer bit is held. */
	private boolean canHitRight(int button) {
		return GameConfig.isKeyDown(134217728) ? this.checkHitbox((int) button) : false;
	}

	/** Pointer hit test via {@link #checkHitbox(int)}, only when the pointer bit is released. */
	private boolean canHitUp(int button) {
		return GameConfig.isKeyReleased(134217728) ? this.checkHitbox((int) button) : false;
	}

	/** Moves the sprite to the player's position and optionally advances it. */
	private final void attachTo(Sprite sprite, boolean bl) {
		sprite.setPixelPosition(this.player.posX, this.player.posY);
		if (bl) {
			sprite.advance();
		}

	}
}
