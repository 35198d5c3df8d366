import javax.microedition.lcdui.Image;

public final class GameScreen implements Updatable {

    public boolean smallScreen = false;
    public boolean lowDetail = false;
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
    public int cameraX;
    public int cameraY;
    private int frameTick;
    private byte curState;
    private byte bonusCounter = 0;
    private byte bossHealth = 0;
    private int cursorIndex;
    public int cellCount;
    public int cellHeight;
    private Sprite player;
    private Sprite boss;
    private Sprite bannerSprite;
    private Sprite target;
    private int alertTimer;
    private int combo;
    private byte[] counters;
    private int[] delays;
    private int currentScript = 0;
    public static int activeButton = -1;
    private Sprite effectSprite;
    private TileMap world;
    private int[][][] scriptTable;
    public Sprite leftActor;
    public Sprite rightActor;

    private void updateActorState(Sprite sprite) {
        switch (sprite.paletteIndex) {
            case 0: {
                boolean flag;
                flag = false;
                if (sprite.parent != null) {
                    if (sprite.parent.rect[0] > 0) {
                        turnTowards(sprite, sprite.parent.posX,
                                (sprite.parent.posY - (sprite.parent.frame.height(0) >> 1)));
                    } else {
                        sprite.parent = null;
                        flag = true;
                    }
                } else {
                    flag = true;
                }
                if (flag) {
                    if (!(player.children.length == 0)) {
                        if ((world.renderer.isOutside(player.children[0]) == false)) {
                            sprite.parent = player.children[0];
                        }
                    }
                    int i;
                    int j;
                    i = normalizeAngle(sprite.rotation << 8);
                    j = 0;
                    setFacing(sprite, i, j, -1);
                }
                applyFacingVelocity(sprite, 16, 20);
                if (sprite.baseIndex > 45) {
                    sprite.paletteIndex = 1;
                    sprite.baseIndex = 13;
                }
                break;
            }
            case 1:
                if (sprite.baseIndex == 4) {
                    sprite.rect[1] = player.posX;
                    sprite.rect[2] = (short) (player.posY - (player.frame.height(1) >> 1));
                }
                if ((sprite.baseIndex >= 4) && (sprite.baseIndex < 13)) {
                    turnTowards(sprite, sprite.rect[1], sprite.rect[2]);
                }
                if (sprite.baseIndex < 4) {
                    if (sprite.baseIndex == 0) {
                        sprite.velocityX = ((sprite.parent.rotation == 2 ? 1 : -1) * 4096);
                    } else {
                        sprite.velocityX >>= 1;
                    }
                } else if (sprite.baseIndex >= 13) {
                    int i;
                    i = (smallScreen ? 2 : 4) * (sprite.baseIndex - 13);
                    setVelocityFromAngle(sprite, i);
                } else {
                    applyFacingVelocity(sprite, 2, 20);
                }
                if (((lowDetail == false) && (Draw.frameCount % 1 == 0))) {
                    spawnEffect(7, (sprite.posX + sprite.frame.left(1)), (sprite.posY + sprite.frame.top(1)), 0,
                            sprite.flagsLow + 1);
                }
                break;
            case 2:
                sprite.velocityX = ((sprite.rotation == 2 ? 1 : -1) * ((sprite.baseIndex * 4) << 8));
                sprite.velocityY = 0;
                break;
            case 3: {
                if (Draw.frameCount % 1 == 0) {
                    spawnEffect(7, (sprite.posX + sprite.frame.left(1)), (sprite.posY + sprite.frame.top(1)), 0,
                            target.flagsLow + 1);
                }
                homeOnTarget(sprite, sprite.rect[1], sprite.rect[2], false);
                if (Sprite.collides(sprite, 0, target, 0, false)) {
                    spawnEffect(8, sprite.posX, sprite.posY, 0, target.flagsLow + 1);
                    spawnRing(5, sprite.posX, sprite.posY);
                    target.baseIndex = 4;
                    world.unlinkSprite(sprite);
                }
                if (sprite.baseIndex > 50) {
                    world.unlinkSprite(sprite);
                }
                break;
            }
            case 6:
            case 7:
                spawnEffect(8, sprite.posX, sprite.posY, 0, sprite.flagsLow + 1);
                world.unlinkSprite(sprite);
                return;
        }
        setFacing(sprite, normalizeAngle(sprite.rotation << 8), sprite.seqIndex, -1);
        sprite.rect[3] = sprite.posX;
        sprite.rect[4] = sprite.posY;
        sprite.moveByVelocity();
        if ((sprite.paletteIndex != 3) && applyHit(sprite, sprite.params[2], 1, new int[] { sprite.posX, sprite.posY,
                sprite.rect[3], sprite.rect[4] }, delays[2])) {
            sprite.parent = null;
            sprite.rect[0] = 0;
            world.unlinkSprite(sprite);
        }
        if (((world.renderer != null) && world.renderer.isOutside(sprite))) {
            world.unlinkSprite(sprite);
        }
        sprite.baseIndex++;
    }

