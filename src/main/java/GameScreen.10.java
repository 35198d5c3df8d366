import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Updatable {
    // view sizes
    public boolean smallScreen = false;            // 小屏
    public int cellSize = smallScreen ? 576 : 768;
    public int cacheSize = smallScreen ? 11520 : 15360;

    private static Image[] images;                 // 背景图
    private int screenWidth = GameConfig.screenWidth;
    private int screenHeight = GameConfig.screenHeight;

    private byte phase = 0;

    public int cameraX;
    public int cameraY;
    private int viewTargetX;
    private int viewTargetY;
    public int cellCount;
    public int cellWidth;
    public int cellHeight;
    private Sprite player;
    private Sprite boss;
    private int savedStateB;
    private int savedTimer;

    private int[] stateTable;
    private int[] delays;

    public static int activeButton = -1;

    private Sprite bannerSprite;

    private TileMap world;
    private int halfViewX;
    private int halfViewY;

    private int[][][] scriptTable;               // 动作表

    public Sprite leftActor;
    private static final int[] defaultIndex = {0};

    private ScrollableText dialog;
    private String firstLine;
    private String message;
    private int textOffset;
    private String creditsText;
    private int pointsBonus;


    // ==================== 演员 / 地图 规则 ====================

    private final void updateCharacter(final Sprite sprt) {
        sprt.baseIndex++;
        pushAside(sprt, this.player);
        attachTo(this.boss, false);
        if (sprt.velocityY > 0 && hasFlag(this.player, 8192) && TileMap.spritesCollide(this.player, 0, sprt, 1, true) && this.player.posY + this.player.frame.bottom(0) - 1 == sprt.posY + sprt.frame.top(0)) {
            this.world.moveSpriteOffset(this.player, GameScreen.defaultIndex, false, 0, sprt.velocityY);
            this.player.velocityY = sprt.velocityY;
        }
        for (int i = this.world.layerSprites[5].length; --i >= 0; ) {
            pushAside(sprt, this.world.layerSprites[5][i]);
        }
        sprt.moveByVelocity();
        if (Draw.contains(sprt.posX / this.world.gridWidth, sprt.posY / this.world.gridHeight, this.world.renderer.centerX() / this.world.gridWidth - this.halfViewX, this.world.renderer.centerY() / this.world.gridHeight - this.halfViewY, (this.halfViewX << 1) + 1, (this.halfViewY << 1) + 1)) {
            sprt.params[1] = 0;
        } else {
            sprt.params[1]++;
        }
        // 平台状态: 1 停留 -> 2 前进 -> 3 停留 -> 4 返回
        do {
            if (sprt.subtype != -1) {
                sprt.layer = sprt.subtype;
                sprt.subtype = -1;
                sprt.baseIndex = 0;
                switch (sprt.layer) {
                    case 0: {
                        sprt.rect[0] = sprt.posX;
                        sprt.rect[1] = sprt.posY;
                        int distance = Draw.extractBits(sprt.paletteIndex, 63, 0);
                        switch (Draw.extractBits(sprt.paletteIndex, 192, 6)) {
                            default:
                                break;
                            case 0:
                                sprt.params[0] = 0;
                                distance *= this.world.gridWidth;
                                break;
                            case 3:
                                sprt.params[0] = 11520;
                                distance *= this.world.gridHeight * 3 / 2;
                                break;
                            case 2:
                                sprt.params[0] = -11520;
                                distance *= this.world.gridHeight * 3 / 2;
                                break;
                            case 1:
                                sprt.params[0] = -23040;
                                distance *= this.world.gridHeight;
                                break;
                        }
                        sprt.params[2] = 30 + (FixedMath.div(distance << 8, 512) << 1 >> 8);
                        new StringBuffer()
                                .append("sprt.extraInt[ITEM_\u5e73\u53f0_EX_INT_\u6765\u56de\u65f6\u95f4]=")
                                .append(sprt.params[2]).toString();
                        sprt.subtype = 1;
                        break;
                    }
                    case 2:
                        sprt.velocityX = FixedMath.mul(512, FixedMath.cos(sprt.params[0]));
                        sprt.velocityY = FixedMath.mul(512, FixedMath.sin(sprt.params[0]));
                        sprt.params[0] += 46080;
                        break;
                    case 1:
                    case 3:
                        sprt.velocityY = (sprt.velocityX = 0);
                        break;
                    case 4:
                        sprt.velocityX = FixedMath.mul(512, FixedMath.cos(sprt.params[0]));
                        sprt.velocityY = FixedMath.mul(512, FixedMath.sin(sprt.params[0]));
                        sprt.params[0] += 46080;
                        break;
                }
            }
            switch (sprt.layer) {
                case 2: {
                    final int offset = (sprt.paletteIndex & 0x3F) * this.world.gridWidth;
                    switch (Draw.extractBits(sprt.paletteIndex, 192, 6)) {
                        case 3:
                        case 2:
                        case 0:
                            if (sprt.posX == offset + sprt.rect[0]) {
                                sprt.subtype = 3;
                            } else {
                                if ((offset + sprt.rect[0] << 8) - sprt.fixedX < sprt.velocityX) {
                                    sprt.velocityX = (offset + sprt.rect[0] << 8) - sprt.fixedX;
                                }
                            }
                            break;
                        case 1:
                            if (sprt.posY == sprt.rect[1] - offset) {
                                sprt.subtype = 3;
                            } else {
                                if ((sprt.rect[1] - offset << 8) - sprt.fixedY > sprt.velocityY) {
                                    sprt.velocityY = (sprt.rect[1] - offset << 8) - sprt.fixedY;
                                }
                            }
                            break;
                    }
                    break;
                }
                case 3:
                    if (sprt.baseIndex > 30) {
                        sprt.subtype = 4;
                        break;
                    }
                    break;
                case 4:
                    switch (Draw.extractBits(sprt.paletteIndex, 192, 6)) {
                        case 3:
                        case 2:
                        case 0:
                            if (sprt.posX == sprt.rect[0]) {
                                sprt.subtype = 1;
                            } else {
                                if ((sprt.rect[0] << 8) - sprt.fixedX > sprt.velocityX) {
                                    sprt.velocityX = (sprt.rect[0] << 8) - sprt.fixedX;
                                }
                            }
                            break;
                        case 1:
                            if (sprt.posY == sprt.rect[1]) {
                                sprt.subtype = 1;
                            } else {
                                if ((sprt.rect[1] << 8) - sprt.fixedY < sprt.velocityY) {
                                    sprt.velocityY = (sprt.rect[1] << 8) - sprt.fixedY;
                                }
                            }
                            break;
                    }
                    break;
                case 1:
                    if (sprt.baseIndex > 30) {
                        sprt.subtype = 2;
                        break;
                    }
                    break;
            }
        } while (sprt.subtype != -1);
    }

    private final void stepTransition(final Sprite sprt, final boolean atTarget) {
        if (sprt.subtype != -1) {
            sprt.layer = sprt.subtype;
            sprt.subtype = -1;
            sprt.baseIndex = 0;
        }
        if (atTarget) {
            sprt.advance();
        }
        switch (sprt.layer) {
            case 0: {
                sprt.setPixelPosition(this.player.posX + this.player.frame.left(1) + (this.player.frame.width(1) >> 1), this.player.posY + this.player.frame.top(1) + (this.player.frame.height(1) >> 1));
                applyHit(sprt, 5, 0, null, 100);
                applyHit(sprt, 6, 0, null, 100);
                if (sprt.baseIndex++ > ((sprt.paletteIndex == 0) ? 300 : 75)) {
                    sprt.subtype = 6;
                    return;
                }
                addFlags(this.player, 262144);
                return;
            }
            case 6: {
                clearFlags(this.player, 262144);
                this.bannerSprite = null;
                this.player.extraBytes[1] = 15;
                this.world.unlinkSprite(sprt);
                break;
            }
        }
    }

    // ==================== 工具方法 ====================

    private static int[] overlapRange(final Sprite sprite1, final int index1, final Sprite sprite2, final int index2) {
        final int left1 = sprite1.posX + sprite1.frame.left(index1);
        final int right1 = left1 + sprite1.frame.width(index1);
        final int left2 = sprite2.posX + sprite2.frame.left(index2);
        final int right2 = left2 + sprite2.frame.width(index2);
        final int top1 = sprite1.posY + sprite1.frame.top(index1);
        final int bottom1 = top1 + sprite1.frame.height(index1);
        final int top2 = sprite2.posY + sprite2.frame.top(index2);
        final int bottom2 = top2 + sprite2.frame.height(index2);
        return new int[]{Draw.overlapLength(Math.max(left1, left2), Math.min(right1, right2)), Draw.overlapLength(Math.max(top1, top2), Math.min(bottom1, bottom2))};
    }

    // ==================== 磁贴索引表 ====================

    private void loadTileTable() {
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
        this.scriptTable[17] = new int[][] { { 1, 2, 1, 1, 1536 }, new int[0], { 0 + 2048, 0, 115, this.smallScreen ? 26 : 35, 33, 1, 0, 6, this.delays[0], 13, 10 }, new int[0], new int[0], new int[0], { 128 * 16, 0, 12, 0 } };
        this.scriptTable[22] = new int[][] { { 1, 2, 1, 1, 512 }, new int[0], { 0 + 2048, 0, 115, this.smallScreen ? 7 : 10, 33, 1, 0, 6, this.delays[4], 13, 10 }, new int[0], new int[0], new int[0], { 0 + 2048, 0, 12, 0 } };
        this.scriptTable[19] = new int[][] { { 1, 2, 1, 1, 512 }, new int[0], { 128 + 7, 0, 104, 0, 512, 5, 3, 13, 10 }, { 0 + 128, 0, 6, 10, 4 }, { 0 * 16 + 128, 1, 23, 5 }, { 128, 2, 3, 0, 6, 6, 50, 6, 13 }, { 0 + 128, 3, 120, 1, 5, 33, 0, 0, -1, this.delays[2], 12, 0 } };
        this.scriptTable[25] = new int[][] { { 200, 1, 1, 1, 512 }, { 0, 0, 122, 2, 3, 1, 6, 0, 2 }, { 0 + 0, 0, 3, 0, -1, 7, 10, 10, 1, 19, -1, 3, 13 }, { 0, 0, 3, 0, -1, 6, 0, 2 }, new int[0], new int[0], { 128, 3 }, { 0 + 128, 3, 120, 3, 5, 12, 0 }, { 0, 0, 12, 0 } };
        this.scriptTable[20] = new int[][] { { 500, 1, 1, 1, 512 }, { 0 + 3, 0, 122, 2, 3, 1, 6, 0, 2 }, { 64 + 3, 0, 124, 6, 126, 105, 256, 3, 0, -1, 30, 3, 118, 4, 3, 13 }, { 0 + 3, 0, 126, 0 + 3, 0, -1, 125, 2, 2 }, new int[0], new int[0], { 128, 1, 120, 3, 5, 7, 2, 2, 4, 23, -1, 7, 14 }, { 0 + 1, 0, 120, 3, 5, 12, 0 }, { 0, 0, 12, 0 } };
    }

    // ==================== 资源加载 ====================

    private final void loadLevel(final int command) {
        final String text = Draw.readText("/s.pak", 0);
        final String[] lines = Draw.split(text, (char)10);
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

    // ==================== 选项菜单 ====================

    private final int resolveMenuChoice() {
        if ((this.dialog.update() && GameConfig.isKeyPressed(327712)) || GameConfig.isSoftKeyPressed(0)) {
            final ImageEffect[] savedEffects = GameConfig.effects;
            GameConfig.clearButtons();
            if (Draw.confirm(this.firstLine, this.message) == 1) {
                return 1;
            }
            GameConfig.effects = savedEffects;
        } else if (GameConfig.isKeyPressed(1179648) || GameConfig.isSoftKeyPressed(1)) {
            return 2;
        }
        GameConfig.resetKeys();
        return 0;
    }

    private final void drawMenu(final Graphics graphics) {
        GameConfig.clearScreen(graphics,  -15200717);
        GameConfig.drawImages(graphics, GameScreen.images);
        this.dialog.paintAligned(graphics, 0, 0, this.screenWidth, this.screenHeight, 3);
    }

    // ==================== 制作者名单 ====================

    private final void loadCredits() {
        this.creditsText = Draw.formatText(Draw.readText("/s.pak", 3));
        this.pointsBonus = Draw.stringWidth(this.creditsText);
    }

    private final void resetTextOffset() {
        this.textOffset = 0;
    }

    private final void drawCredits(final Graphics graphics) {
        if (this.textOffset < this.screenWidth + this.pointsBonus) {
            Draw.drawString(graphics, this.creditsText, -1, 0, this.screenWidth - this.textOffset, this.screenHeight - Draw.fontHeight, 0, 0, 0, 0);
            ++this.textOffset;
        }
    }
}
