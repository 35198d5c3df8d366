import javax.microedition.lcdui.Image;

public final class GameScreen implements Updatable {

    public boolean smallScreen = false;
	public boolean lowDetail = false;
	public int sizeA     = smallScreen ? 819   : 1024;
	public int jumpSpeed      = smallScreen ? 2413  : 3328;
	public int cellSize    = smallScreen ? 576   : 768;
	public int dashSpeed  = smallScreen ? 2304  : 3072;
	public int cacheSize    = smallScreen ? 11520 : 15360;
	public int climbSpeed   = smallScreen ? 7680  : 10240;
	private static Image[]   images;
	private int     screenWidth  = GameConfig.screenWidth;
	private int     screenHeight = GameConfig.screenHeight;
	private byte     mode;
	private byte     phase = 0;
	private byte	    mode2 = 0;
	private Image[]    buttonImages;
	public int    stageIndex = -1;
	public int    cameraX;
	public int    cameraY;
    private int         frameTick;
	private byte[]   levelDeltas = { 0, 3, 8 };
	private int     cameraOffset;
	private byte    curState;
	private byte    bonusCounter = 0;
	private byte    bossHealth = 0;
	private int   cursorIndex;
    public int   cellCount;
    public int   cellWidth;
    public int   cellHeight;
    private Sprite     player;
    private Sprite     boss;
	private Sprite     bannerSprite;
	private Sprite     target;
	private int      alertTimer;
	private int      savedStateB;
	private int      gaugeTotal;
	private int      comboCount;
	private int      lives;
	private int      combo;
	private int[]    stats;
	private int      gaugeShown;
	private int[]    stateTable;
	private int      currentStateId;
    private short          pcollData;

	private int[][]          pcollTable;
	private int[][][]          spawnTable;
	private int[][]          pathTable;
	private int[][]          script;
        private int[][]                gridCells;
	private byte[]       counters;
	private int[][]             costTable;
	private int[]         delays;
	private int                currentScript = 0;
    private int[]             hitCell = new int[2];
    private int               flagMask = 21;
    private int                hitFlag = 1;
	private int   elapsed;
	private int   bossStage = -1;
	private boolean   defeated = false;
	private int  leftLimit;
	private int  rightLimit;

	private int  anchorX;
	private int  anchorY;

	private ImageSet        font;
	public  static int      activeButton = -1;
	private byte[]          stageCodes;
	private int  climbCount;
	private Sprite          hudA;
	private Sprite          effectSprite;
	private Sprite          dialogue;
	private Sprite          hudD;
	private Sprite          countdown;
    private TileMap                   world;
	private int   pendingX = -1;
	private int   pendingY;
    private short[][]                     pathPoints = new short[0][];
    private int                    halfViewX;
    private int                    halfViewY;
	private int[][][] scriptTable;
        private ScrollableText        menuPanel;
	private byte           dropType = -1;
	private byte           hintIndex;
    private String[]              labels;
	private byte spawnMode;
	public Sprite leftActor;	
    public Sprite rightActor;
	private static final int[] defaultIndex = { 0 };
	private boolean active;
	private boolean dirty;
	private boolean onGround;
	private ScrollableText dialog;
	private String firstLine;
	private String message;
	private int textOffset;
	private String creditsText;
	private int pointsBonus;