    private void turnTowards(Sprite sprite, int i, int j) {
        int dx;
        int dy;
        dx = (sprite.posX - i);
        dy = (sprite.posY - j);
        short h;
        if ((dx == 0) && (dy == 0)) {
            sprite.rotation = 90;
            return;
        }
        int angle;
        // Heading difference shifted by 90 degrees and wrapped into [0, 360) in 8.8 fixed point.
        angle = normalizeAngle(FixedMath.atan2(dy << 8, dx << 8) - (sprite.rotation << 8) + 90 * 256);
        if ((angle < 262 * 256) && (angle >= 90 * 256)) {
            h = (short) (sprite.rotation - 16);
        } else if (((angle > 302 * 256) && (angle <= 359 * 256)) || ((angle >= 0) && (angle < 90 * 256))) {
            h = (short) (sprite.rotation + 16);
        } else {
            h = (short) (sprite.rotation + ((angle >> 8) - 270));
        }
        sprite.rotation = h;
    }

    private void updateScript(Sprite sprite) {
        if (sprite.subtype != -1) {
            sprite.layer = sprite.subtype;
            sprite.subtype = -1;
            sprite.baseIndex = 0;
        }
        byte nextSubtype;
        switch (sprite.layer) {
            case 0: {
                sprite.rect[2] = sprite.posY;
                sprite.velocityX = -2 * 256;
                sprite.rect[0] = 1;
                sprite.setSequence(0);
                nextSubtype = 2;
                sprite.subtype = nextSubtype;
                break;
            }
            case 2:
                sprite.fixedX += sprite.velocityX;
                sprite.setPosition(sprite.fixedX,
                        (sprite.rect[2] << 8) + 15 * FixedMath.sin((360 * (sprite.baseIndex % 360) / 10) << 8));
                if (sprite.baseIndex > 150) {
                    sprite.visible = !sprite.visible;
                    break;
                } else if (sprite.baseIndex > 200) {
                    sprite.subtype = 6;
                }
                break;
            case 3: {
                if (sprite.baseIndex == 0) {
                    sprite.setFrame(1, (sprite.paletteIndex & 7 << 2) >>> 2);
                }
                if (sprite.baseIndex == 0) {
                    sprite.velocityX = 0;
                    sprite.velocityY = 0;
                } else {
                    sprite.velocityY += 4 * 56;
                    world.moveSprite(sprite, null, false);
                    if (TileMap.spritesCollide(sprite, 0, player, 0, false)) {
                        sprite.subtype = 7;
                        GameConfig.playSound(1, 2, 100);
                    }
                }
                int i, k;
                short h;
                i = (sprite.posX + sprite.frame.left(0));
                h = sprite.posY;
                k = (i / world.gridWidth);
                i = (h / world.gridHeight);
                // Scan the tile rows from the top of the box down to the sprite's row.
                for (int n = ((sprite.posY + sprite.frame.top(0)) / world.gridHeight); n <= i; n++) {
                    if (Draw.contains(k, n, 0, 0, world.gridCountH, world.gridCountV)) {
                        switch (world.getCellTile(k, n)) {
                            case 11:
                                sprite.subtype = 8;
                                spawnEffect(4, sprite.posX, ((n + 1) * world.gridHeight) - 15, 0,
                                        sprite.flagsLow + 1);
                                break;
                        }
                    }
                }
                break;
            }
            case 4:
                if (((player.layer == 6) || (player.layer == 7)) || (player.layer == 17)) {
                    nextSubtype = 3;
                    sprite.subtype = nextSubtype;
                } else {
                    sprite.moveByVelocity();
                    if (sprite.posY >= player.posY + player.frame.top(2)) {
                        sprite.subtype = 7;
                    }
                    break;
                }
                break;
            case 6:
                nextSubtype = 3;
                sprite.subtype = nextSubtype;
                break;
            case 7: {
                int k;
                k = (sprite.paletteIndex & 7 << 2) >>> 2;
                new StringBuffer().append("script=").append(k).toString();
                if (k < counters.length) {
                    counters[k]++;
                    if (counters[k] > 2) {
                        counters[k] = 2;
                    }
                    currentScript = k;
                } else if (k == counters.length) {
                    if (bannerSprite == null) {
                        bannerSprite = world.spritesByType[26].copy();
                        bannerSprite.setPixelPosition(player.posX, player.posY);
                        world.relinkSprite(bannerSprite);
                        addFlags(player, 262144);
                    } else {
                        bannerSprite.baseIndex = 0;
                    }
                }
                effectSprite.setFrame(0, ((counters[currentScript] - 1) * counters.length) + currentScript);
                activeButton = Draw.setFlag(activeButton, true, 32);
                world.removeCellEntry(sprite.lastSequence, sprite.tick);
            }
            case 8:
                world.unlinkSprite(sprite);
                break;
        }
        sprite.baseIndex++;
    }

