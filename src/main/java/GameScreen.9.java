import javax.microedition.lcdui.Image;

public final class GameScreen implements Updatable {
    public boolean smallScreen = false;
    public boolean lowDetail = false;
    public int cellSize = smallScreen ? 576 : 768;
    public int cacheSize = smallScreen ? 11520 : 15360;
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
    private byte bonusCounter = 0;
    private byte bossHealth = 0;
    public int cellHeight;
    private Sprite player;
    private Sprite target;
    private int alertTimer;
    private int[][] script;
    private int[] delays;
    private int hitFlag = 1;
    private int bossStage = -1;
    private boolean defeated = false;
    public static int activeButton = -1;
    private TileMap world;
    private byte dropType = -1;
    public Sprite rightActor;
    private static final int[] defaultIndex = new int[]{0};

    private final void runBehavior(Sprite sprite) {
        if (sprite.subtype != -1) {
            sprite.layer = sprite.subtype;
            sprite.subtype = -1;
            sprite.baseIndex = 0;
            switch (sprite.layer) {
                case 0:
                    sprite.rect[0] = 2000;
                    sprite.rect[3] = sprite.rect[0];
                    this.turnAroundIfPast(sprite);
                    sprite.rect[1] = sprite.posX;
                    sprite.rect[2] = sprite.posY;
                    break;
                case 1:
                    sprite.setSequence(0);
                    sprite.velocityX = (sprite.extraBytes[0] < 0 ? -1 : 1) << 9;
                    if (sprite.rect[0] <= sprite.rect[3] * 9 / 10) {
                        sprite.extraBytes[2] = 1;
                        sprite.rect[3] = sprite.rect[0];
                    }
                    break;
                case 2:
                    sprite.extraBytes[0] = (byte)(sprite.velocityX > 0 ? 1 : -1);
                    sprite.velocityX = 0;
                    ++sprite.extraBytes[1];
                    if (sprite.extraBytes[1] >= this.script.length) {
                        sprite.extraBytes[1] = 0;
                    }

                    sprite.setSequence(this.script[sprite.extraBytes[1]][0]);
                    break;
                case 3:
                    sprite.velocityX = 0;
                    sprite.setSequence(2);
                    break;
                case 4:
                    ++sprite.extraBytes[1];
                    if (sprite.extraBytes[1] >= this.script.length) {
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

        switch (sprite.layer) {
            case 0:
                sprite.subtype = 1;
                break;
            case 1:
                if (sprite.velocityX < 0) {
                    sprite.advance();
                } else if (sprite.velocityX > 0) {
                    sprite.gotoEnd();
                }

                sprite.moveByVelocity();
                if (this.world.hasCellHit(sprite, 0, 1, false)) {
                    sprite.setPixelPosition(this.world.mapPixelWidth - this.world.gridWidth - sprite.frame.right(0), sprite.posY);
                    sprite.rect[1] = sprite.posX;
                    sprite.rect[2] = sprite.posY;
                    sprite.velocityX = -sprite.velocityX;
                }

                if (Math.abs((sprite.posX - sprite.rect[1]) / this.world.gridWidth) >= 3) {
                    sprite.rect[1] = sprite.posX;
                    sprite.rect[2] = sprite.posY;
                    sprite.velocityX = -sprite.velocityX;
                }

                if (sprite.baseIndex > 0 && sprite.baseIndex % 40 == 0) {
                    sprite.subtype = 2;
                }

                if (sprite.extraBytes[2] == 1) {
                    Sprite other;
                    for (int i = this.world.layerSprites[0].length - 1; i >= 0; --i) {
                        if ((other = this.world.layerSprites[0][i]).kind == 27 && 3 == (other.paletteIndex & 224) >>> 5 && other.rect[0] > 0 && Sprite.collides(sprite, 5, other, 1, false)) {
                            other.layer = 4;
                            sprite.subtype = 3;
                            other.parent = sprite;
                            sprite.parent = other;
                            break;
                        }
                    }
                }
                break;
            case 4:
                ++sprite.rect[4];
            case 2:
                sprite.advance();
                if (this.script[sprite.extraBytes[1]][4] == 4) {
                    Sprite drop;
                    if (sprite.baseIndex == this.script[sprite.extraBytes[1]][1]) {
                        for (int i = 0; i < 5; ++i) {
                            (drop = this.world.spritesByType[4].copy()).setPixelPosition(this.world.renderer.viewX + (this.player.posX < this.world.renderer.viewX + (this.world.renderer.viewWidth >> 1) ? 10 + i * (drop.getWidth() + 10) : this.world.renderer.viewWidth - (10 + i * (drop.getWidth() + 10))), this.world.renderer.viewY + 5);
                            drop.subtype = 11;
                            drop.extraBytes[0] = (byte)i;
                            this.world.relinkSprite(drop);
                        }
                    } else if (sprite.baseIndex >= this.script[sprite.extraBytes[1]][2]) {
                        sprite.subtype = sprite.layer == 2 ? (byte)1 : (byte)5;
                    }
                } else if (this.script[sprite.extraBytes[1]][4] == 17) {
                    if (sprite.baseIndex == this.script[sprite.extraBytes[1]][1]) {
                        this.spawnSparks(sprite, this.script[sprite.extraBytes[1]][3]);
                    } else if (sprite.baseIndex >= this.script[sprite.extraBytes[1]][2]) {
                        sprite.subtype = sprite.layer == 2 ? (byte)1 : (byte)5;
                    }
                } else {
                    this.fireFromSprite(sprite, this.script[sprite.extraBytes[1]][1], this.script[sprite.extraBytes[1]][2], this.script[sprite.extraBytes[1]][3], this.script[sprite.extraBytes[1]][4], this.script[sprite.extraBytes[1]][5], sprite.layer == 2 ? 1 : 5);
                }
                break;
            case 3:
                if (sprite.stepForward()) {
                    sprite.subtype = 5;
                }
                break;
            case 5:
                ++sprite.rect[4];
                if (sprite.baseIndex == 15) {
                    sprite.visible = true;
                } else if (sprite.baseIndex == 30) {
                    sprite.visible = false;
                    if (sprite.rect[4] > 100) {
                        sprite.rect[4] = 0;
                        if (this.attachNearbyEnemy(sprite)) {
                            ;
                        }
                    }
                } else if (sprite.baseIndex == 45) {
                    sprite.subtype = 4;
                }
                break;
            case 6:
                if (sprite.stepBack()) {
                    sprite.subtype = 1;
                    sprite.rect[1] = sprite.posX;
                    sprite.rect[2] = sprite.posY;
                }
        }

        if (sprite.baseIndex % 30 == 0) {
            this.turnAroundIfPast(sprite);
        }

        ++sprite.baseIndex;
    }

    private boolean attachNearbyEnemy(Sprite sprite) {
        Sprite higher = null;
        Sprite lowest = sprite.parent;

        Sprite candidate;
        for (int i = this.world.layerSprites[0].length - 1; i >= 0; --i) {
            if ((candidate = this.world.layerSprites[0][i]).kind == 27
                    && candidate != sprite.parent
                    && 3 == (candidate.paletteIndex & 224) >>> 5
                    && candidate.rect[0] > 0) {
                if ((candidate.paletteIndex & 31) >>> 0 > (sprite.paletteIndex & 31) >>> 0) {
                    higher = candidate;
                    break;
                }

                if ((candidate.paletteIndex & 31) >>> 0 < (lowest.paletteIndex & 31) >>> 0) {
                    lowest = candidate;
                }
            }
        }

        if (higher != null) {
            sprite.subtype = 5;
            sprite.parent.layer = 1;
            sprite.parent.parent = null;
            sprite.parent = higher;
            higher.parent = sprite;
            higher.layer = 4;
            return true;
        } else if (lowest != sprite.parent) {
            sprite.subtype = 5;
            sprite.parent.layer = 1;
            sprite.parent.parent = null;
            sprite.parent = lowest;
            lowest.parent = sprite;
            lowest.layer = 4;
            return true;
        } else {
            return false;
        }
    }

    private void turnAroundIfPast(Sprite sprite) {
        if (sprite.rotation == 2 ? sprite.posX > this.player.posX : sprite.posX < this.player.posX) {
            sprite.rotate(2);
        }
    }

    private final void updateWalker(Sprite sprite) {
        int column;
        int row;
        int tile;
        switch (sprite.layer) {
            case 0:
                if (!this.world.isOutsideView(sprite)) {
                    column = sprite.posX / this.world.gridWidth;
                    row = (sprite.posY + sprite.frame.top(0)) / this.world.gridHeight;
                    if ((tile = this.world.getCellTile(column, row)) == 10) {
                        sprite.setPixelPosition(sprite.posX, (row + 1) * this.world.gridHeight - 12);
                        sprite.layer = 3;
                        sprite.frameIndex = 1;
                        this.player.parent = sprite;
                        this.player.subtype = 15;
                        this.hitFlag = 1;
                    } else if (tile == 1) {
                        sprite.velocityY = -sprite.velocityY;
                        sprite.layer = 2;
                        this.spawnEffect(3, sprite.posX, sprite.posY, 0, sprite.flagsLow + 1);
                    } else {
                        sprite.layer = 1;
                    }
                } else if (sprite.posY - this.world.renderer.viewY + this.world.renderer.offsetY <= 12) {
                    sprite.velocityY = -sprite.velocityY;
                    sprite.layer = 2;
                } else {
                    sprite.layer = 1;
                }
                break;
            case 1:
                boolean bounced = false;
                boolean grabbed = false;
                // move in steps no larger than the sprite's height
                int steps = Math.abs(sprite.velocityY) / (sprite.frame.height(0) << 8);
                steps = Math.max(steps, 1);
                int stepY = sprite.velocityY / steps;

                for (int step = steps - 1; step >= 0; --step) {
                    sprite.moveBy(0, stepY);
                    sprite.setPixelPosition(this.player.posX + this.player.frame.left(2), sprite.posY);
                    column = sprite.posX / this.world.gridWidth;
                    row = (sprite.posY + sprite.frame.top(0)) / this.world.gridHeight;
                    if (this.applyHit(sprite, 5, 2, null, this.delays[2] << 1)) {
                        bounced = true;
                        this.hitFlag = 1;
                        break;
                    }

                    if (this.world.isOutsideView(sprite)) {
                        bounced = true;
                        break;
                    }

                    if ((tile = this.world.getCellTile(column, row)) == 10) {
                        sprite.setPixelPosition(sprite.posX, (row + 1) * this.world.gridHeight - 12);
                        grabbed = true;
                        break;
                    }

                    if (tile == 1) {
                        bounced = true;
                        this.spawnEffect(3, sprite.posX, sprite.posY, 0, sprite.flagsLow + 1);
                        break;
                    }

                    if (sprite.posY - this.world.renderer.viewY <= 0 + (smallScreen ? 9 : 12)) {
                        bounced = true;
                        break;
                    }
                }

                if (grabbed) {
                    sprite.layer = 3;
                    sprite.frameIndex = 1;
                    this.player.parent = sprite;
                    this.player.subtype = 15;
                    this.hitFlag = 1;
                } else if (bounced) {
                    sprite.velocityY = -sprite.velocityY;
                    sprite.layer = 2;
                }
                break;
            case 2:
                sprite.moveByVelocity();
                sprite.setPixelPosition(this.player.posX + this.player.frame.left(2), sprite.posY);
                if (sprite.posY >= this.player.posY + this.player.frame.top(2)) {
                    sprite.layer = 4;
                    sprite.visible = false;
                    sprite.extraBytes[2] = 4;
                }
                break;
            case 3:
            default:
                break;
            case 4:
                if (this.player.subtype != 6 && this.player.subtype != 7 && this.player.subtype != 17) {
                    this.player.subtype = sprite.extraBytes[2];
                }

                this.world.removeSpriteFrom(4, sprite);
        }

        if (sprite.layer != 4) {
            sprite.rect[1] = sprite.posX;
            sprite.rect[2] = sprite.posY;
            sprite.rect[3] = (short)(this.player.posX + this.player.frame.left(2));
            sprite.rect[4] = (short)(this.player.posY + this.player.frame.top(2));
        }

        ++sprite.baseIndex;
    }

    private final void updateByType(Sprite sprite) {
        switch ((sprite.paletteIndex & 224) >>> 5) {
            case 0:
                if (TileMap.spritesCollide(sprite, 0, this.player, 0, false)) {
                    this.dropType = sprite.paletteIndex;
                    this.world.unlinkSprite(sprite);
                    this.world.removeCellEntry(sprite.lastSequence, sprite.tick);
                    this.phase = 4;
                }
                return;
            case 1:
                if (sprite.baseIndex == 0) {
                    sprite.subtype = 99;
                    int direction;
                    if ((direction = (sprite.paletteIndex & 31) >>> 0) == 1) {
                        sprite.rotate(5);
                    } else if (direction == 2) {
                        sprite.rotate(1);
                    } else if (direction == 3) {
                        sprite.rotate(6);
                    }
                }

                if (sprite.baseIndex % 2 == 0) {
                    sprite.visible = !sprite.visible;
                }
                break;
            case 2:
                if (sprite.subtype != -1) {
                    sprite.layer = sprite.subtype;
                    sprite.subtype = -1;
                    sprite.baseIndex = 0;
                }

                switch (sprite.layer) {
                    case 0:
                        if (TileMap.spritesCollide(sprite, 0, this.player, 0, false)) {
                            sprite.velocityX = ((this.world.gridWidth >> 2) << 8) * (sprite.rotation == 2 ? 1 : -1);
                            sprite.subtype = 4;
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
                                int x = sprite.posX + sprite.frame.left(i + 1);
                                int y = sprite.posY + sprite.frame.top(i + 1);
                                this.spawnEffect(8, x, y, 0, sprite.flagsLow + 1);
                                this.spawnRing(Draw.randomRange(1, 3), x, y);
                            }

                            this.world.renderer.shake(-2, 3, 2);
                            this.world.placeTile(column, row, -1, 0);
                        }

                        if (Math.abs(sprite.posX / this.world.gridWidth - sprite.lastSequence) > (sprite.paletteIndex & 31) >>> 0) {
                            this.world.unlinkSprite(sprite);
                            this.world.removeCellEntry(sprite.lastSequence, sprite.tick);
                        } else if (sprite.baseIndex > 10) {
                            sprite.subtype = 4;
                        }
                        break;
                    case 4:
                        if (sprite.baseIndex > 8) {
                            sprite.subtype = 2;
                        }
                }
                break;
            case 3:
                switch (sprite.layer) {
                    case 0:
                        sprite.flagsLow = 0;
                        sprite.setSequence(1);
                        sprite.rect[0] = 200;
                        sprite.layer = 1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    default:
                        break;
                    case 4:
                        if (sprite.rect[0] > 0 && this.applyHit(sprite, 4, 0, null, this.delays[2] * 100)) {
                            sprite.rect[0] -= 10;
                            if (sprite.rect[0] <= 0) {
                                new StringBuffer().append("sprt.scriteIndex=").append(sprite.paletteIndex).append("********").toString();
                                int count = this.lowDetail ? 1 : 2;
                                for (int i = 0; i < count; ++i) {
                                    this.spawnEffect(8, sprite.posX + (count == 1 ? 0 : Draw.randomRange(-8, 8)), sprite.posY - this.world.gridHeight * 3 / 4 + (count == 1 ? 0 : Draw.randomRange(-8, 8)), 0, sprite.flagsLow + 1);
                                }

                                this.spawnRing(5, sprite.posX, sprite.posY - this.world.gridHeight * 3 / 4);
                                sprite.setSequence(2);
                                sprite.subtype = 99;
                                if (!this.attachNearbyEnemy(sprite.parent)) {
                                    sprite.parent.subtype = 6;
                                }
                            }
                        }
                }
                break;
            case 4:
                if (sprite.baseIndex == 0 && (sprite.paletteIndex & 31) >>> 0 == 0) {
                    sprite.layer = 1;
                    sprite.setSequence(0);
                }

                switch (sprite.layer) {
                    case 1:
                        if (Sprite.collides(sprite, 0, this.player, 0, false)) {
                            this.defeated = true;
                            this.dropType = 9;
                            this.phase = 4;
                            this.bossStage = 0;
                            this.bossHealth = 10;
                            this.mode2 = 4;
                            this.world.unlinkSprite(sprite);
                            this.world.removeCellEntry(sprite.lastSequence, sprite.tick);
                        }
                }
                break;
            default:
                return;
        }

        ++sprite.baseIndex;
    }

    private static void fadeOut(Sprite sprite) {
        if (sprite.baseIndex > 0) {
            sprite.setPixelPosition((GameConfig.screenWidth >> 1) + Draw.randomRange(-sprite.baseIndex, sprite.baseIndex), (GameConfig.screenHeight >> 1) + Draw.randomRange(-sprite.baseIndex, sprite.baseIndex));
            --sprite.baseIndex;
        }
    }

    private final void updateBurst(Sprite sprite) {
        if (sprite.subtype != -1) {
            sprite.layer = sprite.subtype;
            sprite.subtype = -1;
            sprite.baseIndex = 0;
        }

        switch (sprite.layer) {
            case 1:
                if (sprite.baseIndex < 40 && sprite.baseIndex % 4 == 0) {
                    int width = sprite.frame.width(0);
                    int height = sprite.frame.height(0);
                    int ringSize = Draw.randomRange(2, 5);
                    int halfWidth = width >> 1;
                    this.spawnEffect(8, sprite.posX + Draw.randomRange(-halfWidth, halfWidth), sprite.posY - (height >> 1) + Draw.randomRange(-(height >> 1), height >> 1), 0, sprite.flagsLow + 1);
                    this.spawnRing(ringSize, sprite.posX, sprite.posY - (height >> 1));
                } else {
                    sprite.visible = false;
                    sprite.setSequence(1);
                    sprite.layer = 2;
                }
                break;
            case 2:
                if (Sprite.collides(sprite, 0, this.player, 0, false) && sprite.rotation == 6 ? this.player.posX <= 5 : this.player.posX >= this.world.mapPixelWidth - 5) {
                    this.bonusCounter = (byte)(this.stageIndex == 7 ? 8 : 6);
                    this.phase = 4;
                }
        }

        ++sprite.baseIndex;
    }

    private final void updateShooter(Sprite sprite) {
        if (sprite.subtype != -1) {
            sprite.layer = sprite.subtype;
            sprite.subtype = -1;
            sprite.baseIndex = 0;
            switch (sprite.layer) {
                case 0:
                    sprite.rect[0] = 200;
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
                    this.spawnEffect(8, sprite.posX, sprite.posY, 0, sprite.flagsLow + 1);
            }
        }

        Sprite bullet;
        switch (sprite.layer) {
            case 0:
                if (sprite.baseIndex > 40) {
                    sprite.subtype = 2;
                }
                break;
            case 1:
            case 8:
            case 9:
            default:
                break;
            case 2:
                if (sprite.stepForward()) {
                    sprite.subtype = 5;
                }
                break;
            case 3:
                if (sprite.parent.rect[0] <= 0) {
                    sprite.subtype = 6;
                }
                break;
            case 4:
                if (sprite.stepForward() && sprite.baseIndex > 40) {
                    sprite.subtype = 5;
                }
                break;
            case 5:
                if (sprite.baseIndex > 59) {
                    sprite.subtype = 4;
                } else if (sprite.baseIndex > 20 && this.alertTimer > 0) {
                    (bullet = this.world.spritesByType[10].copy()).setPixelPosition(sprite.posX + sprite.frame.left(1), sprite.posY + sprite.frame.top(1));
                    bullet.rotation = (short)(sprite.rotation == 2 ? 3 : 5);
                    bullet.rotation = (short)((bullet.rotation - 2) * 45);
                    bullet.rotation += (sprite.baseIndex - 20) / 10 * 15 * (sprite.rotation == 2 ? 1 : -1);
                    bullet.params[2] = 3;
                    bullet.rect[0] = 1;
                    bullet.parent = sprite;
                    this.world.addSprite(6, bullet);
                    this.updateMove(bullet);
                }
                break;
            case 6:
                sprite.subtype = 10;
                break;
            case 7:
                this.spawnEffect(8, sprite.posX + Draw.randomRange(-2, 2), sprite.posY - 3 + Draw.randomRange(-3, 3), 0, sprite.flagsLow + 1);
                this.spawnSparks(sprite, 0);
                this.world.unlinkSprite(sprite);
                break;
            case 10:
                if (sprite.baseIndex > 75) {
                    sprite.baseIndex = -1;
                } else if (sprite.baseIndex == 0) {
                    for (int i = this.world.layerSprites[5].length - 1; i >= 0; --i) {
                        Sprite carrier;
                        if ((carrier = this.world.layerSprites[5][i]).kind == 4 && carrier.layer == 4) {
                            sprite.parent = carrier;
                            carrier.children = new Sprite[1];
                            carrier.children[0] = sprite;
                            carrier.subtype = 9;
                            carrier.rect[1] = sprite.posX;
                            carrier.rect[2] = sprite.posY;
                            carrier.setFrame(0, sprite.frameIndex);
                            break;
                        }
                    }
                }
        }

        ++sprite.baseIndex;
    }

    private void spawnSparks(Sprite source, int box) {
        if (!this.lowDetail) {
            for (int i = 0; i < 12; ++i) {
                Sprite spark = this.world.spritesByType[17].copy();
                spark.setPixelPosition(source.posX + source.frame.left(box) + (source.frame.width(box) >> 1), source.posY + source.frame.top(box) + (source.frame.height(box) >> 1));
                spark.rotation = (short)(i * 30);
                spark.setSequence(1);
                spark.params[2] = 3;
                spark.rect[0] = 1;
                spark.extraBytes[2] = 0;
                this.world.addSprite(6, spark);
            }
        }

    }

    // Moves the sprite one step and carries along the sprite resting on top of it.
    private final void pushAside(Sprite mover, Sprite rider) {
        short startX = mover.posX;
        short startY = mover.posY;
        int nextX = FixedMath.toInt(mover.fixedX + mover.velocityX);
        int nextY = FixedMath.toInt(mover.fixedY + mover.velocityY);
        int moverTop = mover.posY + mover.frame.top(0);
        int riderBottom = rider.posY + rider.frame.bottom(0) - 1;
        if (TileMap.spritesCollide(rider, 0, mover, 1, true) && riderBottom == moverTop - 1) {
            mover.moveByVelocity();
            this.world.moveSpriteOffset(rider, defaultIndex, false, nextX - startX << 8, nextY - startY << 8);
        } else {
            if (nextY >= startY) {
                return;
            }

            mover.moveByVelocity();
            if (moverTop > riderBottom && TileMap.spritesCollide(mover, 0, rider, 0, true)) {
                this.world.moveSpriteOffset(rider, defaultIndex, false, 0, nextY + mover.frame.top(0) - 1 - riderBottom << 8);
            }
        }

        mover.moveBy(-mover.velocityX, -mover.velocityY);
    }
}