	public final void loadResources() {
        switch (GameConfig.screenState) {
        case 9:
            images = null;
            buttonImages = null;
            target = null;
            hudA = null;
            effectSprite = null;
            dialogue = null;
            hudD = null;
            countdown = null;
            counters = null;
            stats = null;
            gridCells = buildDirectionTable(15, 20);
            bonusCounter = 9;
            phase = 5;
            break;
        default:
            GameConfig.suspended = false;
            GameConfig.pauseRequested = false;
            resetArrays();
            loadTileTable();
            restoreState(true);
            setupLevel();
            {
                alertTimer = gaugeTotal;
                savedStateB = gaugeTotal;
            }
            frameTick = 0;
            bonusCounter = 0;
            phase = 0;
            break;
        }

        Draw.openPack("/menu.pak");
		images = new Image[ 2 ];
		images[ 0 ] = Draw.loadImage(18);
		images[ 1 ] = Draw.loadImage(19);
		Draw.closePack();
		activeButton = -1;
        Draw.openPack("/button.pak");
		buttonImages = new Image[ 6 ];
        int index = 6;
        while(--index>=0) {
			buttonImages[ index ] = Draw.loadImage(index);
		}
		Draw.closePack();
        Draw.openPack("/UI.pak");
		font = new ImageSet();
        for (int i = 0; i <=9; i++) {
            font.add(Draw.loadImage(i));
        }
		Draw.closePack();
		GameConfig.fullRedraw = true;
    }

    public GameScreen() {
        byte[][] pairs = { { 3, 1 }, { 3, 0 }, { 5, 0 } };
        leftActor = null;
        rightActor = null;
        active = true;
        GameConfig.init();
        world = new TileMap();
        loadCredits();
        Draw.progress = 100;
    }

	private void applyState(boolean restart, boolean forward) {
        GameConfig.setValue(8, lives);
        GameConfig.setValue(9, stageIndex);
        GameConfig.setValue(11, cameraX);
        GameConfig.setValue(12, cameraY);
		if (curState != 9) {
            int savedCombo = GameConfig.getValue(forward?stageIndex:stageIndex - 1);
			if (combo > savedCombo) {
                GameConfig.setValue(forward?stageIndex:stageIndex - 1, combo);
            }
		}
        for ( int i = 0; i < counters.length; i++ ) {
            GameConfig.setCounter(i, counters[i]);
		}
		if (restart) {
            GameConfig.saveRecord(1);
		} else {
			savedStateB = alertTimer;
		}
	}

	private void restoreState(boolean keep) {
        if (keep) {
            GameConfig.loadRecord(1);
        } else {
            alertTimer = savedStateB;
        }
		lives = GameConfig.getValue(8);
        stageIndex = GameConfig.getValue(9);
        cameraX = GameConfig.getValue(11);
        cameraY = GameConfig.getValue(12);
        if (curState == 9) {
            stats = new int[ 8 ];
			for (int i = 0; i < 8; i++) {
                stats[ i ] = GameConfig.getValue(i);
            }
        }
		combo = 0;
		counters = new byte[ 5 ];
        for (int i =0; i<counters.length; i++) {
            counters[ i ] = GameConfig.getCounter(i);
        }
    }