    private void updateMove(Sprite sprite) {
        if (sprite.subtype != -1) {
            sprite.layer = sprite.subtype;
            sprite.subtype = -1;
            sprite.baseIndex = 0;
        }
        switch (sprite.layer) {
            case 0:
                applyFacingVelocity(sprite, 330, 20);
                sprite.rect[1] = (short) (sprite.parent.posX + sprite.parent.frame.left(2));
                sprite.rect[2] = (short) (sprite.parent.posY + sprite.parent.frame.top(2));
                sprite.rect[3] = (short) (sprite.parent.posX + sprite.parent.frame.left(2) + (sprite.velocityX >> 8));
                sprite.rect[4] = (short) (sprite.parent.posY + sprite.parent.frame.top(2) + (sprite.velocityY >> 8));
                sprite.params[3] = sprite.parent.kind == 1 ? 0 : 1;
                sprite.params[4] = sprite.parent.kind == 1 ? counters[currentScript] : 2;
                if ((world.renderer.isOutside(sprite) == false)) {
                    applyHit(sprite, sprite.params[2], 1, new int[] { sprite.rect[1], sprite.rect[2], sprite.rect[3],
                            sprite.rect[4] }, delays[3]);
                }
                sprite.subtype = 7;
                return;
            case 6:
            case 7:
                world.unlinkSprite(sprite);
                break;
        }
    }

    private static int normalizeDegrees(int i) {
        if (i < 0) {
            return i + 360;
        }
        if (i >= 360) {
            return i - 360;
        } else {
            return i;
        }
    }

    private static int normalizeAngle(int i) {
        if (i < 0) {
            return i + 360 * 256;
        }
        if (i >= 360 * 256) {
            return i - 360 * 256;
        } else {
            return i;
        }
    }

