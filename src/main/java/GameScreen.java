/*
 * Runs one game screen as two state machines that update advances and paint draws. A mode byte is
 * handled in runStateMachine for the menu, pause, talk and select-map overlays; a state byte
 * (curState) covers stage play, cut-scenes, the stage-select map and the purchase prompts. Both
 * take a pending value (nextMode, nextState) only at the top of a tick, so code elsewhere just
 * writes the pending field. In play, updateAll walks the sprite layers and sends each sprite by
 * kind to a handler; most kinds go to executeScript, which interprets the per-kind int arrays
 * built by loadTables. Shared fields such as player, contacts, health, score and hudRedrawFlags
 * link the handlers to each other and to the HUD that paint draws.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

/**
 * Central game state machine handling input, rendering and logic.
 * Main game logic: the stage flow, the sprites' state machines and drawing.
 */
public final class GameScreen implements Updatable {

    /** Whether the small-screen speed values are used. */
    public boolean smallScreen = false;
	/** When set, HUD parts are only redrawn when flagged, each over a black background. */
	public boolean lowDetail = false;
    /** Horizontal walk speed, in 16.8 fixed-point. */
	public int walkSpeed     = smallScreen ? 819   : 1024;
    /** Jump impulse, in 16.8 fixed-point. */
	public int jumpSpeed      = smallScreen ? 2413  : 3328;
	/** Backward knockback speed on death, in 16.8 fixed-point. */
	public int deathKnockbackX    = smallScreen ? 576   : 768;
    /** Upward knockback speed on death, in 16.8 fixed-point. */
	public int deathKnockbackY  = smallScreen ? 2304  : 3072;
    /** Speed of the shot fired upwards, in 16.8 fixed-point. */
	public int upShotSpeed    = smallScreen ? 11520 : 15360;
    /** Climb speed, in 16.8 fixed-point. */
	public int climbSpeed   = smallScreen ? 7680  : 10240;
	/** Image array handed to {@link GameConfig#drawBackground} in state 9. */
	private static Image[]   images;
	/** Screen dimensions copied from {@link GameConfig}. */
	private int     screenWidth  = GameConfig.screenWidth;
	/**
	 * Copied from GameConfig once, when the object is built; later changes to GameConfig's size do
	 * not reach these two fields.
	 */
	private int     screenHeight = GameConfig.screenHeight;
    /** Current game mode. */
	private byte     mode;
    /** The mode to enter next, -1 for none. */
	private byte     nextMode = 0;
	/**
	 * Mode to enter when the talk lines run out in state 4; updateMarker and the last boss-intro
	 * scene step set it together with stateAfterTalk.
	 */
	private byte	    modeAfterTalk = 0;
	/**
	 * The six button images from "/button.pak"; addButton calls pick them by index 0 to 5 for
	 * pause, resume, back, OK and menu buttons.
	 */
	private Image[]    buttonImages;
    /** Current level index. */
	public int    stageIndex = -1;
	/**
	 * Highest stage reached, kept as record value 11; on the select map the next key only steps
	 * forward while the selected frame is below it.
	 */
	public int    maxStage;
	/**
	 * Kept as record value 12. showStage and the select map compare stage numbers against it (a
	 * stage at or below it uses frame sequence 0 and starts directly), and state 12 raises it by
	 * one after a confirmed prompt.
	 */
	public int    cameraY;
    private int         frameTick;
	private byte[]   levelDeltas = { 0, 3, 8 };
	/**
	 * Vertical camera offset: restoreView sets it to minus a third of the view height, and the
	 * camera focus adds it to the player's Y.
	 */
	private int     cameraOffset;
	/** Current state of the screen's state machine. */
	private byte    curState;
	/**
	 * Pending state; -1 means none. update copies it into curState, resets stateTicks and runs the
	 * entry code for the new state.
	 */
	private byte    nextState = 0;
	/**
	 * State to enter when the talk in state 4 ends.
	 */
	private byte    stateAfterTalk = 0;
	/**
	 * Ticks since curState last changed; reset to 0 on every state change and by some scene steps
	 * themselves.
	 */
	private int   stateTicks;
    /**
     * The three intro fields drive state 1: introScrollX grows to introScrollLength over 100
     * ticks, and paint tiles the background in strips introStripWidth pixels wide.
     */
    public int   introScrollX;
    public int   introScrollLength;
    public int   introStripWidth;
    /**
     * Layer 3 holds the cap at index 0 and the player at index 1 after setupLevel; both are set
     * there and cleared by releaseAll.
     */
    private Sprite     player;
    private Sprite     cap;
	/**
	 * Set while a shield is active and null otherwise; updateShield clears it when the shield ends
	 * and updateItem or a revival creates it.
	 */
	private Sprite     shieldSprite;
	/**
	 * The stage-select marker (a copy of type 33) in state 9; its frameIndex is the selected stage
	 * and its boxes 0 to 2 are the OK, previous and next touch areas.
	 */
	private Sprite     target;
	/**
	 * Player health, 0 to maxHealth; at or below 0 takeDamage puts the player into action 7.
	 */
	private int      health;
	/**
	 * Health kept by saveState(false, ...) and put back by restoreState(false).
	 */
	private int      savedHealth;
	private int      maxHealth;
	/**
	 * Lowered in action 10 by how many taps were counted; the tap cap in action 9 depends on it.
	 */
	private int      comboCount;
	/**
	 * Lives; the HUD shows one less than this, floored at zero.
	 */
	private int      lives;
	/**
	 * Stage score, reset to 0 by restoreState and capped at 9999 in applyHit.
	 */
	private int      score;
	/**
	 * Best score per stage, read from record values 0 to 7 only in state 9 for the select-map
	 * display.
	 */
	private int[]    bestScores;
	/** Gauge width currently drawn; eased towards its target each frame. */
	private int      gaugeShown;
	/**
	 * One int per state id: the low 16 bits are the player's sequence plus one and the high bits
	 * the cap's sequence plus one, 0 meaning no cap; see applyStateTable.
	 */
	private int[]    stateTable;
	/**
	 * Id last applied by applyStateTable; a repeated request for the same id does nothing.
	 */
	private int      currentStateId;
    /**
     * Direction index 0 to 7 for the player's shots; bullets get rotation (aimDirection - 2) * 45
     * degrees, so 2 gives 0 degrees and 6 gives 180.
     */
    private short          aimDirection;

	/**
	 * Rows scanned by aimAtTargets: element 0 is the aim direction, elements 1 and 2 the angle
	 * bounds in degrees, then triples of exact contacts value, state id and rotation bit mask.
	 */
	private int[][]          aimTable;
	/**
	 * Per weapon, the shot patterns firePattern spawns: level, sprite type, then opcodes with
	 * their arguments.
	 */
	private int[][][]          weaponShots;
	/**
	 * Per variant (spawn bits 2 to 4) of a kind-20 sprite, the sequences of the kind-25 riders it
	 * creates, one rider per entry.
	 */
	private int[][]          riderSequences;
	/**
	 * One row per boss attack, indexed by the boss's extraBytes[1]: sequence, first tick, last
	 * tick, box or count, bullet type, bullet flags.
	 */
	private int[][]          bossAttacks;
        /**
         * 24 direction vectors at 15-degree steps starting at -90 degrees, built by
         * buildDirectionTable and read by applyFacingVelocity.
         */
        private int[][]                directionTable;
	/**
	 * Level per weapon (five weapons); 0 means not owned, and level minus one selects the column
	 * of fireIntervals and the weapon icon frame.
	 */
	private byte[]       weaponLevels;
	/**
	 * Firing period per weapon and level; for weapon 3 it is instead the threshold of frameCount %
	 * 10.
	 */
	private int[][]             fireIntervals;
	/**
	 * Damage per weapon, also reused as the damage of several enemy shots and of the up-shot.
	 */
	private int[]         shotDamage;
	private int                currentWeapon = 0;
    /**
     * Column and row of the last tile that contactFlags found at head height or along the left
     * column; several actions place the player relative to it.
     */
    private int[]             hitCell = new int[2];
    /**
     * Last value from contactFlags: the bit of the player's action combined with one contact bit.
     */
    private int               contacts = 21;
    /**
     * Up-shots left before landing; reset to 1 on landing, grabbing or respawning.
     */
    private int                upShotsLeft = 1;
	/**
	 * Step inside the scripted scenes of states 5 and 10; state 10 moves to nextSceneStep at the
	 * start of its tick.
	 */
	private int   sceneStep;
	private int   nextSceneStep = -1;
	/**
	 * When set, the camera may only move one way, chosen by stageDirections for the stage, and the
	 * scroll limits below hold the furthest point reached.
	 */
	private boolean   oneWayScroll = false;
	private int  scrollLimitX;
	private int  scrollLimitY;

	/**
	 * Point the camera glides to in the boss intro, taken from the marker found in setupLevel.
	 */
	private int  introViewX;
	private int  introViewY;

	/**
	 * Images of the digits 0 to 9; drawText calls pass base character 48 so that '0' maps to image
	 * 0.
	 */
	private ImageSet        font;
	/** Bit flags marking HUD parts that still need redrawing. */
	public  static int      hudRedrawFlags = -1;
	/**
	 * Per stage one of 0, 2 or 6, choosing which way one-way scrolling locks; value 2 also enables
	 * the fall-off-the-bottom check.
	 */
	private byte[]          stageDirections;
	/**
	 * Counts taps in action 9 up to a cap set by comboCount.
	 */
	private int  tapCount;
	/**
	 * The HUD sprite (type 31); its boxes 0 to 5 hold the gauge, lives, score, weapon icon and two
	 * weapon-switch touch areas.
	 */
	private Sprite          hud;
	/**
	 * Weapon icon sprite (type 34); its frame is (level - 1) * 5 + weapon, so weapon 2 at level 2
	 * shows frame 7.
	 */
	private Sprite          weaponIcon;
	/**
	 * Prompt sprite shown in state 7; countdown below is the second sprite of that prompt.
	 */
	private Sprite          dialogue;
	/**
	 * Talk panel sprite in state 4; sequence 1 places it for speaker 0 on the left, sequence 2 for
	 * other speakers on the right.
	 */
	private Sprite          talkPanel;
	/**
	 * Countdown sprite of state 7; when its animation ends the prompt counts as refused.
	 */
	private Sprite          countdown;
    private TileMap                   world;
	/**
	 * Scroll position kept while the renderer is released; -1 means nothing is kept.
	 */
	private int   savedViewX = -1;
	private int   savedViewY;
    /**
     * Level entries remembered by spawnObjects instead of being placed: spawners of mode 1 and 2
     * and the hidden enemies of mode 4.
     */
    private short[][]                     spawnEntries = new short[0][];
    /**
     * Half size, in tiles, of the window around the view centre in which objects are spawned and
     * kept alive.
     */
    private int                    activeRadiusX;
    private int                    activeRadiusY;
    // Behaviour scripts, indexed by sprite kind and then by script state.
	private int[][][] scriptTable;
        /**
         * Text panel for talk lines (state 4) and the end text (state 8).
         */
        private ScrollableText        menuPanel;
	/**
	 * Talk index waiting to be shown, or -1; while it is 0 or above, update queues state 4 each
	 * tick.
	 */
	private byte           pendingTalk = -1;
	private byte           speaker;
    /**
     * Talk text split by line: pairs of a speaker number and a line of text.
     */
    private String[]              talkLines;
	private byte talkLine;               // index of the next line in talkLines

	/**
	 * Line drawn from the top of the view to the enemy lowered in the boss intro; droppingEnemy is
	 * the enemy it holds.
	 */
	public Sprite dropLine;	
    public Sprite droppingEnemy;

    /** Sprite layers taking part in collision tests (always {0}). */
	private static final int[] collisionLayers = { 0 };

    /** Whether the player's keys act: cleared while talking and on entering action 5, set again when updatePlayer ends. */
	private boolean active;

    /** Dirty flag of the cached ground test, set to true on each updatePlayer. */
	private boolean dirty;

    /** Cached result of isPathClear(player, ...). */
	private boolean airborne;
	/**
	 * Text panel of the purchase prompts in states 11 and 12, filled by loadLevel.
	 */
	private ScrollableText dialog;
	/**
	 * Title and message handed to Draw.confirm when a prompt is accepted.
	 */
	private String firstLine;
	private String message;
	/**
	 * Credits scroll position in pixels, advanced one pixel per paint.
	 */
	private int textOffset;
	private String creditsText;
	private int creditsWidth;


	/**
	 * Called with GameConfig.screenState set. Value 9 prepares the stage-select map: it drops the
	 * HUD and game sprites, rebuilds directionTable for the sparkles, and queues state 9 with mode
	 * 5. Any other value starts play from saved record 1: tables are rebuilt, the level is set up,
	 * health is filled and state 0 with mode 0 is queued. Both paths then load the menu images,
	 * six buttons and digit font, each pack opened, read and closed before the next one.
	 */
	public final void loadResources() {
        switch (GameConfig.screenState) {
        case 9:
            images = null;
            buttonImages = null;
            target = null;
            hud = null;
            weaponIcon = null;
            dialogue = null;
            talkPanel = null;
            countdown = null;
            weaponLevels = null;
            bestScores = null;
            // directionTable is needed because the select map's sparkles steer through
            // applyFacingVelocity, and this branch does not call resetArrays.
            directionTable = buildDirectionTable(15, 20);
            nextState = 9;
            nextMode = 5;
            break;
        default:
            GameConfig.suspended = false;
            GameConfig.pauseRequested = false;
            // Order matters: resetArrays fills shotDamage, which loadTables copies into the script
            // rows, and restoreState fills weaponLevels before setupLevel sets the weapon icon
            // frame from it.
            resetArrays();
            loadTables();
            restoreState(true);
            setupLevel();
            {
                // Health is set after setupLevel, so a fresh start always begins with full health
                // whatever savedHealth held.
                health = maxHealth;
                savedHealth = maxHealth;
            }
            frameTick = 0;
            nextState = 0;
            nextMode = 0;
            break;
        }

        Draw.openPack("/menu.pak");
		images = new Image[ 2 ];
		images[ 0 ] = Draw.loadImage(18);
		images[ 1 ] = Draw.loadImage(19);
		Draw.closePack();
		// -1 sets every bit, so each HUD part is drawn on the next paint, even in low detail.
		hudRedrawFlags = -1;
        Draw.openPack("/button.pak");
		buttonImages = new Image[ 6 ];
        // Counts down from 5 to 0, loading button images 0 to 5 into the matching slots.
        int index = 6;
        while(--index>=0) {
			buttonImages[ index ] = Draw.loadImage(index);
		}
		Draw.closePack();
        Draw.openPack("/UI.pak");
		font = new ImageSet();
        // Loads ten images, digits 0 to 9, matching the base character 48 used when drawing
        // numbers.
        for (int i = 0; i <=9; i++) {
            font.add(Draw.loadImage(i));
        }
		Draw.closePack();
		GameConfig.fullRedraw = true;
    }

    /**
     * Initialises GameConfig before building the tile map and reading the credits text;
     * Draw.progress is set to 100 and later passed to loadSegment.
     */
    public GameScreen() {
        dropLine = null;
        droppingEnemy = null;
        active = true;
        GameConfig.init();
        world = new TileMap();
        loadCredits();
        Draw.progress = 100;
    }

	/**
	 * Writes lives, stage, maxStage and cameraY into record values 8, 9, 11 and 12 and the weapon
	 * levels. Outside state 9 it keeps the better score in the slot for the current stage or for
	 * the one before. After state 6 has raised stageIndex from 2 to 3, saveState(true, false)
	 * stores the score in slot 2, the stage just finished. toRecord writes record 1; otherwise
	 * health is kept in savedHealth.
	 */
	private void saveState(boolean toRecord, boolean currentStage) {
        GameConfig.setValue(8, lives);
        GameConfig.setValue(9, stageIndex);
        GameConfig.setValue(11, maxStage);
        GameConfig.setValue(12, cameraY);
		if (curState != 9) {
            int bestScore = GameConfig.getValue(currentStage?stageIndex:stageIndex - 1);
			if (score > bestScore) {
                GameConfig.setValue(currentStage?stageIndex:stageIndex - 1, score);
            }
		}
        for ( int i = 0; i < weaponLevels.length; i++ ) {
            GameConfig.setWeaponLevel(i, weaponLevels[i]);
		}
		if (toRecord) {
            GameConfig.saveRecord(1);
		} else {
			savedHealth = health;
		}
	}

	/**
	 * Reads the record (or puts back savedHealth when not from the record), then lives, stage,
	 * maxStage and cameraY. Best scores are only read in state 9, score always restarts at 0, and
	 * weaponLevels is replaced by a new five-entry array filled from GameConfig.
	 */
	private void restoreState(boolean fromRecord) {
        if (fromRecord) {
            GameConfig.loadRecord(1);
        } else {
            health = savedHealth;
        }
		lives = GameConfig.getValue(8);
        stageIndex = GameConfig.getValue(9);
        maxStage = GameConfig.getValue(11);
        cameraY = GameConfig.getValue(12);
        if (curState == 9) {
            bestScores = new int[ 8 ];
			for (int i = 0; i < 8; i++) {
                bestScores[ i ] = GameConfig.getValue(i);
            }
        }
		score = 0;
		weaponLevels = new byte[ 5 ];
        for (int i =0; i<weaponLevels.length; i++) {
            weaponLevels[ i ] = GameConfig.getWeaponLevel(i);
        }
    }

	/**
	 * Clears and refills the fixed game tables: boss attacks, stage scroll directions, maximum
	 * health 120, rider sequences, fire intervals, shot damage, the direction table, weapon shot
	 * patterns and the aim table. loadTables must run after it because it reads shotDamage.
	 */
	private void resetArrays() {
        aimTable = null;
		stageDirections = null;
        fireIntervals = null;
        directionTable = null;
        weaponShots = null;
        shotDamage = null;
        riderSequences = null;
        bossAttacks = null;
        {
            bossAttacks = new int[][] { { 3, 5, 10, 2, 17, -1, 1 }, { 1, 8, 15, 1, 0, 3, 1 }, { 5, 20, 50, 3, 10, -1, 1 }, { 1, 8, 15, 1, 18, 1, 1 }, { 1, 8, 15, 1, 19, -1, 1 }, { 4, 8, 15, 1, 4, -1, 1 } };
            stageDirections = new byte[]{ 2, 2, 0, 2, 0, 2, 2, 2 };
			maxHealth = 120;
            riderSequences = new int[][]{ { 0 }, { 1 }, { 2 }, { 0, 1 }, { 0, 2 }, { 1, 2 }, { 0, 1, 2 } };
            fireIntervals = new int[][]{ { 2, 2 }, { 4, 4 }, { 10, 8 }, { 6, 2 }, { 8, 6 } };
            shotDamage = new int[]{ 8, 9, 12, 8, 10 };
            // 15-degree steps give 360 / 15 = 24 rows, row (angle + 90) / 15, so -90 degrees is
            // row 0 and 0 degrees row 6.
            directionTable = buildDirectionTable(15, 20);
            weaponShots = new int[][][]{ { { 1, 17 }, { 2, 17, 1, -90, 5 }, { 2, 17, 1, 90, 5 } }, { { 1, 17, 2, -30 }, { 1, 17 }, { 1, 17, 2, 30 }, { 2, 17, 2, -30 }, { 2, 17, 2, -15 }, { 2, 17 }, { 2, 17, 2, 15 }, { 2, 17, 2, 30 } }, { { 1, 18 }, { 2, 18, 2, -30 }, { 2, 18 }, { 2, 18, 2, 30 } }, { { 1, 10 }, { 2, 10 } }, { { 1, 22 }, { 2, 22, 1, -90, 8, 3, 0 }, { 2, 22, 1, 90, 8, 3, 4 } } };
            aimTable = new int[][]{ { 2, 0, 0, 2097154, 5, 4, 4194306, 32, 4, 8388610, 38, 4, 2097156, 6, 4, 4194308, 6, 4, 8388612, 6, 4, 33558528, 26, 68, 67112960, 22, 68, 134217730, 5, 4, 134217732, 6, 4, 2097160, 41, 4, 2097168, 49, 4 }, { 1, -45, -45, 2097154, 7, 4, 4194306, 31, 4, 8388610, 37, 4, 2097156, 8, 4, 4194308, 8, 4, 8388612, 8, 4, 33558528, 27, 68, 67112960, 21, 68, 134217730, 7, 4, 134217732, 8, 4, 2097160, 41, 4, 2097168, 48, 4 }, { 3, 45, 45, 2097154, 9, 4, 4194306, 33, 4, 8388610, 39, 4, 2097156, 10, 4, 4194308, 10, 4, 8388612, 10, 4, 33558528, 25, 68, 67112960, 23, 68, 134217730, 9, 4, 134217732, 10, 4, 2097160, 41, 4, 2097168, 50, 4 }, { 0, 269, -90, 2097154, 13, 68, 4194306, 30, 68, 8388610, 36, 68, 2097156, 14, 68, 4194308, 14, 68, 8388612, 14, 68, 33558528, 28, 68, 67112960, 28, 68, 134217730, 13, 68, 134217732, 14, 68, 2097160, 41, 68, 2097168, 47, 68 }, { 4, 90, 90, 2097154, 11, 68, 4194306, 34, 68, 8388610, 40, 68, 2097156, 12, 68, 4194308, 12, 68, 8388612, 12, 68, 33558528, 24, 68, 67112960, 24, 68, 134217730, 11, 68, 134217732, 12, 68, 2097160, 41, 68, 2097168, 51, 68 }, { 6, 180, 180, 2097154, 5, 64, 4194306, 32, 64, 8388610, 38, 64, 2097156, 6, 64, 4194308, 6, 64, 8388612, 6, 64, 33558528, 22, 68, 67112960, 26, 68, 134217730, 5, 64, 134217732, 6, 64, 2097160, 41, 64, 2097168, 49, 64 }, { 7, 225, 225, 2097154, 7, 64, 4194306, 31, 64, 8388610, 37, 64, 2097156, 8, 64, 4194308, 8, 64, 8388612, 8, 64, 33558528, 21, 68, 67112960, 27, 68, 134217730, 7, 64, 134217732, 8, 64, 2097160, 41, 64, 2097168, 48, 64 }, { 5, 135, 135, 2097154, 9, 64, 4194306, 33, 64, 8388610, 39, 64, 2097156, 10, 64, 4194308, 10, 64, 8388612, 10, 64, 33558528, 23, 68, 67112960, 25, 68, 134217730, 9, 64, 134217732, 8, 64, 2097160, 41, 64, 2097168, 50, 64 } };
        }
	}

	/**
	 * saveView runs first so the renderer's scroll position is kept in savedViewX/Y before the
	 * renderer is released; restoreView later rebuilds it at that spot.
	 */
	private final void releaseAll() {
        saveView();
        hud = null;
        dialogue = null;
        player = null;
        cap = null;
        spawnEntries = new short[0][];
        font = null;
        weaponIcon = null;
        images = null;
        target = null;
        oneWayScroll = false;
        dropLine = null;
        droppingEnemy = null;
        bestScores = null;
    }

	/**
	 * Rebuilds the renderer when a view was saved or when forced. In low detail the top 27 pixels
	 * are kept for the HUD, so the view is 27 pixels shorter and drawn 27 pixels lower.
	 * cameraOffset becomes minus a third of the view height, for example -80 for a 240-pixel view.
	 * Resetting savedViewX to -1 makes later unforced calls do nothing until saveView stores a
	 * view again.
	 */
	private final void restoreView(boolean force) {
        if (savedViewX != -1 || force) {
            world.createRenderer();
            world.renderer.setSize(screenWidth, screenHeight - (lowDetail?27:0));
            cameraOffset = -world.renderer.viewHeight / 3;
            world.renderer.setOffset(0, lowDetail?27:0);
            world.renderer.scrollTo(savedViewX, savedViewY);
            scrollLimitX = savedViewX;
            // Stages with direction 2 start the vertical limit at the saved Y; others at half a
            // view above the map bottom.
            scrollLimitY = stageDirections[ stageIndex ] == 2 ? savedViewY : world.mapPixelHeight - ( world.renderer.viewHeight >> 1 );
            savedViewX = -1;
        }
    }

	/**
	 * Does nothing without a renderer, so a second call keeps the position stored by the first.
	 */
	private final void saveView() {
        if (world.renderer != null) {
            savedViewX = world.renderer.viewX;
            savedViewY = world.renderer.viewY;
            world.releaseRenderer();
        }
    }

	/**
	 * Builds the stage: releases old sprites, reloads the record, drops prompt text unless in
	 * states 9, 11 or 12, and loads the segment's object entries. Each entry is read as kind,
	 * column, row, facing and a flags byte whose bits 5 to 7 are the spawn mode. The cap copy goes
	 * into layer 3 first and the player after it, and the code then reads them as layer 3 indexes
	 * 0 and 1. The camera is centred, the active window sized, the first objects spawned and the
	 * boss-intro point found.
	 */
	private final void setupLevel() {
        if (!GameConfig.initialized) {
            GameConfig.init();
        }
        releaseAll();
        restoreState(true);
        if (curState != 9 && curState != 11 && curState != 12) {
            releaseResources();
        }
        short[][] objects = world.loadSegment(stageIndex, Draw.progress, 100);
        world.addSprite(3, world.spritesByType[ 2 ].copy());
        int index = objects.length;
        // Scans from the last entry and creates only the first kind-1 entry it meets; that sprite
        // is the player.
        while (--index >= 0) {
            if (objects[ index ][ 0 ] == 1) {
                world.relinkSprite(createSprite(objects[ index ]));
                break;
            }
        }
        cap = world.layerSprites[ 3 ][ 0 ];
        player = world.layerSprites[ 3 ][ 1 ];
        player.depth = 7;
        cap.depth = 7;
        hud = world.spritesByType[ 31 ];
        weaponIcon = world.spritesByType[ 34 ];
        // Frame (level - 1) * 5 + weapon; weapon 0 at level 1 gives frame 0.
        weaponIcon.setFrame(0, (weaponLevels[ currentWeapon ] - 1) * weaponLevels.length + currentWeapon);
        restoreView(true);
        // The camera centre sits a quarter screen ahead of the player in the facing direction
        // (rotation 2 adds, any other rotation subtracts) and cameraOffset above it.
        world.renderer.centerOn(player.posX + (player.rotation == 2 ? screenWidth >> 2 : -(screenWidth >> 2)), player.posY + cameraOffset);
        // Three quarters of the view in tiles: a 240-pixel view with 16-pixel tiles gives 11, so
        // the window is 23 tiles wide (2 * 11 + 1).
        activeRadiusX = world.renderer.viewWidth * 3 / 4 / world.gridWidth;
        activeRadiusY = world.renderer.viewHeight * 3 / 4 / world.gridHeight;
        world.buildCellIndex(objects, (activeRadiusX << 1) + 1, (activeRadiusY << 1) + 1);
        spawnObjects(world.queryRect(world.renderer.centerX(), world.renderer.centerY(), activeRadiusX, activeRadiusY));
        // the last object of kind 27 with spawn mode 4 and low bits 1 marks where the view goes in the boss intro
        int anchorIndex = objects.length;
        while (--anchorIndex >= 0) {
            // The flags byte splits as spawn mode in bits 5 to 7 and a value in bits 0 to 4, so
            // 0x81 gives mode 4 and value 1.
            if (objects[ anchorIndex ][ 0 ] == 27 && (objects[ anchorIndex ][ 4 ] & 0xe0) >>> 5 == 4 && (objects[ anchorIndex ][ 4 ] & 0x1f) == 1) {
                introViewX = objects[ anchorIndex ][ 1 ] * world.gridWidth;
                introViewY = objects[ anchorIndex ][ 2 ] * world.gridHeight;
                // Drops the anchor's cell entry, so later window queries no longer return it.
                world.removeCellEntry(objects[ anchorIndex ][ 1 ], objects[ anchorIndex ][ 2 ]);
                break;
            }
        }
    }

	/**
	 * Copies the prototype of the entry's kind and places it on the entry's tile. Kinds 6 and 7
	 * sit at the tile's top-left corner; every other kind is centred and stands on the tile's
	 * bottom edge. With 16-pixel tiles, column 3, row 5 and box 0 with top -24 and height 24: x =
	 * 48 + 8 = 56 and y = 96 - 0 = 96, so the box spans rows 72 to 96. Facing 3 turns the sprite,
	 * and the flags byte becomes spawnParam.
	 */
	private Sprite createSprite(short[] data) {
        Sprite sprite;
        (sprite = world.spritesByType[ data[ 0 ] ].copy()).spawnColumn = data[ 1 ];
        sprite.spawnRow = data[ 2 ];
        int x;
        int y;
        if (data[ 0 ] != 7 && data[ 0 ] != 6) {
            // centred on the tile and standing on its bottom edge
            x = data[ 1 ] * world.gridWidth + (world.gridWidth >> 1);
            y = (data[ 2 ] + 1) * world.gridHeight - (sprite.boxes.height(0) + sprite.boxes.top(0));
        } else {
            x = data[ 1 ] * world.gridWidth;
            y = data[ 2 ] * world.gridHeight;
        }
        sprite.setPixelPosition(x, y);
        if (data[ 3 ] == 3) {
            sprite.rotate(2);
        }
        sprite.spawnParam = (byte) data[ 4 ];
        return sprite;
    }