	private void resetArrays() {
        pcollTable = (int[][]) null;
		stageCodes = (byte[]) null;
        costTable = (int[][]) null;
        gridCells = (int[][]) null;
        spawnTable = (int[][][]) null;
        delays = (int[]) null;
        pathTable = (int[][]) null;
        script = (int[][]) null;
        {
            script = new int[][] { { 3, 5, 10, 2, 17, -1, 1 }, { 1, 8, 15, 1, 0, 3, 1 }, { 5, 20, 50, 3, 10, -1, 1 }, { 1, 8, 15, 1, 18, 1, 1 }, { 1, 8, 15, 1, 19, -1, 1 }, { 4, 8, 15, 1, 4, -1, 1 } };
            stageCodes = new byte[]{ 2, 2, 0, 2, 0, 2, 2, 2 };
			gaugeTotal = 120;
            pathTable = new int[][]{ { 0 }, { 1 }, { 2 }, { 0, 1 }, { 0, 2 }, { 1, 2 }, { 0, 1, 2 } };
            costTable = new int[][]{ { 2, 2 }, { 4, 4 }, { 10, 8 }, { 6, 2 }, { 8, 6 } };
            delays = new int[]{ 8, 9, 12, 8, 10 };
            gridCells = buildDirectionTable(15, 20);
            spawnTable = new int[][][]{ { { 1, 17 }, { 2, 17, 1, -90, 5 }, { 2, 17, 1, 90, 5 } }, { { 1, 17, 2, -30 }, { 1, 17 }, { 1, 17, 2, 30 }, { 2, 17, 2, -30 }, { 2, 17, 2, -15 }, { 2, 17 }, { 2, 17, 2, 15 }, { 2, 17, 2, 30 } }, { { 1, 18 }, { 2, 18, 2, -30 }, { 2, 18 }, { 2, 18, 2, 30 } }, { { 1, 10 }, { 2, 10 } }, { { 1, 22 }, { 2, 22, 1, -90, 8, 3, 0 }, { 2, 22, 1, 90, 8, 3, 4 } } };
            pcollTable = new int[][]{ { 2, 0, 0, 2097154, 5, 4, 4194306, 32, 4, 8388610, 38, 4, 2097156, 6, 4, 4194308, 6, 4, 8388612, 6, 4, 33558528, 26, 68, 67112960, 22, 68, 134217730, 5, 4, 134217732, 6, 4, 2097160, 41, 4, 2097168, 49, 4 }, { 1, -45, -45, 2097154, 7, 4, 4194306, 31, 4, 8388610, 37, 4, 2097156, 8, 4, 4194308, 8, 4, 8388612, 8, 4, 33558528, 27, 68, 67112960, 21, 68, 134217730, 7, 4, 134217732, 8, 4, 2097160, 41, 4, 2097168, 48, 4 }, { 3, 45, 45, 2097154, 9, 4, 4194306, 33, 4, 8388610, 39, 4, 2097156, 10, 4, 4194308, 10, 4, 8388612, 10, 4, 33558528, 25, 68, 67112960, 23, 68, 134217730, 9, 4, 134217732, 10, 4, 2097160, 41, 4, 2097168, 50, 4 }, { 0, 269, -90, 2097154, 13, 68, 4194306, 30, 68, 8388610, 36, 68, 2097156, 14, 68, 4194308, 14, 68, 8388612, 14, 68, 33558528, 28, 68, 67112960, 28, 68, 134217730, 13, 68, 134217732, 14, 68, 2097160, 41, 68, 2097168, 47, 68 }, { 4, 90, 90, 2097154, 11, 68, 4194306, 34, 68, 8388610, 40, 68, 2097156, 12, 68, 4194308, 12, 68, 8388612, 12, 68, 33558528, 24, 68, 67112960, 24, 68, 134217730, 11, 68, 134217732, 12, 68, 2097160, 41, 68, 2097168, 51, 68 }, { 6, 180, 180, 2097154, 5, 64, 4194306, 32, 64, 8388610, 38, 64, 2097156, 6, 64, 4194308, 6, 64, 8388612, 6, 64, 33558528, 22, 68, 67112960, 26, 68, 134217730, 5, 64, 134217732, 6, 64, 2097160, 41, 64, 2097168, 49, 64 }, { 7, 225, 225, 2097154, 7, 64, 4194306, 31, 64, 8388610, 37, 64, 2097156, 8, 64, 4194308, 8, 64, 8388612, 8, 64, 33558528, 21, 68, 67112960, 27, 68, 134217730, 7, 64, 134217732, 8, 64, 2097160, 41, 64, 2097168, 48, 64 }, { 5, 135, 135, 2097154, 9, 64, 4194306, 33, 64, 8388610, 39, 64, 2097156, 10, 64, 4194308, 10, 64, 8388612, 10, 64, 33558528, 23, 68, 67112960, 25, 68, 134217730, 9, 64, 134217732, 8, 64, 2097160, 41, 64, 2097168, 50, 64 } };
        }
	}

	private final void releaseAll() {
        saveCursor();
        hudA = null;
        dialogue = null;
        player = null;
        boss = null;
        pathPoints = new short[0][];
        font = null;
        effectSprite = null;
        images = null;
        target = null;
        defeated = false;
        leftActor = null;
        rightActor = null;
        stats = null;
    }

