/**
 * 游戏主逻辑类：关卡流程、精灵状态机与绘制。
 */
public final class GameScreen implements Updatable {

    /** Whether the small-screen speed values are used. */
    public boolean smallScreen = false;
    /** Horizontal walk speed, in 16.8 fixed-point. */
    public int sizeA = smallScreen ? 0x333 : 0x400;
    /** Jump impulse, in 16.8 fixed-point. */
    public int jumpSpeed = smallScreen ? 0x96d : 0xd00;
    /** Horizontal knockback speed on death, in 16.8 fixed-point. */
    public int cellSize = smallScreen ? 0x240 : 0x300;
    /** Upward knockback speed on death, in 16.8 fixed-point. */
    public int dashSpeed = smallScreen ? 0x900 : 0xc00;
    /** Projectile speed, in 16.8 fixed-point. */
    public int cacheSize = smallScreen ? 0x2d00 : 0x3c00;
    /** Climb speed, in 16.8 fixed-point. */
    public int climbSpeed = smallScreen ? 0x1e00 : 0x2800;

    private int screenHeight = GameConfig.screenHeight;
    /** Current game mode. */
    private byte mode;
    /** Sub-phase of the current mode. */
    private byte phase = 0;
    /** Current level index. */
    public int stageIndex = -1;
    public int cameraX;
    public int cameraY;
    private byte curState;
    private byte bonusCounter = 0;
    private byte bossHealth = 0;
    private int cursorIndex;
    public int cellWidth;
    public int cellHeight;
    private Sprite player;
    private Sprite boss;
    private Sprite bannerSprite;
    private Sprite target;
    private int alertTimer;
    private int gaugeTotal;
    private int comboCount;
    private int lives;
    private int currentStateId;
    private short pcollData;
    private byte[] counters;
    private int currentScript = 0;
    private int[] hitCell = new int[2];
    private int flagMask = 0x15;
    private int hitFlag = 1;
    private boolean defeated = false;

    public static int activeButton = -1;
    private byte[] stageCodes;
    private int climbCount;
    private Sprite effectSprite;
    private TileMap world;
    public Sprite leftActor;
    public Sprite rightActor;

    /** 碰撞检测用的占位数组（恒为 {0}） */
    private static final int[] defaultIndex = new int[]{0};

    /** updateSprite 结束时置 true，进入状态 5 时置 false */
    private boolean active;

    /** 地面缓存脏标记，每次 updateSprite 开始时置 true */
    private boolean dirty;

    /** 缓存的 isPathClear(player, ...) 结果 */
    private boolean onGround;