    private static void setFacing(Sprite sprite, int i, int j, int k) {
        int l;
        int i1;
        l = FixedMath.wrap(i) >> 8;
        sprite.rotation = (short) l;
        i1 = l * 32 / 360 % 4;
        // Mirror the frame step within every other 45-degree sector.
        i1 = ((l / 45) & 1) == 0 ? i1 : 4 - i1;
        int n = 0;
        if (l < 45) {
            if (k < 0) {
                n = 0;
            } else {
                n = 3;
            }
            sprite.setFrameAndTransform(j, i1, n);
        } else if (l < 90) {
            if (k < 0) {
                n = 4;
            } else {
                n = 7;
            }
            sprite.setFrameAndTransform(j, i1, n);
        } else if (l < 135) {
            if (k < 0) {
                n = 5;
            } else {
                n = 6;
            }
            sprite.setFrameAndTransform(j, i1, n);
        } else if (l < 180) {
            if (k < 0) {
                n = 2;
            } else {
                n = 1;
            }
            sprite.setFrameAndTransform(j, i1, n);
        } else if (l < 225) {
            if (k < 0) {
                n = 3;
            } else {
                n = 0;
            }
            sprite.setFrameAndTransform(j, i1, n);
        } else if (l < 270) {
            if (k < 0) {
                n = 7;
            } else {
                n = 4;
            }
            sprite.setFrameAndTransform(j, i1, n);
        } else if (l < 315) {
            if (k < 0) {
                n = 6;
            } else {
                n = 5;
            }
            sprite.setFrameAndTransform(j, i1, n);
        } else if (l < 360) {
            if (k < 0) {
                n = 1;
            } else {
                n = 2;
            }
            sprite.setFrameAndTransform(j, i1, n);
        }
    }

    private static void setFlags(Sprite sprite, int i) {
        sprite.params[0] = i;
    }

    private static void addFlags(Sprite sprite, int i) {
        sprite.params[0] |= i;
    }

    private static void clearFlags(Sprite sprite, int i) {
        sprite.params[0] &= ~i;
    }

    private static boolean hasFlag(Sprite sprite, int i) {
        return Draw.testBits(sprite.params[0], i);
    }

    private final int directionOffset(int i) {
        return signedByDirection(player, i);
    }

    private static int signedByDirection(Sprite sprite, int i) {
        if (sprite.rotation == 2) {
            return i;
        } else {
            return -i;
        }
    }

    private static void setSignedSpeed(Sprite sprite, int i) {
        sprite.velocityX = sprite.rotation != 2 ? -i : i;
    }

    private final void spawnEffect(int i, int j, int k, int l, int i1) {
        Sprite sprite;
        sprite = world.spritesByType[32].copy();
        sprite.setSequence(i);
        sprite.setPixelPosition(j, k);
        sprite.rotate(l);
        if (i1 > 0) {
            sprite.flagsLow = (byte) i1;
        }
        world.addSprite(9, sprite);
    }

    private final void spawnEffectAt(int i, Sprite sprite, int j, int k, int l) {
        Sprite sprite1;
        sprite1 = world.spritesByType[32].copy();
        sprite1.setSequence(i);
        if (j < 0) {
            spawnEffect(i, sprite.posX, sprite.posY, k, l);
        } else {
            spawnEffect(i, sprite.posX + sprite.frame.left(j), sprite.posY + sprite.frame.top(j), k, l);
        }
    }

    private final void spawnEffectOn(int i, Sprite sprite, int j, int k) {
        spawnEffectAt(i, sprite, j, k, -1);
    }

    private final void spawnRing(int i, int j, int k) {
        if (lowDetail == false) {
            int l = i != 1 ? 180 / (i - 1) : 0;
            for (int i1 = 0; i1 < i; i1++) {
                Sprite sprite;
                sprite = world.spritesByType[32].copy();
                sprite.setPixelPosition(j, k);
                sprite.rotation = (short) ((i1 * l) - 180);
                sprite.setSequence(Draw.randomRange(0, 2));
                applyFacingVelocity(sprite, Draw.randomRange(12, 18), 20);
                world.addSprite(9, sprite);
            }

        }
    }

    private final void resetPosition(Sprite sprite) {
        world.moveSpriteOffset(sprite, new int[] { 0 }, true, 0, world.gridHeight << 8);
    }