	private final void flushSprites(boolean force) {
        if (pendingX != -1 || force) {
            world.createRenderer();
            world.renderer.setSize(screenWidth, screenHeight - (lowDetail?27:0));
            cameraOffset = -world.renderer.viewHeight / 3;
            world.renderer.setOffset(0, lowDetail?27:0);
            world.renderer.scrollTo(pendingX, pendingY);
            leftLimit = pendingX;
            rightLimit = stageCodes[ stageIndex ] == 2 ? pendingY : world.mapPixelHeight - ( world.renderer.viewHeight >> 1 );
            pendingX = -1;
        }
    }

	private final void saveCursor() {
        if (world.renderer != null) {
            pendingX = world.renderer.viewX;
            pendingY = world.renderer.viewY;
            world.releaseRenderer();
        }
    }

	private final void setupLevel() {
        if (!GameConfig.initialized) {
            GameConfig.init();
        }
        releaseAll();
        restoreState(true);
        if (curState != 9 && curState != 11 && curState != 12) {
            prepareStage();
        }
        short[][] objects = world.loadSegment(stageIndex, Draw.progress, 100);
        world.addSprite(3, world.spritesByType[ 2 ].copy());
        int index = objects.length;
        while (--index >= 0) {
            if (objects[ index ][ 0 ] == 1) {
                world.relinkSprite(createSprite(objects[ index ]));
                break;
            }
        }
        boss = world.layerSprites[ 3 ][ 0 ];
        player = world.layerSprites[ 3 ][ 1 ];
        player.subtype = 7;
        boss.subtype = 7;
        hudA = world.spritesByType[ 31 ];
        effectSprite = world.spritesByType[ 34 ];
        effectSprite.setFrame(0, (counters[ currentScript ] - 1) * counters.length + currentScript);
        flushSprites(true);
        world.renderer.centerOn(player.posX + (player.rotation == 2 ? screenWidth >> 2 : -(screenWidth >> 2)), player.posY + cameraOffset);
        halfViewX = world.renderer.viewWidth * 3 / 4 / world.gridWidth;
        halfViewY = world.renderer.viewHeight * 3 / 4 / world.gridHeight;
        world.buildCellIndex(objects, (halfViewX << 1) + 1, (halfViewY << 1) + 1);
        spawnObjects(world.queryRect(world.renderer.centerX(), world.renderer.centerY(), halfViewX, halfViewY));
        // the first object of kind 27 with spawn mode 4 and low bits 1 marks the anchor tile
        int anchorIndex = objects.length;
        while (--anchorIndex >= 0) {
            if (objects[ anchorIndex ][ 0 ] == 27 && (objects[ anchorIndex ][ 4 ] & 0xe0) >>> 5 == 4 && (objects[ anchorIndex ][ 4 ] & 0x1f) >>> 0 == 1) {
                anchorX = objects[ anchorIndex ][ 1 ] * world.gridWidth;
                anchorY = objects[ anchorIndex ][ 2 ] * world.gridHeight;
                world.removeCellEntry(objects[ anchorIndex ][ 1 ], objects[ anchorIndex ][ 2 ]);
                break;
            }
        }
    }

	private Sprite createSprite(short[] data) {
        Sprite sprite;
        (sprite = world.spritesByType[ data[ 0 ] ].copy()).lastSequence = data[ 1 ];
        sprite.tick = data[ 2 ];
        int x;
        int y;
        if (data[ 0 ] != 7 && data[ 0 ] != 6) {
            // centred on the tile and standing on its bottom edge
            x = data[ 1 ] * world.gridWidth + (world.gridWidth >> 1);
            y = (data[ 2 ] + 1) * world.gridHeight - (sprite.frame.height(0) + sprite.frame.top(0));
        } else {
            x = data[ 1 ] * world.gridWidth;
            y = data[ 2 ] * world.gridHeight;
        }
        sprite.setPixelPosition(x, y);
        if (data[ 3 ] == 3) {
            sprite.rotate(2);
        }
        sprite.paletteIndex = (byte) data[ 4 ];
        return sprite;
    }