    private void updateSprite(Sprite sprite) {
        if (sprite.extraBytes[0] > 0) {
            sprite.extraBytes[0]--;
            return;
        }
        sprite.baseIndex++;
        sprite.extraBytes[0] = (byte) -sprite.extraBytes[0];
        int reserved = 0;
        int keyLeft = this.canActivateRight(0x4012) ? -1 : 0;
        int keyRight =  this.canActivateRight(0x8048) ? 1 : 0;
        int keysX = keyRight + keyLeft;
        // 进入新状态时恢复的帧计数
        int resumeFrame = 0;
        boolean firstEntry = true;
        // 重力
        if (this.hasFlag(sprite, 0x02) && !Draw.testBits(flagMask, 0x08000000)) {
            sprite.velocityY += 0b1_1100_0000;
        }
        boolean fallingFast = sprite.velocityY >= this.jumpSpeed + (this.jumpSpeed >> 1);

        // 墙面碰撞检测
        int sliderX = 0;
        if (sprite.layer != 0x0F) {
            sliderX = this.world.moveSpriteProbe(sprite, defaultIndex, false, true);
        }

        // 掉出地图底部：回到安全点
        if ((sprite.posY + sprite.minY >= this.world.mapPixelHeight && this.stageCodes[this.stageIndex] == 2
                || this.defeated && this.stageCodes[this.stageIndex] == 0
                && sprite.posY + sprite.minY >= this.world.renderer.viewY + this.world.renderer.viewHeight)
                && sprite.layer != 7) {
            if (sprite.layer != 6 && sprite.layer != 17) {
                this.countdown(sprite, 10);
            }

            String hh = "安全点X=" + sprite.rect[0] + "/安全点Y=" + sprite.rect[1];
            sprite.setPixelPosition(sprite.rect[0], sprite.rect[1]);
            this.flagMask = this.getW1Col(sprite);
            hitFlag = 1;
            this.addFlags(sprite, 131072);
            sprite.extraBytes[1] = (byte)10;
            sprite.visible = true;
            this.boss.visible = !Draw.testBits(this.flagMask, 134217728);
            sprite.velocityX = 0;
            sprite.velocityY = 0;
        }
        this.flagMask = this.getW1Col(sprite);

        if (sprite.posX < 0) {
            sprite.setPosition(0, sprite.fixedY);
        } else if (sprite.posX >= this.world.mapPixelWidth) {
            sprite.setPosition(this.world.mapPixelWidth - 1 << 8, sprite.fixedY);
        }

        if (this.defeated && this.stageCodes[this.stageIndex] == 2 && sprite.posX < this.world.renderer.viewX) {
            sprite.setPixelPosition(this.world.renderer.viewX, sprite.posY);
        }

        if (sprite.extraBytes[1] > 0) {
            sprite.extraBytes[1]--;
        }

        this.dirty = true;

        while(true) {
            while(true) {
                while(true) {
                    if (sprite.subtype != -1) {
                        sprite.layer = sprite.subtype;
                        sprite.subtype = -1;
                        sprite.baseIndex = resumeFrame;

                        switch (sprite.layer) {
                            case 0:
                                this.resetPosition(sprite);
                                sprite.subtype = 1;
                                this.pcollData = sprite.rotation;
                                break;
                            case 16:
                                this.hitFlag = 1;
                                this.applyStateTable(42);
                                sprite.setPixelPosition(sprite.posX, (this.hitCell[1] + 1) * this.world.gridHeight);
                                this.flagMask = this.getW1Col(sprite);
                                if (this.bannerSprite != null) {
                                    this.stepTransition(this.bannerSprite, false);
                                }
                                this.boss.visible = false;
                                sprite.subtype = 1;
                                // 继续执行状态 1 的初始化
                            case 1:
                                sprite.velocityX = 0;
                                this.saveCheckpoint(sprite);
                                if (firstEntry) {
                                    this.applyStateTable(this.hasFlag(sprite, 2048) ? 5 : 0);
                                }
                                this.setFlags(sprite, 88501);
                                break;
                            case 2:
                                this.saveCheckpoint(sprite);
                                this.setSignedSpeed(sprite, this.sizeA);
                                this.setFlags(sprite, 106422);
                                break;
                            case 3:
                                sprite.velocityY = -this.jumpSpeed;
                                this.applyStateTable(41);
                                this.world.moveSpriteOffset(sprite, defaultIndex, true, 0, -(smallScreen ? 15 : 20) << 8);
                                if (this.bannerSprite != null) {
                                    this.stepTransition(this.bannerSprite, false);
                                }

                                this.flagMask = this.getW1Col(sprite);
                                this.clearFlags(sprite, -139329);
                                this.addFlags(sprite, 105738);
                                break;
                            case 4:
                                this.clearFlags(sprite, -8257);
                                this.addFlags(sprite, 236810);
                                break;
                            case 5:
                                sprite.velocityX = 0;
                                this.applyStateTable(4);
                                this.setFlags(sprite, 151829);
                                if (Draw.testBits(this.flagMask, 0x08000000)) {
                                    sprite.visible = false;
                                } else {
                                    sprite.visible = true;
                                }
                                break;
                            case 6:
                                this.climbCount = 0;
                                this.setSignedSpeed(sprite, -this.sizeA >> 1);
                                sprite.velocityY = -256;
                                this.pushOutOfWall(sprite);
                                this.setFlags(sprite, 131074);
                                break;
                            case 7:
                                javax.microedition.lcdui.Display.getDisplay(Draw.midlet).vibrate(200);
                                this.lives--;
                                activeButton = Draw.setFlag(activeButton, true, 8);
                                this.counters[this.currentScript] = (byte) (this.currentScript == 0 ? 1 : 0);
                                this.currentScript = 0;
                                this.effectSprite.setFrame(0, (this.counters[this.currentScript] - 1) * this.counters.length + this.currentScript);

                                this.applyStateTable(3);
                                this.setFlags(sprite, 131074);
                                if (this.bannerSprite != null) {
                                    this.world.unlinkSprite(this.bannerSprite);
                                    this.bannerSprite = null;
                                }

                                if (Draw.testBits(this.flagMask, 0x08000000)) {
                                    this.world.moveSpriteOffset(sprite, null, false, 0, -(this.world.gridHeight+2+5) << 8);
                                    this.flagMask = this.getW1Col(sprite);
                                    this.spawnEffect(4, sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight - 15, 0, sprite.flagsLow-1);
                                }

                                this.setSignedSpeed(sprite, -this.cellSize);
                                sprite.velocityY = -this.dashSpeed;

                                this.pushOutOfWall(sprite);
                                break;
                            case 8:
                                if (this.isOnGround()) {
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
                                if (this.isOnGround()) {
                                    this.clearFlags(sprite, -65);
                                    this.addFlags(sprite, 1034);
                                } else {
                                    sprite.velocityX = 0;
                                    this.setFlags(sprite, 4);
                                }
                                if (firstEntry) {
                                    this.comboCount -= climbCount > 50 ? 5 : (climbCount > 25 ? 2 : 1);
                                }
                                this.climbCount = 0;
                                break;
                            case 12:
                                this.hitFlag = 1;
                                this.setSignedSpeed(sprite, 0);
                                sprite.velocityY = 0;
                                keysX = Draw.testBits(this.flagMask, 0x2000000) ? 1 : -1;
                                if (keysX!=0 && (keysX > 0 ? sprite.rotation == 6 : sprite.rotation == 2)) {
                                    this.resetTextOffset();
                                }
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
                                this.applyStateTable(Draw.testBits(this.flagMask, 4194304) ? 30 : (Draw.testBits(this.flagMask, 8388608) ? 36 : 13));
                                this.pushOutOfWall(sprite);
                                this.setFlags(sprite, 20480);
                                break;
                            case 15:
                                sprite.velocityX = 0;
                                sprite.velocityY = -this.climbSpeed;
                                this.boss.visible = true;
                                this.applyStateTable(13);
                                this.setFlags(sprite, 20480);
                                break;
                            case 17:
                                javax.microedition.lcdui.Display.getDisplay(Draw.midlet).vibrate(200);
                                this.climbCount = 0;
                                this.setSignedSpeed(sprite, -this.sizeA);
                                sprite.velocityY = -this.jumpSpeed >> 1;
                                this.applyStateTable(46);
                                this.setFlags(sprite, 131074);
                                if (Draw.testBits(this.flagMask, 0x08000000)) {
                                    this.world.moveSpriteOffset(sprite, null, false, 0, -(this.world.gridHeight + 2 + 5) << 8);
                                    this.flagMask = this.getW1Col(sprite);

                                    this.spawnEffect(4, sprite.posX, (this.hitCell[1] + 1) * this.world.gridHeight - 15, 0, sprite.flagsLow - 1);
                                }
                                this.pushOutOfWall(sprite);


                                break;
                            case 18:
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

                    if (Draw.testBits(this.flagMask, 12582912)) {
                        this.clearFlags(sprite, 128);
                    }

                    // 各状态的每帧处理
                    switch (sprite.layer) {
                        case 1: {
                             if (Draw.frameCount % 6 == 0) {
                                 if (Draw.testBits(this.flagMask, 0x08000000)) {
                                     this.spawnEffect(6, sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight - 14, 0, sprite.flagsLow-1);
                                 }
                             }
                            break;
                        }
                        case 2: {
                            if (!this.isPathClear(this.player, defaultIndex)) {
                                this.saveCheckpoint(sprite);
                            }
                            if (Draw.frameCount % 2 == 0) {
                                 if (Draw.testBits(this.flagMask, 0x08000000)) {
                                     this.spawnEffect(5, sprite.posX + (sprite.rotation == 2 ? -1 : 1) * 10, (this.hitCell[1]+1) * this.world.gridHeight - (smallScreen ? 11 : 15), 0, sprite.flagsLow-1);
                                 }
                            }
                            break;
                        }
                        case 3: {
                            if (sprite.baseIndex > 0) {
                                sprite.advance();
                            }
                            if (sprite.baseIndex == 1) {
                                this.addFlags(sprite, 8);
                            }
                            if (sprite.velocityY >= 0) {
                                this.addFlags(sprite, 131072);
                            }
                            break;
                        }
                        case 5: {
                            if (canActivateLeft(4100)) {
                                sprite.subtype = 18;
                            }
                            if (sprite.baseIndex > 0) {
                                if (sprite.baseIndex == 1) {
                                    this.addFlags(sprite, 2048);
                                    if (Draw.testBits(this.flagMask, 0x08000000)) {
                                        this.clearFlags(sprite, 2048);
                                    }
                                }
                                sprite.advance();
                                if (!Draw.testBits(this.flagMask, 134217728)) {

                                    if (this.canActivateLeft(8448)) {
                                    sprite.moveBy(0, 256);
                                    if (this.isOnGround()){
                                        this.addFlags(sprite, 8192);
                                    } else {
                                        sprite.moveBy(0, -256);
                                    }
                                    }
                                } else if (Draw.frameCount % 9 == 0) {
                                    this.spawnEffect(6, sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight - 14, 0, sprite.flagsLow-1);
                                }

                            }
                            break;
                        }
                        case 6: {
                            if (sprite.baseIndex > 0) {
                                if (this.isOnGround()) {
                                    if (sprite.baseIndex > 2) {
                                        // 落地后对齐栅格
                                        if (Draw.testBits(this.flagMask, 134217728)) {
                                            sprite.velocityX = 0;
                                            sprite.velocityY = 0;
                                            sprite.setPixelPosition(sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight + 5);
                                            this.flagMask = this.getW1Col(sprite);
                                            sprite.subtype = 1;
                                        }
                                    }
                                } else {
                                    this.hitFlag = 1;
                                    this.addFlags(sprite, 4);
                                    sprite.subtype = 1;
                                }
                            }
                            break;
                        }
                        case 7: {
                            if (sprite.baseIndex > 0) {

                                sprite.advance();
                                if (!this.isOnGround()) {
                                    this.hitFlag = 1;
                                    this.applyStateTable(45);
                                    sprite.velocityX = sprite.velocityX * 80 / 100;
                                } else if (Draw.testBits(this.flagMask, 0x08000000)) {
                                    sprite.visible = false;
                                }
                                int deathDelay = this.world.isOutsideView(sprite) ? 15 : 60;
                                if (sprite.baseIndex > deathDelay) {
                                    if (this.lives > 0) {
                                        // 在安全点复活
                                        sprite.setPixelPosition(sprite.rect[0], sprite.rect[1]);
                                        this.flagMask = this.getW1Col(sprite);
                                        this.alertTimer = this.gaugeTotal;
                                        this.hitFlag = 1;
                                        sprite.subtype = 1;
                                        this.addFlags(sprite, 131072);
                                        sprite.extraBytes[1] = (byte)10;
                                        sprite.visible = true;
                                        this.boss.visible = !Draw.testBits(this.flagMask, 134217728);
                                        if (this.bannerSprite == null) {
                                            this.bannerSprite = this.world.spritesByType[26].copy();
                                            this.bannerSprite.setPixelPosition(this.player.posX, this.player.posY);
                                            this.bannerSprite.paletteIndex = 1;
                                            this.world.relinkSprite(this.bannerSprite);
                                            this.addFlags(this.player, 262144);
                                        } else {
                                            this.bannerSprite.baseIndex = 0;
                                        }
                                    } else {
                                        this.bonusCounter = 7;
                                        this.phase = 2;
                                    }
                                }

                             }

                            break;
                        }
                        case 8: {
                            sprite.stepForward();
                            if (sprite.baseIndex > 0) {
                            }
                            break;
                        }
                        case 9: {
                            if (this.canActivateUp(262176) || this.canActivateUp(0x08000000)) {
                                if (!(this.comboCount < 2 ? this.climbCount > 10 : (this.comboCount < 5 ? this.climbCount > 25 : this.climbCount > 50))){
                                    this.climbCount++;
                                }

                            }
                            break;

                        }



                        case 12: {
                            if (this.canActivateLeft(12548)) {
                                sprite.subtype = 13;
                            }
                            if (sprite.baseIndex > 0) {
                                sprite.advance();
                            }

                            if ((sprite.rotation == 2 ? keysX < 0 : keysX > 0)) {
                                this.resetTextOffset();
                                sprite.subtype = 3;
                                sprite.velocityX = this.directionOffset(this.sizeA);
                               this.addFlags(sprite, 64);
                            }
                            break;
                        }
                        case 13: {
                            if (sprite.baseIndex > 0) {
                                sprite.advance();
                            }
                            if (this.canActivateRight(4100)) {
                                sprite.velocityY = -1024;
                            } else if (this.canActivateRight(8448)) {
                                sprite.velocityY = 1024;
                            } else {
                                sprite.subtype = 12;
                            }

                            if ((sprite.rotation == 2 ? keysX < 0 : keysX > 0)) {
                                this.resetTextOffset();
                                sprite.subtype = 3;
                                sprite.velocityX = this.directionOffset(this.sizeA);
                               this.addFlags(sprite, 64);
                            } else if (!Draw.testBits(this.flagMask, 100663296)) {
                                sprite.subtype = (byte) (sprite.velocityY < 0 ? 3 : 4);
                                sprite.velocityX = this.directionOffset(this.sizeA);
                               this.addFlags(sprite, 64);
                            }
                            break;
                        }
                        case 14: {
                            // 第一帧生成向上飞行的精灵
                            if (sprite.baseIndex == 1) {
                                Sprite projectile = this.world.spritesByType[21].copy();
                                projectile.velocityX = 0;
                                projectile.velocityY = -this.cacheSize;
                                projectile.layer = 0;
                                projectile.setPixelPosition(sprite.posX + sprite.frame.left(2), sprite.posY + sprite.frame.top(2));
                                this.updateWalker(projectile);
                                this.world.addSprite(4, projectile);
                            }
                            break;
                        }
                        case 15: {
                            int stepCount = Math.max(Math.abs(sprite.velocityY) / (sprite.frame.height(0) << 8) + 256 - 1 >> 8, 1);
                            int stepSize = sprite.velocityY / stepCount;
                            int remaining = stepCount;

                            while(true) {
                                --remaining;
                                if (remaining < 0) {
                                    break;
                                }

                                sprite.moveBy(0, stepSize);
                                if (this.bannerSprite != null) {
                                    this.stepTransition(this.bannerSprite, false);
                                }

                                if (sprite.posY + sprite.frame.top(0) < sprite.parent.posY - 12) {
                                    sprite.parent.layer = 4;
                                    sprite.parent.extraBytes[2] = 3;
                                    sprite.parent = null;
                                }
                            }
                            break;
                        }
                        case 17: {
                            if (sprite.baseIndex > 0) {
                                sprite.stepForward();
                                if (!this.isOnGround()) {
                                    this.hitFlag = 1;
                                    this.addFlags(sprite, 4);
                                    this.applyStateTable(45);
                                    sprite.velocityX = sprite.velocityX * 80 / 100;
                                    if (Math.abs(sprite.velocityX) < 256) {
                                        sprite.subtype = 1;
                                    }
                                } else if (Draw.testBits(this.flagMask, 134217728)) {
                                    sprite.subtype = 1;
                                }
                                if (sprite.baseIndex > 2) {

                                }
                            }
                            break;
                        }
                        case 18: {
                            if (sprite.baseIndex > 0) {
                                sprite.subtype = 1;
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

                    // 按键进入状态 14
                    if (this.hasFlag(sprite, 65536) && this.hitFlag > 0 && sprite.baseIndex > 0 && GameConfig.isKeyDown(0x40020) && !this.world.isOutsideView(sprite)) {
                        sprite.subtype = 14;
                        if (sprite.layer != 1 && sprite.layer != 2) {
                            --this.hitFlag;
                        }
                    }

                    if (this.hasFlag(sprite, 2048)){
                        this.moveColCheck(sprite);
                        this.updateAnimation(sprite);
                        boolean spawned = this.firePattern(sprite);

                        if (sprite.layer != 3) {
                            if (spawned) {
                                sprite.setFrame(sprite.seqIndex, 0);
                            } else {
                                sprite.setFrame(sprite.seqIndex, 1);
                            }
                        }
                    }

                    if (this.hasFlag(sprite, 32768) && Draw.testBits(sliderX, 6) && Draw.testBits(this.flagMask, 100663296)) {
                        sprite.subtype = 12;
                    }

                    if (this.hasFlag(sprite, 512) && keysX == 0) {
                        this.applyStateTable(hasFlag(sprite, 2048) ? 5 : 0);
                        sprite.subtype = 1;
                        firstEntry = false;
                    }

                    // 按键方向与当前朝向相反
                    boolean turning = keysX != 0 && (keysX > 0 ? sprite.rotation == 6 : sprite.rotation == 2);
                    if (this.hasFlag(sprite, 1) && keysX != 0) {
                        this.applyStateTable(6);
                        sprite.subtype = 2;
                    }
                    if (this.hasFlag(sprite, 16) && turning) {
                        this.applyStateTable(6);
                        sprite.subtype = 2;
                    }
                    if (this.hasFlag(sprite, 256) && turning) {
                        this.resetTextOffset();
                        this.clearFlags(sprite, 64);
                    }
                    // 空中横向移动控制
                    if (this.hasFlag(sprite, 1024)) {
                        if (turning) {
                            this.clearFlags(sprite, 64);
                        }
                        if (!this.hasFlag(sprite, 64)) {
                            sprite.velocityX = keysX * this.sizeA;
                        }
                    }

                    if (this.hasFlag(sprite, 128) && this.canActivateLeft(8448)) {
                        sprite.subtype = 5;
                        this.active = false;
                    }

                    if (this.hasFlag(sprite, 32) && this.canActivateLeft(4110)) {
                        sprite.subtype = 3;
                        if (Draw.testBits(this.flagMask, 0x08000000)) {
                            this.spawnEffect(4, sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight - 15, 0, sprite.flagsLow-1);

                        }

                        if (keysX != 0 && this.canActivateLeft(10)) {
                            sprite.velocityX = this.directionOffset(this.sizeA);
                           this.addFlags(sprite, 64);
                        }
                    }

                    if (this.hasFlag(sprite, 12) && !Draw.testBits(this.flagMask, 0x08000000) && (this.hasFlag(sprite, 4) ? this.isOnGround() : !this.isOnGround())) {
                        if (sprite.layer == 8) {
                            sprite.subtype = 8;
                            firstEntry = false;
                            resumeFrame = sprite.baseIndex;
                        }else if (sprite.layer == 9) {
                            sprite.subtype = 9;
                            resumeFrame = sprite.baseIndex;
                            firstEntry = false;
                        }else    if (sprite.layer == 10) {
                            sprite.subtype = 10;
                            resumeFrame = sprite.baseIndex;
                            firstEntry = false;
                        } else if (this.hasFlag(sprite, 4)) {
                            sprite.subtype = 4;
                        } else {
                            if (sprite.velocityY >= 0) {
                                if (!fallingFast) {
                                    this.applyStateTable(43);
                                }
                                sprite.subtype = 1;
                                this.saveCheckpoint(sprite);
                            }
                            this.hitFlag = 1;
                        }
                    }

                    if (this.hasFlag(sprite, 131072) && Draw.testBits(this.flagMask, 0x08000000)) {
                        this.hitFlag = 1;
                        sprite.velocityX = 0;
                        sprite.velocityY = 0;
                        sprite.setPixelPosition(sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight + (smallScreen ? 3 : 5));
                        if (this.bannerSprite != null) {
                            this.stepTransition(this.bannerSprite, false);
                        }
                        this.flagMask = this.getW1Col(sprite);

                        if (sprite.layer != 7 && sprite.layer != 17) {
                            if (sprite.layer == 5) {
                                this.clearFlags(sprite, 2048);
                            } else if (sprite.layer == 6) {

                            } else {
                                this.boss.visible = false;
                                sprite.subtype = 1;
                            }
                        } else {
                                this.applyStateTable(45);
                            this.boss.visible = false;
                            sprite.visible = false;
                        }
                        this.spawnEffect(4, sprite.posX, (this.hitCell[1]+1) * this.world.gridHeight - (smallScreen ? 11 : 15), 0, sprite.flagsLow+1);
                        this.clearFlags(sprite, 131072);
                    }

                    if (sprite.subtype == -1) {
                        this.active = true;
                        return;
                    }
                }
            }
        }
    }

    /// 下移一像素后是否既无地块也无其他精灵阻挡
    private boolean isPathClear(Sprite sprite,int[]slots) {

        short startY = sprite.posY;
        int startFixedY = sprite.fixedY;
        boolean ret = true;
        sprite.moveBy(0, 256);
        if ( this.world.hasCellHitTile(sprite, 0, startY, 3, true)) {
            ret = false;
        }
        if (ret && this.world.hitsAnySprite(sprite, 0, startY, slots,0, 3, true)) {
            ret = false;
        }
        if (ret && this.world.checkStairs(sprite) != 0) {
        ret = false;
        }
        sprite.setPosition(sprite.fixedX, startFixedY);
        return ret;

    }

    /// 缓存的 isPathClear(player) 结果：脚下无阻挡时为 true
    private boolean isOnGround(){
        if (this.dirty) {
            this.onGround = this.isPathClear(this.player,defaultIndex);
            this.dirty = false;
        }

        return this.onGround;
    }

    /// 强制爬出墙体
    private void pushOutOfWall(Sprite sprite) {
        int left = (sprite.posX + sprite.frame.left(0)) / this.world.gridWidth;
        int right = (sprite.posX + sprite.frame.right(0) - 1) / this.world.gridWidth;
        int row = (sprite.posY + sprite.frame.top(0)) / this.world.gridHeight;
        if (Draw.contains(left, row, 0, 0, this.world.gridCountH, this.world.gridCountV) && Draw.contains(right, row, 0, 0, this.world.gridCountH, this.world.gridCountV)) {
            while(true) {
                if (this.world.getCellTile(left, row) != 1 && this.world.getCellTile(right, row) != 1 && (row + 1 > this.world.gridCountV - 1 || this.world.getCellTile(left, row + 1) != 1) && (row + 1 > this.world.gridCountV - 1 || this.world.getCellTile(right, row + 1) != 1)) {
                    break;
                }

                sprite.moveBy(0, 256);
                left = (sprite.posX + sprite.frame.left(0)) / this.world.gridWidth;
                right = (sprite.posX + sprite.frame.right(0)) / this.world.gridWidth;
                row = (sprite.posY + sprite.frame.top(0)) / this.world.gridHeight;
            }

        }
        this.flagMask = this.getW1Col(sprite);
    }

    /// 返回与精灵相交且类型为 kind 的物体下标，没有则为 -1
    private int findTileDirection(Sprite sprite, int offset, int layer, int kind, int flags) {

            byte found = -1;
            byte[] hits;
            int index = (hits = this.world.findCollidingSprites(sprite, offset, this.world.layerSprites[layer], flags, -1, false, false)).length - 1;

            while (index >= 0) {
                if ((this.world.layerSprites[layer][hits[index]]).kind == kind) {
                    found = hits[index];
                    break;
                }
                --index;
            }
        return found;
    }

    /// 存档点：所在位置没有类型 29 的物体时记录安全点
    private void saveCheckpoint(Sprite sprite) {
        int found = this.findTileDirection(sprite, 0, 0, 29, 1);
        if (-1 != found) {
            return;
        }
        if (sprite.extraBytes[1] <= 0 && sprite.extraBytes[0] <= 0) {
            sprite.rect[0] = sprite.posX;
            sprite.rect[1] = sprite.posY;
        String hh = "save x=" + sprite.rect[0] + "/y=" + sprite.rect[1];
        }

    }

    ///  倒计时，归零时进入死亡状态。
    private void countdown(Sprite sprite, int amount) {
        if (this.player.parent != null) {
            this.player.parent = null;
        }

        this.alertTimer -= amount;
        if (this.alertTimer <= 0) {
            sprite.subtype = 7;
        }
        activeButton = Draw.setFlag(activeButton, true, 4);
    }



}