    private boolean applyHit(Sprite sprite, int i, int j, int ai[], int k) {
        boolean flag = false;
        int i1 = 0;
        int j1 = 0;
        if (sprite.kind == 23) {
            j1 = 1;
        }
        if (i == 3) {
            i1 = 1;
        }
        byte abyte0[] = new byte[0];
        int ai1[] = new int[2];
        switch (j) {
            case 0:
            case 2:
                abyte0 = world.findCollidingSprites(sprite, j1, world.layerSprites[i], i1, -1, false, false);
                break;

            case 1:
                for (int k1 = world.layerSprites[i].length - 1; k1 >= 0; k1--) {
                    Sprite sprite2 = world.layerSprites[i][k1];
                    if (Collision.intersects((sprite2.posX + sprite2.frame.left(i1)),
                            (sprite2.posY + sprite2.frame.top(i1)), sprite2.frame.width(i1),
                            sprite2.frame.height(i1), ai[0], ai[1], ai[2], ai[3])) {
                        abyte0 = Draw.resize(abyte0, 0, 1);
                        abyte0[0] = (byte) k1;
                    }
                }

                break;
        }
        if (abyte0.length > 0) {
            for (int l1 = abyte0.length - 1; l1 >= 0; l1--) {
                Sprite sprite1 = world.layerSprites[i][abyte0[l1]];
                if (((sprite1.flagsHigh != 5) || (sprite1.kind == 28) || (sprite1.rect[0] > 0))
                        && ((sprite1.kind != 28) || (j == 2) || (sprite1.rect[0] > 0))
                        && ((sprite1.flagsHigh != 3) || (alertTimer > 0))
                        && ((sprite1.flagsHigh != 3) || (alertTimer <= 0) || (sprite1.visible && !hasFlag(sprite1,
                                0x40000)))
                        && ((sprite1.extraBytes[1] <= 0) || (sprite1.kind == 3))
                        && ((sprite1.visible) || (sprite1.kind != 3))
                        && Draw.testBits(sprite1.frame.attributes[i1], 0x10000)) {
                    flag = true;
                    switch (j) {
                        case 0:
                        case 2:
                            ai1 = overlapRange(sprite, j1, sprite1, i1);
                            break;

                        case 1:
                            ai1[0] = sprite1.posX;
                            ai1[1] = sprite1.posY + sprite1.frame.top(i1)
                                    + Draw.randomRange(0, sprite1.frame.height(i1));
                            break;
                    }
                    int j2 = 3;
                    if (sprite.kind == 18) {
                        j2 = 8;
                    }
                    spawnEffect(j2, ai1[0], ai1[1], 0, sprite.flagsLow + 1);
                    if ((sprite.kind == 26)
                            && ((sprite1.kind == 14) || (sprite1.kind == 4) || (sprite1.kind == 3))) {
                        sprite.subtype = 6;
                        flag = true;
                        return flag;
                    }
                    switch (i) {
                        case 3:
                            if (k < 10) {
                                sprite1.extraBytes[1] = 15;
                                sprite1.subtype = 6;
                                applyStateTable(2);
                            } else {
                                sprite1.extraBytes[1] = 30;
                                sprite1.subtype = 17;
                            }
                            for (int k2 = world.layerSprites[4].length - 1; k2 >= 0; k2--) {
                                Sprite sprite3 = world.layerSprites[4][k2];
                                if (sprite3.kind == 21) {
                                    sprite3.layer = 4;
                                    break;
                                }
                            }

                            countdown(sprite1, k);
                            break;

                        case 4:
                            sprite1.rect[0] -= k;
                            if (sprite1.rect[0] <= 0) {
                                sprite1.subtype = 6;
                            }
                            break;

                        case 5:
                        case 6:
                            sprite1.rect[0] -= k;
                            if (sprite1.rect[0] <= 0) {
                                if (sprite1.kind == 18) {
                                    sprite1.paletteIndex = 6;
                                } else if (((sprite1.kind == 14) && ((((sprite1.paletteIndex & 0x1c) >>> 2) == 1)))
                                        || (sprite1.kind == 3)) {
                                    if ((player.subtype != 6) && (player.subtype != 7) && (player.subtype != 17)) {
                                        player.subtype = 1;
                                    }
                                    bonusCounter = 5;
                                } else {
                                    sprite1.subtype = 6;
                                    if ((sprite1.kind == 6) || (sprite1.kind == 7) || (sprite1.kind == 11)
                                            || (sprite1.kind == 16) || (sprite1.kind == 9) || (sprite1.kind == 8)
                                            || (sprite1.kind == 13) || (sprite1.kind == 12) || (sprite1.kind == 14)
                                            || (sprite1.kind == 4)) {
                                        world.removeCellEntry(sprite1.lastSequence, sprite1.tick);
                                    }
                                }
                                int ai2[] = scriptTable[sprite1.kind][0];
                                combo += ai2[3];
                                if (combo > 9999) {
                                    combo = 9999;
                                }
                                activeButton = Draw.setFlag(activeButton, true, 16);
                            }
                            if ((j == 2) && (sprite1.kind == 28)) {
                                sprite1.setPixelPosition(sprite.posX, sprite.posY);
                                sprite1.subtype = 4;
                                sprite1.velocityX = 0;
                                sprite1.velocityY = Math.abs(sprite.velocityY);
                            }
                            break;
                    }
                }
            }

        }
        return flag;
    }