	private void spawnObjects(short[][] objects) {
        int index = objects.length;
        while (--index >= 0) {
            short[] entry = objects[ index ];
            byte type;
            if ((type = world.spritesByType[ entry[ 0 ] ].flagsHigh) == 3) {
                continue;
            }
            int spawnMode = (entry[ 4 ] & 0xe0) >>> 5;
            boolean spawn = true;
            if (type == 5) {
                int pathIndex = pathPoints.length;
                while (--pathIndex >= 0) {
                    if (spawnMode == 3 && entry[ 0 ] == pathPoints[ pathIndex ][ 0 ]) {
                        pathPoints = Draw.resize(pathPoints, pathIndex, -1);
                    } else if (pathPoints[ pathIndex ] != entry) {
                        continue;
                    }
                    spawn = false;
                    break;
                }
                if (spawn) {
                    if (spawnMode != 0 && spawnMode != 5) {
                        // periodic spawners are remembered instead of placed directly
                        pathPoints = Draw.resize(pathPoints, 0, 1);
                        pathPoints[ 0 ] = entry;
                        spawn = false;
                    } else {
                        int spriteIndex = world.layerSprites[ 5 ].length;
                        while (--spriteIndex >= 0) {
                            Sprite sprite = world.layerSprites[ 5 ][ spriteIndex ];
                            if (sprite.lastSequence == entry[ 1 ] && sprite.tick == entry[ 2 ]) {
                                spawn = false;
                                break;
                            }
                        }
                    }
                }
            } else if (type == 0) {
                int spriteIndex = world.layerSprites[ 0 ].length;
                while (--spriteIndex >= 0) {
                    Sprite sprite = world.layerSprites[ 0 ][ spriteIndex ];
                    if (sprite.lastSequence == entry[ 1 ] && sprite.tick == entry[ 2 ]) {
                        spawn = false;
                        break;
                    }
                }
            }
            if (entry[ 0 ] == 28 || entry[ 0 ] == 6 || entry[ 0 ] == 30) {
                world.removeCellEntry(entry[ 1 ], entry[ 2 ]);
            }
            if (spawn) {
                Sprite sprite;
                if ((sprite = createSprite(entry)).kind == 29) {
                    sprite.parent = player;
                }
                world.relinkSprite(sprite);
            }
        }
        int pathIndex = pathPoints.length;
        while (--pathIndex >= 0) {
            short[] entry = pathPoints[ pathIndex ];
            short flags = entry[ 4 ];
            switch ((flags & 0xe0) >>> 5) {
            case 1:
                if (Draw.frameCount % (((flags & 0x1c) >>> 2) * 15) == 0) {
                    boolean free = true;
                    for (int i = world.layerSprites[ 5 ].length - 1; i >= 0; i--) {
                        Sprite sprite;
                        if ((sprite = world.layerSprites[ 5 ][ i ]).lastSequence == entry[ 1 ] && sprite.tick == entry[ 2 ]) {
                            free = false;
                            break;
                        }
                    }
                    if (free) {
                        Sprite sprite = createSprite(entry);
                        int dx = 0;
                        int dy = 0;
                        int x;
                        int row;
                        if (sprite.kind == 16) {
                            x = entry[ 1 ] * world.gridWidth;
                            row = entry[ 2 ] - 2;
                        } else {
                            x = entry[ 1 ] * world.gridWidth;
                            row = entry[ 2 ] + 1;
                        }
                        sprite.setPixelPosition(x, row * world.gridHeight);
                        world.relinkSprite(sprite);
                    }
                }
                continue;
            case 2:
                if (Draw.frameCount % (((flags & 0x1c) >>> 2) * (lowDetail ? 30 : 15)) == 0 && world.layerSprites[ 5 ].length < 12) {
                    // enters from the left edge one time in four, else from the right
                    boolean fromLeft = Draw.randomRange(0, 4) == 0;
                    int dx = 0;
                    int dy = 0;
                    int x;
                    int y;
                    if (fromLeft) {
                        x = world.renderer.viewX - 3 + 1;
                        y = player.posY + player.frame.height(0);
                    } else {
                        x = world.renderer.viewX + world.renderer.viewWidth + 3 - 2;
                        y = player.posY;
                    }
                    int spawnY = y + Draw.randomRange(0, world.renderer.viewHeight >> 1) - (world.renderer.viewHeight >> 2);
                    Sprite sprite;
                    (sprite = createSprite(entry)).setPixelPosition(x, spawnY);
                    if (!fromLeft) {
                        sprite.rotate(2);
                    }
                    sprite.paletteIndex = (byte) ((flags & 3) >>> 0);
                    if (world.hasCellHit(sprite, 0, 1, false)) {
                        continue;
                    }
                    world.relinkSprite(sprite);
                }
                continue;
            case 4:
                {
                    Sprite sprite;
                    (sprite = world.spritesByType[ entry[ 0 ] ].copy()).visible = false;
                    sprite.lastSequence = entry[ 1 ];
                    sprite.tick = entry[ 2 ];
                    if (entry[ 3 ] == 3) {
                        sprite.rotate(2);
                    }
                    sprite.paletteIndex = (byte) entry[ 4 ];
                    world.relinkSprite(sprite);
                    world.removeCellEntry(entry[ 1 ], entry[ 2 ]);
                    pathPoints = Draw.resize(pathPoints, pathIndex, -1);
                    continue;
                }
            default:
                continue;
            }
        }
    }

