import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Updatable {
    public boolean smallScreen = false;
    public boolean lowDetail = false;
    public int jumpSpeed = smallScreen ? 2413 : 3328;
    public int cellSize = smallScreen ? 576 : 768;
    public int cacheSize = smallScreen ? 11520 : 15360;
    public int climbSpeed = smallScreen ? 7680 : 10240;

    private static Image[] images;
    private int screenWidth = GameConfig.screenWidth;
    private int screenHeight = GameConfig.screenHeight;
    private byte mode;
    private byte phase = 0;
    private byte mode2 = 0;
    private Image[] buttonImages;
    public int stageIndex = -1;
    public int cameraX;
    public int cameraY;
    private byte[] levelDeltas = {0, 3, 8};
    private int cameraOffset;
    private byte curState;
    private byte bonusCounter = 0;
    private byte bossHealth = 0;
    private int cursorIndex;
    public int cellCount;
    public int cellWidth;
    public int cellHeight;
    private Sprite player;
    private Sprite boss;
    private Sprite companion;
    private Sprite target;
    private int lives;
    private int combo;
    private int[] stateTable;
    private int currentStateId;
    private byte[] counters;
    private int currentScript = 0;
    private int flagMask = 21;
    private int elapsed;
    private int bossStage = -1;
    private boolean defeated = false;
    private int leftLimit, rightLimit;
    private int anchorX, anchorY;
    public static int activeButton = -1;
    private byte[] stageCodes;
    private Sprite hudA;
    private Sprite effectSprite;
    private Sprite dialogue;
    private Sprite hudD;
    private Sprite countdown;
    private TileMap world;
    private short[][] pathPoints = new short[0][];
    private ScrollableText menuPanel;
    private byte dropType = -1;
    private byte hintIndex;
    private String[] labels;
    private byte spawnMode;
    public Sprite rightActor;
    public Sprite leftActor;
    private boolean active;


    private void applyStateTable(int state) {
        if (currentStateId != state) {
            if (player == null || boss == null) return;
            int up, down;
            currentStateId = state;
            up = stateTable[state] & 0xFFFF;
            down = (stateTable[state] & (~0xFFFF)) >> 16;
            if (state == 52) new StringBuffer().append("tmpUp=").append(up).append("/tmpDown=").append(down).toString();
            player.setSequence(up - 1 < 0 ? 0 : up - 1);
            if (down != 0 && !Draw.testBits(flagMask, 0x8000000)) {
                boss.visible = true;
                boss.setSequence(down - 1);
            } else {
                boss.visible = false;
            }
            if (up == 28 || state == 45 && Draw.testBits(flagMask, 0x8000000)) player.visible = false;
            else player.visible = true;
        }
    }

    public final void update() {

        new StringBuffer().append("curState=").append(curState).append("/menuState=").append(mode).append("/pase?=")
                .append(GameConfig.paused ? "true" : "false").toString();

        if (GameConfig.inputFlags != 0) activeButton = -1;

        if (runStateMachine()) return;

        cursorIndex++;
        if (bonusCounter != -1) {
            curState = bonusCounter;
            bonusCounter = -1;
            cursorIndex = 0;
            menuPanel = null;
            labels = null;
            elapsed = 0;
            switch (curState) {
                case 4:
                    menuPanel = new ScrollableText(1, screenWidth - 8, 24, 0xff000000, 0xffcfcfcf, 0, 3);
                    labels = Draw.split(Draw.readText("/talk.pak", dropType), '\n');
                    spawnMode = 0;
                    dropType = -1;
                    menuPanel.textColor = 0xffffffff;
                    hudD = world.spritesByType[31].copy();
                    GameConfig.clearButtons();
                    break;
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
                    stageIndex++;
                    if (stageIndex >= 8) stageIndex = 7;
                    if (stageIndex > cameraX) cameraX = stageIndex;
                    new StringBuffer().append("buyStage=").append(cameraY).toString();
                    applyState(true, false);
                    GameConfig.paused = true;
                    new MenuForm(0, stageIndex - 1, combo).show();
                    return;
                case 9:
                    releaseResources();
                    if (!GameConfig.resourcesLoaded) GameConfig.loadResources();
                    restoreState(true);
                    world.loadSegment(8, Draw.progress, 100);
                    target = world.spritesByType[33].copy();
                    setSpriteState(target, stageIndex);
                    target.setPixelPosition(GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
                    world.addSprite(0, target);
                    new StringBuffer().append("选关啦！: curStage=").append(stageIndex).append("/maxStage=").append(cameraX).append("buyStage=").append(cameraY).toString();
                    GameConfig.clearButtons();
                    ImageEffect app = new ImageEffect(ImageEffect.BUTTON_PREV,(String)null);
                    ImageEffect ask = new ImageEffect(ImageEffect.BUTTON_NEXT,(String)null);
                    ImageEffect yes = new ImageEffect(ImageEffect.BUTTON_OK,(String)null);
                    GameConfig.addButton(new ImageEffect(ImageEffect.BUTTON_OK, buttonImages[4]), 16, 16, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
                    GameConfig.addButton(new ImageEffect(ImageEffect.BUTTON_BACK, buttonImages[1]), 16, 16, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
                    GameConfig.addButton(app,target.frame.width(1), target.frame.height(1), target.posX+target.frame.left(1), target.posY+target.frame.top(1),target.frame.width(1), target.frame.height(1),Graphics.HCENTER|Graphics.VCENTER);
                    GameConfig.addButton(ask,target.frame.width(2), target.frame.height(2), target.posX+target.frame.left(2), target.posY+target.frame.top(2),target.frame.width(2), target.frame.height(2),Graphics.HCENTER|Graphics.VCENTER);
                    GameConfig.addButton(yes,target.frame.width(0), target.frame.height(0), target.posX+target.frame.left(0), target.posY+target.frame.top(0),target.frame.width(0), target.frame.height(0),Graphics.BOTTOM|Graphics.LEFT);
                    break;
                case 11:
                    loadLevel(1);
                    break;
                case 12:
                    loadLevel(0);
                    restoreState(true);
                    break;
                case 7:
                    releaseResources();
                    GameConfig.clearButtons();
                    GameConfig.addButton(new ImageEffect(ImageEffect.BUTTON_OK, buttonImages[4]), 16, 16, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    GameConfig.addButton(new ImageEffect(ImageEffect.BUTTON_BACK, buttonImages[3]), 16, 16, 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    dialogue = world.spritesByType[34].copy();
                    dialogue.setSequence(1);
                    dialogue.setPixelPosition(0 + (screenWidth >> 1), 0 + (screenHeight >> 1));
                    break;
                case 8:
                    stageIndex++;
                    if (stageIndex >= 8) stageIndex = 7;
                    if (stageIndex > cameraX) cameraX = stageIndex;
                    applyState(true, true);
                    hudA = null;
                    menuPanel = new ScrollableText(2, screenWidth - 32, screenHeight - 32, 0xffffffff, 0xffcfcfcf, 0, 3);
                    menuPanel.setText(Draw.readText("/talk.pak", 11));
                    GameConfig.paused = true;
                    new MenuForm(0, stageIndex - 1, combo).show();
                    return;
            }
            if (smallScreen) GameConfig.softKeysVisible = curState != 0;
        }
        switch (curState) {
            case 0:
                checkTiles();
                applyStateTable(world.getCellTile(world.renderer.centerX() / world.gridWidth, world.renderer.centerY() / world.gridHeight));
                updateAll(true);
                break;
            case 5:
                switch (elapsed) {
                    case 0:
                        world.renderer.follow(world.renderer.target[0], world.renderer.target[1], 25, 25);
                        if (cursorIndex > 10) {
                            cursorIndex = 0;
                            elapsed = 1;
                        }
                        break;
                    case 1:
                        if (Draw.frameCount % 4 == 0)
                            for (int i = world.layerSprites[5].length - 1; i >= 0; i--) {
                                if (world.layerSprites[5][i].kind == 4 && world.layerSprites[5][i].seqIndex == 2) continue;
                                if (world.layerSprites[5][i].kind == 7 && world.layerSprites[5][i].layer == 7) continue;
                                int w = world.layerSprites[5][i].frame.width(0), h = world.layerSprites[5][i].frame.height(0);
                                spawnEffect(8, world.layerSprites[5][i].posX + Draw.randomRange(-(w >> 1), w >> 1), world.layerSprites[5][i].posY - (h >> 1) + Draw.randomRange(-(h >> 1), h >> 1), 0, world.layerSprites[5][i].flagsLow + 1);
                            }
                        if (cursorIndex > 20) {
                            for (int i = world.layerSprites[5].length - 1; i >= 0; i--)
                                world.unlinkSprite(world.layerSprites[5][i]);
                            cursorIndex = 0;
                            elapsed = 2;
                        }
                        break;
                    case 2:
                        world.renderer.target[0] = player.posX + (player.rotation == 2 ? screenWidth >> 2 : -(screenWidth >> 2));
                        world.renderer.target[1] = player.posY + cameraOffset;
                        world.renderer.follow(world.renderer.target[0], world.renderer.target[1], 25, 25);
                        if (cursorIndex > 10) {
                            for (int i = world.layerSprites[0].length - 1; i >= 0; i--)
                                if (world.layerSprites[0][i].kind == 30) {
                                    world.layerSprites[0][i].baseIndex = 0;
                                    world.layerSprites[0][i].subtype = 1;
                                    break;
                                }
                            pathPoints = new short[0][];
                            cursorIndex = 0;
                            bonusCounter = 0;
                        }
                        break;
                }
                for (int i = world.layerSprites[9].length - 1; i >= 0; i--) {
                    Sprite sprite = world.layerSprites[9][i];
                    if (sprite.stepForward()) world.unlinkSprite(sprite);
                }
                break;
            case 1:
                if (cursorIndex >= 15 && cursorIndex <= 30)
                    player.setPixelPosition(world.renderer.viewX + ((world.renderer.viewWidth >> 1) - (screenWidth >> 3)) * (cursorIndex - 15) / 15, world.mapPixelHeight - world.gridHeight * 9);
                cellCount = cursorIndex * cellWidth / 100;
                if (cursorIndex < 100) player.advance();
                else if (cursorIndex == 100) {
                    player.velocityX = (cellWidth << 8) / 100;
                    player.velocityY = -jumpSpeed;
                    applyStateTable(41);
                }
                if (cursorIndex >= 100) {
                    if (player.posY >= world.mapPixelHeight - world.gridHeight * 8 - 1) {
                        player.velocityY = 0;
                        applyStateTable(4);
                        player.setPixelPosition(player.posX, world.mapPixelHeight - world.gridHeight * 8 - 1);
                        player.velocityX = player.velocityX * 80 / 100;
                        if (player.velocityX < 256) dropType = 0;
                    } else {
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
                if (cursorIndex >= 16) bonusCounter = 0;
                break;
            case 4:
                active = false;
                checkTiles();
                applyStateTable(world.getCellTile(world.renderer.centerX() / world.gridWidth, world.renderer.centerY() / world.gridHeight));
                if (world.layerSprites[5].length > 0)
                    if (world.layerSprites[5][0].kind == 24) updateShooter(world.layerSprites[5][0]);
                if (menuPanel.lines == null || cursorIndex > 4 && menuPanel.update())
                    if (spawnMode >= labels.length) {
                        bonusCounter = bossHealth;
                        phase = mode2;
                        hudD = null;
                    } else {
                        hintIndex = Byte.parseByte(labels[spawnMode]);
                        if (hintIndex == 0) {
                            hudD.setSequence(1);
                            hudD.setPixelPosition(0 - hudD.frame.left(1) + 0, 0 + screenHeight);
                        } else {
                            hudD.setSequence(2);
                            hudD.setPixelPosition(0 - hudD.frame.left(1) + 0 + screenWidth, 0 + screenHeight);
                        }
                        menuPanel.setSize(hudD.frame.width(0), 3 * Draw.fontHeight >> 1);
                        menuPanel.setText(labels[spawnMode + 1]);
                        spawnMode += 2;
                    }
                if (hudD != null) hudD.stepForward();
                break;
            case 10:
                if (bossStage != -1) {
                    elapsed = bossStage;
                    bossStage = -1;
                    cursorIndex = 0;
                    switch (elapsed) {
                        case 0:
                            for (int i = world.layerSprites[4].length - 1; i >= 0; i--) {
                                if (world.layerSprites[4][i].kind == 23) break;
                                else if (world.layerSprites[4][i].kind == 26) break;
                                world.unlinkSprite(world.layerSprites[4][i]);
                            }
                            break;
                        case 1:
                            for (int i = 0; i <= world.layerSprites[5].length - 1; i++) {
                                rightActor = world.layerSprites[5][i];
                                if (!rightActor.visible && ((rightActor.paletteIndex & 0xE0) >>> 5) == 4) {
                                    rightActor.setPixelPosition(
                                            rightActor.lastSequence * world.gridWidth +
                                                    (rightActor.kind == 7 || rightActor.kind == 6 ? 0 : world.gridWidth >> 1),
                                            world.renderer.viewY);
                                    turnAroundIfPast(rightActor);
                                    leftActor.setPixelPosition(rightActor.posX, rightActor.posY);
                                    leftActor.visible = true;
                                    leftActor.setSequence(1);
                                    rightActor.visible = true;
                                    rightActor.velocityY = 4096;
                                    rightActor.velocityX = 0;
                                    break;
                                }
                                rightActor = null;
                            }
                            break;
                        case 2:
                            leftActor.setSequence(0);
                            leftActor.velocityY = -8192;
                            break;
                    }
                }
                switch (elapsed) {
                    case 0:
                        world.renderer.follow(anchorX, anchorY, 15, 15);
                        if (cursorIndex > 75) {
                            bossStage = 1;
                            leftActor = world.spritesByType[21].copy();
                            leftActor.visible = false;
                            leftActor.setSequence(1);
                            leftActor.flagsLow = 9;
                            world.addSprite(4, leftActor);
                        }
                        applyStateTable(world.getCellTile(world.renderer.centerX() / world.gridWidth, world.renderer.centerY() / world.gridHeight));
                        break;
                    case 1:
                        if (rightActor == null) {
                            bossStage = 3;
                            break;
                        }
                        rightActor.moveByVelocity();
                        int groundY;
                        if (rightActor.kind == 7 || rightActor.kind == 6)
                            groundY = (rightActor.tick) * world.gridHeight;
                        else groundY = (1 + rightActor.tick) * world.gridHeight - (rightActor.frame.top(0) + rightActor.frame.height(0));
                        leftActor.setPixelPosition(rightActor.posX, rightActor.posY + rightActor.frame.top(0));
                        leftActor.rect[1] = leftActor.posX;
                        leftActor.rect[2] = leftActor.posY;
                        leftActor.rect[3] = leftActor.posX;
                        leftActor.rect[4] = (short) world.renderer.viewY;
                        if (rightActor.posY >= groundY) {
                            rightActor.setPixelPosition(rightActor.posX, groundY);
                            rightActor.velocityX = rightActor.velocityY = 0;
                            rightActor = null;
                            bossStage = 2;
                        }
                        break;
                    case 2:
                        leftActor.moveByVelocity();
                        leftActor.rect[1] = leftActor.posX;
                        leftActor.rect[2] = leftActor.posY;
                        leftActor.rect[3] = leftActor.posX;
                        leftActor.rect[4] = (short) world.renderer.viewY;
                        if (leftActor.posY < world.renderer.viewY) bossStage = 1;
                        break;
                    case 3:
                        if (cursorIndex > 10) bossStage = 4;
                        break;
                    case 4:
                        dropType = 10;
                        phase = 4;
                        bossHealth = 0;
                        mode2 = 0;
                        defeated = true;
                        world.unlinkSprite(leftActor);
                        leftActor = null;
                        break;
                }
                cursorIndex++;
                break;
            case 6:
                new StringBuffer().append("pase?=").append(GameConfig.paused ? "true" : "false").toString();
                if (!GameConfig.paused) {
                    phase = 0;
                    new StringBuffer().append("过关！: curStage=").append(stageIndex).append("/maxStage=").append(cameraX).toString();
                    releaseAll();
                    GameConfig.setState(9);
                    return;
                }
                break;
            case 7:
                dialogue.stepForward();
                if (cursorIndex > 4) {
                    if (countdown == null) {
                        countdown = world.spritesByType[34].copy();
                        countdown.setSequence(2);
                        countdown.setPixelPosition(0 + (screenWidth >> 1), 0 + (screenHeight >> 1) + 40);
                    }
                    boolean confirmed=false,cancelled=false;
                    if (GameConfig.isKeyPressed(65536)||GameConfig.isKeyPressed(262176)||GameConfig.isButtonPressed(ImageEffect.BUTTON_OK)){
                        confirmed=true;
                    }else if (GameConfig.isKeyPressed(1179648)||GameConfig.isButtonPressed(ImageEffect.BUTTON_BACK)) {
                        cancelled=true;
                    }
                    if (countdown != null && countdown.stepForward()) {
                        cancelled = true;
                        new StringBuffer().append("倒计时完毕").append(countdown.baseIndex).toString();
                    }
                    if(confirmed){
                        bonusCounter = 11;
                        GameConfig.resetKeys();
                    }else if(cancelled){
                        dialogue=null;
                        countdown=null;
                        GameConfig.setState(9);
                    }
                }
                break;
            case 8:
                if (!GameConfig.paused && menuPanel != null && menuPanel.update()) {
                    GameConfig.switchScreen(2);
                    return;
                }
                cursorIndex++;
                break;
            case 9:
                if (Draw.frameCount % 5 == 0) {
                    Sprite sprite = world.spritesByType[18].copy();
                    sprite.paletteIndex = 3;
                    sprite.baseIndex = 18;
                    sprite.params[2] = 8;
                    sprite.rect[0] = 1;
                    sprite.extraBytes[2] = 0;
                    sprite.rect[1] = target.posX;
                    sprite.rect[2] = target.posY;
                    sprite.parent = null;
                    sprite.setPixelPosition(Draw.randomRange(0, GameConfig.screenWidth), Draw.randomRange(0, GameConfig.screenHeight));
                    sprite.setSequence(1);
                    updateActorState(sprite);
                    world.addSprite(5, sprite);
                }
                updateAll(true);
                break;
            case 11:
                int chooice=resolveMenuChoice();
                GameConfig.resetKeys();
                switch (chooice) {
                    case 1:
                        lives = 3;
                        dialogue = null;
                        countdown = null;
                        bonusCounter=0;
                        phase=0;
                        if(lowDetail) activeButton = -1;
                        break;
                    case 2:
                        curState=7;
                        break;
                }
                break;
            case 12:
                chooice=resolveMenuChoice();
                GameConfig.resetKeys();
                switch (chooice) {
                    case 1:
                        cameraY ++;
                        applyState(true,false);
                        GameConfig.setState(0);
                        break;
                    case 2:
                        curState=9;
                        mode=5;
                        break;
                }
                break;
        }
        if (curState == 4 || curState == 0) if (player != null) {
            int focusX = 0, focusY = 0;
            if (player.layer == 9 && player.baseIndex > 4 || player.layer == 10) ;
            else focusX = player.posX + (player.rotation == 2 ? screenWidth >> 2 : -(screenWidth >> 2));
            if (currentStateId == 4) {
                focusY = player.posY + player.frame.top(0);
                focusY += player.frame.height(0) >> 1;
            } else {
                focusY = player.posY;
                focusY += cameraOffset;
            }
            if (defeated)
                switch (stageCodes[stageIndex]) {
                    case 0:
                        focusY = focusY < rightLimit ? focusY : rightLimit;
                        if (player.layer != 3 && player.layer != 6 && player.layer != 17 && player.layer != 7 &&
                                player.layer != 15 && player.layer != 14 && player.layer != 4)
                            rightLimit = focusY;
                        break;
                    case 2:
                        focusX = focusX < leftLimit ? leftLimit : focusX;
                        leftLimit = focusX;
                        break;
                    case 6:
                        focusX = focusX >= leftLimit ? leftLimit : focusX;
                        leftLimit = focusX;
                        break;
                }
            world.renderer.follow(focusX, focusY, 25, 25);
        }
        if (dropType >= 0) bonusCounter = 4;
        
        if (curState != 9) {
            if (GameConfig.isKeyPressed(1))
                return;
            if (GameConfig.isKeyPressed(1024) || GameConfig.isKeyPressed(0x8000000) && hudA.hitTest(world.renderer.toWorldX(GameConfig.pointerX), world.renderer.toWorldY(GameConfig.pointerY), 5))
                do {
                    currentScript++;
                    if (currentScript >= counters.length) currentScript = 0;
                } while (counters[currentScript] <= 0);
            else if (GameConfig.isKeyPressed(2048) || GameConfig.isKeyPressed(0x8000000) && hudA.hitTest(world.renderer.toWorldX(GameConfig.pointerX), world.renderer.toWorldY(GameConfig.pointerY), 4))
                do {
                    currentScript--;
                    if (currentScript < 0) currentScript = counters.length - 1;
                } while (counters[currentScript] <= 0);
            else return;
            effectSprite.setFrame(0, (counters[currentScript] - 1) * counters.length + currentScript);
            activeButton = Draw.setFlag(activeButton, true, 32);
        }
    }

    // Draws a region of a vertically scrolled image, wrapping around at the image's bottom edge.
    private static void drawWrapped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int scroll, int destX, int destY) {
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

    private final void drawTalk(Graphics graphics) {
        if (hudD == null) return;
        hudD.paint(graphics, 0, 0);
        menuPanel.paint(graphics,
                hudD.posX + hudD.frame.left(0), hudD.posY + hudD.frame.top(0) + (hudD.frame.height(0) >> 1) - (menuPanel.height >> 1));
    }
}