    private void updateSpriteOnPause(Sprite sprite) {
        if (sprite.baseIndex > 0) {
            sprite.visible = !sprite.visible;
            sprite.baseIndex--;
        } else {
            world.unlinkSprite(sprite);
        }
    }

    private final void updateAll(boolean flag) {
        int j = 9;
        do {
            if (j < 0) {
                break;
            }
            Sprite asprite[] = world.layerSprites[j];
            int k = asprite.length - 1;
            do {
                if (k < 0) {
                    break;
                }
                Sprite sprite2 = asprite[k];
                if (j == 8) {
                    updateSpriteOnPause(sprite2);
                } else if ((j != 5) || (sprite2.visible) || (sprite2.kind == 3)) {
                    switch (sprite2.kind) {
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
                            executeScript(sprite2);
                            break;

                        case 1:
                            if (flag) {
                                updateSprite(sprite2);
                            }
                            break;

                        case 2:
                            attachTo(sprite2, true);
                            break;

                        case 3:
                            runBehavior(sprite2);
                            break;

                        case 4:
                            updateSnake(sprite2);
                            break;

                        case 10:
                            updateMove(sprite2);
                            break;

                        case 18:
                            updateActorState(sprite2);
                            break;

                        case 21:
                            updateWalker(sprite2);
                            break;

                        case 23:
                            updateMount(sprite2);
                            break;

                        case 24:
                            updateShooter(sprite2);
                            break;

                        case 26:
                            stepTransition(sprite2, true);
                            break;

                        case 27:
                            updateByType(sprite2);
                            break;

                        case 28:
                            updateScript(sprite2);
                            break;

                        case 29:
                            updateCharacter(sprite2);
                            break;

                        case 30:
                            updateBurst(sprite2);
                            break;

                        case 33:
                            fadeOut(sprite2);
                            break;

                        case 32:
                            switch (sprite2.seqIndex) {
                                case 0:
                                case 1:
                                case 2:
                                    sprite2.advance();
                                    sprite2.velocityY += 448;
                                    sprite2.moveByVelocity();
                                    if ((world.renderer != null) && world.renderer.isOutside(sprite2)
                                            || sprite2.baseIndex > 20) {
                                        world.unlinkSprite(sprite2);
                                    }
                                    break;

                                default:
                                    if (sprite2.stepForward()) {
                                        world.unlinkSprite(sprite2);
                                    }
                                    break;
                            }
                            sprite2.baseIndex++;
                            break;
                    }
                }
                k--;
            } while (true);
            j--;
        } while (true);
    }

}