	private void checkTiles() {

        Sprite sprite;
		int i = world.layerSprites.length;
        while(--i>=0) {
			int j = world.layerSprites[ i ].length;
            while(--j>=0) {
				if ( ( sprite = world.layerSprites[ i ][ j ] ).flagsHigh == 3
						|| (sprite.kind == 27 && (sprite.paletteIndex & 0xe0) >>> 5 == 2)
						|| (sprite.kind == 27 && (sprite.paletteIndex & 0xe0) >>> 5 == 3)
						|| (sprite.kind == 27 && (sprite.paletteIndex & 0xe0) >>> 5 == 4)
						|| sprite.kind == 30 || sprite.kind == 24
						|| (sprite.kind == 4 && 1 == (sprite.paletteIndex & 0x1c) >>> 2)
						|| sprite.kind == 14 || sprite.kind == 3 || sprite.kind == 21 )
					continue;
				int spawnMode = (sprite.paletteIndex & 0xe0) >>> 5;
				if ( sprite.flagsHigh == 5 && spawnMode != 0 ) {
					continue;
				}
				int col = sprite.posX / world.gridWidth;
				int row = sprite.posY / world.gridHeight;
				if ( sprite.kind == 29 ) {
					if ( sprite.params[1] > sprite.params[2] ) {
						world.removeSpriteAt(i, j);
					}
					continue;
				}
				if (!Draw.contains(col, row, world.renderer.centerX() / world.gridWidth - halfViewX, world.renderer.centerY() / world.gridHeight - halfViewY, (halfViewX << 1) + 1, ( halfViewY << 1 ) + 1)) {
					if ( sprite.flagsHigh == 5 ) {
						if ( sprite.lastSequence >= 0 && ++sprite.params[1] > 15 ) {
							sprite.subtype = 8;
						}
						continue;
					}
					world.removeSpriteAt(i, j);
					continue;
				}
				if ( sprite.flagsHigh == 5 ) {
					sprite.params[1] = 0;
				}
			}
		}
    }

	private void setSpriteState(Sprite sprite, int state) {
        sprite.setFrame(state <= cameraY ? 0 : 1, state);
    }