	/**
	 * Takes the entries a window query returned. Layer-3 kinds are skipped because the player and
	 * cap already exist. For layer 5, mode 3 forgets a remembered entry of the same kind, an entry
	 * already remembered (the same array) is left, modes other than 0 and 5 are remembered instead
	 * of placed, and modes 0 and 5 are placed unless a layer-5 sprite came from the same cell.
	 * Layer 0 uses the same same-cell check. A second loop then runs every remembered entry each
	 * call.
	 */
	private void spawnObjects(short[][] objects) {
        int index = objects.length;
        while (--index >= 0) {
            short[] entry = objects[ index ];
            byte layer;
            if ((layer = world.spritesByType[ entry[ 0 ] ].layer) == 3) {
                continue;
            }
            int spawnMode = (entry[ 4 ] & 0xe0) >>> 5;
            boolean spawn = true;
            if (layer == 5) {
                int entryIndex = spawnEntries.length;
                while (--entryIndex >= 0) {
                    // Identity, not content, marks an entry as already remembered: spawnEntries
                    // holds the same short arrays the query returns.
                    if (spawnMode == 3 && entry[ 0 ] == spawnEntries[ entryIndex ][ 0 ]) {
                        spawnEntries = Draw.resize(spawnEntries, entryIndex, -1);
                    } else if (spawnEntries[ entryIndex ] != entry) {
                        continue;
                    }
                    spawn = false;
                    break;
                }
                if (spawn) {
                    if (spawnMode != 0 && spawnMode != 5) {
                        // entries of the other spawn modes (the spawners, the boss intro's hidden enemies) are remembered instead of placed directly
                        spawnEntries = Draw.resize(spawnEntries, 0, 1);
                        spawnEntries[ 0 ] = entry;
                        spawn = false;
                    } else {
                        int spriteIndex = world.layerSprites[ 5 ].length;
                        while (--spriteIndex >= 0) {
                            Sprite sprite = world.layerSprites[ 5 ][ spriteIndex ];
                            if (sprite.spawnColumn == entry[ 1 ] && sprite.spawnRow == entry[ 2 ]) {
                                spawn = false;
                                break;
                            }
                        }
                    }
                }
            } else if (layer == 0) {
                int spriteIndex = world.layerSprites[ 0 ].length;
                while (--spriteIndex >= 0) {
                    Sprite sprite = world.layerSprites[ 0 ][ spriteIndex ];
                    if (sprite.spawnColumn == entry[ 1 ] && sprite.spawnRow == entry[ 2 ]) {
                        spawn = false;
                        break;
                    }
                }
            }
            // Kinds 28, 6 and 30 lose their cell entry when first seen, placed or not, so the
            // query does not hand them out again.
            if (entry[ 0 ] == 28 || entry[ 0 ] == 6 || entry[ 0 ] == 30) {
                world.removeCellEntry(entry[ 1 ], entry[ 2 ]);
            }
            if (spawn) {
                Sprite sprite;
                if ((sprite = createSprite(entry)).kind == 29) {
                    // Kind-29 sprites are created with the player as parent.
                    sprite.parent = player;
                }
                world.relinkSprite(sprite);
            }
        }
        int entryIndex = spawnEntries.length;
        while (--entryIndex >= 0) {
            short[] entry = spawnEntries[ entryIndex ];
            short flags = entry[ 4 ];
            switch ((flags & 0xe0) >>> 5) {
            case 1:
                // Mode 1 spawns every (bits 2 to 4) * 15 frames while no layer-5 sprite came from
                // its cell. Flags 0x28 give mode 1 and bits 2 to 4 equal 2, so a spawn every 30
                // frames.
                if (Draw.frameCount % (((flags & 0x1c) >>> 2) * 15) == 0) {
                    boolean free = true;
                    for (int i = world.layerSprites[ 5 ].length - 1; i >= 0; i--) {
                        Sprite sprite;
                        if ((sprite = world.layerSprites[ 5 ][ i ]).spawnColumn == entry[ 1 ] && sprite.spawnRow == entry[ 2 ]) {
                            free = false;
                            break;
                        }
                    }
                    if (free) {
                        Sprite sprite = createSprite(entry);
                        int x;
                        int row;
                        // The spawn position replaces createSprite's: kind 16 appears two rows
                        // above the entry's row, other kinds one row below, both at the tile's
                        // left edge.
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
                // Mode 2 waits twice as long in low detail (30 rather than 15 frames per step) and
                // only spawns while layer 5 holds fewer than 12 sprites.
                if (Draw.frameCount % (((flags & 0x1c) >>> 2) * (lowDetail ? 30 : 15)) == 0 && world.layerSprites[ 5 ].length < 12) {
                    // enters from the left edge one time in five, else from the right
                    boolean fromLeft = Draw.randomRange(0, 4) == 0;
                    int x;
                    int y;
                    if (fromLeft) {
                        // Just outside the view: two pixels left of its left edge, or one pixel
                        // past its right edge on the other path.
                        x = world.renderer.viewX - 3 + 1;
                        y = player.posY + player.boxes.height(0);
                    } else {
                        x = world.renderer.viewX + world.renderer.viewWidth + 3 - 2;
                        y = player.posY;
                    }
                    // Random height within a quarter view above or below the base: y + random(0, h
                    // / 2) - h / 4, so for a 240-pixel view between 60 above and 60 below.
                    int spawnY = y + Draw.randomRange(0, world.renderer.viewHeight >> 1) - (world.renderer.viewHeight >> 2);
                    Sprite sprite;
                    (sprite = createSprite(entry)).setPixelPosition(x, spawnY);
                    if (!fromLeft) {
                        sprite.rotate(2);
                    }
                    // Replaces the flags copied by createSprite with their two low bits, which
                    // become the sprite's first action.
                    sprite.spawnParam = (byte) (flags & 3);
                    // A spawn point inside a solid cell is dropped; continue skips adding the
                    // sprite.
                    if (world.hasCellHit(sprite, 0, 1, false)) {
                        continue;
                    }
                    world.relinkSprite(sprite);
                }
                continue;
            // Mode 4 adds a hidden copy on the entry's cell data without placing it, then forgets
            // the entry so this runs once; the boss intro's scene step 1 later shows and lowers
            // it.
            case 4:
                {
                    Sprite sprite;
                    (sprite = world.spritesByType[ entry[ 0 ] ].copy()).visible = false;
                    sprite.spawnColumn = entry[ 1 ];
                    sprite.spawnRow = entry[ 2 ];
                    if (entry[ 3 ] == 3) {
                        sprite.rotate(2);
                    }
                    sprite.spawnParam = (byte) entry[ 4 ];
                    world.relinkSprite(sprite);
                    world.removeCellEntry(entry[ 1 ], entry[ 2 ]);
                    spawnEntries = Draw.resize(spawnEntries, entryIndex, -1);
                    continue;
                }
            default:
                continue;
            }
        }
    }

	/**
	 * Removes sprites that have left the active window, except the kinds and spawn modes listed in
	 * the test. Layer-5 sprites with a spawn mode other than 0 stay. Kind 29 goes once its outside
	 * counter params[1], kept by updatePlatform, exceeds params[2]. Other layer-5 sprites outside
	 * the window count params[1] while they have a spawn column and get nextAction 8 after 16
	 * frames; back inside, the count restarts at 0. Sprites of other layers are removed as soon as
	 * they are outside.
	 */
	private void removeDistantSprites() {

        Sprite sprite;
		int i = world.layerSprites.length;
        while(--i>=0) {
			int j = world.layerSprites[ i ].length;
            while(--j>=0) {
				if ( ( sprite = world.layerSprites[ i ][ j ] ).layer == 3
						|| (sprite.kind == 27 && (sprite.spawnParam & 0xe0) >>> 5 == 2)
						|| (sprite.kind == 27 && (sprite.spawnParam & 0xe0) >>> 5 == 3)
						|| (sprite.kind == 27 && (sprite.spawnParam & 0xe0) >>> 5 == 4)
						|| sprite.kind == 30 || sprite.kind == 24
						|| (sprite.kind == 4 && 1 == (sprite.spawnParam & 0x1c) >>> 2)
						|| sprite.kind == 14 || sprite.kind == 3 || sprite.kind == 21 )
					continue;
				int spawnMode = (sprite.spawnParam & 0xe0) >>> 5;
				if ( sprite.layer == 5 && spawnMode != 0 ) {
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
				if (!Draw.contains(col, row, world.renderer.centerX() / world.gridWidth - activeRadiusX, world.renderer.centerY() / world.gridHeight - activeRadiusY, (activeRadiusX << 1) + 1, ( activeRadiusY << 1 ) + 1)) {
					if ( sprite.layer == 5 ) {
						if ( sprite.spawnColumn >= 0 && ++sprite.params[1] > 15 ) {
							sprite.nextAction = 8;
						}
						continue;
					}
					world.removeSpriteAt(i, j);
					continue;
				}
				if ( sprite.layer == 5 ) {
					sprite.params[1] = 0;
				}
			}
		}
    }

	/**
	 * Shows the stage's marker frame from sequence 0 when the stage is at or below cameraY and
	 * from sequence 1 otherwise; with cameraY 2, stages 0 to 2 use sequence 0 and stage 3 sequence
	 * 1.
	 */
	private void showStage(Sprite sprite, int stage) {
        sprite.setFrame(stage <= cameraY ? 0 : 1, stage);
    }

	/**
	 * Runs mode changes and mode input until no change is pending, so a chain of modes settles in
	 * one tick. Entering a mode clears the touch buttons and adds that mode's own. firstPass keeps
	 * a key press that already changed the mode from acting again in the new mode during the same
	 * tick. The result tells update whether to skip the game tick: false for modes 0, 2, 4, 5, 7
	 * and 8, true for the rest, including the menu (1) and pause (3).
	 */
	private final boolean runStateMachine() {
        int firstPass = 1;
        do {
            if (nextMode != -1) {
                mode = nextMode;
                nextMode = -1;
                GameConfig.clearButtons();
                switch (mode) {
                case 0:
                    GameConfig.addButton( new ImageEffect( ImageEffect.PAUSE, buttonImages[ 0 ] ), 16, 16, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT );
                    GameConfig.addButton( new ImageEffect( ImageEffect.MENU, buttonImages[ 5 ] ), 16, 16, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.LEFT );
                    // Rebuilds the renderer only when mode 1 released it; otherwise
                    // restoreView(false) does nothing.
                    restoreView(false);
                    GameConfig.refresh();
                    break;
                case 1:
                    saveView();
                    GameConfig.openMenu( 2, 0, 100 );
                    break;
                case 3:
                    GameConfig.addButton( new ImageEffect( ImageEffect.RESUME, buttonImages[ 2 ] ), 16, 16, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.LEFT );
                    GameConfig.pauseRequested = true;
                    break;
                case 7:
                    GameConfig.addButton( new ImageEffect( ImageEffect.BUTTON_OK, buttonImages[ 4 ] ), 16, 16, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.LEFT );
                    GameConfig.addButton( new ImageEffect( ImageEffect.BUTTON_BACK, buttonImages[ 3 ] ), 16, 16, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT );
                    break;
                default:
                    break;
                }
                // Only mode 3 keeps pauseRequested, so a pause requested elsewhere survives just
                // until the mode changes.
                if (mode != 3) {
                    GameConfig.pauseRequested = false;
                }
            }

            switch (mode) {
            case 0:
                // && binds tighter than ||, so pauseRequested alone enters pause on any pass,
                // while the key or soft key only counts on the first pass.
                if ( firstPass == 1 && ( GameConfig.isKeyPressed( 65536 ) || GameConfig.isSoftKeyPressed( 1 ) ) || GameConfig.pauseRequested ) {
                    nextMode = 3;
                    break;
                }
                if ( firstPass == 1 && ( GameConfig.isKeyPressed( 1179648 ) || GameConfig.isSoftKeyPressed( 0 ) ) ) {
                    nextMode = 1;
                    if (smallScreen) {
                        GameConfig.fullRedraw = true;
                    }
                }
                break;
            case 1:
                {
                    // -2 and 12 leave the menu for play, restoring the HUD redraw; 1 switches to
                    // screen 2.
                    int selection = GameConfig.menuSelection();
                    if ( firstPass == 1 && ( selection == -2 || selection == 12 ) ) {
                        nextMode = 0;
                        if (smallScreen) {
                            GameConfig.fullRedraw = false;
                        }
                        hudRedrawFlags = -1;
                        break;
                    }
                    if ( selection == 1 ) {
                        GameConfig.switchScreen( 2 );
                    }
                    break;
                }
            case 3:
                if ( firstPass == 1 && ( GameConfig.isKeyPressed( 65536 ) || GameConfig.isSoftKeyPressed( 0 ) ) ) {
                    nextMode = 0;
                }
                break;
            case 5:
                // Previous moves back one stage; next moves forward only while the marker is below
                // maxStage. Either way showStage picks the frame for the new stage.
                if ( !GameConfig.isKeyPressed( 16400 ) && !GameConfig.isButtonPressed( ImageEffect.BUTTON_PREV ) ) {
                    if ( ( GameConfig.isKeyPressed( 32832 ) || GameConfig.isButtonPressed( ImageEffect.BUTTON_NEXT ) ) && target.frameIndex < maxStage ) {
                        target.stepForward();
                        showStage( target, target.frameIndex );
                    }
                } else {
                    target.stepBack();
                    showStage( target, target.frameIndex );
                }
                if ( !GameConfig.isKeyPressed( 327712 ) && !GameConfig.isButtonPressed( ImageEffect.BUTTON_OK ) ) {
                    if ( !GameConfig.isKeyPressed( 1179648 ) && !GameConfig.isButtonPressed( ImageEffect.BUTTON_BACK ) ) {
                        break;
                    }
                    GameConfig.switchScreen( 2 );
                    break;
                }
                // A stage at or below cameraY is saved as current and started; a later stage is
                // saved and sends the screen to state 12's prompt with mode 7.
                if ( target.frameIndex <= cameraY ) {
                    stageIndex = target.frameIndex;
                    saveState(true, false);
                    GameConfig.setState(0);
                    break;
                }
                stageIndex = target.frameIndex;
                saveState(true, false);
                nextState = 12;
                nextMode = 7;
                GameConfig.refresh();
                break;
            default:
                break;
            }
            firstPass = 0;
        } while (nextMode != -1);
		if (mode == 0 || mode == 2 || mode == 4 || mode == 5 || mode == 7 || mode == 8) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Changes the player's and cap's sequences for a state id, once per change of id. It returns
     * before recording the id when player or cap is missing, so the id is applied on a later call.
     * Entry 5 is 7 | (1 << 16): player sequence 6 and cap sequence 0. Entry 3 is 6 with no high
     * bits, so the cap is hidden. The cap is also hidden while contacts has bit 27, and the player
     * is hidden for player sequence 28 or for id 45 with bit 27.
     */
    private void applyStateTable(int state) {
        if (currentStateId != state) {
            if (player == null || cap == null) return;
            int playerSequence, capSequence;
            currentStateId = state;
            playerSequence = stateTable[state] & 0xFFFF;
            capSequence = (stateTable[state] & (~0xFFFF)) >> 16;
            player.setSequence(playerSequence - 1 < 0 ? 0 : playerSequence - 1);
            if (capSequence != 0 && !Draw.testBits(contacts, 0x8000000)) {
                cap.visible = true;
                cap.setSequence(capSequence - 1);
            } else {
                cap.visible = false;
            }
            if (playerSequence == 28 || state == 45 && Draw.testBits(contacts, 0x8000000)) player.visible = false;
            else player.visible = true;
        }
    }

    /**
     * One game tick. Any key press marks the whole HUD for redraw. When runStateMachine reports a
     * blocking mode, nothing else runs. Otherwise stateTicks counts up, a pending state is entered
     * with its set-up, the current state's tick runs, the camera follows the player in states 0
     * and 4, a pending talk queues state 4, and outside the select map the weapon keys are read.
     */
    public final void update() {


        if (GameConfig.keysPressed != 0) hudRedrawFlags = -1;

        if (runStateMachine()) return;

        stateTicks++;
        if (nextState != -1) {
            curState = nextState;
            nextState = -1;
            // Each state change resets the tick counter and scene step and drops the previous
            // state's text panel and talk lines.
            stateTicks = 0;
            menuPanel = null;
            talkLines = null;
            sceneStep = 0;
            switch (curState) {
                case 4:
                    menuPanel = new ScrollableText(1, screenWidth - 8, 24, 0xff000000, 0xffcfcfcf, 0, 3);
                    // Reads talk number pendingTalk from "/talk.pak" and resets pendingTalk to -1;
                    // without that reset the check at the end of update would queue state 4 again.
                    talkLines = Draw.split(Draw.readText("/talk.pak", pendingTalk), '\n');
                    talkLine = 0;
                    pendingTalk = -1;
                    menuPanel.textColor = 0xffffffff;
                    talkPanel = world.spritesByType[31].copy();
                    GameConfig.clearButtons();
                    break;
                // Stage clear: clears layer 6, removes every layer-4 sprite except kinds 23 and
                // 21, and points the camera target at the first kind-30 sprite found from the end
                // of layer 0; with none, the target stays at 0, 0.
                case 5:
                {
                    GameConfig.playSound(1, 3, 100);
                    world.layerSprites[6] = new Sprite[0];
                    for (int i = world.layerSprites[4].length - 1; i >= 0; i--)
                        if (world.layerSprites[4][i].kind != 23 && world.layerSprites[4][i].kind != 21) world.unlinkSprite(world.layerSprites[4][i]);
                    world.renderer.target = new int[2];
                    int i = world.layerSprites[0].length - 1;
                    while (i >= 0) {
                        if (world.layerSprites[0][i].kind == 30) {
                            world.renderer.target[0] = world.layerSprites[0][i].posX;
                            world.renderer.target[1] = world.layerSprites[0][i].posY;
                            break;
                        }
                        i--;
                    }
                    break;
                }
                case 6:
                    // Moves to the next stage, capped at 7, raises maxStage, saves, pauses and
                    // shows the result form; return skips the rest of update until the form clears
                    // paused.
                    stageIndex++;
                    if (stageIndex >= 8) stageIndex = 7;
                    if (stageIndex > maxStage) maxStage = stageIndex;
                    saveState(true, false);
                    GameConfig.paused = true;
                    new MenuForm(0, stageIndex - 1, score).show();
                    return;
                case 9:
                    releaseResources();
                    if (!GameConfig.resourcesLoaded) GameConfig.loadResources();
                    restoreState(true);
                    world.loadSegment(8, Draw.progress, 100);
                    target = world.spritesByType[33].copy();
                    showStage(target, stageIndex);
                    target.setPixelPosition(GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
                    world.addSprite(0, target);
                    GameConfig.clearButtons();
                    // The three buttons without images cover the marker's boxes 1, 2 and 0 as
                    // previous, next and OK areas; the two imaged buttons sit in the bottom
                    // corners.
                    ImageEffect prevButton = new ImageEffect(ImageEffect.BUTTON_PREV,(String)null);
                    ImageEffect nextButton = new ImageEffect(ImageEffect.BUTTON_NEXT,(String)null);
                    ImageEffect okButton = new ImageEffect(ImageEffect.BUTTON_OK,(String)null);
                    GameConfig.addButton(new ImageEffect(ImageEffect.BUTTON_OK, buttonImages[4]), 16, 16, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
                    GameConfig.addButton(new ImageEffect(ImageEffect.BUTTON_BACK, buttonImages[1]), 16, 16, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
                    GameConfig.addButton(prevButton,target.boxes.width(1), target.boxes.height(1), target.posX+target.boxes.left(1), target.posY+target.boxes.top(1),target.boxes.width(1), target.boxes.height(1),Graphics.HCENTER|Graphics.VCENTER);
                    GameConfig.addButton(nextButton,target.boxes.width(2), target.boxes.height(2), target.posX+target.boxes.left(2), target.posY+target.boxes.top(2),target.boxes.width(2), target.boxes.height(2),Graphics.HCENTER|Graphics.VCENTER);
                    GameConfig.addButton(okButton,target.boxes.width(0), target.boxes.height(0), target.posX+target.boxes.left(0), target.posY+target.boxes.top(0),target.boxes.width(0), target.boxes.height(0),Graphics.BOTTOM|Graphics.LEFT);
                    break;
                case 11:
                    loadLevel(1);
                    break;
                case 12:
                    loadLevel(0);
                    restoreState(true);
                    break;
                // Entered from updatePlayer when a death ends with no lives left; sets up the OK
                // and back buttons and the centred prompt sprite in sequence 1.
                case 7:
                    releaseResources();
                    GameConfig.clearButtons();
                    GameConfig.addButton(new ImageEffect(ImageEffect.BUTTON_OK, buttonImages[4]), 16, 16, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    GameConfig.addButton(new ImageEffect(ImageEffect.BUTTON_BACK, buttonImages[3]), 16, 16, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    dialogue = world.spritesByType[34].copy();
                    dialogue.setSequence(1);
                    dialogue.setPixelPosition(screenWidth >> 1, screenHeight >> 1);
                    break;
                case 8:
                    stageIndex++;
                    if (stageIndex >= 8) stageIndex = 7;
                    if (stageIndex > maxStage) maxStage = stageIndex;
                    // saveState(true, true) stores the score in the slot of stageIndex itself,
                    // which for the last stage stays 7 after the clamp.
                    saveState(true, true);
                    hud = null;
                    menuPanel = new ScrollableText(2, screenWidth - 32, screenHeight - 32, 0xffffffff, 0xffcfcfcf, 0, 3);
                    menuPanel.setText(Draw.readText("/talk.pak", 11));
                    GameConfig.paused = true;
                    new MenuForm(0, stageIndex, score).show();
                    return;
            }
            // On small screens the soft keys are shown in every state except play.
            if (smallScreen) GameConfig.softKeysVisible = curState != 0;
        }
        switch (curState) {
            case 0:
                // Play: culls far sprites, spawns what the moved window uncovers, then runs every
                // sprite including the player.
                removeDistantSprites();
                spawnObjects(world.updateQuery(world.renderer.centerX(), world.renderer.centerY()));
                updateAll(true);
                break;
            case 5:
                switch (sceneStep) {
                    case 0:
                        world.renderer.follow(world.renderer.target[0], world.renderer.target[1], 25, 25);
                        // Step 0 pans to the exit for about ten ticks, step 1 bursts effects over
                        // the enemies and then removes them all, step 2 pans back to the player,
                        // sets the exit to action 1, forgets remembered spawns and returns to
                        // play.
                        if (stateTicks > 10) {
                            stateTicks = 0;
                            sceneStep = 1;
                        }
                        break;
                    case 1:
                        if (Draw.frameCount % 4 == 0)
                            for (int i = world.layerSprites[5].length - 1; i >= 0; i--) {
                                // Snake tail segments (kind 4 in sequence 2) and kind 7 in action
                                // 7 get no burst.
                                if (world.layerSprites[5][i].kind == 4 && world.layerSprites[5][i].seqIndex == 2) continue;
                                if (world.layerSprites[5][i].kind == 7 && world.layerSprites[5][i].action == 7) continue;
                                int w = world.layerSprites[5][i].boxes.width(0), h = world.layerSprites[5][i].boxes.height(0);
                                spawnEffect(8, world.layerSprites[5][i].posX + Draw.randomRange(-(w >> 1), w >> 1), world.layerSprites[5][i].posY - (h >> 1) + Draw.randomRange(-(h >> 1), h >> 1), 0, world.layerSprites[5][i].depth + 1);
                            }
                        if (stateTicks > 20) {
                            for (int i = world.layerSprites[5].length - 1; i >= 0; i--)
                                world.unlinkSprite(world.layerSprites[5][i]);
                            stateTicks = 0;
                            sceneStep = 2;
                        }
                        break;
                    case 2:
                        world.renderer.target[0] = player.posX + (player.rotation == 2 ? screenWidth >> 2 : -(screenWidth >> 2));
                        world.renderer.target[1] = player.posY + cameraOffset;
                        world.renderer.follow(world.renderer.target[0], world.renderer.target[1], 25, 25);
                        if (stateTicks > 10) {
                            for (int i = world.layerSprites[0].length - 1; i >= 0; i--)
                                if (world.layerSprites[0][i].kind == 30) {
                                    world.layerSprites[0][i].actionTicks = 0;
                                    world.layerSprites[0][i].nextAction = 1;
                                    break;
                                }
                            spawnEntries = new short[0][];
                            stateTicks = 0;
                            nextState = 0;
                        }
                        break;
                }
                // updateAll does not run in state 5, so the effects in layer 9 are stepped here
                // and removed when their animation ends.
                for (int i = world.layerSprites[9].length - 1; i >= 0; i--) {
                    Sprite sprite = world.layerSprites[9][i];
                    if (sprite.stepForward()) world.unlinkSprite(sprite);
                }
                break;
            case 1:
                // Ticks 15 to 30 slide the player from the view's left edge across: with view and
                // screen 240 wide, x goes from viewX to viewX + 90. Y stays nine rows above the
                // map bottom.
                if (stateTicks >= 15 && stateTicks <= 30)
                    player.setPixelPosition(world.renderer.viewX + ((world.renderer.viewWidth >> 1) - (screenWidth >> 3)) * (stateTicks - 15) / 15, world.mapPixelHeight - world.gridHeight * 9);
                // The scroll grows linearly and reaches introScrollLength at tick 100.
                introScrollX = stateTicks * introScrollLength / 100;
                if (stateTicks < 100) player.advance();
                else if (stateTicks == 100) {
                    // At tick 100 the jump's horizontal speed equals the scroll's pixels per tick
                    // in 16.8 form: a length of 500 gives 1280, five pixels per tick.
                    player.velocityX = (introScrollLength << 8) / 100;
                    player.velocityY = -jumpSpeed;
                    applyStateTable(41);
                }
                if (stateTicks >= 100) {
                    if (player.posY >= world.mapPixelHeight - world.gridHeight * 8 - 1) {
                        player.velocityY = 0;
                        applyStateTable(4);
                        player.setPixelPosition(player.posX, world.mapPixelHeight - world.gridHeight * 8 - 1);
                        // Each tick on the ground keeps 80% of the speed: 1280, 1024, 819, 655,
                        // 524, 419, 335, 268, 214. Below 256 (one pixel per tick) talk 0 is
                        // queued.
                        player.velocityX = player.velocityX * 80 / 100;
                        if (player.velocityX < 256) pendingTalk = 0;
                    } else {
                        // Gravity of 448 per tick; once falling, state 42 is applied once.
                        player.velocityY += 448;
                        if (player.velocityY > 0 && currentStateId != 42) applyStateTable(42);
                    }
                    player.moveByVelocity();
                    player.stepForward();
                    world.renderer.centerOn(
                            player.posX + (player.rotation == 2 ? screenWidth >> 3 : -(screenWidth >> 3)), world.mapPixelHeight >> 1);
                }
                break;
            case 2:
                if (stateTicks >= 16) nextState = 0;
                break;
            case 4:
                // Keys are off while talking; sprites keep spawning and culling, but only a
                // kind-24 sprite at index 0 of layer 5 keeps acting.
                active = false;
                removeDistantSprites();
                spawnObjects(world.updateQuery(world.renderer.centerX(), world.renderer.centerY()));
                if (world.layerSprites[5].length > 0)
                    if (world.layerSprites[5][0].kind == 24) updateShooter(world.layerSprites[5][0]);
                // On the first tick there are no lines yet, so a line loads at once; later a line
                // waits at least five ticks and until the panel reports its text finished.
                if (menuPanel.lines == null || stateTicks > 4 && menuPanel.update())
                    if (talkLine >= talkLines.length) {
                        nextState = stateAfterTalk;
                        nextMode = modeAfterTalk;
                        talkPanel = null;
                    } else {
                        // Lines come in pairs, speaker number then text; talkLine moves by two per
                        // pair and the talk ends once it passes the last pair.
                        speaker = Byte.parseByte(talkLines[talkLine]);
                        if (speaker == 0) {
                            talkPanel.setSequence(1);
                            talkPanel.setPixelPosition(-talkPanel.boxes.left(1), screenHeight);
                        } else {
                            talkPanel.setSequence(2);
                            talkPanel.setPixelPosition(-talkPanel.boxes.left(1) + screenWidth, screenHeight);
                        }
                        menuPanel.setSize(talkPanel.boxes.width(0), 3 * Draw.fontHeight >> 1);
                        menuPanel.setText(talkLines[talkLine + 1]);
                        talkLine += 2;
                    }
                if (talkPanel != null) talkPanel.stepForward();
                break;
            case 10:
                // Scene steps change only at the start of a tick, where each new step runs its
                // set-up once and restarts the tick count.
                if (nextSceneStep != -1) {
                    sceneStep = nextSceneStep;
                    nextSceneStep = -1;
                    stateTicks = 0;
                    switch (sceneStep) {
                        case 0:
                            // Removes layer-4 sprites from the end back until the first kind 23 or
                            // 26, which stops the loop.
                            for (int i = world.layerSprites[4].length - 1; i >= 0; i--) {
                                if (world.layerSprites[4][i].kind == 23) break;
                                else if (world.layerSprites[4][i].kind == 26) break;
                                world.unlinkSprite(world.layerSprites[4][i]);
                            }
                            break;
                        case 1:
                            // Finds the first hidden layer-5 sprite of spawn mode 4, moves it to
                            // its column at the top of the view, faces it to the player and starts
                            // it down at 4096 (16 pixels per tick) with the line shown; without
                            // one, droppingEnemy stays null.
                            for (int i = 0; i <= world.layerSprites[5].length - 1; i++) {
                                droppingEnemy = world.layerSprites[5][i];
                                if (!droppingEnemy.visible && ((droppingEnemy.spawnParam & 0xE0) >>> 5) == 4) {
                                    droppingEnemy.setPixelPosition(
                                            droppingEnemy.spawnColumn * world.gridWidth +
                                                    (droppingEnemy.kind == 7 || droppingEnemy.kind == 6 ? 0 : world.gridWidth >> 1),
                                            world.renderer.viewY);
                                    turnAroundIfPast(droppingEnemy);
                                    dropLine.setPixelPosition(droppingEnemy.posX, droppingEnemy.posY);
                                    dropLine.visible = true;
                                    dropLine.setSequence(1);
                                    droppingEnemy.visible = true;
                                    droppingEnemy.velocityY = 4096;
                                    droppingEnemy.velocityX = 0;
                                    break;
                                }
                                droppingEnemy = null;
                            }
                            break;
                        case 2:
                            dropLine.setSequence(0);
                            dropLine.velocityY = -8192;
                            break;
                    }
                }
                switch (sceneStep) {
                    case 0:
                        // Step 0 glides the camera to the intro point and keeps spawning; after
                        // enough ticks it creates the hidden line and moves on.
                        world.renderer.follow(introViewX, introViewY, 15, 15);
                        if (stateTicks > 75) {
                            nextSceneStep = 1;
                            dropLine = world.spritesByType[21].copy();
                            dropLine.visible = false;
                            dropLine.setSequence(1);
                            dropLine.depth = 9;
                            world.addSprite(4, dropLine);
                        }
                        spawnObjects(world.updateQuery(world.renderer.centerX(), world.renderer.centerY()));
                        break;
                    case 1:
                        if (droppingEnemy == null) {
                            nextSceneStep = 3;
                            break;
                        }
                        droppingEnemy.moveByVelocity();
                        int groundY;
                        // The ground point mirrors createSprite: the tile's top for kinds 6 and 7,
                        // otherwise box 0 standing on the row's bottom edge.
                        if (droppingEnemy.kind == 7 || droppingEnemy.kind == 6)
                            groundY = (droppingEnemy.spawnRow) * world.gridHeight;
                        else groundY = (1 + droppingEnemy.spawnRow) * world.gridHeight - (droppingEnemy.boxes.top(0) + droppingEnemy.boxes.height(0));
                        dropLine.setPixelPosition(droppingEnemy.posX, droppingEnemy.posY + droppingEnemy.boxes.top(0));
                        // The line's two end points are kept in extraShorts 1 to 4: the enemy's
                        // top and the top of the view at the same x.
                        dropLine.extraShorts[1] = dropLine.posX;
                        dropLine.extraShorts[2] = dropLine.posY;
                        dropLine.extraShorts[3] = dropLine.posX;
                        dropLine.extraShorts[4] = (short) world.renderer.viewY;
                        if (droppingEnemy.posY >= groundY) {
                            droppingEnemy.setPixelPosition(droppingEnemy.posX, groundY);
                            droppingEnemy.velocityX = droppingEnemy.velocityY = 0;
                            droppingEnemy = null;
                            nextSceneStep = 2;
                        }
                        break;
                    case 2:
                        dropLine.moveByVelocity();
                        dropLine.extraShorts[1] = dropLine.posX;
                        dropLine.extraShorts[2] = dropLine.posY;
                        dropLine.extraShorts[3] = dropLine.posX;
                        dropLine.extraShorts[4] = (short) world.renderer.viewY;
                        // The line rises at 8192 (32 pixels per tick) until above the view, then
                        // step 1 looks for the next hidden enemy.
                        if (dropLine.posY < world.renderer.viewY) nextSceneStep = 1;
                        break;
                    case 3:
                        if (stateTicks > 10) nextSceneStep = 4;
                        break;
                    case 4:
                        // Last step: talk 10, then back to play in mode 0 with one-way scrolling
                        // on and the line removed.
                        pendingTalk = 10;
                        nextMode = 4;
                        stateAfterTalk = 0;
                        modeAfterTalk = 0;
                        oneWayScroll = true;
                        world.unlinkSprite(dropLine);
                        dropLine = null;
                        break;
                }
                // This adds to the increment at the top of update, so in state 10 stateTicks grows
                // by two per tick; the step-0 wait for more than 75 lasts about 38 ticks.
                stateTicks++;
                break;
            case 6:
                // Waits until the result form clears paused, then releases the stage and moves to
                // the select screen.
                if (!GameConfig.paused) {
                    nextMode = 0;
                    releaseAll();
                    GameConfig.setState(9);
                    return;
                }
                break;
            case 7:
                dialogue.stepForward();
                // After four ticks the countdown appears. Confirm goes to prompt state 11; back,
                // or the countdown's animation ending, returns to the select screen.
                if (stateTicks > 4) {
                    if (countdown == null) {
                        countdown = world.spritesByType[34].copy();
                        countdown.setSequence(2);
                        countdown.setPixelPosition(screenWidth >> 1, (screenHeight >> 1) + 40);
                    }
                    boolean confirmed=false,cancelled=false;
                    if (GameConfig.isKeyPressed(65536)||GameConfig.isKeyPressed(262176)||GameConfig.isButtonPressed(ImageEffect.BUTTON_OK)){
                        confirmed=true;
                    }else if (GameConfig.isKeyPressed(1179648)||GameConfig.isButtonPressed(ImageEffect.BUTTON_BACK)) {
                        cancelled=true;
                    }
                    if (countdown != null && countdown.stepForward()) {
                        cancelled = true;
                    }
                    if(confirmed){
                        nextState = 11;
                        GameConfig.resetKeys();
                    }else if(cancelled){
                        dialogue=null;
                        countdown=null;
                        GameConfig.setState(9);
                    }
                }
                break;
            case 8:
                // Waits for the form to close and the end text to finish scrolling, then switches
                // to screen 2; stateTicks again grows by two per tick here.
                if (!GameConfig.paused && menuPanel != null && menuPanel.update()) {
                    GameConfig.switchScreen(2);
                    return;
                }
                stateTicks++;
                break;
            case 9:
                // Every fifth frame a sparkle of kind 18, spawnParam 3, starts at a random screen
                // point and homes onto the marker. Its ticks start at 18, past homeOnTarget's
                // launch ticks and its tick-4 capture, so the target point is written into
                // extraShorts 1 and 2 here.
                if (Draw.frameCount % 5 == 0) {
                    Sprite sprite = world.spritesByType[18].copy();
                    sprite.spawnParam = 3;
                    sprite.actionTicks = 18;
                    sprite.params[2] = 8;
                    sprite.extraShorts[0] = 1;
                    sprite.extraBytes[2] = 0;
                    sprite.extraShorts[1] = target.posX;
                    sprite.extraShorts[2] = target.posY;
                    sprite.parent = null;
                    sprite.setPixelPosition(Draw.randomRange(0, GameConfig.screenWidth), Draw.randomRange(0, GameConfig.screenHeight));
                    sprite.setSequence(1);
                    updateSparkle(sprite);
                    world.addSprite(5, sprite);
                }
                updateAll(true);
                break;
            case 11:
                // Choice 1 restarts play with three lives. Choice 2 assigns curState directly, so
                // state 7's entry code does not run again and its buttons, prompt and countdown
                // stay as they were.
                int choice=resolveMenuChoice();
                GameConfig.resetKeys();
                switch (choice) {
                    case 1:
                        lives = 3;
                        dialogue = null;
                        countdown = null;
                        nextState=0;
                        nextMode=0;
                        if(lowDetail) hudRedrawFlags = -1;
                        break;
                    case 2:
                        curState=7;
                        break;
                }
                break;
            case 12:
                choice=resolveMenuChoice();
                GameConfig.resetKeys();
                switch (choice) {
                    case 1:
                        // An accepted prompt raises cameraY by one, so the selected stage now
                        // starts directly, then saves and starts play.
                        cameraY ++;
                        saveState(true,false);
                        GameConfig.setState(0);
                        break;
                    case 2:
                        // Back returns to the select map by setting state 9 and mode 5 directly,
                        // without the entry code of either.
                        curState=9;
                        mode=5;
                        break;
                }
                break;
        }
        if (curState == 4 || curState == 0) if (player != null) {
            int focusX = 0, focusY = 0;
            if (player.action == 9 && player.actionTicks > 4 || player.action == 10) ;
            else focusX = player.posX + (player.rotation == 2 ? screenWidth >> 2 : -(screenWidth >> 2));
            // For state id 4 the focus is the middle of the player's box; otherwise the feet plus
            // cameraOffset.
            if (currentStateId == 4) {
                focusY = player.posY + player.boxes.top(0);
                focusY += player.boxes.height(0) >> 1;
            } else {
                focusY = player.posY;
                focusY += cameraOffset;
            }
            if (oneWayScroll)
                switch (stageDirections[stageIndex]) {
                    case 0:
                        focusY = focusY < scrollLimitY ? focusY : scrollLimitY;
                        if (player.action != 3 && player.action != 6 && player.action != 17 && player.action != 7 &&
                                player.action != 15 && player.action != 14 && player.action != 4)
                            scrollLimitY = focusY;
                        break;
                    case 2:
                        focusX = focusX < scrollLimitX ? scrollLimitX : focusX;
                        scrollLimitX = focusX;
                        break;
                    case 6:
                        focusX = focusX >= scrollLimitX ? scrollLimitX : focusX;
                        scrollLimitX = focusX;
                        break;
                }
            world.renderer.follow(focusX, focusY, 25, 25);
        }
        if (pendingTalk >= 0) nextState = 4;
        
        if (curState != 9) {
            // A press of mask 1 ends the tick here, before the weapon keys are read.
            if (GameConfig.isKeyPressed(1))
                return;
            if (GameConfig.isKeyPressed(1024) || GameConfig.isKeyPressed(0x8000000) && hud != null && hud.hitTest(GameConfig.pointerX, GameConfig.pointerY, 5))
                do {
                    currentWeapon++;
                    if (currentWeapon >= weaponLevels.length) currentWeapon = 0;
                } while (weaponLevels[currentWeapon] <= 0);
            else if (GameConfig.isKeyPressed(2048) || GameConfig.isKeyPressed(0x8000000) && hud != null && hud.hitTest(GameConfig.pointerX, GameConfig.pointerY, 4))
                do {
                    currentWeapon--;
                    if (currentWeapon < 0) currentWeapon = weaponLevels.length - 1;
                } while (weaponLevels[currentWeapon] <= 0);
            else return;
            // Only after a switch: the icon frame is refreshed and HUD bit 32 marks the icon for
            // redraw.
            weaponIcon.setFrame(0, (weaponLevels[currentWeapon] - 1) * weaponLevels.length + currentWeapon);
            hudRedrawFlags = Draw.setFlag(hudRedrawFlags, true, 32);
        }
    }

    // Draws a region of a vertically scrolled image, wrapping around at the image's bottom edge.
    private static void drawWrapped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int scroll, int destX, int destY) {
        // visibleHeight is the number of image rows from the scroll point to the bottom. A strip
        // starting in that band and crossing the bottom is drawn in two parts: first the rows
        // below the scroll point, then the remainder from the image top. With a 128-row image and
        // scroll 100, visibleHeight is 28; srcY 10 and height 40 give an 18-row top part from rows
        // 110 to 127 and 22 rows from row 0. A strip starting at or past the band is shifted up by
        // visibleHeight instead.
        int visibleHeight = image.getHeight() - scroll;
        if (srcY < visibleHeight)
            if (srcY + height > visibleHeight) {
                int topHeight = visibleHeight - srcY;
                Draw.drawClipped(graphics, image, destX - srcX, destY - scroll - srcY, destX, destY, destX + width, destY + topHeight);
                Draw.drawClipped(graphics, image, destX - srcX, destY + topHeight, destX, destY + topHeight, destX + width, destY + height);
                return;
            } else
                srcY += scroll;
        else
            srcY -= visibleHeight;
        Draw.drawClipped(graphics, image, destX - srcX, destY - srcY, destX, destY, destX + width, destY + height);
    }

    /**
     * Draws the talk panel and then the text, centred vertically inside panel box 0; nothing while
     * no panel is set.
     */
    private final void drawTalk(Graphics graphics) {
        if (talkPanel == null) return;
        talkPanel.paint(graphics, 0, 0);
        menuPanel.paint(graphics,
                talkPanel.posX + talkPanel.boxes.left(0), talkPanel.posY + talkPanel.boxes.top(0) + (talkPanel.boxes.height(0) >> 1) - (menuPanel.height >> 1));
    }

	/**
	 * Draws the current state, then the HUD (except in state 11), the menu overlay in mode 1, the
	 * talk panel in state 4 and the credits outside states 9, 11 and 12, in that order so later
	 * items cover earlier ones.
	 */
	@Override
	public final void paint(Graphics graphics) {
		switch (this.curState) {
			case 1: {
				if (this.world.renderer != null) {
					// Before tick 100 the intro draws its own parallax: the map image in strips,
					// then three rows of type-33 sprites scrolling at two, three and four times
					// introScrollX. The player is drawn between the second and third rows, so the
					// fastest row passes in front of the player.
					if (this.stateTicks < 100) {
						int tileX = this.world.renderer.viewX / this.world.gridWidth * this.world.gridHeight;
						// The first strip starts inside its width: scroll 130 with 64-pixel strips
						// gives -2.
						int offset = -this.introScrollX % this.introStripWidth;
						int rowEnd = this.introScrollX + this.world.renderer.viewWidth;

						while (offset < this.world.renderer.viewWidth && offset + this.introScrollX < this.introScrollLength) {
							drawWrapped(graphics, this.world.renderer.image, 0,
									this.world.renderer.viewY % this.world.gridHeight, this.introStripWidth,
									this.world.renderer.viewHeight, tileX, offset + this.world.renderer.offsetX,
									this.world.renderer.offsetY);
							offset += this.introStripWidth;
						}

						// When the view reaches past the scroll length, a last partial strip of
						// width rowEnd - introScrollLength is drawn at the current offset.
						if (rowEnd > this.introScrollLength) {
							drawWrapped(graphics, this.world.renderer.image, 0,
									this.world.renderer.viewY % this.world.gridHeight, rowEnd - this.introScrollLength,
									this.world.renderer.viewHeight, tileX, offset + this.world.renderer.offsetX,
									this.world.renderer.offsetY);
						}

						// Two-times row with a 96-pixel period: scroll 70 gives -(140 % 96) = -44.
						offset = -(this.introScrollX * 2) % 96;

						this.world.spritesByType[33].setSequence(1);

						// Each row stops once its scrolled position passes its own end,
						// introScrollLength times its speed minus a multiple of the view width.
						while (offset < this.world.renderer.viewWidth && offset + this.introScrollX * 2 < this.introScrollLength * 2
								- this.world.renderer.viewWidth * 1) {
							this.world.spritesByType[33].paint(graphics, this.world.renderer.offsetX + offset,
									this.world.renderer.offsetY - this.world.renderer.viewY);
							offset += 96;
						}

						offset = -(this.introScrollX * 3) % 96;
						this.world.spritesByType[33].setSequence(0);
						while (offset < this.world.renderer.viewWidth && offset + this.introScrollX * 3 < this.introScrollLength * 3
								- this.world.renderer.viewWidth * 2) {
							this.world.spritesByType[33].paint(graphics, this.world.renderer.offsetX + offset,
									this.world.renderer.offsetY - this.world.renderer.viewY);
							offset += 96;
						}

						this.player.paint(graphics, this.world.renderer.offsetX,
								this.world.renderer.offsetY - this.world.renderer.viewY);
						this.world.spritesByType[33].setSequence(1);
						offset = -(this.introScrollX * 4) % 192;

						while (offset < this.world.renderer.viewWidth && offset + this.introScrollX * 4 < this.introScrollLength * 4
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

				// Layers 0 to 9 are drawn in order, each from its last sprite, so higher layers
				// cover lower ones.
				for (int layer = 0; layer < 10; ++layer) {
					Sprite[] sprites = this.world.layerSprites[layer];
					for (int index = sprites.length - 1; index >= 0; --index) {
						sprites[index].paint(graphics, 0, 0);
					}
				}

				// The best score of the stage under the marker, centred 20 pixels above the
				// bottom.
				Draw.drawText(graphics, this.font, (char) 48, 1, String.valueOf(
						this.bestScores[this.target.frameIndex]), 0, 0, this.screenWidth, this.screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER);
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

		if (this.hud != null && this.curState != 11) {
			// Without low detail every HUD part is drawn each paint. In low detail each part is
			// drawn only when its bit is set (2 frame, 4 gauge, 8 lives, 16 score, 32 weapon) over
			// a black box, and the bit is then cleared.
			if (!this.lowDetail || Draw.testBits(hudRedrawFlags, 2)) {
				if (this.lowDetail) {
					Draw.fillRect(graphics, 0, 0, this.screenWidth, 27, -16777216);
				}

				hudRedrawFlags = Draw.setFlag(hudRedrawFlags, false, 2);
				this.hud.paint(graphics, 0, 0);
			}

			// Bit 4 is tested but not cleared here, so once flagged the gauge keeps easing on
			// every paint.
			if (Draw.testBits(hudRedrawFlags, 4)) {
				// The gauge moves a quarter of the way each paint: width 100 and health 60 of 120
				// give target 50; from 80 the step is -30 >> 2 = -8, giving 72. A positive gap
				// under 4 shifts to 0 and moves by 1; a small negative gap shifts to -1.
				int gaugeTarget = this.hud.boxes.width(0) * this.health / this.maxHealth;
				int delta = gaugeTarget - this.gaugeShown;
				if (delta != 0) {
					int step = delta >> 2;
					this.gaugeShown += step != 0 ? step : step < 0 ? -1 : 1;
				}

				if (this.lowDetail) {
					Draw.fillRect(graphics, this.hud.posX + this.hud.boxes.left(0), this.hud.posY
							+ this.hud.boxes.top(0), this.hud.boxes.width(0), this.hud.boxes.height(0),
							-16777216);
				}

				Draw.fillRect(graphics, this.hud.posX + this.hud.boxes.left(0), this.hud.posY
						+ this.hud.boxes.top(0), this.gaugeShown, this.hud.boxes.height(0), -65536);
			}

			if (!this.lowDetail || Draw.testBits(hudRedrawFlags, 8)) {
				hudRedrawFlags = Draw.setFlag(hudRedrawFlags, false, 8);
				if (this.lowDetail) {
					Draw.fillRect(graphics, this.hud.posX + this.hud.boxes.left(1), this.hud.posY
							+ this.hud.boxes.top(1), this.hud.boxes.width(1), this.hud.boxes.height(1),
							-16777216);
				}

				// Lives shown as lives - 1, never below 0.
				Draw.drawText(graphics, this.font, (char) 48, 1,
						String.valueOf(this.lives - 1 > 0 ? this.lives - 1 : 0),
						this.hud.posX + this.hud.boxes.left(1) + (this.hud.boxes.width(1) >> 1),
						this.hud.posY + this.hud.boxes.top(1) + (this.hud.boxes.height(1) >> 1), 0, 0, Graphics.HCENTER | Graphics.VCENTER);
			}

			if (!this.lowDetail || Draw.testBits(hudRedrawFlags, 16)) {
				hudRedrawFlags = Draw.setFlag(hudRedrawFlags, false, 16);
				if (this.lowDetail) {
					Draw.fillRect(graphics, this.hud.posX + this.hud.boxes.left(2), this.hud.posY
							+ this.hud.boxes.top(2), this.hud.boxes.width(2), this.hud.boxes.height(2),
							-16777216);
				}

				Draw.drawText(graphics, this.font, (char) 48, 1,
						String.valueOf(this.score), this.hud.posX + this.hud.boxes.left(2) + (this.hud.boxes.width(
								2) >> 1), this.hud.posY + this.hud.boxes.top(2) + (this.hud.boxes.height(2) >> 1),
						0, 0, Graphics.HCENTER | Graphics.VCENTER);
			}

			if (!this.lowDetail || Draw.testBits(hudRedrawFlags, 32)) {
				hudRedrawFlags = Draw.setFlag(hudRedrawFlags, false, 32);
				if (this.lowDetail) {
					Draw.fillRect(graphics, this.hud.posX + this.hud.boxes.left(3), this.hud.posY
							+ this.hud.boxes.top(3), this.hud.boxes.width(3), this.hud.boxes.height(3),
							-16777216);
				}

				this.weaponIcon.action = this.weaponIcon.seqIndex;
				this.weaponIcon.nextAction = this.weaponIcon.frameIndex;
				this.weaponIcon.paint(graphics, this.hud.posX + this.hud.boxes.left(3) + (this.hud.boxes.width(
						3) >> 1), this.hud.posY + this.hud.boxes.top(3) + (this.hud.boxes.height(3) >> 1));
			}
		}

		if (this.mode == 1) {
			// The overlay background is drawn only while overlayCounter is 0; the overlay itself
			// every paint in mode 1.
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
	private boolean canActivatePressed(int mask) {
		// Equals active && (key pressed || pointer hit); the pointer is only tested when the key
		// mask is not pressed.
		return !(!this.active || !GameConfig.isKeyPressed(mask)
				&& !this.canHitPressed(mask));
	}

	/** Same as {@link #canActivatePressed(int)}, using {@link GameConfig#isKeyDown(int)}. */
	private boolean canActivateHeld(int mask) {
		// Same rule with held keys.
		return !(!this.active || !GameConfig.isKeyDown(mask)
				&& !this.canHitHeld(mask));
	}

	/** Same as {@link #canActivatePressed(int)}, using {@link GameConfig#isKeyReleased(int)}. */
	private boolean canActivateReleased(int mask) {
		// Same rule with released keys.
		return !(!this.active || !GameConfig.isKeyReleased(mask)
				&& !this.canHitReleased(mask));
	}

	/**
	 * Finds the screen region around the player that holds the pointer and tests that region's key bits
	 * against the mask.
	 */
	private boolean checkHitbox(int mask) {
		// Builds a rectangle around the player's box on screen, 8 pixels wider on each side and 8
		// taller above, and tests the pointer against regions in order: the rectangle, the band
		// left of it, the band from it to the right edge, the column above it, the two upper
		// corners, then everything below. The first region that holds the pointer decides, by
		// whether the mask shares bits with that region's key bits; a pointer in none gives false.
		int left = this.world.renderer.toScreenX(this.player.posX) + this.player.boxes.left(0) - 8;
		int top = this.world.renderer.toScreenY(this.player.posY) + this.player.boxes.top(0) - 8;
		int right = left + this.player.boxes.width(0) + 16;
		int bottom = top + this.player.boxes.height(0) + 8;
		if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, left, top, right, bottom)) {
			return (mask & 262176) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, 0, top, left, bottom)) {
			return (mask & 16400) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, left, top, GameConfig.screenWidth, bottom)) {
			return (mask & 32832) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, left, 0, right, top)) {
			return (mask & 4100) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, 0, 0, left, top)) {
			return (mask & 2) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, right, 0, GameConfig.screenWidth, top)) {
			return (mask & 8) != 0;
		} else if (Draw.inRange(GameConfig.pointerX, GameConfig.pointerY, 0, bottom, GameConfig.screenWidth,
				GameConfig.screenHeight)) {
			return (mask & 8448) != 0;
		} else {
			return false;
		}
	}

	/** Pointer hit test via {@link #checkHitbox(int)}, only when the pointer bit is pressed. */
	private boolean canHitPressed(int mask) {
		// Only while the pointer bit 134217728 is pressed; the held and released versions below
		// differ only in the test.
		return GameConfig.isKeyPressed(134217728) ? this.checkHitbox(mask) : false;
	}

	/** Pointer hit test via {@link #checkHitbox(int)}, only when the pointer bit is held. */
	private boolean canHitHeld(int mask) {
		return GameConfig.isKeyDown(134217728) ? this.checkHitbox(mask) : false;
	}

	/** Pointer hit test via {@link #checkHitbox(int)}, only when the pointer bit is released. */
	private boolean canHitReleased(int mask) {
		return GameConfig.isKeyReleased(134217728) ? this.checkHitbox(mask) : false;
	}

	/** Moves the sprite to the player's position and optionally advances it. */
	private final void attachTo(Sprite sprite, boolean advance) {
		// Puts the sprite on the player's position and, when asked, advances its animation; the
		// cap follows the player this way.
		sprite.setPixelPosition(this.player.posX, this.player.posY);
		if (advance) {
			sprite.advance();
		}

	}

    /**
     * Runs the player for one tick. A positive extraBytes[0] skips ticks; otherwise gravity, wall
     * movement and contacts are applied, the fall-out check and map clamps run, and then a loop
     * handles action changes until none is pending. Each pass runs a new action's set-up, the
     * current action's per-frame code, and the flag-driven rules that may queue the next action.
     * Flags live in params[0] and each action sets its own word. The loop only ends at the return
     * when nextAction stays -1, which also turns the keys back on.
     */
    private void updatePlayer(Sprite sprite) {
        // A positive count skips whole ticks. A negative count is flipped here, so -3 becomes 3
        // and pauses the three following ticks.
        if (sprite.extraBytes[0] > 0) {
            sprite.extraBytes[0]--;
            return;
        }
        sprite.actionTicks++;
        sprite.extraBytes[0] = (byte) -sprite.extraBytes[0];
        // -1, 0 or +1; holding both directions cancels to 0.
        int keyLeft = this.canActivateHeld(0x4012) ? -1 : 0;
        int keyRight =  this.canActivateHeld(0x8048) ? 1 : 0;
        int keysX = keyRight + keyLeft;
        // frame count restored on entering the new state
        int resumeFrame = 0;
        boolean firstEntry = true;
        // gravity
        if (this.hasFlag(sprite, 0x02) && !Draw.testBits(contacts, 0x08000000)) {
            sprite.velocityY += 448;
        }
        // Falling at 1.5 times the jump speed or more, 4992 for 3328; a landing this fast skips
        // landing state 43.
        boolean fallingFast = sprite.velocityY >= this.jumpSpeed + (this.jumpSpeed >> 1);

        // wall collision check
        int touchMask = 0;
        // Action 15 moves the player itself and skips the collision move.
        if (sprite.action != 0x0F) {
            touchMask = this.world.moveSpriteKeepHorizontal(sprite, collisionLayers, false, true);
        }

        // fell out of the bottom of the map: back to the safe point
        if ((sprite.posY + sprite.minY >= this.world.mapPixelHeight && this.stageDirections[this.stageIndex] == 2
                || this.oneWayScroll && this.stageDirections[this.stageIndex] == 0
                && sprite.posY + sprite.minY >= this.world.renderer.viewY + this.world.renderer.viewHeight)
                && sprite.action != 7) {
            if (sprite.action != 6 && sprite.action != 17) {
                this.takeDamage(sprite, 10);
            }

            sprite.setPixelPosition(sprite.extraShorts[0], sprite.extraShorts[1]);
            this.contacts = this.contactFlags(sprite);
            upShotsLeft = 1;
            this.addFlags(sprite, 131072);
            sprite.extraBytes[1] = 10;
            sprite.visible = true;
            this.cap.visible = !Draw.testBits(this.contacts, 134217728);
            sprite.velocityX = 0;
            sprite.velocityY = 0;
        }
        this.contacts = this.contactFlags(sprite);

        // Keeps the player inside the map horizontally; setPosition takes 16.8 values, hence the
        // shift.
        if (sprite.posX < 0) {
            sprite.setPosition(0, sprite.fixedY);
        } else if (sprite.posX >= this.world.mapPixelWidth) {
            sprite.setPosition(this.world.mapPixelWidth - 1 << 8, sprite.fixedY);
        }

        // With one-way scrolling on a direction-2 stage the player cannot step left of the view.
        if (this.oneWayScroll && this.stageDirections[this.stageIndex] == 2 && sprite.posX < this.world.renderer.viewX) {
            sprite.setPixelPosition(this.world.renderer.viewX, sprite.posY);
        }

        if (sprite.extraBytes[1] > 0) {
            sprite.extraBytes[1]--;
        }

        // Makes isAirborne compute its answer once more this tick and keep it for later calls.
        this.dirty = true;

        while(true) {
            while(true) {
                while(true) {
                    if (sprite.nextAction != -1) {
                        sprite.action = sprite.nextAction;
                        sprite.nextAction = -1;
                        sprite.actionTicks = resumeFrame;

                        switch (sprite.action) {
                            case 0:
                                // Spawn set-up: drops the player one tile onto the ground, goes to
                                // standing and aims the way the player faces.
                                this.dropToGround(sprite);
                                sprite.nextAction = 1;
                                this.aimDirection = sprite.rotation;
                                break;
                            case 16:
                                this.upShotsLeft = 1;
                                this.applyStateTable(42);
                                // Puts the player at the bottom edge of the tile row contactFlags
                                // found, before state 1's set-up.
                                sprite.setPixelPosition(sprite.posX, (this.hitCell[1] + 1) * this.world.gridHeight);
                                this.contacts = this.contactFlags(sprite);
                                if (this.shieldSprite != null) {
                                    this.updateShield(this.shieldSprite, false);
                                }
                                this.cap.visible = false;
                                sprite.nextAction = 1;
                                // go on with state 1's set-up
                            case 1:
                                sprite.velocityX = 0;
                                this.saveCheckpoint(sprite);
                                // firstEntry is false when the flag-512 rule already applied the
                                // standing state, so it is not applied twice.
                                if (firstEntry) {
                                    this.applyStateTable(this.hasFlag(sprite, 2048) ? 5 : 0);
                                }
                                this.setFlags(sprite, 88501);
                                break;
                            case 2:
                                this.saveCheckpoint(sprite);
                                this.setSignedSpeed(sprite, this.walkSpeed);
                                this.setFlags(sprite, 106422);
                                break;
                            case 3:
                                // Starts the jump at the jump speed and lifts the player 20 pixels
                                // (15 on small screens) at once through collision.
                                sprite.velocityY = -this.jumpSpeed;
                                this.applyStateTable(41);
                                this.world.moveSpriteOffset(sprite, collisionLayers, true, 0, -(smallScreen ? 15 : 20) << 8);
                                if (this.shieldSprite != null) {
                                    this.updateShield(this.shieldSprite, false);
                                }

                                this.contacts = this.contactFlags(sprite);
                                // clearFlags with -139329 keeps only the bits of 139328, since
                                // ~(-139329) = 139328, and addFlags then adds the jump's own
                                // flags.
                                this.clearFlags(sprite, -139329);
                                this.addFlags(sprite, 105738);
                                break;
                            case 4:
                                // Keeps only the bits of 8256 before adding the fall flags.
                                this.clearFlags(sprite, -8257);
                                this.addFlags(sprite, 236810);
                                break;
                            case 5:
                                sprite.velocityX = 0;
                                this.applyStateTable(4);
                                this.setFlags(sprite, 151829);
                                // On a contact-bit-27 tile the player is hidden in action 5.
                                if (Draw.testBits(this.contacts, 0x08000000)) {
                                    sprite.visible = false;
                                } else {
                                    sprite.visible = true;
                                }
                                break;
                            case 6:
                                // Light knock-back from applyHit: half walking speed backwards, a
                                // one-pixel-per-tick hop, and pushed out of any wall.
                                this.tapCount = 0;
                                this.setSignedSpeed(sprite, -this.walkSpeed >> 1);
                                sprite.velocityY = -256;
                                this.pushOutOfWall(sprite);
                                this.setFlags(sprite, 131074);
                                break;
                            case 7:
                                // Death: vibrates, loses a life and marks the lives HUD part.
                                javax.microedition.lcdui.Display.getDisplay(Draw.midlet).vibrate(200);
                                this.lives--;
                                hudRedrawFlags = Draw.setFlag(hudRedrawFlags, true, 8);
                                // The current weapon falls back: weapon 0 to level 1, any other to
                                // 0; weapon 0 is then selected. From weapon 2 at level 2 it
                                // becomes 0.
                                this.weaponLevels[this.currentWeapon] = (byte) (this.currentWeapon == 0 ? 1 : 0);
                                this.currentWeapon = 0;
                                this.weaponIcon.setFrame(0, (this.weaponLevels[this.currentWeapon] - 1) * this.weaponLevels.length + this.currentWeapon);

                                this.applyStateTable(3);
                                this.setFlags(sprite, 131074);
                                if (this.shieldSprite != null) {
                                    this.world.unlinkSprite(this.shieldSprite);
                                    this.shieldSprite = null;
                                }

                                // On a contact-bit-27 tile the player is lifted one tile plus
                                // seven pixels and an effect is spawned at the tile row.
                                if (Draw.testBits(this.contacts, 0x08000000)) {
                                    this.world.moveSpriteOffset(sprite, null, false, 0, -(this.world.gridHeight+2+5) << 8);
                                    this.contacts = this.contactFlags(sprite);
                                    this.spawnEffect(4, sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight - 15, 0, sprite.depth-1);
                                }

                                this.setSignedSpeed(sprite, -this.deathKnockbackX);
                                sprite.velocityY = -this.deathKnockbackY;

                                this.pushOutOfWall(sprite);
                                break;
                            case 8:
                                // In the air it uses state 44 and keeps only flag 64 before adding
                                // its own; on the ground it stops.
                                if (this.isAirborne()) {
                                    this.applyStateTable(44);
                                    this.clearFlags(sprite, -65);
                                    this.addFlags(sprite, 70666);
                                } else {
                                    sprite.velocityX = 0;
                                    this.applyStateTable(firstEntry ? (this.currentStateId == 4 ? 4 : 5) : 5);
                                    this.setFlags(sprite, 4100);
                                }
                                break;

                            case 10:
                                if (this.isAirborne()) {
                                    this.clearFlags(sprite, -65);
                                    this.addFlags(sprite, 1034);
                                } else {
                                    sprite.velocityX = 0;
                                    this.setFlags(sprite, 4);
                                }
                                if (firstEntry) {
                                    // Combo falls by 5 after more than 50 taps, 2 after more than
                                    // 25, otherwise 1; only on a real entry, not a re-entry that
                                    // keeps actionTicks.
                                    this.comboCount -= tapCount > 50 ? 5 : (tapCount > 25 ? 2 : 1);
                                }
                                this.tapCount = 0;
                                break;
                            case 12:
                                this.upShotsLeft = 1;
                                this.setSignedSpeed(sprite, 0);
                                sprite.velocityY = 0;
                                // Contact bit 25 means the grip is to the right, so the player
                                // must face rotation 2; otherwise rotation 6.
                                keysX = Draw.testBits(this.contacts, 0x2000000) ? 1 : -1;
                                if (keysX!=0 && (keysX > 0 ? sprite.rotation == 6 : sprite.rotation == 2)) {
                                    this.turnPlayer();
                                }
                                // Facing 2 puts the player half a tile into the grip column:
                                // column 10 with 16-pixel tiles gives 168; otherwise six pixels in
                                // (four on small screens), 166.
                                sprite.setPixelPosition(this.hitCell[0] * this.world.gridWidth + (sprite.rotation == 2 ? -(this.world.gridWidth >> 1) + this.world.gridWidth : (this.smallScreen ? 4 : 6)), sprite.posY);
                                this.applyStateTable(22);
                                this.setFlags(sprite, 22528);
                                break;
                            case 13:
                                this.applyStateTable(20);
                                this.clearFlags(sprite, 67712);
                                this.addFlags(sprite, 8);
                                break;
                            case 14:
                                sprite.velocityX = 0;
                                sprite.velocityY = 0;
                                // Slope bit 22 gives state 30, bit 23 gives 36, otherwise 13.
                                this.applyStateTable(Draw.testBits(this.contacts, 4194304) ? 30 : (Draw.testBits(this.contacts, 8388608) ? 36 : 13));
                                this.pushOutOfWall(sprite);
                                this.setFlags(sprite, 20480);
                                break;
                            case 15:
                                sprite.velocityX = 0;
                                // Pulled up at climbSpeed towards the hook; see action 15's
                                // per-frame code.
                                sprite.velocityY = -this.climbSpeed;
                                this.cap.visible = true;
                                this.applyStateTable(13);
                                this.setFlags(sprite, 20480);
                                break;
                            case 17:
                                // Heavy knock-back from damage of 10 or more: full walking speed
                                // backwards and half the jump speed upwards.
                                javax.microedition.lcdui.Display.getDisplay(Draw.midlet).vibrate(200);
                                this.tapCount = 0;
                                this.setSignedSpeed(sprite, -this.walkSpeed);
                                sprite.velocityY = -this.jumpSpeed >> 1;
                                this.applyStateTable(46);
                                this.setFlags(sprite, 131074);
                                if (Draw.testBits(this.contacts, 0x08000000)) {
                                    this.world.moveSpriteOffset(sprite, null, false, 0, -(this.world.gridHeight + 2 + 5) << 8);
                                    this.contacts = this.contactFlags(sprite);

                                    this.spawnEffect(4, sprite.posX, (this.hitCell[1] + 1) * this.world.gridHeight - 15, 0, sprite.depth - 1);
                                }
                                this.pushOutOfWall(sprite);


                                break;
                            case 18:
                                // Action 18 returns to standing flags; action 19, set by a mount,
                                // drops all flags and follows its parent each tick.
                                this.applyStateTable(0);
                                this.setFlags(sprite, 4373);
                                break;
                            case 19:
                                this.setFlags(sprite, 0);
                                this.applyStateTable(52);
                        }

                        resumeFrame = 0;
                        firstEntry = true;
                    }

                    // On a slope (bits 22 or 23) flag 128 is cleared, so action 5 cannot start
                    // there.
                    if (Draw.testBits(this.contacts, 12582912)) {
                        this.clearFlags(sprite, 128);
                    }

                    // per-frame handling of each state
                    switch (sprite.action) {
                        case 1: {
                             if (Draw.frameCount % 6 == 0) {
                                 if (Draw.testBits(this.contacts, 0x08000000)) {
                                     this.spawnEffect(6, sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight - 14, 0, sprite.depth-1);
                                 }
                             }
                            break;
                        }
                        case 2: {
                            // While walking on something solid, the checkpoint follows the player.
                            if (!this.isPathClear(this.player, collisionLayers)) {
                                this.saveCheckpoint(sprite);
                            }
                            if (Draw.frameCount % 2 == 0) {
                                 if (Draw.testBits(this.contacts, 0x08000000)) {
                                     this.spawnEffect(5, sprite.posX + (sprite.rotation == 2 ? -1 : 1) * 10, (this.hitCell[1]+1) * this.world.gridHeight - (smallScreen ? 11 : 15), 0, sprite.depth-1);
                                 }
                            }
                            break;
                        }
                        case 3: {
                            if (sprite.actionTicks > 0) {
                                sprite.advance();
                            }
                            // One tick into the jump flag 8 is added, and once falling flag
                            // 131072.
                            if (sprite.actionTicks == 1) {
                                this.addFlags(sprite, 8);
                            }
                            if (sprite.velocityY >= 0) {
                                this.addFlags(sprite, 131072);
                            }
                            break;
                        }
                        case 5: {
                            // From action 5, a press of mask 4100 leaves through action 18.
                            if (canActivatePressed(4100)) {
                                sprite.nextAction = 18;
                            }
                            if (sprite.actionTicks > 0) {
                                if (sprite.actionTicks == 1) {
                                    this.addFlags(sprite, 2048);
                                    if (Draw.testBits(this.contacts, 0x08000000)) {
                                        this.clearFlags(sprite, 2048);
                                    }
                                }
                                sprite.advance();
                                if (!Draw.testBits(this.contacts, 134217728)) {

                                    // Tests one pixel lower: when nothing is underneath the player
                                    // stays there and gets flag 8192, which updatePlatform uses to
                                    // carry the player down; otherwise the move is undone.
                                    if (this.canActivatePressed(8448)) {
                                    sprite.moveBy(0, 256);
                                    if (this.isAirborne()){
                                        this.addFlags(sprite, 8192);
                                    } else {
                                        sprite.moveBy(0, -256);
                                    }
                                    }
                                } else if (Draw.frameCount % 9 == 0) {
                                    this.spawnEffect(6, sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight - 14, 0, sprite.depth-1);
                                }

                            }
                            break;
                        }
                        case 6: {
                            if (sprite.actionTicks > 0) {
                                // Knock-back ends on landing, with flag 4 added and the up-shot
                                // refilled.
                                if (this.isAirborne()) {
                                    if (sprite.actionTicks > 2) {
                                        // still airborne at a tile of kind 11 on his left (contacts bit 27): stop 5 px below its row, back to action 1
                                        if (Draw.testBits(this.contacts, 134217728)) {
                                            sprite.velocityX = 0;
                                            sprite.velocityY = 0;
                                            sprite.setPixelPosition(sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight + 5);
                                            this.contacts = this.contactFlags(sprite);
                                            sprite.nextAction = 1;
                                        }
                                    }
                                } else {
                                    this.upShotsLeft = 1;
                                    this.addFlags(sprite, 4);
                                    sprite.nextAction = 1;
                                }
                            }
                            break;
                        }
                        case 7: {
                            if (sprite.actionTicks > 0) {

                                sprite.advance();
                                if (!this.isAirborne()) {
                                    this.upShotsLeft = 1;
                                    this.applyStateTable(45);
                                    sprite.velocityX = sprite.velocityX * 80 / 100;
                                } else if (Draw.testBits(this.contacts, 0x08000000)) {
                                    sprite.visible = false;
                                }
                                // A death waits 60 ticks, or 15 when outside the map.
                                int deathDelay = this.world.isOutsideMap(sprite) ? 15 : 60;
                                if (sprite.actionTicks > deathDelay) {
                                    // With lives left the player revives at the checkpoint with
                                    // full health, 10 protected ticks and a shield of spawnParam
                                    // 1, which updateShield keeps for 75 ticks; an existing shield
                                    // just restarts its count. With no lives, state 7 and mode 2
                                    // follow.
                                    if (this.lives > 0) {
                                        // revive at the safe point
                                        sprite.setPixelPosition(sprite.extraShorts[0], sprite.extraShorts[1]);
                                        this.contacts = this.contactFlags(sprite);
                                        this.health = this.maxHealth;
                                        this.upShotsLeft = 1;
                                        sprite.nextAction = 1;
                                        this.addFlags(sprite, 131072);
                                        sprite.extraBytes[1] = 10;
                                        sprite.visible = true;
                                        this.cap.visible = !Draw.testBits(this.contacts, 134217728);
                                        if (this.shieldSprite == null) {
                                            this.shieldSprite = this.world.spritesByType[26].copy();
                                            this.shieldSprite.setPixelPosition(this.player.posX, this.player.posY);
                                            this.shieldSprite.spawnParam = 1;
                                            this.world.relinkSprite(this.shieldSprite);
                                            this.addFlags(this.player, 262144);
                                        } else {
                                            this.shieldSprite.actionTicks = 0;
                                        }
                                    } else {
                                        this.nextState = 7;
                                        this.nextMode = 2;
                                    }
                                }

                             }

                            break;
                        }
                        case 8: {
                            sprite.stepForward();
                            if (sprite.actionTicks > 0) {
                            }
                            break;
                        }
                        case 9: {
                            // Counts releases up to a cap: with comboCount under 2 the count stops
                            // at 11, under 5 at 26, otherwise at 51.
                            if (this.canActivateReleased(262176) || this.canActivateReleased(0x08000000)) {
                                if (!(this.comboCount < 2 ? this.tapCount > 10 : (this.comboCount < 5 ? this.tapCount > 25 : this.tapCount > 50))){
                                    this.tapCount++;
                                }

                            }
                            break;

                        }



                        case 12: {
                            // From the grip, mask 12548 starts climbing; a direction key against
                            // the facing turns and jumps away at walking speed, with flag 64
                            // holding that speed.
                            if (this.canActivatePressed(12548)) {
                                sprite.nextAction = 13;
                            }
                            if (sprite.actionTicks > 0) {
                                sprite.advance();
                            }

                            if ((sprite.rotation == 2 ? keysX < 0 : keysX > 0)) {
                                this.turnPlayer();
                                sprite.nextAction = 3;
                                sprite.velocityX = this.directionOffset(this.walkSpeed);
                               this.addFlags(sprite, 64);
                            }
                            break;
                        }
                        case 13: {
                            if (sprite.actionTicks > 0) {
                                sprite.advance();
                            }
                            // Held keys climb up or down at 1024 (four pixels per tick); no key
                            // returns to holding.
                            if (this.canActivateHeld(4100)) {
                                sprite.velocityY = -1024;
                            } else if (this.canActivateHeld(8448)) {
                                sprite.velocityY = 1024;
                            } else {
                                sprite.nextAction = 12;
                            }

                            if ((sprite.rotation == 2 ? keysX < 0 : keysX > 0)) {
                                this.turnPlayer();
                                sprite.nextAction = 3;
                                sprite.velocityX = this.directionOffset(this.walkSpeed);
                               this.addFlags(sprite, 64);
                            } else if (!Draw.testBits(this.contacts, 100663296)) {
                                sprite.nextAction = (byte) (sprite.velocityY < 0 ? 3 : 4);
                                sprite.velocityX = this.directionOffset(this.walkSpeed);
                               this.addFlags(sprite, 64);
                            }
                            break;
                        }
                        case 14: {
                            // a frame after entering the action (actionTicks 1), spawn the shot upwards
                            if (sprite.actionTicks == 1) {
                                // The hook sprite (type 21) starts at the player's box 2 moving up
                                // at upShotSpeed; updateUpShot runs once before it joins layer 4.
                                Sprite projectile = this.world.spritesByType[21].copy();
                                projectile.velocityX = 0;
                                projectile.velocityY = -this.upShotSpeed;
                                projectile.action = 0;
                                projectile.setPixelPosition(sprite.posX + sprite.boxes.left(2), sprite.posY + sprite.boxes.top(2));
                                this.updateUpShot(projectile);
                                this.world.addSprite(4, projectile);
                            }
                            break;
                        }
                        case 15: {
                            int stepCount = Math.max(Math.abs(sprite.velocityY) / (sprite.boxes.height(0) << 8) + 256 - 1 >> 8, 1);
                            int stepSize = sprite.velocityY / stepCount;
                            int remaining = stepCount;

                            while(true) {
                                --remaining;
                                if (remaining < 0) {
                                    break;
                                }

                                // Moves in the computed steps, keeping the shield on the player
                                // after each.
                                sprite.moveBy(0, stepSize);
                                if (this.shieldSprite != null) {
                                    this.updateShield(this.shieldSprite, false);
                                }

                                // Once the box top is more than 12 pixels above the hook, the hook
                                // gets action 4 with extraBytes[2] = 3, which updateUpShot turns
                                // into the player's nextAction 3 (a jump), and the player is
                                // released.
                                if (sprite.posY + sprite.boxes.top(0) < sprite.parent.posY - 12) {
                                    sprite.parent.action = 4;
                                    sprite.parent.extraBytes[2] = 3;
                                    sprite.parent = null;
                                }
                            }
                            break;
                        }
                        case 17: {
                            if (sprite.actionTicks > 0) {
                                sprite.stepForward();
                                if (!this.isAirborne()) {
                                    this.upShotsLeft = 1;
                                    this.addFlags(sprite, 4);
                                    this.applyStateTable(45);
                                    sprite.velocityX = sprite.velocityX * 80 / 100;
                                    if (Math.abs(sprite.velocityX) < 256) {
                                        sprite.nextAction = 1;
                                    }
                                } else if (Draw.testBits(this.contacts, 134217728)) {
                                    sprite.nextAction = 1;
                                }
                                if (sprite.actionTicks > 2) {

                                }
                            }
                            break;
                        }
                        case 18: {
                            if (sprite.actionTicks > 0) {
                                sprite.nextAction = 1;
                            }
                            break;
                        }
                        case 19: {
                            if (sprite.parent != null) {
                                sprite.setPixelPosition(sprite.parent.posX, sprite.parent.posY);
                            }
                            break;

                        }
                    }

                    // a key press enters state 14
                    if (this.hasFlag(sprite, 65536) && this.upShotsLeft > 0 && sprite.actionTicks > 0 && GameConfig.isKeyDown(0x40020) && !this.world.isOutsideMap(sprite)) {
                        sprite.nextAction = 14;
                        if (sprite.action != 1 && sprite.action != 2) {
                            --this.upShotsLeft;
                        }
                    }

                    // Flag 2048 runs the automatic aim and fire each tick; outside the jump the
                    // frame shows 0 on a shot tick and 1 otherwise.
                    if (this.hasFlag(sprite, 2048)){
                        this.collectTargets(sprite);
                        this.aimAtTargets(sprite);
                        boolean spawned = this.firePattern(sprite);

                        if (sprite.action != 3) {
                            if (spawned) {
                                sprite.setFrame(sprite.seqIndex, 0);
                            } else {
                                sprite.setFrame(sprite.seqIndex, 1);
                            }
                        }
                    }

                    // Flag 32768 grabs (action 12) when the move touched a side (touchMask bits 2
                    // or 4) while on a climbable contact.
                    if (this.hasFlag(sprite, 32768) && Draw.testBits(touchMask, 6) && Draw.testBits(this.contacts, 100663296)) {
                        sprite.nextAction = 12;
                    }

                    // Flag 512 with no direction key stops to standing without reapplying the
                    // state.
                    if (this.hasFlag(sprite, 512) && keysX == 0) {
                        this.applyStateTable(hasFlag(sprite, 2048) ? 5 : 0);
                        sprite.nextAction = 1;
                        firstEntry = false;
                    }

                    // the key direction is opposite to the facing
                    boolean turning = keysX != 0 && (keysX > 0 ? sprite.rotation == 6 : sprite.rotation == 2);
                    // Flag 1 walks on any direction key; flag 16 only when turning.
                    if (this.hasFlag(sprite, 1) && keysX != 0) {
                        this.applyStateTable(6);
                        sprite.nextAction = 2;
                    }
                    if (this.hasFlag(sprite, 16) && turning) {
                        this.applyStateTable(6);
                        sprite.nextAction = 2;
                    }
                    // Flag 256 turns the player on a reversed key and releases the locked speed.
                    if (this.hasFlag(sprite, 256) && turning) {
                        this.turnPlayer();
                        this.clearFlags(sprite, 64);
                    }
                    // horizontal movement control in the air
                    if (this.hasFlag(sprite, 1024)) {
                        if (turning) {
                            this.clearFlags(sprite, 64);
                        }
                        if (!this.hasFlag(sprite, 64)) {
                            sprite.velocityX = keysX * this.walkSpeed;
                        }
                    }

                    // Flag 128 with mask 8448 enters action 5 and turns keys off until this method
                    // ends.
                    if (this.hasFlag(sprite, 128) && this.canActivatePressed(8448)) {
                        sprite.nextAction = 5;
                        this.active = false;
                    }

                    // Flag 32 jumps on mask 4110; a direction key with mask 10 also launches at
                    // walking speed in the facing direction and locks it with flag 64.
                    if (this.hasFlag(sprite, 32) && this.canActivatePressed(4110)) {
                        sprite.nextAction = 3;
                        if (Draw.testBits(this.contacts, 0x08000000)) {
                            this.spawnEffect(4, sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight - 15, 0, sprite.depth-1);

                        }

                        if (keysX != 0 && this.canActivatePressed(10)) {
                            sprite.velocityX = this.directionOffset(this.walkSpeed);
                           this.addFlags(sprite, 64);
                        }
                    }

                    // Flags 4 and 8 watch the ground: with flag 4 the player falls (action 4) on
                    // leaving it; with flag 8 lands on reaching it. Actions 8, 9 and 10 instead
                    // re-enter themselves with the current tick count, so their flags refresh
                    // without restarting. A landing only counts when not rising, shows state 43
                    // unless falling fast, and records a checkpoint.
                    if (this.hasFlag(sprite, 12) && !Draw.testBits(this.contacts, 0x08000000) && (this.hasFlag(sprite, 4) ? this.isAirborne() : !this.isAirborne())) {
                        if (sprite.action == 8) {
                            sprite.nextAction = 8;
                            firstEntry = false;
                            resumeFrame = sprite.actionTicks;
                        }else if (sprite.action == 9) {
                            sprite.nextAction = 9;
                            resumeFrame = sprite.actionTicks;
                            firstEntry = false;
                        }else    if (sprite.action == 10) {
                            sprite.nextAction = 10;
                            resumeFrame = sprite.actionTicks;
                            firstEntry = false;
                        } else if (this.hasFlag(sprite, 4)) {
                            sprite.nextAction = 4;
                        } else {
                            if (sprite.velocityY >= 0) {
                                if (!fallingFast) {
                                    this.applyStateTable(43);
                                }
                                sprite.nextAction = 1;
                                this.saveCheckpoint(sprite);
                            }
                            this.upShotsLeft = 1;
                        }
                    }

                    // Flag 131072 on a contact-bit-27 tile stops the player five pixels below the
                    // tile row (three on small screens) and spawns an effect. Death and heavy
                    // knock-back hide the player there; action 5 loses flag 2048; action 6 is left
                    // as it is; any other action hides the cap and stands.
                    if (this.hasFlag(sprite, 131072) && Draw.testBits(this.contacts, 0x08000000)) {
                        this.upShotsLeft = 1;
                        sprite.velocityX = 0;
                        sprite.velocityY = 0;
                        sprite.setPixelPosition(sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight + (smallScreen ? 3 : 5));
                        if (this.shieldSprite != null) {
                            this.updateShield(this.shieldSprite, false);
                        }
                        this.contacts = this.contactFlags(sprite);

                        if (sprite.action != 7 && sprite.action != 17) {
                            if (sprite.action == 5) {
                                this.clearFlags(sprite, 2048);
                            } else if (sprite.action == 6) {

                            } else {
                                this.cap.visible = false;
                                sprite.nextAction = 1;
                            }
                        } else {
                                this.applyStateTable(45);
                            this.cap.visible = false;
                            sprite.visible = false;
                        }
                        this.spawnEffect(4, sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight - (smallScreen ? 11 : 15), 0, sprite.depth+1);
                        this.clearFlags(sprite, 131072);
                    }

                    if (sprite.nextAction == -1) {
                        this.active = true;
                        return;
                    }
                }
            }
        }
    }

    /// whether, moved down one pixel, the sprite is blocked by neither a tile nor another sprite
    private boolean isPathClear(Sprite sprite,int[]layers) {

        // Moves the sprite one pixel down and checks in turn for a tile, a sprite of the given
        // layers and stairs; each check runs only while nothing has blocked yet. The Y position is
        // restored afterwards, X is kept.
        short startY = sprite.posY;
        int startFixedY = sprite.fixedY;
        boolean clear = true;
        sprite.moveBy(0, 256);
        if ( this.world.hasCellHitTile(sprite, 0, startY, 3, true)) {
            clear = false;
        }
        if (clear && this.world.hitsAnySprite(sprite, 0, startY, layers,0, 3, true)) {
            clear = false;
        }
        if (clear && this.world.checkStairs(sprite) != 0) {
        clear = false;
        }
        sprite.setPosition(sprite.fixedX, startFixedY);
        return clear;

    }

    /// cached isPathClear(player) result: true when nothing is under the feet
    private boolean isAirborne(){
        // Recomputes only when dirty, so repeated calls in one player tick give the same answer
        // even after the player moves.
        if (this.dirty) {
            this.airborne = this.isPathClear(this.player,collisionLayers);
            this.dirty = false;
        }

        return this.airborne;
    }

    /// forces the sprite out of a wall
    private void pushOutOfWall(Sprite sprite) {
        // Works only when both columns of the box top are inside the map. While the top row or the
        // row below it has tile 1 at either column, the sprite moves down one pixel and recomputes
        // the cells; a row below the map counts as free. contacts is refreshed either way.
        int left = (sprite.posX + sprite.boxes.left(0)) / this.world.gridWidth;
        int right = (sprite.posX + sprite.boxes.right(0) - 1) / this.world.gridWidth;
        int row = (sprite.posY + sprite.boxes.top(0)) / this.world.gridHeight;
        if (Draw.contains(left, row, 0, 0, this.world.gridCountH, this.world.gridCountV) && Draw.contains(right, row, 0, 0, this.world.gridCountH, this.world.gridCountV)) {
            while(true) {
                if (this.world.getCellTile(left, row) != 1 && this.world.getCellTile(right, row) != 1 && (row + 1 > this.world.gridCountV - 1 || this.world.getCellTile(left, row + 1) != 1) && (row + 1 > this.world.gridCountV - 1 || this.world.getCellTile(right, row + 1) != 1)) {
                    break;
                }

                sprite.moveBy(0, 256);
                left = (sprite.posX + sprite.boxes.left(0)) / this.world.gridWidth;
                right = (sprite.posX + sprite.boxes.right(0) - 1) / this.world.gridWidth;
                row = (sprite.posY + sprite.boxes.top(0)) / this.world.gridHeight;
            }

        }
        this.contacts = this.contactFlags(sprite);
    }

    /// returns the index of the object of type kind that intersects the sprite, or -1 if none
    private int findCollidingKind(Sprite sprite, int box, int layer, int kind, int otherBox) {

            // Scans the collision results from the end and returns the index in the layer of the
            // first sprite of that kind, or -1.
            byte found = -1;
            byte[] hits;
            int index = (hits = this.world.findCollidingSprites(sprite, box, this.world.layerSprites[layer], otherBox, -1, false, false)).length - 1;

            while (index >= 0) {
                if ((this.world.layerSprites[layer][hits[index]]).kind == kind) {
                    found = hits[index];
                    break;
                }
                --index;
            }
        return found;
    }

    /// checkpoint: records the safe point when no object of type 29 is at the position
    private void saveCheckpoint(Sprite sprite) {
        // Not while standing on a kind-29 sprite (layer 0, box 1), and only when neither the
        // protection count extraBytes[1] nor the skip count extraBytes[0] is above 0.
        if (-1 != this.findCollidingKind(sprite, 0, 0, 29, 1)) {
            return;
        }
        if (sprite.extraBytes[1] <= 0 && sprite.extraBytes[0] <= 0) {
            sprite.extraShorts[0] = sprite.posX;
            sprite.extraShorts[1] = sprite.posY;
        }

    }

    // takes the amount off the health and flags the gauge for redrawing; at zero the sprite enters the death state.
    private void takeDamage(Sprite sprite, int amount) {
        // Any damage detaches the player from a mount, hook or other parent. Health can fall below
        // 0; at 0 or less the sprite enters action 7.
        if (this.player.parent != null) {
            this.player.parent = null;
        }

        this.health -= amount;
        if (this.health <= 0) {
            sprite.nextAction = 7;
        }
        hudRedrawFlags = Draw.setFlag(hudRedrawFlags, true, 4);
    }

	// Returns the sprite's action bit (1 << action) combined with a bit for the kind of tile it touches
	private int contactFlags(Sprite sprite) {
		// Checks three probes in order and returns at the first match, so the result holds the
		// action bit plus one contact bit. Slope tiles 3, 5 and 6 under the feet give bit 22 or 23
		// from cell kind and facing. Tiles 9 and 13 about 41 pixels above the feet (30 on small
		// screens) give bit 25 or 26 and set hitCell. Tile 11 along the left column gives bit 27.
		// Otherwise bit 21. Facing 2 on tile 5 of a kind other than 2 gives bit 22.
		int actionBit = 1 << sprite.action;
		int leftColumn, row, rightColumn, bottomRow;
		// slope tiles under the feet
		leftColumn = (sprite.posX + sprite.boxes.left(0)) / world.gridWidth;
		row = (sprite.posY + sprite.boxes.bottom(0)) / world.gridHeight;
		rightColumn = (sprite.posX + sprite.boxes.right(0)) / world.gridWidth;
		for (int cx = leftColumn; cx <= rightColumn; ++cx) {
			if (Draw.contains(cx, row, 0, 0, world.gridCountH, world.gridCountV))
				switch (world.getCellTile(cx, row)) {
				case 3:
				case 5:
				case 6:
					if (2 == world.getCellKind(cx, row))
						return actionBit | (1 << (sprite.rotation == 2 ? 23 : 22));
					return actionBit | (1 << (sprite.rotation == 2 ? 22 : 23));
				}
		}
		// tiles at head height
		leftColumn = (sprite.posX + sprite.boxes.left(0)) / world.gridWidth;
		row = (sprite.posY - ((smallScreen) ? 30 : 41)) / world.gridHeight;
		rightColumn = (sprite.posX + sprite.boxes.right(0)) / world.gridWidth;
		for (int cx = leftColumn; cx <= rightColumn; ++cx) {
			if (Draw.contains(cx, row, 0, 0, world.gridCountH, world.gridCountV))
				switch (world.getCellTile(cx, row)) {
				case 9:
					hitCell[0] = cx;
					hitCell[1] = row;
					return actionBit | (1 << (2 == world.getCellKind(cx, row) ? 26 : 25));
				case 13:
					hitCell[0] = cx;
					hitCell[1] = row;
					return actionBit | (1 << 26);
				}
		}
		// tiles along the sprite's left column, top to bottom
		leftColumn = (sprite.posX + sprite.boxes.left(0)) / world.gridWidth;
		bottomRow = sprite.posY / world.gridHeight;
		row = (sprite.posY + sprite.boxes.top(0)) / world.gridHeight;
		for (int cy = row; cy <= bottomRow; ++cy) {
			if (Draw.contains(leftColumn, cy, 0, 0, world.gridCountH, world.gridCountV))
				switch (world.getCellTile(leftColumn, cy)) {
				case 11:
					hitCell[0] = leftColumn;
					hitCell[1] = cy;
					return actionBit | (1 << 27);
				}
		}
		// 2097152 is 1 << 21.
		return actionBit | 2097152;
	}

	/**
	 * Builds the player's target list from layer 5, dropping sprites with no health, without bit
	 * 65536 on box 0, outside the map or hidden. Outside low detail it sorts the rest nearest
	 * first, so aimAtTargets tries the nearest target first.
	 */
	private void collectTargets(Sprite sprite) {
		sprite.children = new Sprite[0];
		sprite.children = Sprite.resizeArray(world.layerSprites[5], 0, 0);
		for (int i = sprite.children.length - 1; i >= 0; i--) {
			Sprite other = sprite.children[i];
			if (other.extraShorts[0] <= 0 || !Draw.testBits(other.boxes.attributes[0], 65536) || world.isOutsideMap(other)
					|| !other.visible) {
				sprite.children = Sprite.resizeArray(sprite.children, i, -1);
			}
		}
		if (!lowDetail)
			sort(sprite.children, 0, sprite.children.length - 1);
	}

	/**
	 * For each target, nearest first, takes the angles from the aim point (the player's x, 25
	 * pixels above the feet, 33 on small screens) to two corners of the enemy's box, chosen by
	 * quadrant so they bound the enemy's angular extent. A table row matches when both angles fall
	 * inside its bounds; row 0 uses fixed bounds of above 180 and up to 269 degrees for the start
	 * and -90 to 0 for the end. Inside a matching row, the first triple whose contacts value
	 * equals contacts exactly and whose mask has the bit for the player's rotation sets the aim
	 * and state. Without any match, poses follow the action and slope.
	 */
	private void aimAtTargets(Sprite sprite) {
		boolean matched = false;
		int startDy, startDx, endDy, endDx;
		for (int i = 0; i < sprite.children.length; ++i) {
			Sprite enemy = sprite.children[i];
			int aimHeight = (smallScreen) ? 33 : 25;

			if ((sprite.posX < enemy.posX && sprite.posY >= enemy.posY)
					|| (sprite.posX <= enemy.posX && sprite.posY > enemy.posY)) {
				startDy = (enemy.posY + enemy.boxes.top(0) - (sprite.posY - aimHeight));
				startDx = (enemy.posX + enemy.boxes.left(0) - (sprite.posX + 0));
				endDy = (enemy.posY + enemy.boxes.top(0) + enemy.boxes.height(0) - (sprite.posY - aimHeight));
				endDx = (enemy.posX + enemy.boxes.left(0) + enemy.boxes.width(0) - (sprite.posX + 0));
			} else if ((sprite.posX < enemy.posX && sprite.posY <= enemy.posY)
					|| (sprite.posX <= enemy.posX && sprite.posY < enemy.posY)) {
				startDy = (enemy.posY + enemy.boxes.top(0) - (sprite.posY - 25));
				startDx = (enemy.posX + enemy.boxes.left(0) + enemy.boxes.width(0) - (sprite.posX + 0));
				endDy = (enemy.posY + enemy.boxes.top(0) + enemy.boxes.height(0) - (sprite.posY - aimHeight));
				endDx = (enemy.posX + enemy.boxes.left(0) - (sprite.posX + 0));
			} else if ((sprite.posX >= enemy.posX && sprite.posY < enemy.posY)
					|| (sprite.posX > enemy.posX && sprite.posY <= enemy.posY)) {
				startDy = (enemy.posY + enemy.boxes.top(0) + enemy.boxes.height(0) - (sprite.posY - aimHeight));
				startDx = (enemy.posX + enemy.boxes.left(0) + enemy.boxes.width(0) - (sprite.posX + 0));
				endDy = (enemy.posY + enemy.boxes.top(0) - (sprite.posY - aimHeight));
				endDx = (enemy.posX + enemy.boxes.left(0) - (sprite.posX + 0));
			} else {
				startDy = (enemy.posY + enemy.boxes.top(0) + enemy.boxes.height(0) - (sprite.posY - aimHeight));
				startDx = (enemy.posX + enemy.boxes.left(0) - (sprite.posX + 0));
				endDy = (enemy.posY + enemy.boxes.top(0) - (sprite.posY - aimHeight));
				endDx = (enemy.posX + enemy.boxes.left(0) + enemy.boxes.width(0) - (sprite.posX + 0));
			}
			// atan2 of a zero vector is avoided by using (1, 1).
			if (startDy == 0 && startDx == 0) {
				startDy = 1;
				startDx = 1;
			}
			if (endDy == 0 && endDx == 0) {
				endDy = 1;
				endDx = 1;
			}
			int startAngle = FixedMath.atan2(startDy, startDx);
			int endAngle = FixedMath.atan2(endDy, endDx);
			for (int entry = 0; entry < aimTable.length; ++entry) {
				// Angles are 8.8 degrees: 46080 is 180 * 256, 68864 is 269 * 256 and -23040 is -90
				// * 256.
				if ((aimTable[entry][0] == 0) ? (((startAngle > 46080) && (startAngle <= 68864)) && (endAngle > -23040 && endAngle < 0))
						: ((startAngle <= (aimTable[entry][1] << 8)) && (endAngle > (aimTable[entry][2] << 8)))) {
					matched = true;
				}
				if (matched) {
					matched = false;
					for (int slot = 3; slot < aimTable[entry].length; slot += 3) {
						if (contacts == aimTable[entry][slot + 0]
								&& Draw.testBits(aimTable[entry][slot + 2], 1 << sprite.rotation)) {
							aimDirection = (short) aimTable[entry][0];
							matched = true;
							applyStateTable(aimTable[entry][slot + 1]);
							break;
						}
					}

					// The first matching row and triple wins, and the loops stop.
					if (matched)
						break;
				}
			}

			if (matched) {
				break;
			}
		}
		if (!matched) {
			aimDirection = sprite.rotation;
			if (sprite.action == 1) {
				// Standing on a bit-22 slope aims diagonally: direction 1 when facing 2, else 7;
				// bit 23 aims 3 or 5.
				if (Draw.testBits(contacts, 1 << 22)) {
					applyStateTable(31);
					aimDirection = (sprite.rotation == 2) ? (short) 1 : 7;
				} else if (Draw.testBits(contacts, 1 << 23)) {
					applyStateTable(39);
					aimDirection = (sprite.rotation == 2) ? (short) 3 : 5;
				} else {
					applyStateTable(5);
				}
			} else if (sprite.action == 2) {
				if (Draw.testBits(contacts, 1 << 22)) {
					applyStateTable(8);
					aimDirection = (sprite.rotation == 2) ? (short) 1 : 7;
				} else if (Draw.testBits(contacts, 1 << 23)) {
					applyStateTable(10);
					aimDirection = (sprite.rotation == 2) ? (short) 3 : 5;
				} else {
					applyStateTable(6);
				}
			} else if (sprite.action == 3) {
				applyStateTable(41);
			} else if (sprite.action == 4) {
				applyStateTable(49);
			} else if (sprite.action == 12) {
				applyStateTable(22);
				aimDirection = (sprite.rotation == 2) ? (short) 6 : 2;
			}
		} else {
			// After a match in action 5 the aim is reset to the facing; the jump keeps state 41.
			if (sprite.action == 5) {
				aimDirection = sprite.rotation;
			} else if (sprite.action == 3) {
				applyStateTable(41);
			}
		}
	}

	/**
	 * Manhattan distance in pixels, used only as the sort key.
	 */
	private int distanceToPlayer(Sprite sprite) {
		return Math.abs(sprite.posX - player.posX) + Math.abs(sprite.posY - player.posY);
	}

	/**
	 * Quicksort by distance to the player, nearest first: the first element is the pivot, the low
	 * index moves past nearer sprites, the high index stops at one no farther than the pivot, and
	 * the pair is swapped until the indexes cross; then the pivot goes to the crossing point and
	 * both sides are sorted.
	 */
	private void sort(Sprite[] array, int first, int last) {
		if (first >= last)
			return;
		Sprite pivot = array[first];
		int lo = first;
		int hi = last + 1;
		while (true) {
			if (lo + 1 < array.length) {
				++lo;
				if (distanceToPlayer(array[lo]) < distanceToPlayer(pivot))
					continue;
			}
			while (hi - 1 > -1) {
				--hi;
				if (distanceToPlayer(array[hi]) <= distanceToPlayer(pivot))
					break;
			}
			if (lo < hi)
				swap(array, lo, hi);
			else {
				array[first] = array[hi];
				array[hi] = pivot;
				sort(array, first, hi - 1);
				sort(array, hi + 1, last);
				return;
			}
		}
	}

	private static void swap(Sprite array[], int i, int j) {
		Sprite sprite = array[i];
		array[i] = array[j];
		array[j] = sprite;
	}

    // Runs one tick of the sprite's behaviour script. Each state's op list holds two header
    // values (flags and sequence) followed by opcodes and their arguments.
    private final void executeScript(Sprite sprite) {
        int touchMask;
        // The same skip count as the player's: a positive value skips ticks, a negative one is
        // flipped to start a pause.
        if (sprite.extraBytes[0] > 0) {
            sprite.extraBytes[0]--;
            return;
        }
        sprite.extraBytes[0] *= -1;
        // Flag 1 adds gravity; flag 2 moves with collision using flags 4, 8 and 16 as options;
        // without flag 2, flag 2048 keeps the sprite still; flag 32 keeps it inside the map.
        if (hasFlag(sprite, 1)) {
            sprite.velocityY += 448;
        }
        touchMask = 0;
        if (hasFlag(sprite, 2)) {
            touchMask = this.world.moveSpriteKeep(sprite, collisionLayers, hasFlag(sprite, 4), hasFlag(sprite, 8), hasFlag(sprite, 16));
        } else if (!hasFlag(sprite, 2048)) {
            sprite.moveByVelocity();
        }
        sprite.actionTicks++;
        if (hasFlag(sprite, 32)) {
            if (sprite.posX < 0) {
                sprite.setPosition(0, sprite.fixedY);
            } else if (sprite.posX >= this.world.mapPixelWidth) {
                sprite.setPosition((this.world.mapPixelWidth - 1) << 8, sprite.fixedY);
            }
        }

        // One ops row per action. Row 0 holds health, first action (-1 means take it from
        // spawnParam) and, at index 3, the score applyHit awards. Every other row holds a flags
        // word, a sequence and then opcodes with their arguments.
        int[][] scriptStream = scriptTable[sprite.kind];
        // Runs again while a transition is pending, so a new action's set-up and ops run in the
        // same tick.
        do {
            int[] ops;
            ops = scriptStream[sprite.action];
            if (sprite.nextAction != -1) {
                sprite.action = sprite.nextAction;
                sprite.nextAction = -1;
                sprite.actionTicks = 0;
                ops = scriptStream[sprite.action];

                int header = ops[0];
                switch (sprite.action) {
                    case 0:
                        sprite.extraShorts[0] = (short) header;
                        sprite.nextAction = (byte) ((ops[1] != -1) ? ops[1] : sprite.spawnParam);
                        // Kind 14 of variant 1 keeps full health; other variants get a quarter,
                        // 1000 becoming 250. continue in this do-while jumps to its condition, so
                        // action 0 moves on at once.
                        if (sprite.kind != 20) {
                            if (sprite.kind != 14) continue;
                            int variant = (sprite.spawnParam & 0x1C) >>> 2;
                            sprite.extraShorts[0] = (short) ((variant == 1) ? header : (header >> 2));
                            continue;
                        }
                        // Kind 20 creates one kind-25 rider per entry of riderSequences for its
                        // variant: variant 3 gives sequences 0 and 1. Each sits at box slot + 1,
                        // one depth behind, faces the same way and runs its own set-up once before
                        // joining layer 5.
                        int tableIndex = (sprite.spawnParam & 0x1C) >>> 2;
                        sprite.children = new Sprite[0];
                        for (int slot = 0; slot < riderSequences[tableIndex].length; slot++) {
                            Sprite child = this.world.spritesByType[25].copy();
                            child.setSequence(riderSequences[tableIndex][slot]);
                            child.parent = sprite;
                            sprite.children = Sprite.resizeArray(sprite.children, sprite.children.length, 1);
                            sprite.children[sprite.children.length - 1] = child;
                            child.setPixelPosition(sprite.posX + sprite.boxes.left(slot + 1), sprite.posY + sprite.boxes.top(slot + 1));
                            child.depth = (byte) (sprite.depth - 1);
                            child.rotation = sprite.rotation;
                            executeScript(child);
                            this.world.addSprite(5, child);
                        }
                        continue;
                    case 6:
                    case 8:
                        // Actions 6 and 8 set health to 0, so target lists and hit tests skip the
                        // sprite.
                        sprite.extraShorts[0] = 0;
                        break;
                }
                // The row's flags become the flag word; flag 128 also sets the row's sequence and
                // flag 64 records the current spot in extraShorts 1 and 2, which opcodes 118, 110
                // and 108 measure from.
                setFlags(sprite, header);
                if (hasFlag(sprite, 128)) {
                    sprite.setSequence(ops[1]);
                }
                if (hasFlag(sprite, 64)) {
                    sprite.extraShorts[1] = sprite.posX;
                    sprite.extraShorts[2] = sprite.posY;
                }
            }
            // Opcodes start after the flags word and the sequence; every case must move pc past
            // its arguments.
            int pc = 2;
            while (pc < ops.length) {
                int opcode = ops[pc++];
                switch (opcode) {
                case 30:
                    // Opcode 30: touching a side it faces (bit 2 when facing 6, bit 4 when facing
                    // 2) goes to the action in its argument.
                    if (((Draw.testBits(touchMask, 2) && sprite.rotation == 6) || (Draw.testBits(touchMask, 4) && sprite.rotation == 2))) {
                        sprite.nextAction = (byte) ops[pc++];
                    } else {
                        pc++;
                    }
                    break;
                case 24:
                    // Opcode 24: moves the line kept in extraShorts[2] by the argument towards the
                    // player's mid height each tick.
                    if ((player.posY + player.boxes.top(0) + (player.boxes.height(0) >> 1)) < sprite.extraShorts[2]) {
                        sprite.extraShorts[2] = (short) (sprite.extraShorts[2] - ops[pc++]);
                    } else {
                        sprite.extraShorts[2] = (short) (sprite.extraShorts[2] + ops[pc++]);
                    }
                    break;
                case 22:
                    if (sprite.actionTicks > 0) {
                        if (sprite.stepForward()) {
                            spawnEffectOn(ops[pc + 1], sprite, ops[pc], sprite.transform);
                            this.world.unlinkSprite(sprite);
                        }
                    }
                    pc += 2;
                    break;
                case 29:
                    // Opcode 29: removed once out of the view on the side it is heading.
                    if (this.world.renderer.isOutside(sprite) && (((sprite.rotation == 2) ? (sprite.posX >= this.world.renderer.viewX + this.world.renderer.viewWidth) : sprite.posX < this.world.renderer.viewX))) {
                        sprite.extraShorts[0] = 0;
                        this.world.unlinkSprite(sprite);
                        break;
                    }
                    break;
                case 32:
                    // Opcode 32: from the argument's tick on, standing on something goes to the
                    // second argument's action.
                    if (sprite.actionTicks < ops[pc++]) {
                        pc++;
                        break;
                    } else {
                        if (!isPathClear(sprite, collisionLayers)) {
                            sprite.nextAction = (byte) ops[pc];
                        }
                        pc++;
                        break;
                    }
                case 26:
                    // Opcode 26: after the argument's ticks turns with a one-in-two chance and
                    // restarts the tick count; the second argument is skipped.
                    if (sprite.actionTicks > ops[pc++]) {
                        if (Draw.randomRange(1, 100) <= 50) {
                            sprite.rotate(2);
                        }
                        sprite.actionTicks = 0;
                    }
                    pc++;
                    break;
                case 19:
                    if (sprite.actionTicks == ops[pc++]) {
                        int effectBox = ops[pc++];
                        spawnEffectOn(ops[pc++], sprite, effectBox, sprite.transform);
                        break;
                    } else {
                        pc += 2;
                        break;
                    }
                case 10:
                    if (this.world.renderer.isOutside(sprite)) {
                        sprite.extraShorts[0] = 0;
                        this.world.unlinkSprite(sprite);
                        break;
                    }
                    break;
                case 12:
                    // Opcode 12: after the argument's ticks the sprite and, for kind 20, its
                    // riders lose health and are removed.
                    if (sprite.actionTicks >= ops[pc++]) {
                        sprite.extraShorts[0] = 0;
                        if (sprite.kind == 20) {
                            for (int kidx = sprite.children.length - 1; kidx >= 0; kidx--) {
                                sprite.children[kidx].extraShorts[0] = 0;
                                this.world.unlinkSprite(sprite.children[kidx]);
                            }
                        }
                        this.world.unlinkSprite(sprite);
                        break;
                    } else {
                        break;
                    }
                case 3:
                    // Opcode 3: with a negative second argument the sprite hits its target layer
                    // for 10 damage, and -2 turns a hit into action 6; otherwise touching the
                    // player with the box in the first argument goes to that action.
                    byte triggerType = (byte) ops[pc + 1];
                    if (triggerType < 0) {
                        if (applyHit(sprite, sprite.params[2], 0, null, 10) && triggerType == -2) {
                            sprite.nextAction = 6;
                            // the arguments are not skipped on this path
                            break;
                        }
                        pc += 2;
                        break;
                    } else if (TileMap.spritesCollide(sprite, ops[pc], this.player, 0, false)) {
                        sprite.nextAction = triggerType;
                        pc += 2;
                        break;
                    } else {
                        pc += 2;
                        break;
                    }
                case 31:
                    // Opcode 31: every first-argument ticks an effect of the third argument at a
                    // random point inside the box in the second.
                    if ((sprite.actionTicks % ops[pc]) == 0) {
                        int boxIndex = ops[pc + 1];
                        int effectX = Draw.randomRange(sprite.posX + sprite.boxes.left(boxIndex), (sprite.posX + sprite.boxes.right(boxIndex)) - 1);
                        int effectY = Draw.randomRange(sprite.posY + sprite.boxes.top(boxIndex), (sprite.posY + sprite.boxes.bottom(boxIndex)) - 1);
                        spawnEffect(ops[pc + 2], effectX, effectY, sprite.transform, -1);
                    }
                    pc += 3;
                    break;
                case 5:
                    // Opcode 5: any of the touch bits in 71 goes to the argument's action.
                    if (Draw.testBits(touchMask, 71)) {
                        sprite.nextAction = (byte) ops[pc++];
                        break;
                    } else {
                        pc++;
                        break;
                    }
                case 14:
                    if (sprite.actionTicks > 0) {
                        sprite.stepForward();
                        break;
                    } else {
                        break;
                    }
                case 9:
                    // Opcode 9 toggles visibility every tick.
                    sprite.visible = !sprite.visible;
                    break;
                case 7:
                    if (sprite.visible) {
                        // Opcode 7 fires through fireFromSprite with six arguments while visible;
                        // arguments are read left to right as interval, duration, muzzle box,
                        // bullet type, bullet flags and end action.
                        fireFromSprite(sprite, ops[pc++], ops[pc++], ops[pc++], ops[pc++], ops[pc++], ops[pc++]);
                        break;
                    } else {
                        pc += 6;
                        break;
                    }
                case 20:
                    if (Draw.testBits(touchMask, 1)) {
                        sprite.extraShorts[0] = 0;
                        this.world.unlinkSprite(sprite);
                        break;
                    }
                    break;
                case 6:
                    // Opcode 6: after the first argument's ticks, goes to the second argument's
                    // action.
                    if (sprite.actionTicks >= ops[pc++]) {
                        sprite.nextAction = (byte) ops[pc];
                    }
                    pc++;
                    break;
                case 8:
                    // Opcode 8 adds a hidden copy of kind 33 with the argument's sequence, one
                    // depth behind, with no flags.
                    Sprite effect = sprite.copy();
                    effect.setSequence(ops[pc++]);
                    effect.depth = (byte) (effect.depth - 1);
                    effect.kind = 33;
                    effect.parent = sprite;
                    effect.visible = false;
                    setFlags(effect, 0);
                    this.world.relinkSprite(effect);
                    break;
                case 13:
                    if (sprite.actionTicks > 0) {
                        sprite.advance();
                        break;
                    } else {
                        break;
                    }
                case 17:
                    if (sprite.actionTicks == 0) {
                        Sprite lastSprite = sprite;
                        // Opcode 17, on entry: walks layer 5 from the end down to this sprite;
                        // each sprite whose parent is this one gets flag 2, a velocity towards the
                        // previous link (twice as strong vertically) and action 6.
                        for (int sidx = this.world.layerSprites[5].length - 1; sidx >= 0; sidx--) {
                            Sprite currentSprite = this.world.layerSprites[5][sidx];
                            if (currentSprite == sprite) {
                                break;
                            } else if (currentSprite.parent == sprite) {
                                setFlags(currentSprite, 2);
                                currentSprite.velocityX = lastSprite.fixedX - currentSprite.fixedX;
                                currentSprite.velocityY = (lastSprite.fixedY - currentSprite.fixedY) << 1;
                                currentSprite.nextAction = 6;
                                lastSprite = currentSprite;
                            }
                        }
                        break;
                    } else {
                        break;
                    }
                case 25:
                    int hit;
                    // Opcode 25: rests on a same-kind sprite it overlaps, box bottom on the
                    // other's box top, and stops falling.
                    byte[] hits = this.world.collectSpriteHits(sprite, 0, sprite.posY, this.world.layerSprites[5], 0, 1, true, false);
                    for (hit = hits.length - 1; hit >= 0; hit--) {
                        Sprite other = this.world.layerSprites[5][hits[hit]];
                        if (other.kind == sprite.kind) {
                            int newY = (other.posY + other.boxes.top(0)) - (sprite.boxes.top(0) + sprite.boxes.height(0));
                            sprite.setPixelPosition(sprite.posX, newY);
                            sprite.velocityY = 0;
                        }
                    }
                    break;
                case 15:
                    // Opcode 15 builds a chain of kind-34 copies, each with the previous as parent
                    // and a spawnParam counting down; the first copy follows this sprite and this
                    // sprite's parent becomes the last one, closing a ring that opcode 18 walks.
                    for (int copyIdx = 0; copyIdx < ops[pc]; copyIdx++) {
                        Sprite copy = sprite.copy();
                        copy.setSequence(ops[pc + 1]);
                        copy.depth = (byte) (copy.depth - (copyIdx + 1));
                        copy.spawnParam = (byte) ((ops[pc] - copyIdx) - 1);
                        copy.kind = 34;
                        if (copyIdx == 0) {
                            copy.parent = sprite;
                        } else {
                            copy.parent = this.world.layerSprites[5][this.world.layerSprites[5].length - 1];
                        }
                        setFlags(copy, 0);
                        this.world.relinkSprite(copy);
                    }
                    sprite.parent = this.world.layerSprites[5][this.world.layerSprites[5].length - 1];
                    pc = pc + 2;
                    break;
                case 18:
                    if (sprite.actionTicks == 0) {
                        // Opcode 18, on entry: follows the parent ring until back at this sprite,
                        // setting each link's frame in sequence 4 from its spawnParam and action
                        // 6.
                        Sprite chainSprite = sprite;
                        while (true) {
                            chainSprite = chainSprite.parent;
                            if (chainSprite == sprite) {
                                break;
                            } else {
                                chainSprite.setFrame(4, chainSprite.spawnParam);
                                chainSprite.nextAction = 6;
                            }
                        }
                    } else {
                        break;
                    }
                    break;
                case 101:
                    if (sprite.actionTicks == 0) {
                        sprite.velocityX = 0;
                        break;
                    } else {
                        break;
                    }
                case 106:
                    if (sprite.actionTicks == 0) {
                        // Opcode 106: on entry sets speed in the facing direction, then scales
                        // velocity by the second argument percent each tick; 80 loses a fifth per
                        // tick.
                        setSignedSpeed(sprite, ops[pc++]);
                    } else {
                        pc++;
                    }
                    sprite.velocityX = ((sprite.velocityX * ops[pc++]) / 100);
                    break;
                case 102:
                    if (sprite.actionTicks % ops[pc++] == 0) {
                        // Opcode 102: every first-argument ticks picks a direction, forward with
                        // the second argument as a percent chance, at the third argument's speed.
                        sprite.velocityX = (Draw.randomRange(1, 100) <= ops[pc++] ? 1 : -1) * signedByDirection(sprite, ops[pc++]);
                        break;
                    } else {
                        pc += 2;
                        break;
                    }
                case 124:
                    // Opcode 124: a tile 11 along the left column goes to the argument's action
                    // and spawns an effect at that row.
                    int column = (sprite.posX + sprite.boxes.left(0)) / this.world.gridWidth;
                    int lastRow = sprite.posY / this.world.gridHeight;
                    for (int row = (sprite.posY + sprite.boxes.top(0)) / this.world.gridHeight; row <= lastRow; ++row) {
                        if (!Draw.contains(column, row, 0, 0, this.world.gridCountH, this.world.gridCountV)) continue;
                        switch (this.world.getCellTile(column, row)) {
                        case 11: {
                            sprite.nextAction = (byte)ops[pc];
                            spawnEffect(4, sprite.posX, (row + 1) * this.world.gridHeight - 15, 0, sprite.depth + 1);
                        }
                    }
                    }
                    ++pc;
                    break;
                case 33:
                    // Opcode 33 moves the shot and tests hits on its target layer (params[2]).
                    // Argument 1 tests the segment from the previous position to the new one; any
                    // other value moves in steps no longer than the box and tests the box each
                    // step. A hit goes to the third argument's action, with the fourth as damage.
                    if (ops[pc] != 1) {
                        int distanceX = Math.abs(sprite.velocityX) / sprite.boxes.width(0);
                        int distanceY = Math.abs(sprite.velocityY) / sprite.boxes.height(0);
                        // split the move into steps no longer than one frame box
                        int steps = Math.max(Math.max(distanceX, distanceY) + 256 - 1 >> 8, 1);
                        for (int step = 0; step < steps; step++) {
                            if (sprite.actionTicks != 0) {
                                sprite.moveBy(sprite.velocityX / steps, sprite.velocityY / steps);
                            }
                            if (applyHit(sprite, sprite.params[2], 0, null, ops[pc + 3])) {
                                sprite.nextAction = (byte) ops[pc + 2];
                                break;
                            }
                        }
                    } else {
                        sprite.extraShorts[1] = (short) ((sprite.kind != 22) ? sprite.posX : (sprite.posX + sprite.boxes.left(0)));
                        sprite.extraShorts[2] = (short) ((sprite.kind != 22) ? sprite.posY : (sprite.posY + sprite.boxes.top(0)));
                        sprite.moveByVelocity();
                        if (applyHit(sprite, sprite.params[2], 1, new int[]{(sprite.kind != 22) ? sprite.posX : (sprite.posX + sprite.boxes.left(0)), (sprite.kind != 22) ? sprite.posY : (sprite.posY + sprite.boxes.top(0)), sprite.extraShorts[1], sprite.extraShorts[2]}, ops[pc + 3])) {
                            sprite.nextAction = (byte) ops[pc + 2];
                        }
                    }
                    pc += 4;
                    break;
                case 4:
                    // Opcode 4: no longer touching the player with the argument's box goes to the
                    // second argument's action.
                    if (!TileMap.spritesCollide(sprite, ops[pc], this.player, 0, false)) {
                        sprite.nextAction = (byte) ops[pc + 1];
                    }
                    pc += 2;
                    break;
                case 11:
                    if (sprite.actionTicks > 0 && sprite.stepForward()) {
                        sprite.extraShorts[0] = 0;
                        this.world.unlinkSprite(sprite);
                        break;
                    }
                    break;
                case 16:
                    if (sprite.actionTicks == 0) {
                        // Opcode 16, on entry: one fragment per frame of the current sequence,
                        // each with the argument's action and a small upward speed of -448.
                        for (int frameIndex = sprite.sequences[sprite.seqIndex].length; --frameIndex >= 0; ) {
                            Sprite fragment = sprite.copy();
                            fragment.setFrame(sprite.seqIndex, frameIndex);
                            fragment.nextAction = (byte) ops[pc];
                            fragment.velocityY = -448;
                            this.world.relinkSprite(fragment);
                        }
                    }
                    pc++;
                    break;
                case 1:
                    // Opcode 1 faces the player.
                    turnAroundIfPast(sprite);
                    break;
                case 28:
                    if (sprite.actionTicks == 0) {
                        // Opcode 28, on entry: frees every layer-5 sprite whose parent is this one
                        // and sends it to action 6.
                        for (int midx = this.world.layerSprites[5].length; --midx >= 0; ) {
                            Sprite memberSprite = this.world.layerSprites[5][midx];
                            if (memberSprite.parent == sprite) {
                                memberSprite.parent = null;
                                memberSprite.nextAction = 6;
                            }
                        }
                        break;
                    } else {
                        break;
                    }
                case 125:
                    // Opcode 125 turns and goes to the second argument's action; the first is
                    // skipped.
                    sprite.rotate(2);
                    sprite.nextAction = (byte) ops[pc + 1];
                    pc += 2;
                    break;
                case 118:
                    // Opcode 118: once the sprite is the first argument's number of columns away
                    // from its recorded spot, goes to the second argument's action.
                    if (Math.abs((sprite.posX - sprite.extraShorts[1]) / this.world.gridWidth) >= ops[pc++]) {
                        sprite.nextAction = (byte) ops[pc];
                    }
                    pc++;
                    break;
                case 27:
                    if (sprite.actionTicks == 0) {
                        // Opcode 27, on entry: inserts the third argument's count of children of
                        // the first argument's type at this sprite's index in layer 5, each with
                        // the second argument as spawnParam and a start angle spread evenly: four
                        // children get 0, 90, 180 and 270.
                        int insertAt = this.world.layerSprites[5].length;
                        while (true) {
                            insertAt--;
                            if (insertAt < 0) break;
                            if (this.world.layerSprites[5][insertAt] == sprite) break;
                        }
                        this.world.layerSprites[5] = Sprite.resizeArray(this.world.layerSprites[5], insertAt, ops[pc + 2]);
                        int addCount = ops[pc + 2];
                        while (true) {
                            addCount--;
                            if (addCount < 0) break;
                            Sprite child = this.world.spritesByType[ops[pc]].copy();
                            child.spawnParam = (byte) ops[pc + 1];
                            child.extraShorts[1] = (short) ((addCount * 360) / ops[pc + 2]);
                            child.parent = sprite;
                            this.world.layerSprites[5][insertAt + addCount] = child;
                        }
                    }
                    pc += 3;
                    break;
                case 21:
                    // Opcode 21: touching bit 1 spawns an effect at the first argument's box.
                    if (Draw.testBits(touchMask, 1)) {
                        spawnEffectOn(ops[pc + 1], sprite, ops[pc], sprite.transform);
                    }
                    pc += 2;
                    break;
                case 121:
                    // Opcode 121 turns a gun towards the living player. Level within half the
                    // player's height shoots sideways; within half the width straight down (4) or
                    // up (0); otherwise diagonally. Every 30 frames a type-17 shot leaves box 1 at
                    // (facing - 2) * 45 degrees, so facing 4 fires at 90.
                    if (this.health > 0) {
                        int gunX = sprite.posX;
                        int gunY = (sprite.posY + sprite.boxes.top(0)) + (sprite.boxes.height(0) >> 1);
                        int playerX = this.player.posX;
                        int playerY = (this.player.posY + this.player.boxes.top(0)) + (this.player.boxes.height(0) >> 1);
                        int playerWidth = this.player.boxes.width(0);
                        int playerHeight = this.player.boxes.height(0);
                        int facing;
                        if (Math.abs(gunY - playerY) <= (playerHeight >> 1)) {
                            sprite.setSequence(1);
                            facing = (playerX < gunX) ? 6 : 2;
                        } else if (Math.abs(gunX - playerX) <= (playerWidth >> 1)) {
                            if (playerY > gunY) {
                                sprite.setSequence(5);
                                facing = 4;
                            } else {
                                sprite.setSequence(3);
                                facing = 0;
                            }
                        } else if (playerY > gunY) {
                            sprite.setSequence(4);
                            facing = (playerX < gunX) ? 5 : 3;
                        } else {
                            sprite.setSequence(2);
                            facing = (playerX < gunX) ? 7 : 1;
                        }
                        if (sprite.rotation == 2) {
                            if (sprite.posX > this.player.posX) {
                                sprite.rotate(2);
                            }
                        } else if (sprite.posX < this.player.posX) {
                            sprite.rotate(2);
                        }
                        if (Draw.frameCount % 30 == 0) {
                            sprite.setFrame(sprite.seqIndex, 1);
                            Sprite burst = this.world.spritesByType[17].copy();
                            burst.setPixelPosition(sprite.posX + sprite.boxes.left(1), sprite.posY + sprite.boxes.top(1));
                            burst.params[2] = 3;
                            burst.extraBytes[2] = 0;
                            burst.rotation = (short) (((facing - 2) * 45) + burst.extraBytes[2]);
                            burst.setSequence(1);
                            burst.visible = true;
                            executeScript(burst);
                            this.world.addSprite(6, burst);
                        } else {
                            sprite.setFrame(sprite.seqIndex, 0);
                        }
                        break;
                    } else {
                        break;
                    }
                case 119:
                    // Opcode 119: with none of the touch bits in 57, goes to the argument's
                    // action.
                    if (!Draw.testBits(touchMask, 57)) {
                        sprite.nextAction = (byte) ops[pc];
                    }
                    pc++;
                    break;
                case 122:
                    // Opcode 122 sets params[first] to second; Java reads the index before the
                    // value, so the arguments are taken in order.
                    sprite.params[ops[pc++]] = ops[pc++];
                    break;
                case 112:
                    if (sprite.actionTicks == 0) {
                        // Opcode 112, on entry: a random horizontal speed within plus or minus the
                        // first argument and the second as vertical speed.
                        sprite.velocityX = Draw.randomRange(-ops[pc], ops[pc]);
                        sprite.velocityY = ops[pc + 1];
                    }
                    pc += 2;
                    break;
                case 23:
                    // Opcode 23: when the animation ends, goes to the argument's action.
                    if (sprite.actionTicks > 0 && sprite.stepForward()) {
                        sprite.nextAction = (byte) ops[pc];
                    }
                    pc++;
                    break;
                case 115:
                    if (sprite.actionTicks == 0) {
                        // Opcode 115, on entry: velocity along the rotation. Player shots (target
                        // layer 5) use the full argument; others use a quarter of it (a fifth on
                        // small screens), so 35 becomes 8.
                        applyFacingVelocity(sprite, (sprite.params[2] == 5) ? ops[pc] : (ops[pc] / (this.smallScreen ? 5 : 4)), 20);
                    }
                    pc++;
                    break;
                case 127:
                    // Opcode 127: a ring of sparks from the argument's box.
                    spawnSparks(sprite, ops[pc]);
                    pc++;
                    break;
                case 120:
                    if (sprite.actionTicks == 0) {
                        // Opcode 120, on entry: bursts over the box (one centred in low detail)
                        // and the second argument's count of debris.
                        int sparkCount = this.lowDetail ? 1 : ops[pc];
                        int debrisCount = ops[pc + 1];
                        int width = sprite.boxes.width(0);
                        int height = sprite.boxes.height(0);
                        if (sparkCount >= 1) {
                            for (int spark = 0; spark < sparkCount; spark++) {
                                spawnEffect(8, sprite.posX + ((sparkCount == 1) ? 0 : Draw.randomRange(-(width >> 1), width >> 1)), sprite.posY - (height >> 1) + ((sparkCount == 1) ? 0 : Draw.randomRange(-(height >> 1), height >> 1)), 0, sprite.depth + 1);
                            }
                        }
                        if (debrisCount >= 1) {
                            spawnDebris(debrisCount, sprite.posX, sprite.posY - (height >> 1));
                        }
                    }
                    pc += 2;
                    break;
                case 110:
                    // Opcode 110 wanders. A horizontal goal, a random 1st-to-2nd-argument distance
                    // ahead of the recorded spot, is renewed on entry and when passed. Velocity
                    // accelerates towards it by the 3rd argument within plus or minus the 4th.
                    // Every 5th-argument ticks the bob height in extraShorts[4] moves by the 9th
                    // argument within the 7th and 8th. Y follows extraShorts[2] plus the 6th
                    // argument plus height times the sine of a phase counted in params[10th].
                    if (sprite.actionTicks == 0 || (sprite.velocityX > 0 && sprite.posX >= sprite.extraShorts[1] + sprite.extraShorts[3]) || (sprite.velocityX < 0 && sprite.posX <= sprite.extraShorts[1] + sprite.extraShorts[3])) {
                        sprite.extraShorts[3] = (short) signedByDirection(sprite, Draw.randomRange(ops[pc], ops[pc + 1]));
                    }
                    sprite.velocityX = Draw.clamp((sprite.velocityX + ((sprite.posX < sprite.extraShorts[1] + sprite.extraShorts[3]) ? ops[pc + 2] : (-ops[pc + 2]))), -ops[pc + 3], ops[pc + 3]);
                    if (sprite.actionTicks % ops[pc + 4] == 0) {
                        sprite.extraShorts[4] = (short) Draw.clamp(sprite.extraShorts[4] + ((Draw.randomRange(0, 1) == 0) ? ops[pc + 8] : (-ops[pc + 8])), ops[pc + 6], ops[pc + 7]);
                    }
                    sprite.setPosition(sprite.fixedX, (sprite.extraShorts[2] + ops[pc + 5] << 8) + (sprite.extraShorts[4] * FixedMath.sin(((360 * (sprite.params[ops[pc + 9]]++ % 360)) / ops[pc + 4]) << 8)));
                    pc += 10;
                    break;
                case 114:
                    // Opcode 114 circles the parent at a radius of the first argument, from the
                    // start angle in extraShorts[1], turning by the second argument (8.8 degrees)
                    // per tick, and faces like the parent.
                    int headDx = ops[pc] * FixedMath.cos((sprite.extraShorts[1] << 8) + (sprite.actionTicks * ops[pc + 1]));
                    int headDy = ops[pc] * FixedMath.sin((sprite.extraShorts[1] << 8) + (sprite.actionTicks * ops[pc + 1]));
                    if (sprite.rotation != sprite.parent.rotation) {
                        sprite.rotate(2);
                    }
                    sprite.setPosition(sprite.parent.fixedX + headDx, sprite.parent.fixedY + headDy);
                    pc += 2;
                    break;
                case 100:
                    if (sprite.actionTicks == 0) {
                        sprite.velocityX = 0;
                        sprite.velocityY = 0;
                    }
                    break;
                case 105:
                    // Opcode 105 sets the facing speed on entry and whenever the sprite moves
                    // against its facing.
                    if (sprite.actionTicks == 0 || ((sprite.rotation == 2) ? (sprite.velocityX < 0) : (sprite.velocityX > 0))) {
                        setSignedSpeed(sprite, ops[pc++]);
                    } else {
                        pc++;
                    }
                    break;
                case 113:
                    if (sprite.actionTicks == 0) {
                        // Opcode 113: vertical speed on entry; touching bit 1 bounces with the
                        // second argument as a percent, so 1024 with 50 becomes -512.
                        sprite.velocityY = ops[pc++];
                    } else {
                        pc++;
                    }
                    if (Draw.testBits(touchMask, 1)) {
                        sprite.velocityY = (-sprite.velocityY * ops[pc]) / 100;
                    }
                    pc++;
                    break;
                case 107:
                    if (sprite.actionTicks == 0) {
                        setSignedSpeed(sprite, ops[pc + 1]);
                    }
                    // Opcode 107 homes on the player's centre. Both headings are taken in 0 to 360
                    // degrees (8.8), the difference is wrapped into plus or minus 180 by adding or
                    // taking 92160 (360 * 256), and the turn is limited to the first argument; the
                    // second is the speed.
                    int curAngle = FixedMath.atan2(sprite.velocityY, sprite.velocityX);
                    if (curAngle < 0) {
                        curAngle += 92160;
                    }
                    int targetDx = this.player.fixedX - sprite.fixedX;
                    int targetDy = (((this.player.posY + this.player.boxes.top(0)) + (this.player.boxes.height(0) >> 1)) - sprite.posY) << 8;
                    if (targetDx != 0 || targetDy != 0) {
                        int targetAngle = FixedMath.atan2(targetDy, targetDx);
                        if (targetAngle < 0) {
                            targetAngle += 92160;
                        }
                        int delta = targetAngle - curAngle;
                        if (delta > 46080) {
                            delta -= 92160;
                        } else if (delta < -46080) {
                            delta += 92160;
                        }
                        // limit how far the heading turns per tick
                        if (delta > ops[pc]) {
                            targetAngle = curAngle + ops[pc];
                        } else if (delta < (-ops[pc])) {
                            targetAngle = curAngle - ops[pc];
                        }
                        sprite.velocityX = FixedMath.mul((ops[pc + 1]), FixedMath.cos(targetAngle));
                        sprite.velocityY = FixedMath.mul((ops[pc + 1]), FixedMath.sin(targetAngle));
                    }
                    pc += 2;
                    break;
                case 104:
                    if (sprite.actionTicks == 0) {
                        int launchSpeedY = -ops[pc];
                        // time to reach the player's height under gravity decides the horizontal speed
                        int discriminant = FixedMath.mul(launchSpeedY, launchSpeedY) + 896 * (player.posY - sprite.posY);
                        int speed;
                        if (discriminant < 0) {
                            speed = ops[pc + 1];
                        } else {
                            int flightTime = FixedMath.toInt(FixedMath.div(-launchSpeedY + FixedMath.sqrt(discriminant), 448));
                            if (flightTime <= 0) {
                                speed = ops[pc + 1];
                            } else {
                                speed = Math.abs(sprite.fixedX - player.fixedX) / flightTime;
                            }
                        }
                        setSignedSpeed(sprite, speed);
                        sprite.velocityY = launchSpeedY;
                    }
                    pc += 2;
                    break;
                case 108:
                    if (sprite.actionTicks == 0) {
                        setSignedSpeed(sprite, ops[pc++]);
                    } else {
                        pc++;
                    }
                    // Opcode 108: facing speed on entry, then a sine bob around extraShorts[2]
                    // with the second argument as height and the third as period in ticks.
                    sprite.setPosition(sprite.fixedX, (sprite.extraShorts[2] << 8) + (ops[pc++] * FixedMath.sin(((360 * (sprite.actionTicks % 360)) / ops[pc]) << 8)));
                    pc++;
                    break;
                case 103:
                    if (sprite.actionTicks == 0) {
                        int newAngle;
                        // Opcode 103, on entry: with the player ahead it aims at the player's
                        // centre clamped to the 2nd to 3rd argument range; otherwise it takes the
                        // 4th as a fixed angle. Facing other than 2 adds 180 degrees (46080) to
                        // each. The first argument is the speed.
                        if (((sprite.rotation == 2) ? (this.player.posX <= sprite.posX) : (this.player.posX >= sprite.posX))) {
                            newAngle = (sprite.rotation == 2) ? ops[pc + 3] : (ops[pc + 3] + 46080);
                        } else {
                            newAngle = FixedMath.atan2(this.player.fixedY + (this.player.boxes.top(0) + (this.player.boxes.height(0) >> 1) << 8) - sprite.fixedY, this.player.fixedX - sprite.fixedX);
                            newAngle = Draw.clamp(newAngle, (sprite.rotation == 2) ? ops[pc + 1] : (ops[pc + 1] + 46080), (sprite.rotation == 2) ? ops[pc + 2] : (ops[pc + 2] + 46080));
                        }
                        sprite.velocityX = FixedMath.mul((ops[pc]), FixedMath.cos(newAngle));
                        sprite.velocityY = FixedMath.mul((ops[pc]), FixedMath.sin(newAngle));
                    }
                    pc += 4;
                    break;
                case 109:
                    if (sprite.actionTicks == 0) {
                        // Opcode 109: on entry a hop with the first argument as forward speed and
                        // the second as vertical; on landing it turns when X has not changed since
                        // the recorded spot and goes to the third argument's action.
                        setSignedSpeed(sprite, ops[pc]);
                        sprite.velocityY = ops[pc + 1];
                    } else if (Draw.testBits(touchMask, 1)) {
                        if (sprite.extraShorts[1] == sprite.posX) {
                            sprite.rotate(2);
                        }
                        sprite.nextAction = (byte) ops[pc + 2];
                    }
                    pc += 3;
                    break;
                case 111:
                    // Opcode 111: a chain link eases towards a point spawnParam / (spawnParam + 1)
                    // of the way from its anchor to its parent, the same rule updateSnake uses for
                    // tail segments.
                    sprite.moveBy(FixedMath.div(((sprite.extraShorts[1] << 8) + (((sprite.parent.fixedX - (sprite.extraShorts[1] << 8)) * sprite.spawnParam) / (sprite.spawnParam + 1))) - sprite.fixedX, 512 - ((sprite.spawnParam << 8) / ops[pc])), FixedMath.div(((sprite.extraShorts[2] << 8) + (((sprite.parent.fixedY - (sprite.extraShorts[2] << 8)) * sprite.spawnParam) / (sprite.spawnParam + 1))) - sprite.fixedY, 512 - ((sprite.spawnParam << 8) / ops[pc])));
                    pc++;
                    break;
                case 126: {
                    // Opcode 126 keeps each rider on its box; once every rider's health is 0 or
                    // below, all are removed and the carrier goes to action 6.
                    boolean allCleared = true;
                    for (int kidx = sprite.children.length - 1; kidx >= 0; kidx--) {
                        Sprite child = sprite.children[kidx];
                        child.setPixelPosition(sprite.posX + sprite.boxes.left(kidx + 1), sprite.posY + sprite.boxes.top(kidx + 1));
                        allCleared = allCleared && child.extraShorts[0] <= 0;
                    }
                    if (allCleared) {
                        for (int kidx = sprite.children.length - 1; kidx >= 0; kidx--) {
                            Sprite child = sprite.children[kidx];
                            child.extraShorts[0] = 0;
                            this.world.unlinkSprite(child);
                        }
                        sprite.nextAction = 6;
                    }
                    break;
                }
            }
        }
    } while (sprite.nextAction != -1);
}

    /**
     * Fires from a script or the boss while the player is alive (kind 20 fires regardless). The
     * fire tick depends on the source: a rider fires once per animation loop, a laser on every
     * tick where ticks % duration exceed interval, a type-4 bullet only while the source has no
     * parent, others every interval ticks. Bullets hit layer 3 (the player) with health 1 and
     * point (rotation - 2) * 45 degrees. After the period ends the source goes to endState: with
     * interval and duration 20 it fires at tick 20 and moves on after tick 20.
     */
    private void fireFromSprite(Sprite source, int interval, int duration, int muzzleBox, int bulletType,
            int bulletFlags, int endState) {
        if (health > 0 || source.kind == 20) {
            boolean fire;
            if (source.kind == 25) {
                fire = source.actionTicks % source.sequences[source.seqIndex].length == 0 && source.actionTicks > 0;
            } else if (bulletType == 10) {
                fire = source.actionTicks % duration > interval;
            } else if (bulletType == 4) {
                fire = source.actionTicks % interval == 0 && source.actionTicks > 0 && source.parent == null;
            } else {
                fire = source.actionTicks % interval == 0 && source.actionTicks > 0;
            }
            if (fire) {
                Sprite bullet = null;
                if (source.kind == 25) {
                    // the weapon depends on the current animation
                    if (source.seqIndex == 0) {
                        bullet = world.spritesByType[17].copy();
                    } else if (source.seqIndex == 1) {
                        bullet = world.spritesByType[18].copy();
                        bullet.spawnParam = 1;
                    } else if (source.seqIndex == 2) {
                        bullet = world.spritesByType[10].copy();
                    }
                } else {
                    bullet = world.spritesByType[bulletType].copy();
                    byte flags = (byte) bulletFlags;
                    // Flags -1 pass the source's own spawnParam on to the bullet.
                    bullet.spawnParam = flags == -1 ? source.spawnParam : flags;
                }
                bullet.params[2] = 3;
                bullet.extraShorts[0] = 1;
                bullet.extraBytes[2] = 0;
                if (bulletType != 23) {
                    if (bullet.rotation != source.rotation) {
                        bullet.rotate(2);
                    }
                    bullet.rotation = (short) ((source.rotation - 2) * 45 + bullet.extraBytes[2]);
                }
                bullet.parent = source;
                bullet.setPixelPosition(source.posX + source.boxes.left(muzzleBox), source.posY + source.boxes.top(muzzleBox));
                int layer;
                // A type-28 drop loses its health and starts falling (action 3) in layer 5;
                // sparkles and type 0 also go to layer 5, mounts to layer 4 and the rest to layer
                // 6.
                if (bullet.kind == 28) {
                    bullet.extraShorts[0] = 0;
                    bullet.nextAction = 3;
                    updateItem(bullet);
                    layer = 5;
                } else {
                    if (bullet.kind == 18 || bullet.kind == 17) {
                        bullet.setSequence(1);
                    }
                    if (bullet.kind == 0) {
                        bullet.nextAction = (byte) bulletFlags;
                        bullet.rotation = bullet.posX > player.posX ? (short) 6 : (short) 2;
                    }
                    if (bullet.kind == 19) {
                        bullet.rotation = bullet.posX > player.posX ? (short) 6 : (short) 2;
                    }
                    if (bullet.kind == 18) {
                        updateSparkle(bullet);
                    } else if (bullet.kind == 4) {
                        // A type-4 bullet becomes the source's parent, which holds off the next
                        // type-4 shot while it exists.
                        source.parent = bullet;
                        bullet.extraShorts[3] = source.posX;
                        bullet.extraShorts[4] = source.posY;
                        updateSnake(bullet);
                    } else if (bullet.kind == 10) {
                        updateLaser(bullet);
                    } else if (bullet.kind == 23) {
                        bullet.params[2] = 5;
                        updateMount(bullet);
                    }
                    if (bullet.kind != 18 && bullet.kind != 0) {
                        if (bullet.kind == 23) {
                            layer = 4;
                        } else {
                            layer = 6;
                        }
                    } else {
                        layer = 5;
                    }
                }
                world.addSprite(layer, bullet);
            }
        }
        int period = source.kind != 25 ? duration : source.sequences[source.seqIndex].length;
        if (source.actionTicks > period) {
            source.nextAction = (byte) endState;
        }
    }

    private static int[][] buildDirectionTable(int step, int radius) {
        // Row (angle + 90) / step: with step 15 the 24 rows cover -90 to 255 degrees, each holding
        // the cosine and sine scaled by radius.
        int[][] table = new int[360 / step][2];
        for (int angle = -90; angle < 270; angle += step) {
            table[(angle + 90) / step][0] = FixedMath.cos(angle << 8) * radius;
            table[(angle + 90) / step][1] = FixedMath.sin(angle << 8) * radius;
        }
        return table;
    }

    private void applyFacingVelocity(Sprite sprite, int multiplier, int divisor) {
        // the table holds one direction per 15 degrees
        int index = normalizeDegrees(sprite.rotation + 90) / 15;
        sprite.velocityX = FixedMath.div(FixedMath.mul(directionTable[index][0], multiplier), divisor);
        sprite.velocityY = FixedMath.div(FixedMath.mul(directionTable[index][1], multiplier), divisor);
    }

    private static void setVelocityFromAngle(Sprite sprite, int speed) {
        // Rotation is in whole degrees here, shifted into 8.8 form for FixedMath.
        sprite.velocityX = FixedMath.cos(sprite.rotation << 8) * speed;
        sprite.velocityY = FixedMath.sin(sprite.rotation << 8) * speed;
    }

    /**
     * Fires the current weapon on its period: weapon 3 on frames where frameCount % 10 exceeds the
     * interval (level 1 with interval 6 fires on frames 7, 8 and 9 of every ten), others every
     * interval frames. Each pattern whose level matches spawns its sprite type at box 2 and
     * applies its opcodes; the rotation is the aim plus any angle offset. Weapon 1 at level 2
     * spreads five shots at -30, -15, 0, 15 and 30 degrees. Returns whether this was a firing
     * frame.
     */
    private boolean firePattern(Sprite source) {
        boolean fire;
        if (currentWeapon == 3) {
            fire = Draw.frameCount % 10 > fireIntervals[currentWeapon][weaponLevels[currentWeapon] - 1];
        } else {
            fire = Draw.frameCount % fireIntervals[currentWeapon][weaponLevels[currentWeapon] - 1] == 0;
        }
        if (fire) {
            for (int i = 0; i < weaponShots[currentWeapon].length; i++) {
                // entry: weapon level, shot type, then opcodes with their arguments
                int[] pattern = weaponShots[currentWeapon][i];
                if (pattern[0] == weaponLevels[currentWeapon]) {
                    Sprite bullet = world.spritesByType[pattern[1]].copy();
                    bullet.setPixelPosition(source.posX + source.boxes.left(2), source.posY + source.boxes.top(2));
                    bullet.extraBytes[2] = 0;
                    bullet.action = 0;
                    bullet.params[2] = 5;
                    int pos = 2;
                    while (pos < pattern.length) {
                        switch (pattern[pos++]) {
                            case 1:
                                {
                                    // offset along an angle: angle, distance
                                    int angle = (aimDirection - 2) * 45 + pattern[pos];
                                    bullet.setPixelPosition(source.posX + source.boxes.left(2) - FixedMath.mul(pattern[pos + 1], FixedMath.cos(angle << 8)),
                                            source.posY + source.boxes.top(2) - FixedMath.mul(pattern[pos + 1], FixedMath.sin(angle << 8)));
                                    pos += 2;
                                    continue;
                                }
                            case 2:
                                bullet.extraBytes[2] = (byte) pattern[pos];
                                break;
                            case 3:
                                bullet.setFrame(bullet.seqIndex, pattern[pos]);
                                break;
                            default:
                                continue;
                        }
                        pos++;
                    }
                    bullet.rotation = (short) ((aimDirection - 2) * 45 + bullet.extraBytes[2]);
                    bullet.depth = (byte) (source.depth + 1);
                    if (bullet.kind == 10) {
                        bullet.parent = source;
                        updateLaser(bullet);
                    } else if (bullet.kind == 18) {
                        updateSparkle(bullet);
                    } else {
                        executeScript(bullet);
                    }
                    world.addSprite(4, bullet);
                }
            }
        }
        return fire;
    }

    /**
     * The cap turns with the player so both always face the same way.
     */
    private void turnPlayer() {
        player.rotate(2);
        cap.rotate(2);
    }

    /**
     * A rideable mount. Each tick it probes the tile ahead of box 1's bottom: off the map or on
     * tile 11 it is destroyed, and it only moves when the tile ahead and the one above allow it.
     * While ridden or breaking it hits layers 5 and 6 for shotDamage[2] * 100, losing 10 health
     * per hit, and wrecks another mount it touches. Action 0 waits for the player, 1 plays the
     * mount animation, 2 drives, 4 sparks for 100 ticks before breaking, 6 breaks. Driving steers
     * by the keys, runs the rider's update, aim and fire, and a key of mask 8448 jumps off.
     */
    private void updateMount(Sprite mount) {
        if (mount.nextAction != -1) {
            mount.action = mount.nextAction;
            mount.nextAction = -1;
            mount.actionTicks = 0;
        }
        int column = (mount.posX + (mount.velocityX > 0 ? mount.boxes.right(1) : mount.boxes.left(1) - 1)) / world.gridWidth;
        int row = (mount.posY + mount.boxes.bottom(1)) / world.gridHeight;
        int tileAbove = 0;
        int tile;
        if (Draw.contains(column, row, 0, 0, world.gridCountH + 4, world.gridCountV)) {
            tile = world.getCellTile(column, row);
            tileAbove = world.getCellTile(column, row - 1);
        } else {
            tile = -1;
        }
        if (tile == -1 || tile == 11 || tileAbove == 11) {
            mount.action = 6;
        }
        if (tile != 0 && tileAbove != 1 && tileAbove != 6 && tileAbove != 5) {
            world.moveSprite(mount, null, false);
            // Keeps the mount at least half its box-1 width plus one pixel inside the map.
            int margin = (mount.boxes.width(1) >> 1) + 1;
            if (mount.posX <= margin) {
                mount.setPixelPosition(margin, mount.posY);
            } else if (mount.posX >= world.mapPixelWidth - margin) {
                mount.setPixelPosition(world.mapPixelWidth - margin, mount.posY);
            }
        }
        if (mount.action != 0 && mount.action != 6) {
            if (applyHit(mount, 5, 0, null, shotDamage[2] * 100)) {
                mount.extraShorts[0] -= 10;
            }
            if (applyHit(mount, 6, 0, null, shotDamage[2] * 100)) {
                mount.extraShorts[0] -= 10;
            }
            for (int i = world.layerSprites[4].length - 1; i >= 0; i--) {
                Sprite other = world.layerSprites[4][i];
                if (other.kind == 23 && other != mount && TileMap.spritesCollide(mount, 1, other, 0, false)) {
                    other.nextAction = 6;
                    break;
                }
            }
            if (mount.extraShorts[0] <= 0 && mount.action != 4) {
                mount.nextAction = 4;
            }
        }
        control: {
            switch (mount.action) {
                case 0:
                    // Mounting needs a living player with no parent who is not knocked back or
                    // dying; the mount gets 100 health, the aim turns right and the player takes
                    // action 19 with the mount as parent.
                    if (health > 0 && player.parent == null && player.action != 6 && player.action != 17 && player.action != 7
                            && TileMap.spritesCollide(mount, 0, player, 0, false)) {
                        // the player climbs on
                        mount.extraShorts[0] = 100;
                        mount.nextAction = 1;
                        mount.setSequence(1);
                        aimDirection = 2;
                        if (player.rotation != 2) {
                            turnPlayer();
                        }
                        player.nextAction = 19;
                        player.parent = mount;
                        break control;
                    }
                    mount.slowDown();
                    break control;
                case 1:
                    if (mount.stepForward()) {
                        mount.nextAction = 2;
                        mount.setSequence(2);
                    }
                    break control;
                case 2:
                    break;
                case 4:
                    // After 100 breaking ticks the mount breaks and a rider is thrown into a jump.
                    if (mount.actionTicks > 100) {
                        mount.nextAction = 6;
                        if (player.parent != null && player.parent == mount) {
                            player.nextAction = 3;
                        }
                        break;
                    }
                    if (Draw.frameCount % 2 == 0) {
                        for (int i = 0; i < 1; i++) {
                            spawnEffect(8, mount.posX + Draw.randomRange(mount.boxes.left(1), mount.boxes.right(1)),
                                    mount.posY + Draw.randomRange(mount.boxes.top(1), mount.boxes.bottom(1)), 0, mount.depth + 1);
                        }
                    }
                    break;
                case 6:
                    {
                        mount.extraShorts[0] = 0;
                        int particles = lowDetail ? 1 : 3;
                        for (int i = 0; i < particles; i++) {
                            spawnEffect(8, mount.posX + Draw.randomRange(mount.boxes.left(1), mount.boxes.right(1)),
                                    mount.posY + Draw.randomRange(mount.boxes.top(1), mount.boxes.bottom(1)), 0, mount.depth + 1);
                        }
                        spawnDebris(5, mount.posX, mount.posY + mount.boxes.top(0));
                        if (player.parent != null && player.parent == mount) {
                            player.parent = null;
                        }
                        world.unlinkSprite(mount);
                        break control;
                    }
                default:
                    break control;
            }
            if (mount.velocityX != 0) {
                mount.slowDown();
            }
            // -1, 0 or +1 from the keys; ignored unless this mount carries the player.
            int direction = (GameConfig.isKeyDown(16402) ? -1 : 0) + (GameConfig.isKeyDown(32840) ? 1 : 0);
            if (player.parent == null || player.parent != mount) {
                direction = 0;
            }
            if (direction != 0) {
                // Above 25 health it uses sequences 2 and 3, otherwise 4 and 5, and turns the
                // rider to match.
                if (mount.extraShorts[0] > 25) {
                    if (mount.seqIndex != (direction < 0 ? 3 : 2)) {
                        mount.setSequence(direction < 0 ? 3 : 2);
                        turnPlayer();
                    }
                } else if (mount.seqIndex != (direction < 0 ? 5 : 4)) {
                    mount.setSequence(direction < 0 ? 5 : 4);
                    if (direction < 0 && aimDirection == 2 || direction > 0 && aimDirection == 6) {
                        turnPlayer();
                    }
                }
                aimDirection = direction < 0 ? (short) 6 : (short) 2;
            }
            if (GameConfig.isKeyDown(8448)) {
                // the player jumps off
                if (player.parent != null && player.parent == mount) {
                    player.nextAction = 3;
                    player.parent = null;
                    // Jumping off protects the player for five ticks and sets the mount breaking.
                    player.extraBytes[1] = 5;
                    mount.nextAction = 4;
                }
            } else {
                mount.velocityX = direction * 1024;
                if (player.parent != null && player.parent == mount) {
                    updatePlayer(player);
                    aimAtTargets(player);
                    firePattern(mount);
                }
            }
        }
        mount.actionTicks++;
    }

    /**
     * A serpent head of kind 4 with its tail. Entry to actions 1 and 9 builds tail segments (five
     * for variant 1 outside low detail, else two), each following the one before and the head's
     * parent set to the last, making a ring. Action 1 rests 20 ticks, stores its anchor and
     * strikes (5) at the player; a strike that arrives returns (2), clears the tail and re-forms
     * at the anchor (4). Actions 6 and 8 destroy it; 11 is a falling drop made by the boss.
     */
    private void updateSnake(Sprite snake) {
        if (snake.nextAction != -1) {
            snake.action = snake.nextAction;
            snake.nextAction = -1;
            snake.actionTicks = 0;
            switch (snake.action) {
                case 1:
                case 9:
                    {
                        snake.rotation = 90;
                        // Variant is spawn bits 2 to 4 (mask 0x1c).
                        int count = !lowDetail && (snake.spawnParam & 0x1c) >>> 2 == 1 ? 5 : 2;
                        for (int i = 0; i < count; i++) {
                            Sprite segment = snake.copy();
                            segment.setSequence(2);
                            segment.depth -= i + 1;
                            segment.spawnParam = (byte) (count - i - 1);
                            segment.extraShorts[1] = snake.posX;
                            segment.extraShorts[2] = snake.posY;
                            // each segment follows the one spawned before it
                            if (i == 0) {
                                segment.parent = snake;
                            } else {
                                segment.parent = world.layerSprites[5][world.layerSprites[5].length - 1];
                            }
                            setFlags(segment, 0);
                            segment.nextAction = 3;
                            world.relinkSprite(segment);
                        }
                        snake.parent = world.layerSprites[5][world.layerSprites[5].length - 1];
                        snake.params[2] = 3;
                        break;
                    }
                case 11:
                    snake.velocityY = 0;
                    // A drop faces straight down, 90 degrees (23040 = 90 * 256).
                    setFacing(snake, normalizeAngle(23040), snake.seqIndex, -1);
                    snake.params[2] = 3;
                    break;
                default:
                    break;
            }
        }
        switch (snake.action) {
            case 0:
                // Health 800 for variant 1, 200 otherwise.
                snake.extraShorts[0] = (short) ((snake.spawnParam & 0x1c) >>> 2 == 1 ? 800 : 200);
                snake.nextAction = 1;
                break;
            case 1:
                if (snake.actionTicks == 0) {
                    snake.setFrame(1, snake.frameIndex);
                }
                if (snake.actionTicks > 20) {
                    snake.velocityX = 0;
                    snake.velocityY = 0;
                    snake.extraShorts[3] = snake.posX;
                    snake.extraShorts[4] = snake.posY;
                    snake.setFrame(0, snake.frameIndex);
                    snake.nextAction = 5;
                }
                break;
            case 2:
                if (returnToAnchor(snake, false)) {
                    Sprite next;
                    // Follows the parent ring from the head and sends each segment to action 6
                    // until back at the head.
                    for (Sprite segment = snake; (next = segment.parent) != snake; segment = next) {
                        next.nextAction = 6;
                    }
                    snake.nextAction = 4;
                }
                break;
            case 3:
                // A segment eases towards the point spawnParam / (spawnParam + 1) of the way from
                // its anchor to its parent, divided by 2 - spawnParam / 10, so segments nearer the
                // head trail closer behind.
                snake.moveBy(FixedMath.div((snake.extraShorts[1] << 8) + (snake.parent.fixedX - (snake.extraShorts[1] << 8)) * snake.spawnParam / (snake.spawnParam + 1) - snake.fixedX, 512 - (snake.spawnParam << 8) / 10),
                        FixedMath.div((snake.extraShorts[2] << 8) + (snake.parent.fixedY - (snake.extraShorts[2] << 8)) * snake.spawnParam / (snake.spawnParam + 1) - snake.fixedY,
                        512 - (snake.spawnParam << 8) / 10));
                break;
            case 4:
                if (snake.actionTicks == 0) {
                    snake.setPixelPosition(snake.extraShorts[3], snake.extraShorts[4]);
                }
                if (snake.actionTicks > 20) {
                    snake.nextAction = 1;
                }
                break;
            case 5:
                {
                    boolean reached = false;
                    // Strikes at the player's chest, colliding with tiles; on arrival it heads
                    // back to its anchor and a carried shooter in children[0] is sent to action 7.
                    if (homeOnTarget(snake, player.posX, (short) (player.posY - (player.boxes.height(1) >> 1)), true)) {
                        snake.nextAction = 2;
                        snake.extraShorts[1] = snake.extraShorts[3];
                        snake.extraShorts[2] = snake.extraShorts[4];
                        snake.setFrame(1, snake.frameIndex);
                        reached = true;
                    }
                    if (snake.children != null && snake.children.length > 0) {
                        snake.children[0].setPixelPosition(snake.posX + snake.boxes.left(2), snake.posY + snake.boxes.top(2));
                        if (reached) {
                            snake.children[0].nextAction = 7;
                            snake.children = new Sprite[0];
                        }
                    }
                    setFacing(snake, normalizeAngle(snake.rotation << 8), snake.seqIndex, -1);
                    if (applyHit(snake, snake.params[2], 0, null, shotDamage[2])) {}
                    break;
                }
            case 6:
            case 8:
                if (snake.seqIndex != 2) {
                    spawnDebris(5, snake.posX, snake.posY);
                    Sprite next;
                    for (Sprite segment = snake; (next = segment.parent) != snake; segment = next) {
                        next.nextAction = 6;
                    }
                }
                snake.extraShorts[0] = 0;
                world.unlinkSprite(snake);
                // When the head that died is variant 1 and no other head (kind 4 not in tail
                // sequence 2) is left in layer 5, the stage clears through state 5.
                if (1 == (snake.spawnParam & 0x1c) >>> 2) {
                    boolean lastHead = true;
                    for (int i = world.layerSprites[5].length - 1; i >= 0; i--) {
                        Sprite other = world.layerSprites[5][i];
                        if (other.kind == 4 && other.seqIndex != 2 && 1 == (snake.spawnParam & 0x1c) >>> 2) {
                            lastHead = false;
                            break;
                        }
                    }
                    if (lastHead) {
                        nextState = 5;
                    }
                }
                break;
            case 9:
                if (homeOnTarget(snake, snake.extraShorts[1], snake.extraShorts[2], false)) {
                    snake.children[0].nextAction = 3;
                    snake.setPixelPosition(snake.extraShorts[1], snake.extraShorts[2]);
                    snake.nextAction = 5;
                    snake.setFrame(1, snake.frameIndex);
                }
                setFacing(snake, normalizeAngle(snake.rotation << 8), snake.seqIndex, -1);
                break;
            case 11:
                // The boss's drops wait extraBytes[0] * 3 ticks, so drop 0 falls at once and drop
                // 4 after 12 ticks, then fall in box-sized steps and end on a layer-4 hook or on
                // hitting their target layer.
                if (snake.actionTicks > snake.extraBytes[0] * 3) {
                    snake.velocityY += 448;
                    // split the move into steps no longer than the box
                    int steps = Math.max(Math.max(Math.abs(snake.velocityX) / snake.boxes.width(0), Math.abs(snake.velocityY) / snake.boxes.height(0)) + 256 - 1 >> 8,
                            1);
                    for (int i = 0; i < steps; i++) {
                        snake.moveBy(snake.velocityX / steps, snake.velocityY / steps);
                        if (-1 != findCollidingKind(snake, 0, 4, 21, 0)) {
                            spawnEffect(3, snake.posX, snake.posY, 0, snake.depth + 1);
                            world.unlinkSprite(snake);
                            break;
                        }
                        if (applyHit(snake, snake.params[2], 0, null, shotDamage[2])) {
                            world.unlinkSprite(snake);
                            break;
                        }
                    }
                }
                if (world.renderer.isOutside(snake)) {
                    world.unlinkSprite(snake);
                }
                break;
            default:
                break;
        }
        snake.actionTicks++;
    }

    /**
     * Steers a sprite on a timeline: tick 0 launches along the facing, ticks 1 to 3 halve the
     * speed, tick 4 captures the target point, ticks 4 to 27 turn up to 16 degrees per tick at low
     * speed, and from tick 28 it speeds up by 4 per tick along its rotation. Without tile checks
     * it moves in box-sized steps and stops once the target point is inside its box; with them it
     * moves through the tiles and any of touch bits 71 counts. Leaving the view also counts as
     * arrival.
     */
    private boolean homeOnTarget(Sprite sprite, short targetX, short targetY, boolean checkTiles) {
        boolean hit = false;
        if (sprite.actionTicks == 4) {
            sprite.extraShorts[1] = targetX;
            sprite.extraShorts[2] = targetY;
        }
        if (sprite.actionTicks >= 4 && sprite.actionTicks < 28) {
            turnTowards(sprite, sprite.extraShorts[1], sprite.extraShorts[2]);
        }
        if (sprite.actionTicks < 4) {
            if (sprite.actionTicks != 0) {
                sprite.velocityX >>= 1;
                sprite.velocityY >>= 1;
            } else {
                applyFacingVelocity(sprite, 16, 20);
            }
        } else if (sprite.actionTicks >= 28) {
            setVelocityFromAngle(sprite, 4 * (sprite.actionTicks - 28));
        } else {
            applyFacingVelocity(sprite, 1, 20);
        }
        if (!checkTiles) {
            int steps = Math.max(Math.max(Math.abs(sprite.velocityX) / sprite.boxes.width(0), Math.abs(sprite.velocityY) / sprite.boxes.height(0)) + 256 - 1 >> 8, 1);
            for (int i = 0; i < steps; i++) {
                sprite.moveBy(sprite.velocityX / steps, sprite.velocityY / steps);
                if (Draw.contains(sprite.extraShorts[1], sprite.extraShorts[2], sprite.posX + sprite.boxes.left(0), sprite.posY + sprite.boxes.top(0), sprite.boxes.width(0), sprite.boxes.height(0))) {
                    hit = true;
                    break;
                }
            }
        } else {
            if (Draw.testBits(world.moveSprite(sprite, collisionLayers, true), 71)) {
                hit = true;
            }
        }
        if (world.renderer != null && world.renderer.isOutside(sprite)) {
            hit = true;
        }
        return hit;
    }

    /**
     * Turns towards the anchor in extraShorts 1 and 2 for 16 ticks, then flies at speed 20 along
     * the rotation in box-sized steps until the anchor is inside its box.
     */
    private boolean returnToAnchor(Sprite sprite, boolean turn) {
        boolean arrived = false;
        if (sprite.actionTicks >= 16) {
            setVelocityFromAngle(sprite, 20);
            int steps = Math.max(Math.max(Math.abs(sprite.velocityX) / sprite.boxes.width(0), Math.abs(sprite.velocityY) / sprite.boxes.height(0)) + 256 - 1 >> 8, 1);
            for (int i = 0; i < steps; i++) {
                sprite.moveBy(sprite.velocityX / steps, sprite.velocityY / steps);
                if (Draw.contains(sprite.extraShorts[1], sprite.extraShorts[2], sprite.posX + sprite.boxes.left(0), sprite.posY + sprite.boxes.top(0), sprite.boxes.width(0), sprite.boxes.height(0))) {
                    arrived = true;
                    break;
                }
            }
        } else {
            turnTowards(sprite, sprite.extraShorts[1], sprite.extraShorts[2]);
        }
        if (turn) {
            setFacing(sprite, normalizeAngle(sprite.rotation << 8), sprite.seqIndex, -1);
        }
        return arrived;
    }

    /**
     * A sparkle whose spawnParam picks its behaviour. Mode 0 seeks a living enemy, or the nearest
     * on-screen target in the player's list, for 45 ticks, then turns into mode 1 at tick 13. Mode
     * 1 launches sideways at 4096 (16 pixels per tick), captures the player's position at tick 4,
     * steers until tick 13 and then speeds up in a straight line. Mode 2 speeds up sideways, mode
     * 3 homes on the select-map marker, and modes 6 and 7 burst and vanish. Afterwards it keeps
     * its previous position and hits along the move.
     */
    private void updateSparkle(Sprite sprite) {
        switch (sprite.spawnParam) {
            case 0: {
                boolean retarget;
                retarget = false;
                if (sprite.parent != null) {
                    if (sprite.parent.extraShorts[0] > 0) {
                        turnTowards(sprite, sprite.parent.posX,
                                (sprite.parent.posY - (sprite.parent.boxes.height(0) >> 1)));
                    } else {
                        sprite.parent = null;
                        retarget = true;
                    }
                } else {
                    retarget = true;
                }
                if (retarget) {
                    if (!(player.children.length == 0)) {
                        if ((world.renderer.isOutside(player.children[0]) == false)) {
                            sprite.parent = player.children[0];
                        }
                    }
                    setFacing(sprite, normalizeAngle(sprite.rotation << 8), 0, -1);
                }
                applyFacingVelocity(sprite, 16, 20);
                if (sprite.actionTicks > 45) {
                    sprite.spawnParam = 1;
                    sprite.actionTicks = 13;
                }
                break;
            }
            case 1:
                if (sprite.actionTicks == 4) {
                    sprite.extraShorts[1] = player.posX;
                    sprite.extraShorts[2] = (short) (player.posY - (player.boxes.height(1) >> 1));
                }
                if ((sprite.actionTicks >= 4) && (sprite.actionTicks < 13)) {
                    turnTowards(sprite, sprite.extraShorts[1], sprite.extraShorts[2]);
                }
                if (sprite.actionTicks < 4) {
                    if (sprite.actionTicks == 0) {
                        sprite.velocityX = ((sprite.parent.rotation == 2 ? 1 : -1) * 4096);
                    } else {
                        sprite.velocityX >>= 1;
                    }
                } else if (sprite.actionTicks >= 13) {
                    setVelocityFromAngle(sprite, (smallScreen ? 2 : 4) * (sprite.actionTicks - 13));
                } else {
                    applyFacingVelocity(sprite, 2, 20);
                }
                if (((lowDetail == false) && (Draw.frameCount % 1 == 0))) {
                    spawnEffect(7, (sprite.posX + sprite.boxes.left(1)), (sprite.posY + sprite.boxes.top(1)), 0,
                            sprite.depth + 1);
                }
                break;
            case 2:
                // Sideways speed grows by four pixels per tick per tick: tick 5 moves 20 pixels.
                sprite.velocityX = ((sprite.rotation == 2 ? 1 : -1) * ((sprite.actionTicks * 4) << 8));
                sprite.velocityY = 0;
                break;
            case 3: {
                if (Draw.frameCount % 1 == 0) {
                    spawnEffect(7, (sprite.posX + sprite.boxes.left(1)), (sprite.posY + sprite.boxes.top(1)), 0,
                            target.depth + 1);
                }
                homeOnTarget(sprite, sprite.extraShorts[1], sprite.extraShorts[2], false);
                // On touching the marker it bursts and gives the marker an action count of 4.
                if (Sprite.collides(sprite, 0, target, 0, false)) {
                    spawnEffect(8, sprite.posX, sprite.posY, 0, target.depth + 1);
                    spawnDebris(5, sprite.posX, sprite.posY);
                    target.actionTicks = 4;
                    world.unlinkSprite(sprite);
                }
                if (sprite.actionTicks > 50) {
                    world.unlinkSprite(sprite);
                }
                break;
            }
            case 6:
            case 7:
                spawnEffect(8, sprite.posX, sprite.posY, 0, sprite.depth + 1);
                world.unlinkSprite(sprite);
                return;
        }
        setFacing(sprite, normalizeAngle(sprite.rotation << 8), sprite.seqIndex, -1);
        // The position before the move is kept in extraShorts 3 and 4, so the hit test covers the
        // whole segment travelled this tick.
        sprite.extraShorts[3] = sprite.posX;
        sprite.extraShorts[4] = sprite.posY;
        sprite.moveByVelocity();
        if ((sprite.spawnParam != 3) && applyHit(sprite, sprite.params[2], 1, new int[] { sprite.posX, sprite.posY,
                sprite.extraShorts[3], sprite.extraShorts[4] }, shotDamage[2])) {
            sprite.parent = null;
            sprite.extraShorts[0] = 0;
            world.unlinkSprite(sprite);
        }
        if (((world.renderer != null) && world.renderer.isOutside(sprite))) {
            world.unlinkSprite(sprite);
        }
        sprite.actionTicks++;
    }

    /**
     * Turns the rotation by up to 16 degrees towards the target. The angle used is the direction
     * from target to sprite, minus the rotation, plus 90; it is 270 when the sprite points
     * straight at the target. Between 90 and 262 it turns by -16, above 302 or below 90 by +16,
     * and between 262 and 302 by the exact remainder, so 280 adds 10. A sprite on its target gets
     * rotation 90.
     */
    private void turnTowards(Sprite sprite, int targetX, int targetY) {
        int dx;
        int dy;
        dx = (sprite.posX - targetX);
        dy = (sprite.posY - targetY);
        short newRotation;
        if ((dx == 0) && (dy == 0)) {
            sprite.rotation = 90;
            return;
        }
        int angle;
        // Heading difference shifted by 90 degrees and wrapped into [0, 360) in 8.8 fixed point.
        angle = normalizeAngle(FixedMath.atan2(dy << 8, dx << 8) - (sprite.rotation << 8) + 90 * 256);
        if ((angle < 262 * 256) && (angle >= 90 * 256)) {
            newRotation = (short) (sprite.rotation - 16);
        } else if (((angle > 302 * 256) && (angle <= 359 * 256)) || ((angle >= 0) && (angle < 90 * 256))) {
            newRotation = (short) (sprite.rotation + 16);
        } else {
            newRotation = (short) (sprite.rotation + ((angle >> 8) - 270));
        }
        sprite.rotation = newRotation;
    }

    /**
     * A weapon or shield pickup of kind 28. Action 0 starts a floating item drifting left two
     * pixels per tick and bobbing 15 pixels with a 10-tick period around its spawn height. After
     * 150 ticks it blinks, after 200 it falls (through 6 to 3). Falling items use gravity 224 per
     * tick and are collected on touching the player or lost in tile 11. Action 4 is an item pulled
     * down by the up-shot until it reaches the player. Collection (7) runs on into case 8, which
     * removes it.
     */
    private void updateItem(Sprite sprite) {
        if (sprite.nextAction != -1) {
            sprite.action = sprite.nextAction;
            sprite.nextAction = -1;
            sprite.actionTicks = 0;
        }
        switch (sprite.action) {
            case 0: {
                sprite.extraShorts[2] = sprite.posY;
                sprite.velocityX = -2 * 256;
                sprite.extraShorts[0] = 1;
                sprite.setSequence(0);
                sprite.nextAction = 2;
                break;
            }
            case 2:
                sprite.fixedX += sprite.velocityX;
                sprite.setPosition(sprite.fixedX,
                        (sprite.extraShorts[2] << 8) + 15 * FixedMath.sin((360 * (sprite.actionTicks % 360) / 10) << 8));
                if (sprite.actionTicks > 200) {
                    sprite.nextAction = 6;
                    break;
                } else if (sprite.actionTicks > 150) {
                    sprite.visible = !sprite.visible;
                }
                break;
            case 3: {
                if (sprite.actionTicks == 0) {
                    // 7 << 2 is evaluated first, so the mask is 28 and the item type is spawn bits
                    // 2 to 4: spawnParam 0x0C gives 3.
                    sprite.setFrame(1, (sprite.spawnParam & 7 << 2) >>> 2);
                }
                if (sprite.actionTicks == 0) {
                    sprite.velocityX = 0;
                    sprite.velocityY = 0;
                } else {
                    sprite.velocityY += 4 * 56;
                    world.moveSprite(sprite, null, false);
                    if (TileMap.spritesCollide(sprite, 0, player, 0, false)) {
                        sprite.nextAction = 7;
                        GameConfig.playSound(1, 2, 100);
                    }
                }
                int column = (sprite.posX + sprite.boxes.left(0)) / world.gridWidth;
                int bottomRow = sprite.posY / world.gridHeight;
                // Scan the tile rows from the top of the box down to the sprite's row.
                for (int row = ((sprite.posY + sprite.boxes.top(0)) / world.gridHeight); row <= bottomRow; row++) {
                    if (Draw.contains(column, row, 0, 0, world.gridCountH, world.gridCountV)) {
                        switch (world.getCellTile(column, row)) {
                            case 11:
                                sprite.nextAction = 8;
                                spawnEffect(4, sprite.posX, ((row + 1) * world.gridHeight) - 15, 0,
                                        sprite.depth + 1);
                                break;
                        }
                    }
                }
                break;
            }
            case 4:
                if (((player.action == 6) || (player.action == 7)) || (player.action == 17)) {
                    sprite.nextAction = 3;
                } else {
                    sprite.moveByVelocity();
                    if (sprite.posY >= player.posY + player.boxes.top(2)) {
                        sprite.nextAction = 7;
                    }
                    break;
                }
                break;
            case 6:
                sprite.nextAction = 3;
                break;
            case 7: {
                int itemType;
                itemType = (sprite.spawnParam & 7 << 2) >>> 2;
                // Types 0 to 4 raise that weapon's level to at most 2 and select it; type 5 gives
                // a shield of spawnParam 0, which lasts 300 ticks, or restarts an existing one.
                if (itemType < weaponLevels.length) {
                    weaponLevels[itemType]++;
                    if (weaponLevels[itemType] > 2) {
                        weaponLevels[itemType] = 2;
                    }
                    currentWeapon = itemType;
                } else if (itemType == weaponLevels.length) {
                    if (shieldSprite == null) {
                        shieldSprite = world.spritesByType[26].copy();
                        shieldSprite.setPixelPosition(player.posX, player.posY);
                        world.relinkSprite(shieldSprite);
                        addFlags(player, 262144);
                    } else {
                        shieldSprite.actionTicks = 0;
                    }
                }
                weaponIcon.setFrame(0, ((weaponLevels[currentWeapon] - 1) * weaponLevels.length) + currentWeapon);
                hudRedrawFlags = Draw.setFlag(hudRedrawFlags, true, 32);
                world.removeCellEntry(sprite.spawnColumn, sprite.spawnRow);
            }
            case 8:
                world.unlinkSprite(sprite);
                break;
        }
        sprite.actionTicks++;
    }

    /**
     * A laser beam lasting one tick. On entry it takes its velocity from the facing, spans from
     * the parent's box 2 to that point plus one tick of velocity, and, when on screen, hits its
     * target layer along that segment for shotDamage[3]. It then goes to action 7, which removes
     * it on its next update.
     */
    private void updateLaser(Sprite sprite) {
        if (sprite.nextAction != -1) {
            sprite.action = sprite.nextAction;
            sprite.nextAction = -1;
            sprite.actionTicks = 0;
        }
        switch (sprite.action) {
            case 0:
                applyFacingVelocity(sprite, 330, 20);
                sprite.extraShorts[1] = (short) (sprite.parent.posX + sprite.parent.boxes.left(2));
                sprite.extraShorts[2] = (short) (sprite.parent.posY + sprite.parent.boxes.top(2));
                sprite.extraShorts[3] = (short) (sprite.parent.posX + sprite.parent.boxes.left(2) + (sprite.velocityX >> 8));
                sprite.extraShorts[4] = (short) (sprite.parent.posY + sprite.parent.boxes.top(2) + (sprite.velocityY >> 8));
                sprite.params[3] = sprite.parent.kind == 1 ? 0 : 1;
                sprite.params[4] = sprite.parent.kind == 1 ? weaponLevels[currentWeapon] : 2;
                if ((world.renderer.isOutside(sprite) == false)) {
                    applyHit(sprite, sprite.params[2], 1, new int[] { sprite.extraShorts[1], sprite.extraShorts[2], sprite.extraShorts[3],
                            sprite.extraShorts[4] }, shotDamage[3]);
                }
                sprite.nextAction = 7;
                return;
            case 6:
            case 7:
                world.unlinkSprite(sprite);
                break;
        }
    }

    /**
     * Wraps by a single turn, so the input must lie between -360 and 719.
     */
    private static int normalizeDegrees(int degrees) {
        if (degrees < 0) {
            return degrees + 360;
        }
        if (degrees >= 360) {
            return degrees - 360;
        } else {
            return degrees;
        }
    }

    /**
     * The same single wrap for 8.8 angles, where 360 degrees is 92160.
     */
    private static int normalizeAngle(int angle) {
        if (angle < 0) {
            return angle + 360 * 256;
        }
        if (angle >= 360 * 256) {
            return angle - 360 * 256;
        } else {
            return angle;
        }
    }

    /**
     * Stores the angle as whole degrees in rotation and picks a frame and transform: 32 steps per
     * turn, four per 45-degree sector, counted backwards in odd sectors. 10 degrees gives frame 0,
     * 60 gives 5 % 4 = 1 mirrored to 3. Each 45-degree sector has its own transform, with a second
     * set when reverse is 0 or more.
     */
    private static void setFacing(Sprite sprite, int angle, int sequence, int reverse) {
        int degrees;
        int frame;
        degrees = FixedMath.wrap(angle) >> 8;
        sprite.rotation = (short) degrees;
        frame = degrees * 32 / 360 % 4;
        // Mirror the frame step within every other 45-degree sector.
        frame = ((degrees / 45) & 1) == 0 ? frame : 4 - frame;
        int transform = 0;
        if (degrees < 45) {
            if (reverse < 0) {
                transform = 0;
            } else {
                transform = 3;
            }
            sprite.setFrameAndTransform(sequence, frame, transform);
        } else if (degrees < 90) {
            if (reverse < 0) {
                transform = 4;
            } else {
                transform = 7;
            }
            sprite.setFrameAndTransform(sequence, frame, transform);
        } else if (degrees < 135) {
            if (reverse < 0) {
                transform = 5;
            } else {
                transform = 6;
            }
            sprite.setFrameAndTransform(sequence, frame, transform);
        } else if (degrees < 180) {
            if (reverse < 0) {
                transform = 2;
            } else {
                transform = 1;
            }
            sprite.setFrameAndTransform(sequence, frame, transform);
        } else if (degrees < 225) {
            if (reverse < 0) {
                transform = 3;
            } else {
                transform = 0;
            }
            sprite.setFrameAndTransform(sequence, frame, transform);
        } else if (degrees < 270) {
            if (reverse < 0) {
                transform = 7;
            } else {
                transform = 4;
            }
            sprite.setFrameAndTransform(sequence, frame, transform);
        } else if (degrees < 315) {
            if (reverse < 0) {
                transform = 6;
            } else {
                transform = 5;
            }
            sprite.setFrameAndTransform(sequence, frame, transform);
        } else if (degrees < 360) {
            if (reverse < 0) {
                transform = 1;
            } else {
                transform = 2;
            }
            sprite.setFrameAndTransform(sequence, frame, transform);
        }
    }

    /**
     * params[0] is the flag word every handler reads through hasFlag; setFlags replaces it whole.
     */
    private static void setFlags(Sprite sprite, int flags) {
        sprite.params[0] = flags;
    }

    private static void addFlags(Sprite sprite, int flags) {
        sprite.params[0] |= flags;
    }

    private static void clearFlags(Sprite sprite, int flags) {
        sprite.params[0] &= ~flags;
    }

    private static boolean hasFlag(Sprite sprite, int flags) {
        return Draw.testBits(sprite.params[0], flags);
    }

    /**
     * Positive when the player faces rotation 2, negative otherwise.
     */
    private final int directionOffset(int value) {
        return signedByDirection(player, value);
    }

    private static int signedByDirection(Sprite sprite, int value) {
        if (sprite.rotation == 2) {
            return value;
        } else {
            return -value;
        }
    }

    /**
     * Same sign rule as signedByDirection: rotation 2 moves right, any other rotation left.
     */
    private static void setSignedSpeed(Sprite sprite, int speed) {
        sprite.velocityX = sprite.rotation != 2 ? -speed : speed;
    }

    /**
     * Effects are type-32 copies in layer 9; depth is only replaced when above 0, and callers pass
     * -1 to keep the prototype's.
     */
    private final void spawnEffect(int sequence, int x, int y, int transform, int depth) {
        Sprite sprite;
        sprite = world.spritesByType[32].copy();
        sprite.setSequence(sequence);
        sprite.setPixelPosition(x, y);
        sprite.rotate(transform);
        if (depth > 0) {
            sprite.depth = (byte) depth;
        }
        world.addSprite(9, sprite);
    }

    private final void spawnEffectAt(int sequence, Sprite sprite, int box, int transform, int depth) {
        // A negative box places the effect on the sprite's origin; otherwise on that box's corner.
        if (box < 0) {
            spawnEffect(sequence, sprite.posX, sprite.posY, transform, depth);
        } else {
            spawnEffect(sequence, sprite.posX + sprite.boxes.left(box), sprite.posY + sprite.boxes.top(box), transform, depth);
        }
    }

    private final void spawnEffectOn(int sequence, Sprite sprite, int box, int transform) {
        spawnEffectAt(sequence, sprite, box, transform, -1);
    }

    /**
     * Spreads count pieces evenly over half a turn from -180 degrees: five pieces go at -180,
     * -135, -90, -45 and 0, one piece at -180. Each picks sequence 0 to 2, which updateAll makes
     * fall and removes after 20 ticks, at a random 12 to 18 speed. Nothing in low detail.
     */
    private final void spawnDebris(int count, int x, int y) {
        if (lowDetail == false) {
            int angleStep = count != 1 ? 180 / (count - 1) : 0;
            for (int i = 0; i < count; i++) {
                Sprite sprite;
                sprite = world.spritesByType[32].copy();
                sprite.setPixelPosition(x, y);
                sprite.rotation = (short) ((i * angleStep) - 180);
                sprite.setSequence(Draw.randomRange(0, 2));
                applyFacingVelocity(sprite, Draw.randomRange(12, 18), 20);
                world.addSprite(9, sprite);
            }

        }
    }

    private final void dropToGround(Sprite sprite) {
        // Moves the sprite down by up to one tile, stopping at layer-0 collisions.
        world.moveSpriteOffset(sprite, new int[] { 0 }, true, 0, world.gridHeight << 8);
    }

    /**
     * Tests the sprite against every sprite of a layer and applies damage; returns true when
     * anything was hit. Modes 0 and 2 test box overlap (box 1 for a mount, box 1 of the player in
     * layer 3); mode 1 tests a segment. Victims need health (except items), a box with bit 0x10000
     * and no protection count (the boss ignores it). The player must be alive, visible and without
     * the shield flag 0x40000 (262144, set by updateShield). Hit effects go at the overlap centre
     * or on the victim's column.
     */
    private boolean applyHit(Sprite sprite, int layer, int mode, int segment[], int damage) {
        boolean hit = false;
        int targetBox = 0;
        int ownBox = 0;
        if (sprite.kind == 23) {
            ownBox = 1;
        }
        if (layer == 3) {
            targetBox = 1;
        }
        byte hits[] = new byte[0];
        int hitPoint[] = new int[2];
        switch (mode) {
            case 0:
            case 2:
                hits = world.findCollidingSprites(sprite, ownBox, world.layerSprites[layer], targetBox, -1, false, false);
                break;

            case 1:
                for (int index = world.layerSprites[layer].length - 1; index >= 0; index--) {
                    Sprite candidate = world.layerSprites[layer][index];
                    if (Collision.intersects((candidate.posX + candidate.boxes.left(targetBox)),
                            (candidate.posY + candidate.boxes.top(targetBox)), candidate.boxes.width(targetBox),
                            candidate.boxes.height(targetBox), segment[0], segment[1], segment[2], segment[3])) {
                        hits = Draw.resize(hits, 0, 1);
                        hits[0] = (byte) index;
                    }
                }

                break;
        }
        if (hits.length > 0) {
            for (int index = hits.length - 1; index >= 0; index--) {
                Sprite victim = world.layerSprites[layer][hits[index]];
                if (((victim.layer != 5) || (victim.kind == 28) || (victim.extraShorts[0] > 0))
                        && ((victim.kind != 28) || (mode == 2) || (victim.extraShorts[0] > 0))
                        && ((victim.layer != 3) || (health > 0))
                        && ((victim.layer != 3) || (health <= 0) || (victim.visible && !hasFlag(victim,
                                0x40000)))
                        && ((victim.extraBytes[1] <= 0) || (victim.kind == 3))
                        && ((victim.visible) || (victim.kind != 3))
                        && Draw.testBits(victim.boxes.attributes[targetBox], 0x10000)) {
                    hit = true;
                    switch (mode) {
                        case 0:
                        case 2:
                            hitPoint = overlapCenter(sprite, ownBox, victim, targetBox);
                            break;

                        case 1:
                            hitPoint[0] = victim.posX;
                            hitPoint[1] = victim.posY + victim.boxes.top(targetBox)
                                    + Draw.randomRange(0, victim.boxes.height(targetBox));
                            break;
                    }
                    int effect = 3;
                    if (sprite.kind == 18) {
                        effect = 8;
                    }
                    spawnEffect(effect, hitPoint[0], hitPoint[1], 0, sprite.depth + 1);
                    // A shield touching kinds 14, 4 or 3 ends at once without dealing damage.
                    if ((sprite.kind == 26)
                            && ((victim.kind == 14) || (victim.kind == 4) || (victim.kind == 3))) {
                        sprite.nextAction = 6;
                        hit = true;
                        return hit;
                    }
                    switch (layer) {
                        case 3:
                            // Damage under 10 is a light knock-back with 15 protected ticks and
                            // state 2; 10 or more a heavy one with 30. The first hook in layer 4
                            // is set to action 4; its own command to the player does not override
                            // a knock-back.
                            if (damage < 10) {
                                victim.extraBytes[1] = 15;
                                victim.nextAction = 6;
                                applyStateTable(2);
                            } else {
                                victim.extraBytes[1] = 30;
                                victim.nextAction = 17;
                            }
                            for (int otherIndex = world.layerSprites[4].length - 1; otherIndex >= 0; otherIndex--) {
                                Sprite other = world.layerSprites[4][otherIndex];
                                if (other.kind == 21) {
                                    other.action = 4;
                                    break;
                                }
                            }

                            takeDamage(victim, damage);
                            break;

                        case 4:
                            victim.extraShorts[0] -= damage;
                            if (victim.extraShorts[0] <= 0) {
                                victim.nextAction = 6;
                            }
                            break;

                        case 5:
                        case 6:
                            // Enemies lose damage from extraShorts[0]: a kind-11 enemy with 40
                            // health dies to five shots of 8. At 0 a sparkle bursts, a boss or a
                            // variant-1 kind 14 clears the stage, and other enemies die, with the
                            // listed kinds losing their cell entry so they do not spawn again.
                            victim.extraShorts[0] -= damage;
                            if (victim.extraShorts[0] <= 0) {
                                if (victim.kind == 18) {
                                    victim.spawnParam = 6;
                                } else if (((victim.kind == 14) && ((((victim.spawnParam & 0x1c) >>> 2) == 1)))
                                        || (victim.kind == 3)) {
                                    if ((player.nextAction != 6) && (player.nextAction != 7) && (player.nextAction != 17)) {
                                        player.nextAction = 1;
                                    }
                                    nextState = 5;
                                } else {
                                    victim.nextAction = 6;
                                    if ((victim.kind == 6) || (victim.kind == 7) || (victim.kind == 11)
                                            || (victim.kind == 16) || (victim.kind == 9) || (victim.kind == 8)
                                            || (victim.kind == 13) || (victim.kind == 12) || (victim.kind == 14)
                                            || (victim.kind == 4)) {
                                        world.removeCellEntry(victim.spawnColumn, victim.spawnRow);
                                    }
                                }
                                // The score is row 0, index 3 of the victim's script, 1 for most
                                // kinds and 100 for the one-row kinds, capped at 9999.
                                score += scriptTable[victim.kind][0][3];
                                if (score > 9999) {
                                    score = 9999;
                                }
                                hudRedrawFlags = Draw.setFlag(hudRedrawFlags, true, 16);
                            }
                            // An up-shot (mode 2) hitting an item pulls it down towards the
                            // player.
                            if ((mode == 2) && (victim.kind == 28)) {
                                victim.setPixelPosition(sprite.posX, sprite.posY);
                                victim.nextAction = 4;
                                victim.velocityX = 0;
                                victim.velocityY = Math.abs(sprite.velocityY);
                            }
                            break;
                    }
                }
            }

        }
        return hit;
    }

    /**
     * Layer-8 sprites blink for actionTicks ticks, one visibility toggle per tick, and are then
     * removed.
     */
    private void updateBlinking(Sprite sprite) {
        if (sprite.actionTicks > 0) {
            sprite.visible = !sprite.visible;
            sprite.actionTicks--;
        } else {
            world.unlinkSprite(sprite);
        }
    }

    /**
     * Runs layers 9 down to 0, each from its last sprite, dispatching by kind. Hidden layer-5
     * sprites are skipped except the boss, so the boss intro's hidden enemies stay still until
     * shown. The player only runs when withPlayer is true.
     */
    private final void updateAll(boolean withPlayer) {
        int layer = 9;
        do {
            if (layer < 0) {
                break;
            }
            Sprite sprites[] = world.layerSprites[layer];
            int index = sprites.length - 1;
            do {
                if (index < 0) {
                    break;
                }
                Sprite sprite = sprites[index];
                if (layer == 8) {
                    updateBlinking(sprite);
                } else if ((layer != 5) || (sprite.visible) || (sprite.kind == 3)) {
                    switch (sprite.kind) {
                        case 0:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 19:
                        case 20:
                        case 22:
                        case 25:
                        case 34:
                            executeScript(sprite);
                            break;

                        case 1:
                            if (withPlayer) {
                                updatePlayer(sprite);
                            }
                            break;

                        case 2:
                            attachTo(sprite, true);
                            break;

                        case 3:
                            updateBoss(sprite);
                            break;

                        case 4:
                            updateSnake(sprite);
                            break;

                        case 10:
                            updateLaser(sprite);
                            break;

                        case 18:
                            updateSparkle(sprite);
                            break;

                        case 21:
                            updateUpShot(sprite);
                            break;

                        case 23:
                            updateMount(sprite);
                            break;

                        case 24:
                            updateShooter(sprite);
                            break;

                        case 26:
                            updateShield(sprite, true);
                            break;

                        case 27:
                            updateMarker(sprite);
                            break;

                        case 28:
                            updateItem(sprite);
                            break;

                        case 29:
                            updatePlatform(sprite);
                            break;

                        case 30:
                            updateExit(sprite);
                            break;

                        case 33:
                            shakePanel(sprite);
                            break;

                        case 32:
                            // Debris (sequences 0 to 2) falls under gravity and is removed off
                            // screen or after 20 ticks; other effects go when their animation
                            // ends.
                            switch (sprite.seqIndex) {
                                case 0:
                                case 1:
                                case 2:
                                    sprite.advance();
                                    sprite.velocityY += 448;
                                    sprite.moveByVelocity();
                                    if ((world.renderer != null) && world.renderer.isOutside(sprite)
                                            || sprite.actionTicks > 20) {
                                        world.unlinkSprite(sprite);
                                    }
                                    break;

                                default:
                                    if (sprite.stepForward()) {
                                        world.unlinkSprite(sprite);
                                    }
                                    break;
                            }
                            sprite.actionTicks++;
                            break;
                    }
                }
                index--;
            } while (true);
            layer--;
        } while (true);
    }

    /**
     * The boss (kind 3). Action 0 sets 2000 health; 1 walks at 512 (two pixels per tick), turning
     * at walls and every three columns, and attacks every 40 ticks. Each time health falls to 90%
     * of the last mark it looks for a node to enter (3); from a node it blinks (5) and attacks
     * from hiding (4), switching nodes after enough hidden ticks, and emerges (6) when none is
     * left. Attacks cycle through bossAttacks rows.
     */
    private final void updateBoss(Sprite sprite) {
        if (sprite.nextAction != -1) {
            sprite.action = sprite.nextAction;
            sprite.nextAction = -1;
            sprite.actionTicks = 0;
            switch (sprite.action) {
                case 0:
                    sprite.extraShorts[0] = 2000;
                    sprite.extraShorts[3] = sprite.extraShorts[0];
                    this.turnAroundIfPast(sprite);
                    sprite.extraShorts[1] = sprite.posX;
                    sprite.extraShorts[2] = sprite.posY;
                    break;
                case 1:
                    sprite.setSequence(0);
                    sprite.velocityX = (sprite.extraBytes[0] < 0 ? -1 : 1) << 9;
                    // 90% marks: from 2000 the first is 1800, after which the mark becomes the
                    // current health, so the next is 90% of that.
                    if (sprite.extraShorts[0] <= sprite.extraShorts[3] * 9 / 10) {
                        sprite.extraBytes[2] = 1;
                        sprite.extraShorts[3] = sprite.extraShorts[0];
                    }
                    break;
                case 2:
                    sprite.extraBytes[0] = (byte)(sprite.velocityX > 0 ? 1 : -1);
                    sprite.velocityX = 0;
                    ++sprite.extraBytes[1];
                    if (sprite.extraBytes[1] >= this.bossAttacks.length) {
                        sprite.extraBytes[1] = 0;
                    }

                    sprite.setSequence(this.bossAttacks[sprite.extraBytes[1]][0]);
                    break;
                case 3:
                    sprite.velocityX = 0;
                    sprite.setSequence(2);
                    break;
                case 4:
                    ++sprite.extraBytes[1];
                    if (sprite.extraBytes[1] >= this.bossAttacks.length) {
                        sprite.extraBytes[1] = 0;
                    }

                    sprite.visible = false;
                    sprite.setPixelPosition(sprite.parent.posX, sprite.parent.posY);
                    sprite.setSequence(6);
                    break;
                case 5:
                    sprite.visible = false;
                    sprite.setPixelPosition(sprite.parent.posX, sprite.parent.posY);
                    sprite.setSequence(6);
                    break;
                case 6:
                    sprite.visible = true;
                    sprite.setFrame(2, sprite.sequences[2].length - 1);
            }
        }

        switch (sprite.action) {
            case 0:
                sprite.nextAction = 1;
                break;
            case 1:
                if (sprite.velocityX < 0) {
                    sprite.advance();
                } else if (sprite.velocityX > 0) {
                    sprite.retreat();
                }

                sprite.moveByVelocity();
                // On touching a solid cell the boss is put back a tile from the map's right edge
                // and reverses.
                if (this.world.hasCellHit(sprite, 0, 1, false)) {
                    sprite.setPixelPosition(this.world.mapPixelWidth - this.world.gridWidth - sprite.boxes.right(0), sprite.posY);
                    sprite.extraShorts[1] = sprite.posX;
                    sprite.extraShorts[2] = sprite.posY;
                    sprite.velocityX = -sprite.velocityX;
                }

                if (Math.abs((sprite.posX - sprite.extraShorts[1]) / this.world.gridWidth) >= 3) {
                    sprite.extraShorts[1] = sprite.posX;
                    sprite.extraShorts[2] = sprite.posY;
                    sprite.velocityX = -sprite.velocityX;
                }

                if (sprite.actionTicks > 0 && sprite.actionTicks % 40 == 0) {
                    sprite.nextAction = 2;
                }

                if (sprite.extraBytes[2] == 1) {
                    Sprite other;
                    for (int i = this.world.layerSprites[0].length - 1; i >= 0; --i) {
                        if ((other = this.world.layerSprites[0][i]).kind == 27 && 3 == (other.spawnParam & 224) >>> 5 && other.extraShorts[0] > 0 && Sprite.collides(sprite, 5, other, 1, false)) {
                            other.action = 4;
                            sprite.nextAction = 3;
                            other.parent = sprite;
                            sprite.parent = other;
                            break;
                        }
                    }
                }
                break;
            case 4:
                // Action 4 adds to the hidden tick count and then runs the attack code of action
                // 2.
                ++sprite.extraShorts[4];
            case 2:
                sprite.advance();
                // Column 4 picks the attack: 4 rains five drops across the view's top from the
                // side nearer the player, 17 throws sparks from the box in column 3, any other
                // value fires through fireFromSprite. Attacks end after column 2's tick count: to
                // walking from action 2, to blinking from action 4.
                if (this.bossAttacks[sprite.extraBytes[1]][4] == 4) {
                    Sprite drop;
                    if (sprite.actionTicks == this.bossAttacks[sprite.extraBytes[1]][1]) {
                        for (int i = 0; i < 5; ++i) {
                            (drop = this.world.spritesByType[4].copy()).setPixelPosition(this.world.renderer.viewX + (this.player.posX < this.world.renderer.viewX + (this.world.renderer.viewWidth >> 1) ? 10 + i * (drop.getWidth() + 10) : this.world.renderer.viewWidth - (10 + i * (drop.getWidth() + 10))), this.world.renderer.viewY + 5);
                            drop.nextAction = 11;
                            drop.extraBytes[0] = (byte)i;
                            this.world.relinkSprite(drop);
                        }
                    } else if (sprite.actionTicks >= this.bossAttacks[sprite.extraBytes[1]][2]) {
                        sprite.nextAction = sprite.action == 2 ? (byte)1 : (byte)5;
                    }
                } else if (this.bossAttacks[sprite.extraBytes[1]][4] == 17) {
                    if (sprite.actionTicks == this.bossAttacks[sprite.extraBytes[1]][1]) {
                        this.spawnSparks(sprite, this.bossAttacks[sprite.extraBytes[1]][3]);
                    } else if (sprite.actionTicks >= this.bossAttacks[sprite.extraBytes[1]][2]) {
                        sprite.nextAction = sprite.action == 2 ? (byte)1 : (byte)5;
                    }
                } else {
                    this.fireFromSprite(sprite, this.bossAttacks[sprite.extraBytes[1]][1], this.bossAttacks[sprite.extraBytes[1]][2], this.bossAttacks[sprite.extraBytes[1]][3], this.bossAttacks[sprite.extraBytes[1]][4], this.bossAttacks[sprite.extraBytes[1]][5], sprite.action == 2 ? 1 : 5);
                }
                break;
            case 3:
                if (sprite.stepForward()) {
                    sprite.nextAction = 5;
                }
                break;
            case 5:
                ++sprite.extraShorts[4];
                // In a node the boss shows at tick 15, hides at 30 and attacks at 45; once hidden
                // ticks exceed 100 it tries another node.
                if (sprite.actionTicks == 15) {
                    sprite.visible = true;
                } else if (sprite.actionTicks == 30) {
                    sprite.visible = false;
                    if (sprite.extraShorts[4] > 100) {
                        sprite.extraShorts[4] = 0;
                        if (this.switchNode(sprite)) {
                            ;
                        }
                    }
                } else if (sprite.actionTicks == 45) {
                    sprite.nextAction = 4;
                }
                break;
            case 6:
                if (sprite.stepBack()) {
                    sprite.nextAction = 1;
                    sprite.extraShorts[1] = sprite.posX;
                    sprite.extraShorts[2] = sprite.posY;
                }
        }

        // Every 30 ticks the boss turns to face the player.
        if (sprite.actionTicks % 30 == 0) {
            this.turnAroundIfPast(sprite);
        }

        ++sprite.actionTicks;
    }

    /**
     * Picks another live node (kind 27, mode 3). The first candidate, from the end of layer 0,
     * whose low five bits exceed the boss's own is taken at once; otherwise the candidate with the
     * lowest low bits, when lower than the current node's. The old node returns to action 1 and is
     * unlinked, the new node and boss link to each other, and the boss blinks (5). Returns false
     * when no node qualifies.
     */
    private boolean switchNode(Sprite sprite) {
        Sprite higher = null;
        Sprite lowest = sprite.parent;

        Sprite candidate;
        for (int i = this.world.layerSprites[0].length - 1; i >= 0; --i) {
            if ((candidate = this.world.layerSprites[0][i]).kind == 27
                    && candidate != sprite.parent
                    && 3 == (candidate.spawnParam & 224) >>> 5
                    && candidate.extraShorts[0] > 0) {
                if ((candidate.spawnParam & 31) > (sprite.spawnParam & 31)) {
                    higher = candidate;
                    break;
                }

                if ((candidate.spawnParam & 31) < (lowest.spawnParam & 31)) {
                    lowest = candidate;
                }
            }
        }

        if (higher != null) {
            sprite.nextAction = 5;
            sprite.parent.action = 1;
            sprite.parent.parent = null;
            sprite.parent = higher;
            higher.parent = sprite;
            higher.action = 4;
            return true;
        } else if (lowest != sprite.parent) {
            sprite.nextAction = 5;
            sprite.parent.action = 1;
            sprite.parent.parent = null;
            sprite.parent = lowest;
            lowest.parent = sprite;
            lowest.action = 4;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns the sprite when the player is behind it.
     */
    private void turnAroundIfPast(Sprite sprite) {
        if (sprite.rotation == 2 ? sprite.posX > this.player.posX : sprite.posX < this.player.posX) {
            sprite.rotate(2);
        }
    }

    /**
     * The player's hook (kind 21). Its first tick checks the tile at its top: tile 10 grabs, tile
     * 1 bounces, anything else flies; outside the map it bounces near the view top. Flying moves
     * up in box-sized steps along the player's box-2 column; an enemy hit (damage 24, twice
     * shotDamage[2]) refunds the shot and bounces, as do leaving the map, tile 1 and nearing the
     * view top, while tile 10 grabs. A grab pulls the player up with action 15. A bounce returns
     * to the player, and on arrival (4) the player gets extraBytes[2]'s action unless knocked back
     * or dying.
     */
    private final void updateUpShot(Sprite sprite) {
        int column;
        int row;
        int tile;
        switch (sprite.action) {
            case 0:
                if (!this.world.isOutsideMap(sprite)) {
                    column = sprite.posX / this.world.gridWidth;
                    row = (sprite.posY + sprite.boxes.top(0)) / this.world.gridHeight;
                    if ((tile = this.world.getCellTile(column, row)) == 10) {
                        sprite.setPixelPosition(sprite.posX, (row + 1) * this.world.gridHeight - 12);
                        sprite.action = 3;
                        sprite.frameIndex = 1;
                        this.player.parent = sprite;
                        this.player.nextAction = 15;
                        this.upShotsLeft = 1;
                    } else if (tile == 1) {
                        sprite.velocityY = -sprite.velocityY;
                        sprite.action = 2;
                        this.spawnEffect(3, sprite.posX, sprite.posY, 0, sprite.depth + 1);
                    } else {
                        sprite.action = 1;
                    }
                } else if (sprite.posY - this.world.renderer.viewY + this.world.renderer.offsetY <= 12) {
                    sprite.velocityY = -sprite.velocityY;
                    sprite.action = 2;
                } else {
                    sprite.action = 1;
                }
                break;
            case 1:
                boolean bounced = false;
                boolean grabbed = false;
                // split the move into as many steps as the sprite's height fits into it (at least one)
                int steps = Math.abs(sprite.velocityY) / (sprite.boxes.height(0) << 8);
                steps = Math.max(steps, 1);
                int stepY = sprite.velocityY / steps;

                for (int step = steps - 1; step >= 0; --step) {
                    sprite.moveBy(0, stepY);
                    sprite.setPixelPosition(this.player.posX + this.player.boxes.left(2), sprite.posY);
                    column = sprite.posX / this.world.gridWidth;
                    row = (sprite.posY + sprite.boxes.top(0)) / this.world.gridHeight;
                    if (this.applyHit(sprite, 5, 2, null, this.shotDamage[2] << 1)) {
                        bounced = true;
                        this.upShotsLeft = 1;
                        break;
                    }

                    if (this.world.isOutsideMap(sprite)) {
                        bounced = true;
                        break;
                    }

                    if ((tile = this.world.getCellTile(column, row)) == 10) {
                        // Hangs 12 pixels above the bottom of the grabbed row.
                        sprite.setPixelPosition(sprite.posX, (row + 1) * this.world.gridHeight - 12);
                        grabbed = true;
                        break;
                    }

                    if (tile == 1) {
                        bounced = true;
                        this.spawnEffect(3, sprite.posX, sprite.posY, 0, sprite.depth + 1);
                        break;
                    }

                    if (sprite.posY - this.world.renderer.viewY <= (smallScreen ? 9 : 12)) {
                        bounced = true;
                        break;
                    }
                }

                if (grabbed) {
                    sprite.action = 3;
                    sprite.frameIndex = 1;
                    this.player.parent = sprite;
                    this.player.nextAction = 15;
                    this.upShotsLeft = 1;
                } else if (bounced) {
                    sprite.velocityY = -sprite.velocityY;
                    sprite.action = 2;
                }
                break;
            case 2:
                sprite.moveByVelocity();
                sprite.setPixelPosition(this.player.posX + this.player.boxes.left(2), sprite.posY);
                if (sprite.posY >= this.player.posY + this.player.boxes.top(2)) {
                    sprite.action = 4;
                    sprite.visible = false;
                    // 4 makes the player fall once the hook is back.
                    sprite.extraBytes[2] = 4;
                }
                break;
            case 3:
            default:
                break;
            case 4:
                if (this.player.nextAction != 6 && this.player.nextAction != 7 && this.player.nextAction != 17) {
                    this.player.nextAction = sprite.extraBytes[2];
                }

                this.world.removeSpriteFrom(4, sprite);
        }

        // Stores the hook and the player's box-2 point as the two ends of the rope while the hook
        // exists.
        if (sprite.action != 4) {
            sprite.extraShorts[1] = sprite.posX;
            sprite.extraShorts[2] = sprite.posY;
            sprite.extraShorts[3] = (short)(this.player.posX + this.player.boxes.left(2));
            sprite.extraShorts[4] = (short)(this.player.posY + this.player.boxes.top(2));
        }

        ++sprite.actionTicks;
    }

    /**
     * Markers of kind 27 act by spawn mode (bits 5 to 7). Mode 0 opens talk number spawnParam on
     * touch and removes itself for good. Mode 1 turns by its low bits and blinks. Mode 2 slides a
     * quarter tile per tick in bursts, breaks tile-12 cells, and is removed past its range in
     * columns. Mode 3 is a boss node. Mode 4 with low bits 0 starts the boss intro on touch.
     */
    private final void updateMarker(Sprite sprite) {
        switch ((sprite.spawnParam & 224) >>> 5) {
            case 0:
                if (TileMap.spritesCollide(sprite, 0, this.player, 0, false)) {
                    this.pendingTalk = sprite.spawnParam;
                    this.world.unlinkSprite(sprite);
                    this.world.removeCellEntry(sprite.spawnColumn, sprite.spawnRow);
                    this.nextMode = 4;
                }
                return;
            case 1:
                if (sprite.actionTicks == 0) {
                    sprite.nextAction = 99;
                    int direction;
                    if ((direction = (sprite.spawnParam & 31)) == 1) {
                        sprite.rotate(5);
                    } else if (direction == 2) {
                        sprite.rotate(1);
                    } else if (direction == 3) {
                        sprite.rotate(6);
                    }
                }

                if (sprite.actionTicks % 2 == 0) {
                    sprite.visible = !sprite.visible;
                }
                break;
            case 2:
                if (sprite.nextAction != -1) {
                    sprite.action = sprite.nextAction;
                    sprite.nextAction = -1;
                    sprite.actionTicks = 0;
                }

                switch (sprite.action) {
                    case 0:
                        if (TileMap.spritesCollide(sprite, 0, this.player, 0, false)) {
                            // A quarter tile per tick: with 16-pixel tiles, 4 pixels per tick in
                            // the facing direction.
                            sprite.velocityX = ((this.world.gridWidth >> 2) << 8) * (sprite.rotation == 2 ? 1 : -1);
                            sprite.nextAction = 4;
                        }
                        break;
                    case 1:
                    case 3:
                    default:
                        break;
                    case 2:
                        sprite.moveByVelocity();
                        int column = sprite.posX / this.world.gridWidth;
                        int row = sprite.posY / this.world.gridHeight;
                        if (Draw.contains(column, row, 0, 0, this.world.gridCountH, this.world.gridCountV) && this.world.getCellTile(column, row) == 12) {
                            for (int i = 0; i < 3; ++i) {
                                int x = sprite.posX + sprite.boxes.left(i + 1);
                                int y = sprite.posY + sprite.boxes.top(i + 1);
                                this.spawnEffect(8, x, y, 0, sprite.depth + 1);
                                this.spawnDebris(Draw.randomRange(1, 3), x, y);
                            }

                            // A broken cell shakes the view and clears the cell.
                            this.world.renderer.shake(-2, 3, 2);
                            this.world.placeCellSprite(column, row, -1, 0);
                        }

                        if (Math.abs(sprite.posX / this.world.gridWidth - sprite.spawnColumn) > (sprite.spawnParam & 31)) {
                            this.world.unlinkSprite(sprite);
                            this.world.removeCellEntry(sprite.spawnColumn, sprite.spawnRow);
                        } else if (sprite.actionTicks > 10) {
                            sprite.nextAction = 4;
                        }
                        break;
                    case 4:
                        if (sprite.actionTicks > 8) {
                            sprite.nextAction = 2;
                        }
                }
                break;
            case 3:
                switch (sprite.action) {
                    case 0:
                        sprite.depth = 0;
                        sprite.setSequence(1);
                        sprite.extraShorts[0] = 200;
                        sprite.action = 1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    default:
                        break;
                    case 4:
                        // A node in action 4 hits layer-4 sprites for shotDamage[2] * 100 and
                        // loses 10 per hitting tick, so 200 health lasts 20 such ticks; when it
                        // breaks the boss moves on, or emerges when no other node qualifies.
                        if (sprite.extraShorts[0] > 0 && this.applyHit(sprite, 4, 0, null, this.shotDamage[2] * 100)) {
                            sprite.extraShorts[0] -= 10;
                            if (sprite.extraShorts[0] <= 0) {
                                int count = this.lowDetail ? 1 : 2;
                                for (int i = 0; i < count; ++i) {
                                    this.spawnEffect(8, sprite.posX + (count == 1 ? 0 : Draw.randomRange(-8, 8)), sprite.posY - this.world.gridHeight * 3 / 4 + (count == 1 ? 0 : Draw.randomRange(-8, 8)), 0, sprite.depth + 1);
                                }

                                this.spawnDebris(5, sprite.posX, sprite.posY - this.world.gridHeight * 3 / 4);
                                sprite.setSequence(2);
                                sprite.nextAction = 99;
                                if (!this.switchNode(sprite.parent)) {
                                    sprite.parent.nextAction = 6;
                                }
                            }
                        }
                }
                break;
            case 4:
                if (sprite.actionTicks == 0 && (sprite.spawnParam & 31) == 0) {
                    sprite.action = 1;
                    sprite.setSequence(0);
                }

                switch (sprite.action) {
                    case 1:
                        if (Sprite.collides(sprite, 0, this.player, 0, false)) {
                            // Turns on one-way scrolling, shows talk 9, then runs state 10 (the
                            // boss intro) in mode 4 from scene step 0.
                            this.oneWayScroll = true;
                            this.pendingTalk = 9;
                            this.nextMode = 4;
                            this.nextSceneStep = 0;
                            this.stateAfterTalk = 10;
                            this.modeAfterTalk = 4;
                            this.world.unlinkSprite(sprite);
                            this.world.removeCellEntry(sprite.spawnColumn, sprite.spawnRow);
                        }
                }
                break;
            default:
                return;
        }

        ++sprite.actionTicks;
    }

    /**
     * Shakes the sprite around the screen centre by up to actionTicks pixels, shrinking by one
     * each tick until still.
     */
    private static void shakePanel(Sprite sprite) {
        if (sprite.actionTicks > 0) {
            sprite.setPixelPosition((GameConfig.screenWidth >> 1) + Draw.randomRange(-sprite.actionTicks, sprite.actionTicks), (GameConfig.screenHeight >> 1) + Draw.randomRange(-sprite.actionTicks, sprite.actionTicks));
            --sprite.actionTicks;
        }
    }

    /**
     * The stage exit (kind 30). Action 1, set at the end of stage clear, bursts effects and debris
     * when its tick count is a multiple of 4 below 40 and otherwise hides and moves to action 2.
     * In action 2, touching the player while the player is within five pixels of the map edge it
     * faces (left for rotation 6, right otherwise) ends the stage: state 8 after stage 7, state 6
     * otherwise.
     */
    private final void updateExit(Sprite sprite) {
        if (sprite.nextAction != -1) {
            sprite.action = sprite.nextAction;
            sprite.nextAction = -1;
            sprite.actionTicks = 0;
        }

        switch (sprite.action) {
            case 1:
                if (sprite.actionTicks < 40 && sprite.actionTicks % 4 == 0) {
                    int width = sprite.boxes.width(0);
                    int height = sprite.boxes.height(0);
                    int debrisCount = Draw.randomRange(2, 5);
                    int halfWidth = width >> 1;
                    this.spawnEffect(8, sprite.posX + Draw.randomRange(-halfWidth, halfWidth), sprite.posY - (height >> 1) + Draw.randomRange(-(height >> 1), height >> 1), 0, sprite.depth + 1);
                    this.spawnDebris(debrisCount, sprite.posX, sprite.posY - (height >> 1));
                } else {
                    sprite.visible = false;
                    sprite.setSequence(1);
                    sprite.action = 2;
                }
                break;
            case 2:
                if (Sprite.collides(sprite, 0, this.player, 0, false) && (sprite.rotation == 6 ? this.player.posX <= 5 : this.player.posX >= this.world.mapPixelWidth - 5)) {
                    this.nextState = (byte)(this.stageIndex == 7 ? 8 : 6);
                    this.nextMode = 4;
                }
        }

        ++sprite.actionTicks;
    }

    /**
     * A fixed shooter (kind 24). Action 0 sets 200 health and waits 40 ticks, 2 plays an animation
     * into 5, 5 fires lasers from tick 21 to 59, 4 reloads for at least 41 ticks and its
     * animation. Action 3 waits for its parent's death, 6 bursts and goes to 10, where it calls a
     * resting serpent to carry it; 7 destroys it.
     */
    private final void updateShooter(Sprite sprite) {
        if (sprite.nextAction != -1) {
            sprite.action = sprite.nextAction;
            sprite.nextAction = -1;
            sprite.actionTicks = 0;
            switch (sprite.action) {
                case 0:
                    sprite.extraShorts[0] = 200;
                    sprite.setFrame(0, 0);
                    break;
                case 2:
                    sprite.setFrame(0, 0);
                    break;
                case 3:
                    sprite.setFrame(2, 0);
                    break;
                case 4:
                    sprite.setFrame(1, 0);
                    break;
                case 5:
                    sprite.setFrame(0, 2);
                    break;
                case 6:
                    sprite.setFrame(2, 0);
                    this.spawnEffect(8, sprite.posX, sprite.posY, 0, sprite.depth + 1);
            }
        }

        Sprite bullet;
        switch (sprite.action) {
            case 0:
                if (sprite.actionTicks > 40) {
                    sprite.nextAction = 2;
                }
                break;
            case 1:
            case 8:
            case 9:
            default:
                break;
            case 2:
                if (sprite.stepForward()) {
                    sprite.nextAction = 5;
                }
                break;
            case 3:
                if (sprite.parent.extraShorts[0] <= 0) {
                    sprite.nextAction = 6;
                }
                break;
            case 4:
                if (sprite.stepForward() && sprite.actionTicks > 40) {
                    sprite.nextAction = 5;
                }
                break;
            case 5:
                if (sprite.actionTicks > 59) {
                    sprite.nextAction = 4;
                } else if (sprite.actionTicks > 20 && this.health > 0) {
                    (bullet = this.world.spritesByType[10].copy()).setPixelPosition(sprite.posX + sprite.boxes.left(1), sprite.posY + sprite.boxes.top(1));
                    bullet.rotation = (short)(sprite.rotation == 2 ? 3 : 5);
                    bullet.rotation = (short)((bullet.rotation - 2) * 45);
                    bullet.rotation += (sprite.actionTicks - 20) / 10 * 15 * (sprite.rotation == 2 ? 1 : -1);
                    bullet.params[2] = 3;
                    bullet.extraShorts[0] = 1;
                    bullet.parent = sprite;
                    this.world.addSprite(6, bullet);
                    this.updateLaser(bullet);
                }
                break;
            case 6:
                sprite.nextAction = 10;
                break;
            case 7:
                this.spawnEffect(8, sprite.posX + Draw.randomRange(-2, 2), sprite.posY - 3 + Draw.randomRange(-3, 3), 0, sprite.depth + 1);
                this.spawnSparks(sprite, 0);
                this.world.unlinkSprite(sprite);
                break;
            case 10:
                // After 75 ticks the count is set to -1, which the closing increment makes 0, so
                // the search for a carrier runs again.
                if (sprite.actionTicks > 75) {
                    sprite.actionTicks = -1;
                } else if (sprite.actionTicks == 0) {
                    for (int i = this.world.layerSprites[5].length - 1; i >= 0; --i) {
                        Sprite carrier;
                        // A serpent head resting at its anchor (action 4) becomes the carrier: it
                        // flies to the shooter (action 9) with the shooter as its child.
                        if ((carrier = this.world.layerSprites[5][i]).kind == 4 && carrier.action == 4) {
                            sprite.parent = carrier;
                            carrier.children = new Sprite[1];
                            carrier.children[0] = sprite;
                            carrier.nextAction = 9;
                            carrier.extraShorts[1] = sprite.posX;
                            carrier.extraShorts[2] = sprite.posY;
                            carrier.setFrame(0, sprite.frameIndex);
                            break;
                        }
                    }
                }
        }

        ++sprite.actionTicks;
    }

    /**
     * Twelve type-17 sparks every 30 degrees from the centre of the given box, aimed at layer 3;
     * none in low detail.
     */
    private void spawnSparks(Sprite source, int box) {
        if (!this.lowDetail) {
            for (int i = 0; i < 12; ++i) {
                Sprite spark = this.world.spritesByType[17].copy();
                spark.setPixelPosition(source.posX + source.boxes.left(box) + (source.boxes.width(box) >> 1), source.posY + source.boxes.top(box) + (source.boxes.height(box) >> 1));
                spark.rotation = (short)(i * 30);
                spark.setSequence(1);
                spark.params[2] = 3;
                spark.extraShorts[0] = 1;
                spark.extraBytes[2] = 0;
                this.world.addSprite(6, spark);
            }
        }

    }

    // Carries the sprite standing on the mover along by the mover's next step, or lifts it when the rising mover reaches it; the mover itself is left where it was.
    private final void carryRider(Sprite mover, Sprite rider) {
        // Works on whole pixels: nextX and nextY are where the mover will be after one tick of
        // velocity.
        short startX = mover.posX;
        short startY = mover.posY;
        int nextX = FixedMath.toInt(mover.fixedX + mover.velocityX);
        int nextY = FixedMath.toInt(mover.fixedY + mover.velocityY);
        int moverTop = mover.posY + mover.boxes.top(0);
        int riderBottom = rider.posY + rider.boxes.bottom(0) - 1;
        // A rider counts as standing when the boxes touch and its bottom is exactly one pixel
        // above the mover's top; it is then moved by the mover's pixel step, through collision.
        if (TileMap.spritesCollide(rider, 0, mover, 1, true) && riderBottom == moverTop - 1) {
            mover.moveByVelocity();
            this.world.moveSpriteOffset(rider, collisionLayers, false, nextX - startX << 8, nextY - startY << 8);
        } else {
            // Otherwise only a rising mover acts: after moving, if its top was below the rider's
            // bottom and the boxes now overlap, the rider is pushed up to stand one pixel above
            // the new top. With the top at 96 after the move and the rider's bottom at 98, the
            // rider moves by 96 - 1 - 98 = -3.
            if (nextY >= startY) {
                return;
            }

            mover.moveByVelocity();
            if (moverTop > riderBottom && TileMap.spritesCollide(mover, 0, rider, 0, true)) {
                this.world.moveSpriteOffset(rider, collisionLayers, false, 0, nextY + mover.boxes.top(0) - 1 - riderBottom << 8);
            }
        }

        // Undoes the mover's trial move; updatePlatform makes the real move after all riders are
        // handled.
        mover.moveBy(-mover.velocityX, -mover.velocityY);
    }


    // ==================== Actor / map rules ====================

    private final void updatePlatform(final Sprite platform) {
        // A moving platform (kind 29) carries the player and any layer-5 sprite, keeps the cap on
        // the player, then moves. A player with flag 8192 standing on a descending platform is
        // moved down with it and given its speed. params[1] counts ticks outside the active
        // window, which removeDistantSprites compares with params[2].
        platform.actionTicks++;
        carryRider(platform, this.player);
        attachTo(this.cap, false);
        if (platform.velocityY > 0 && hasFlag(this.player, 8192) && TileMap.spritesCollide(this.player, 0, platform, 1, true) && this.player.posY + this.player.boxes.bottom(0) - 1 == platform.posY + platform.boxes.top(0)) {
            this.world.moveSpriteOffset(this.player, GameScreen.collisionLayers, false, 0, platform.velocityY);
            this.player.velocityY = platform.velocityY;
        }
        for (int i = this.world.layerSprites[5].length; --i >= 0; ) {
            carryRider(platform, this.world.layerSprites[5][i]);
        }
        platform.moveByVelocity();
        if (Draw.contains(platform.posX / this.world.gridWidth, platform.posY / this.world.gridHeight, this.world.renderer.centerX() / this.world.gridWidth - this.activeRadiusX, this.world.renderer.centerY() / this.world.gridHeight - this.activeRadiusY, (this.activeRadiusX << 1) + 1, (this.activeRadiusY << 1) + 1)) {
            platform.params[1] = 0;
        } else {
            platform.params[1]++;
        }
        // Platform states: 1 wait -> 2 go out -> 3 wait -> 4 come back
        do {
            if (platform.nextAction != -1) {
                platform.action = platform.nextAction;
                platform.nextAction = -1;
                platform.actionTicks = 0;
                switch (platform.action) {
                    case 0: {
                        platform.extraShorts[0] = platform.posX;
                        platform.extraShorts[1] = platform.posY;
                        int distance = Draw.extractBits(platform.spawnParam, 63, 0);
                        switch (Draw.extractBits(platform.spawnParam, 192, 6)) {
                            default:
                                break;
                            case 0:
                                platform.params[0] = 0;
                                distance *= this.world.gridWidth;
                                break;
                            case 3:
                                platform.params[0] = 11520;
                                distance *= this.world.gridHeight * 3 / 2;
                                break;
                            case 2:
                                platform.params[0] = -11520;
                                distance *= this.world.gridHeight * 3 / 2;
                                break;
                            case 1:
                                platform.params[0] = -23040;
                                distance *= this.world.gridHeight;
                                break;
                        }
                        // params[2] allows 30 ticks plus the travel time at speed 512 before an
                        // unseen platform is removed.
                        platform.params[2] = 30 + (FixedMath.div(distance << 8, 512) << 1 >> 8);
                        platform.nextAction = 1;
                        break;
                    }
                    case 2:
                        platform.velocityX = FixedMath.mul(512, FixedMath.cos(platform.params[0]));
                        platform.velocityY = FixedMath.mul(512, FixedMath.sin(platform.params[0]));
                        // Adds 180 degrees (46080) after each leg, so the next leg heads back.
                        platform.params[0] += 46080;
                        break;
                    case 1:
                    case 3:
                        platform.velocityY = (platform.velocityX = 0);
                        break;
                    case 4:
                        platform.velocityX = FixedMath.mul(512, FixedMath.cos(platform.params[0]));
                        platform.velocityY = FixedMath.mul(512, FixedMath.sin(platform.params[0]));
                        platform.params[0] += 46080;
                        break;
                }
            }
            switch (platform.action) {
                case 2: {
                    // Arrival is measured along x for directions 0, 2 and 3 and along y for
                    // direction 1, in whole tiles of gridWidth; the last step is cut so the
                    // platform lands exactly on the end point.
                    final int offset = (platform.spawnParam & 0x3F) * this.world.gridWidth;
                    switch (Draw.extractBits(platform.spawnParam, 192, 6)) {
                        case 3:
                        case 2:
                        case 0:
                            if (platform.posX == offset + platform.extraShorts[0]) {
                                platform.nextAction = 3;
                            } else {
                                if ((offset + platform.extraShorts[0] << 8) - platform.fixedX < platform.velocityX) {
                                    platform.velocityX = (offset + platform.extraShorts[0] << 8) - platform.fixedX;
                                }
                            }
                            break;
                        case 1:
                            if (platform.posY == platform.extraShorts[1] - offset) {
                                platform.nextAction = 3;
                            } else {
                                if ((platform.extraShorts[1] - offset << 8) - platform.fixedY > platform.velocityY) {
                                    platform.velocityY = (platform.extraShorts[1] - offset << 8) - platform.fixedY;
                                }
                            }
                            break;
                    }
                    break;
                }
                case 3:
                    if (platform.actionTicks > 30) {
                        platform.nextAction = 4;
                        break;
                    }
                    break;
                case 4:
                    switch (Draw.extractBits(platform.spawnParam, 192, 6)) {
                        case 3:
                        case 2:
                        case 0:
                            if (platform.posX == platform.extraShorts[0]) {
                                platform.nextAction = 1;
                            } else {
                                if ((platform.extraShorts[0] << 8) - platform.fixedX > platform.velocityX) {
                                    platform.velocityX = (platform.extraShorts[0] << 8) - platform.fixedX;
                                }
                            }
                            break;
                        case 1:
                            if (platform.posY == platform.extraShorts[1]) {
                                platform.nextAction = 1;
                            } else {
                                if ((platform.extraShorts[1] << 8) - platform.fixedY < platform.velocityY) {
                                    platform.velocityY = (platform.extraShorts[1] << 8) - platform.fixedY;
                                }
                            }
                            break;
                    }
                    break;
                case 1:
                    if (platform.actionTicks > 30) {
                        platform.nextAction = 2;
                        break;
                    }
                    break;
            }
        } while (platform.nextAction != -1);
    }

    /**
     * The shield (kind 26) sits on the centre of the player's box 1, hits layers 5 and 6 for 100
     * each call and keeps flag 262144 on the player, which makes applyHit skip the player. It
     * lasts 300 counted calls for spawnParam 0 and 75 otherwise; each call counts one, whether
     * from updateAll or from updatePlayer. When it ends the flag is removed, the player gets 15
     * protected ticks and the shield is unlinked.
     */
    private final void updateShield(final Sprite shield, final boolean animate) {
        if (shield.nextAction != -1) {
            shield.action = shield.nextAction;
            shield.nextAction = -1;
            shield.actionTicks = 0;
        }
        if (animate) {
            shield.advance();
        }
        switch (shield.action) {
            case 0: {
                shield.setPixelPosition(this.player.posX + this.player.boxes.left(1) + (this.player.boxes.width(1) >> 1), this.player.posY + this.player.boxes.top(1) + (this.player.boxes.height(1) >> 1));
                applyHit(shield, 5, 0, null, 100);
                applyHit(shield, 6, 0, null, 100);
                if (shield.actionTicks++ > ((shield.spawnParam == 0) ? 300 : 75)) {
                    shield.nextAction = 6;
                    return;
                }
                addFlags(this.player, 262144);
                return;
            }
            case 6: {
                clearFlags(this.player, 262144);
                this.shieldSprite = null;
                this.player.extraBytes[1] = 15;
                this.world.unlinkSprite(shield);
                break;
            }
        }
    }

    // ==================== Utility methods ====================

    private static int[] overlapCenter(final Sprite sprite1, final int box1, final Sprite sprite2, final int box2) {
        // Returns Draw.midpoint of the overlapping span on each axis: boxes from 10 to 30 and 20
        // to 50 overlap from 20 to 30.
        final int left1 = sprite1.posX + sprite1.boxes.left(box1);
        final int right1 = left1 + sprite1.boxes.width(box1);
        final int left2 = sprite2.posX + sprite2.boxes.left(box2);
        final int right2 = left2 + sprite2.boxes.width(box2);
        final int top1 = sprite1.posY + sprite1.boxes.top(box1);
        final int bottom1 = top1 + sprite1.boxes.height(box1);
        final int top2 = sprite2.posY + sprite2.boxes.top(box2);
        final int bottom2 = top2 + sprite2.boxes.height(box2);
        return new int[]{Draw.midpoint(Math.max(left1, left2), Math.min(right1, right2)), Draw.midpoint(Math.max(top1, top2), Math.min(bottom1, bottom2))};
    }

    // ==================== State and script tables ====================

    private void loadTables() {
        // Builds the state table and the per-kind scripts. Kinds 24, 3, 4, 28 and 18 get only row
        // 0, whose index 3 is the score of 100 applyHit awards. Other rows hold a flags word, a
        // sequence and opcodes; kind 11's row 5, for example, fires with interval and duration 20
        // from box 1 with bullet type 17 into action 4, then animates. smallScreen and shotDamage
        // are read here, so this must run after resetArrays.
        this.stateTable = new int[] {1 | (1 << 16), 2 | (2 << 16), 5 | (9 << 16), 6, 4 | (3 << 16), 7 | (1 << 16), 7 | (2 << 16), 8 | (1 << 16), 8 | (2 << 16), 9 | (1 << 16), 9 | (2 << 16), 10 | (1 << 16), 10 | (2 << 16), 11 | (1 << 16), 11 | (2 << 16), 12 | (4 << 16), 13 | (4 << 16), 14 | (4 << 16), 15 | (4 << 16), 16 | (4 << 16), 17 | (5 << 16), 18 | (6 << 16), 19 | (6 << 16), 20 | (6 << 16), 21 | (6 << 16), 22 | (6 << 16), 23 | (6 << 16), 24 | (6 << 16), 25 | (6 << 16), 1 | (7 << 16), 11 | (7 << 16), 8 | (7 << 16), 7 | (7 << 16), 9 | (7 << 16), 10 | (7 << 16), 1 | (8 << 16), 11 | (8 << 16), 8 | (8 << 16), 7 | (8 << 16), 9 | (8 << 16), 10 | (8 << 16), 3, 10 | (8 << 16), 1 | (1 << 16), 3, 26, 27, 11 | (8 << 16), 8 | (8 << 16), 7 | (8 << 16), 9 | (8 << 16), 10 | (8 << 16), 28, };
        (this.scriptTable = new int[35][][])[24] = new int[][] { { 2000, 2, 1, 100, 512 } };
        this.scriptTable[3] = new int[][] { { 2000, 2, 1, 100, 512 } };
        this.scriptTable[4] = new int[][] { { 2000, 2, 1, 100, 512 } };
        this.scriptTable[28] = new int[][] { { 2000, 2, 1, 100, 512 } };
        this.scriptTable[18] = new int[][] { { 2000, 2, 1, 100, 512 } };
        this.scriptTable[0] = new int[][] { { 1, 1, 1, 1, 512 }, { 0, 0, 122, 2, 3, 1, 6, 0, 2 }, { 169 - 30, 1, 105, this.smallScreen ? 1536 : 2048, 3, 0, -2, 30, 6, 13, 6, 30, 6 }, { 139, 0, 122, 2, 3, 1, 3, 0, -2, 30, 6, 109, 768, -256, 2 }, new int[0], new int[0], { 0, 0, 6, 0, 7 }, { 0 + 1, 0, 120, 1, 3, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[5] = new int[][] { { 1, 1, 1, 1, 512 }, { 0, 0, 122, 2, 3, 1, 6, 0, 5 }, new int[0], new int[0], new int[0], { 139, 0, 3, 0, -1, 105, 256, 32, 200, 7, 30, 7, 13 }, { 128, 1, 120, 1, 3, 12, 0 }, { 128, 1, 127, 1, 120, 1, 3, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[11] = new int[][] { { 40, 1, 1, 1, 512 }, { 128, 0, 1, 3, 1, 2 }, { 0 + 128, 1, 23, 5 }, new int[0], { 0, 0, 6, 0, 5 }, { 128, 2, 7, 20, 20, 1, 17, -1, 4, 14 }, { 0 + 128, 3, 6, 0, 7 }, { 0 + 0, 0, 120, 4, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[12] = new int[][] { { 300 + 300, 1, 5, 1, 0 }, { 0, 0, 1, 6, 0, 5 }, new int[0], new int[0], new int[0], { 0, 0, 7, 50, 50, 1, 19, -1, 1, 14 }, { 0, 0, 6, 0, 7 }, { 0 + 0, 0, 120, 4, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[13] = new int[][] { { 400 + 400, 1, 5, 1, 0 }, { 0, 0, 1, 6, 0, 5 }, new int[0], new int[0], new int[0], { 0, 0, 7, 40, 40, 1, 18, 1, 1, 14 }, { 0, 0, 6, 0, 7 }, { 0 + 0, 0, 120, 4, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[14] = new int[][] { { 500 + 500, 1, 5, 1, 0 }, { 0, 0, 1, 6, 0, 5 }, new int[0], new int[0], new int[0], { 0, 0, 7, 40, 60, 1, 10, -1, 1, 14 }, { 0, 0, 6, 0, 7 }, { 0 + 0, 0, 120, 4, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[6] = new int[][] { { 10, 1, 1, 1, 512 }, { 128, 0, 6, 30, 2 }, { 0 + 128, 2, 23, 3 }, { 128, 1, 6, 15, 4 }, { 0 + 128, 3, 23, 1 }, new int[0], { 0, 0, 7, 2, 2, 1, 28, -1, 7, 14 }, { 0 + 0, 0, 120, 4, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[7] = new int[][] { { 40, 1, 1, 1, 512 }, { 0, 0, 1, 6, 0, 5 }, new int[0], new int[0], new int[0], { 0, 0, 101, 0 + 121, 13 }, { 0 + 0, 0, 6, 0, 7 }, { 0 + 0, 0, 120, 4, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[9] = new int[][] { { 1, 1, 1, 1, 512 }, { 0 + 0, 0, 122, 2, 3, 1, 6, 0, 2 }, { 139 + 64, 0, 3, 0, -1, 6, 30, 5 }, new int[0], new int[0], { 0 + 128 + 3, 1, 3, 0, -1, 7, 20, 20, 1, 18, 2, 2, 14 }, { 139 + 0 + 54, 2, 109, 0, -2048, 7, 6, 8, 7 }, { 0 + 1, 0, 120, 3, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[8] = new int[][] { { 1, 1, 1, 1, 512 }, { 0 + 0, 0, 122, 2, 3, 1, 6, 0, 2 }, { 139 + 32, 0, 3, 0, -1, 6, 30, 5 }, new int[0], new int[0], { 139 + 32, 1, 3, 0, -1, 7, 20, 20, 1, 18, 1, 2, 14 }, { 139 + 0 + 54, 2, 109, 0, -2048, 7, 6, 8, 7 }, { 0 + 1, 0, 120, 3, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[15] = new int[][] { { 5, 1, 1, 1, 512 }, { 0 + 0, 0, 122, 2, 3, 1, 6, 0, 2 }, { 139 + 64, 0, 3, 0, -1, 105, this.smallScreen ? 576 : 768, 118, 3, 3, 119, 4, 30, 4, 13 }, { 0 + 128, 1, 3, 0, -1, 101, 6, 10, 5 }, { 139 + 64, 0, 3, 0, -1, 109, this.smallScreen ? 576 : 768, this.smallScreen ? -3072 : -4096, 2, 124, 6, 13 }, { 0 + 128 + 3, 1, 101, 0 + 3, 0, -1, 7, 5, 10, 3, 17, -1, 2, 13 }, { 139 + 0 + 54, 2, 109, 0, -2048, 7, 6, 8, 7 }, { 0 + 1, 0, 120, 3, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[16] = new int[][] { { 1, 1, 1, 1, 512 }, { 0 + 0, 0, 122, 2, 3, 1, 6, 0, 5 }, new int[0], new int[0], new int[0], { 0 + 3, 0, 101, 0 + 3, 0, -1, 121, 13 }, { 139 + 0 + 54, 6, 109, 0, -2048, 7, 6, 8, 7 }, { 0 + 1, 0, 120, 3, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[17] = new int[][] { { 1, 2, 1, 1, 1536 }, new int[0], { 0 + 2048, 0, 115, this.smallScreen ? 26 : 35, 33, 1, 0, 6, this.shotDamage[0], 13, 10 }, new int[0], new int[0], new int[0], { 128 * 16, 0, 12, 0 } };
        this.scriptTable[22] = new int[][] { { 1, 2, 1, 1, 512 }, new int[0], { 0 + 2048, 0, 115, this.smallScreen ? 7 : 10, 33, 1, 0, 6, this.shotDamage[4], 13, 10 }, new int[0], new int[0], new int[0], { 0 + 2048, 0, 12, 0 } };
        this.scriptTable[19] = new int[][] { { 1, 2, 1, 1, 512 }, new int[0], { 128 + 7, 0, 104, 0, 512, 5, 3, 13, 10 }, { 0 + 128, 0, 6, 10, 4 }, { 0 * 16 + 128, 1, 23, 5 }, { 128, 2, 3, 0, 6, 6, 50, 6, 13 }, { 0 + 128, 3, 120, 1, 5, 33, 0, 0, -1, this.shotDamage[2], 12, 0 } };
        this.scriptTable[25] = new int[][] { { 200, 1, 1, 1, 512 }, { 0, 0, 122, 2, 3, 1, 6, 0, 2 }, { 0 + 0, 0, 3, 0, -1, 7, 10, 10, 1, 19, -1, 3, 13 }, { 0, 0, 3, 0, -1, 6, 0, 2 }, new int[0], new int[0], { 128, 3 }, { 0 + 128, 3, 120, 3, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[20] = new int[][] { { 500, 1, 1, 1, 512 }, { 0 + 3, 0, 122, 2, 3, 1, 6, 0, 2 }, { 64 + 3, 0, 124, 6, 126, 105, 256, 3, 0, -1, 30, 3, 118, 4, 3, 13 }, { 0 + 3, 0, 126, 0 + 3, 0, -1, 125, 2, 2 }, new int[0], new int[0], { 128, 1, 120, 3, 5, 7, 2, 2, 4, 23, -1, 7, 14 }, { 0 + 1, 0, 120, 3, 5, 12, 0 }, { 0, 0, 12, 0 } };
    }

    // ==================== Resource loading ====================

    private final void loadLevel(final int command) {
        final String[] lines = Draw.split(Draw.readText("/s.pak", 0), '\n');
        this.firstLine = lines[2];
        this.message = lines[3];
        this.dialog = new ScrollableText(0, this.screenWidth - 24 - 24, this.screenHeight - 24 - 24, -1, 0, 0, 2);
        switch (command) {
            case 0: {
                this.dialog.setText(lines[0]);
                break;
            }
            case 1: {
                this.dialog.setText(lines[1]);
                break;
            }
        }
        for (int i = lines.length; --i >= 0;) {
            lines[i] = null;
        }
    }

    private final void releaseResources() {
        this.dialog = null;
        this.firstLine = null;
        this.message = null;
    }

    // ==================== Purchase prompt ====================

    private final int resolveMenuChoice() {
        // Returns 1 when the confirm dialog answers 1, 2 on back, and 0 otherwise. A key of mask
        // 327712 only counts once the text has finished scrolling; soft key 0 counts at any time.
        // The touch buttons are cleared while the dialog is open and put back when it is refused.
        if ((this.dialog.update() && GameConfig.isKeyPressed(327712)) || GameConfig.isSoftKeyPressed(0)) {
            final ImageEffect[] savedButtons = GameConfig.buttons;
            GameConfig.clearButtons();
            if (Draw.confirm(this.firstLine, this.message) == 1) {
                return 1;
            }
            GameConfig.buttons = savedButtons;
        } else if (GameConfig.isKeyPressed(1179648) || GameConfig.isSoftKeyPressed(1)) {
            return 2;
        }
        GameConfig.resetKeys();
        return 0;
    }

    private final void drawMenu(final Graphics graphics) {
        // Clears the screen, draws the menu images and centres the prompt text.
        GameConfig.clearScreen(graphics,  -15200717);
        GameConfig.drawImages(graphics, GameScreen.images);
        this.dialog.paintAligned(graphics, 0, 0, this.screenWidth, this.screenHeight, Graphics.HCENTER | Graphics.VCENTER);
    }

    // ==================== Credits ====================

    private final void loadCredits() {
        // The credits string and its width are read once, when the object is built.
        this.creditsText = Draw.formatText(Draw.readText("/s.pak", 3));
        this.creditsWidth = Draw.stringWidth(this.creditsText);
    }

    private final void resetTextOffset() {
        this.textOffset = 0;
    }

    private final void drawCredits(final Graphics graphics) {
        // Scrolls one pixel per paint from the right edge until fully past the left one:
        // screenWidth + creditsWidth paints, 600 for a 240-pixel screen and 360-pixel text;
        // resetTextOffset starts it again.
        if (this.textOffset < this.screenWidth + this.creditsWidth) {
            Draw.drawString(graphics, this.creditsText, -1, 0, this.screenWidth - this.textOffset, this.screenHeight - Draw.fontHeight, 0, 0, 0, 0);
            ++this.textOffset;
        }
    }
}