	private final boolean runStateMachine() {
        int keys = 1;
        do {
            if (phase != -1) {
                mode = phase;
                phase = -1;
                GameConfig.clearButtons();
                switch (mode) {
                case 0:
                    GameConfig.addButton( new ImageEffect( ImageEffect.PAUSE, buttonImages[ 0 ] ), 16, 16, 0, 0, screenWidth, screenHeight, 40 );
                    GameConfig.addButton( new ImageEffect( ImageEffect.MENU, buttonImages[ 5 ] ), 16, 16, 0, 0, screenWidth, screenHeight, 36 );
                    flushSprites(false);
                    GameConfig.refresh();
                    break;
                case 1:
                    saveCursor();
                    GameConfig.openMenu( 2, 0, 100 );
                    break;
                case 3:
                    GameConfig.addButton( new ImageEffect( ImageEffect.RESUME, buttonImages[ 2 ] ), 16, 16, 0, 0, screenWidth, screenHeight, 36 );
                    GameConfig.pauseRequested = true;
                    break;
                case 7:
                    GameConfig.addButton( new ImageEffect( ImageEffect.BUTTON_OK, buttonImages[ 4 ] ), 16, 16, 0, 0, screenWidth, screenHeight, 36 );
                    GameConfig.addButton( new ImageEffect( ImageEffect.BUTTON_BACK, buttonImages[ 3 ] ), 16, 16, 0, 0, screenWidth, screenHeight, 40 );
                    break;
                default:
                    break;
                }
                if (mode != 3) {
                    GameConfig.pauseRequested = false;
                }
            }

            int screen;
            switch (mode) {
            case 0:
                if ( keys == 1 && ( GameConfig.isKeyPressed( 65536 ) || GameConfig.isSoftKeyPressed( 1 ) ) || GameConfig.pauseRequested ) {
                    phase = 3;
                    break;
                }
                if ( keys == 1 && ( GameConfig.isKeyPressed( 1179648 ) || GameConfig.isSoftKeyPressed( 0 ) ) ) {
                    phase = 1;
                    if (smallScreen) {
                        GameConfig.fullRedraw = true;
                    }
                }
                break;
            case 1:
                {
                    int key = GameConfig.menuSelection();
                    if ( keys == 1 && ( key == -2 || key == 12 ) ) {
                        phase = 0;
                        if (smallScreen) {
                            GameConfig.fullRedraw = false;
                        }
                        activeButton = -1;
                        break;
                    }
                    if ( key == 1 ) {
                        screen = 2;
                        GameConfig.switchScreen( screen );
                    }
                    break;
                }
            case 3:
                if ( keys == 1 && ( GameConfig.isKeyPressed( 65536 ) || GameConfig.isSoftKeyPressed( 0 ) ) ) {
                    phase = 0;
                }
                break;
            case 5:
                if ( !GameConfig.isKeyPressed( 16400 ) && !GameConfig.isButtonPressed( ImageEffect.BUTTON_PREV ) ) {
                    if ( ( GameConfig.isKeyPressed( 32832 ) || GameConfig.isButtonPressed( ImageEffect.BUTTON_NEXT ) ) && target.frameIndex < cameraX ) {
                        target.stepForward();
                        setSpriteState( target, target.frameIndex );
                    }
                } else {
                    target.stepBack();
                    setSpriteState( target, target.frameIndex );
                }
                if ( !GameConfig.isKeyPressed( 327712 ) && !GameConfig.isButtonPressed( ImageEffect.BUTTON_OK ) ) {
                    if ( !GameConfig.isKeyPressed( 1179648 ) && !GameConfig.isButtonPressed( ImageEffect.BUTTON_BACK ) ) {
                        break;
                    }
                    screen = 2;
                    GameConfig.switchScreen( screen );
                    break;
                }
                if ( target.frameIndex <= cameraY ) {
                    stageIndex = target.frameIndex;
                    applyState(true, false);
                    new StringBuffer().append("curState=").append(GameConfig.getValue(9)).toString();
                    GameConfig.setState(0);
                    break;
                }
                stageIndex = target.frameIndex;
                applyState(true, false);
                bonusCounter = 12;
                phase = 7;
                GameConfig.refresh();
                break;
            default:
                break;
            }
            keys = 0;
        } while (phase != -1);
		if (mode == 0 || mode == 2 || mode == 4 || mode == 5 || mode == 7 || mode == 8) {
            return false;
        } else {
            return true;
        }
    }

}
