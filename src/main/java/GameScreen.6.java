public final class GameScreen implements Updatable {
    public boolean smallScreen = false;
    public boolean lowDetail = false;
    public int cellSize = (smallScreen) ? 576 : 768;
    public int cacheSize = (smallScreen) ? 11520 : 15360;
    public int climbSpeed = (smallScreen) ? 7680 : 10240;
    private int screenWidth = GameConfig.screenWidth;
    private int screenHeight = GameConfig.screenHeight;
    private byte mode;
    private byte phase = (byte) 0;
    public int cameraX;
    public int cameraY;
    private int cameraOffset;
    private byte curState;
    private byte bossHealth = (byte) 0;
    private int cursorIndex;
    public int cellCount;
    public int cellWidth;
    public int cellHeight;
    private Sprite player;
    private Sprite boss;
    private Sprite bannerSprite;
    private Sprite target;
    private int alertTimer;
    private int savedStateB;
    private int gaugeTotal;
    private int[][] pathTable;
    public static int activeButton = -1;
    private TileMap world;
    // Behaviour scripts, indexed by sprite kind and then by script state.
    private int[][][] scriptTable;
    public Sprite primarySprite;
    public Sprite secondarySprite;
    // Scratch array handed to the movement and path checks.
    private static final int[] defaultIndex = {0};

    // Runs one tick of the sprite's behaviour script. Each state's op list holds two header
    // values (flags and sequence) followed by opcodes and their arguments.
    private final void executeScript(Sprite sprite) {
        int touchMask;
        if (sprite.extraBytes[0] > 0) {
            sprite.extraBytes[0]--;
            return;
        }
        sprite.extraBytes[0] *= -1;
        if (hasFlag(sprite, 1)) {
            sprite.velocityY += 448;
        }
        touchMask = 0;
        if (hasFlag(sprite, 2)) {
            touchMask = this.world.moveSpriteKeep(sprite, defaultIndex, hasFlag(sprite, 4), hasFlag(sprite, 8), hasFlag(sprite, 16));
        } else if (!hasFlag(sprite, 2048)) {
            sprite.moveByVelocity();
        }
        sprite.baseIndex++;
        if (hasFlag(sprite, 32)) {
            if (sprite.posX < 0) {
                sprite.setPosition(0, sprite.fixedY);
            } else if (sprite.posX >= this.world.mapPixelWidth) {
                sprite.setPosition((this.world.mapPixelWidth - 1) << 8, sprite.fixedY);
            }
        }

        int[][] scriptStream = scriptTable[sprite.kind];
        do {
            int[] ops;
            ops = scriptStream[sprite.layer];
            if (sprite.subtype != -1) {
                sprite.layer = sprite.subtype;
                sprite.subtype = -1;
                sprite.baseIndex = 0;
                ops = scriptStream[sprite.layer];

                int layerValue = ops[0];
                switch (sprite.layer) {
                    case 0:
                        sprite.rect[0] = (short) layerValue;
                        sprite.subtype = (byte) ((ops[1] != -1) ? ops[1] : sprite.paletteIndex);
                        if (sprite.kind != 20) {
                            if (sprite.kind != 14) continue;
                            int pathIndex = (sprite.paletteIndex & 0x1C) >>> 2;
                            sprite.rect[0] = (short) ((pathIndex == 1) ? layerValue : (layerValue >> 2));
                            continue;
                        }
                        int tableIndex = (sprite.paletteIndex & 0x1C) >>> 2;
                        sprite.children = new Sprite[0];
                        for (int slot = 0; slot < pathTable[tableIndex].length; slot++) {
                            Sprite child = this.world.spritesByType[25].copy();
                            child.setSequence(pathTable[tableIndex][slot]);
                            child.parent = sprite;
                            sprite.children = Sprite.resizeArray(sprite.children, sprite.children.length, 1);
                            sprite.children[sprite.children.length - 1] = child;
                            child.setPixelPosition(sprite.posX + sprite.frame.left(slot + 1), sprite.posY + sprite.frame.top(slot + 1));
                            child.flagsLow = (byte) (sprite.flagsLow - 1);
                            child.rotation = sprite.rotation;
                            executeScript(child);
                            this.world.addSprite(5, child);
                        }
                        continue;
                    case 6:
                    case 8:
                        sprite.rect[0] = 0;
                        break;
                }
                setFlags(sprite, layerValue);
                if (hasFlag(sprite, 128)) {
                    sprite.setSequence(ops[1]);
                }
                if (hasFlag(sprite, 64)) {
                    sprite.rect[1] = sprite.posX;
                    sprite.rect[2] = sprite.posY;
                }
            }
            int pc = 2;
            while (pc < ops.length) {
                int opcode = ops[pc++];
                switch (opcode) {
                case 30:
                    if (((Draw.testBits(touchMask, 2) && sprite.rotation == 6) || (Draw.testBits(touchMask, 4) && sprite.rotation == 2))) {
                        new StringBuffer().append("撞墙了！").append(sprite.rotation).append("/state=").append(sprite.layer).append("/spdx=").append(sprite.velocityX >> 8).toString();
                        sprite.subtype = (byte) ops[pc++];
                    } else {
                        pc++;
                    }
                    break;
                case 24:
                    if ((player.posY + player.frame.top(0) + (player.frame.height(0) >> 1)) < sprite.rect[2]) {
                        sprite.rect[2] = (short) (sprite.rect[2] - ops[pc++]);
                    } else {
                        sprite.rect[2] = (short) (sprite.rect[2] + ops[pc++]);
                    }
                    break;
                case 22:
                    if (sprite.baseIndex > 0) {
                        if (sprite.stepForward()) {
                            spawnEffectOn(ops[pc + 1], sprite, ops[pc], sprite.transform);
                            this.world.unlinkSprite(sprite);
                        }
                    }
                    pc += 2;
                    break;
                case 29:
                    if (this.world.renderer.isOutside(sprite) && (((sprite.rotation == 2) ? (sprite.posX >= this.world.renderer.viewX + this.world.renderer.viewWidth) : sprite.posX < this.world.renderer.viewX))) {
                        sprite.rect[0] = 0;
                        this.world.unlinkSprite(sprite);
                        break;
                    }
                    break;
                case 32:
                    if (sprite.baseIndex < ops[pc++]) {
                        pc++;
                        break;
                    } else {
                        if (!isPathClear(sprite, defaultIndex)) {
                            sprite.subtype = (byte) ops[pc];
                        }
                        pc++;
                        break;
                    }
                case 26:
                    if (sprite.baseIndex > ops[pc++]) {
                        if (Draw.randomRange(1, 100) <= 50) {
                            sprite.rotate(2);
                        }
                        sprite.baseIndex = 0;
                    }
                    pc++;
                    break;
                case 19:
                    if (sprite.baseIndex == ops[pc++]) {
                        int effectSeqIndex = ops[pc++];
                        spawnEffectOn(ops[pc++], sprite, effectSeqIndex, sprite.transform);
                        break;
                    } else {
                        pc += 2;
                        break;
                    }
                case 10:
                    if (this.world.renderer.isOutside(sprite)) {
                        sprite.rect[0] = 0;
                        this.world.unlinkSprite(sprite);
                        break;
                    }
                    break;
                case 12:
                    if (sprite.baseIndex >= ops[pc++]) {
                        sprite.rect[0] = 0;
                        if (sprite.kind == 20) {
                            for (int kidx = sprite.children.length - 1; kidx >= 0; kidx--) {
                                sprite.children[kidx].rect[0] = 0;
                                this.world.unlinkSprite(sprite.children[kidx]);
                            }
                        }
                        this.world.unlinkSprite(sprite);
                        break;
                    } else {
                        break;
                    }
                case 3:
                    byte triggerType = (byte) ops[pc + 1];
                    if (triggerType < 0) {
                        if (applyHit(sprite, sprite.params[2], 0, null, 10) && triggerType == -2) {
                            sprite.subtype = (byte) 6;
                            // the arguments are not skipped on this path
                            break;
                        }
                        pc += 2;
                        break;
                    } else if (TileMap.spritesCollide(sprite, ops[pc], this.player, 0, false)) {
                        sprite.subtype = triggerType;
                        pc += 2;
                        break;
                    } else {
                        pc += 2;
                        break;
                    }
                case 31:
                    if ((sprite.baseIndex % ops[pc]) == 0) {
                        int boxIndex = ops[pc + 1];
                        int wallImpactX = Draw.randomRange(sprite.posX + sprite.frame.left(boxIndex), (sprite.posX + sprite.frame.right(boxIndex)) - 1);
                        int wallImpactY = Draw.randomRange(sprite.posY + sprite.frame.top(boxIndex), (sprite.posY + sprite.frame.bottom(boxIndex)) - 1);
                        spawnEffect(ops[pc + 2], wallImpactX, wallImpactY, sprite.transform, -1);
                    }
                    pc += 3;
                    break;
                case 5:
                    if (Draw.testBits(touchMask, 71)) {
                        sprite.subtype = (byte) ops[pc++];
                        break;
                    } else {
                        pc++;
                        break;
                    }
                case 14:
                    if (sprite.baseIndex > 0) {
                        sprite.stepForward();
                        break;
                    } else {
                        break;
                    }
                case 9:
                    sprite.visible = !sprite.visible;
                    break;
                case 7:
                    if (sprite.visible) {
                        fireFromSprite(sprite, ops[pc++], ops[pc++], ops[pc++], ops[pc++], ops[pc++], ops[pc++]);
                        break;
                    } else {
                        pc += 6;
                        break;
                    }
                case 20:
                    if (Draw.testBits(touchMask, 1)) {
                        sprite.rect[0] = 0;
                        this.world.unlinkSprite(sprite);
                        break;
                    }
                    break;
                case 6:
                    if (sprite.baseIndex >= ops[pc++]) {
                        sprite.subtype = (byte) ops[pc];
                    }
                    pc++;
                    break;
                case 8:
                    Sprite effect = sprite.copy();
                    effect.setSequence(ops[pc++]);
                    effect.flagsLow = (byte) (effect.flagsLow - 1);
                    effect.kind = (byte) 33;
                    effect.parent = sprite;
                    effect.visible = false;
                    setFlags(effect, 0);
                    this.world.relinkSprite(effect);
                    break;
                case 13:
                    if (sprite.baseIndex > 0) {
                        sprite.advance();
                        break;
                    } else {
                        break;
                    }
                case 17:
                    if (sprite.baseIndex == 0) {
                        Sprite lastSprite = sprite;
                        for (int sidx = this.world.layerSprites[5].length - 1; sidx >= 0; sidx--) {
                            Sprite currentSprite = this.world.layerSprites[5][sidx];
                            if (currentSprite == sprite) {
                                break;
                            } else if (currentSprite.parent == sprite) {
                                setFlags(currentSprite, 2);
                                currentSprite.velocityX = lastSprite.fixedX - currentSprite.fixedX;
                                currentSprite.velocityY = (lastSprite.fixedY - currentSprite.fixedY) << 1;
                                new StringBuffer().append("x,y=").append(currentSprite.velocityX).append(",").append(currentSprite.velocityY).toString();
                                currentSprite.subtype = (byte) 6;
                                lastSprite = currentSprite;
                            }
                        }
                        break;
                    } else {
                        break;
                    }
                case 25:
                    int spread;
                    Sprite baseSprite = sprite;
                    byte[] hits = this.world.collectSpriteHits(baseSprite, 0, baseSprite.posY, this.world.layerSprites[5], 0, 1, true, false);
                    for (spread = hits.length - 1; spread >= 0; spread--) {
                        Sprite other = this.world.layerSprites[5][hits[spread]];
                        if (other.kind == baseSprite.kind) {
                            int newY = (other.posY + other.frame.top(0)) - (baseSprite.frame.top(0) + baseSprite.frame.height(0));
                            baseSprite.setPixelPosition(baseSprite.posX, newY);
                            baseSprite.velocityY = 0;
                        }
                    }
                    break;
                case 15:
                    for (int copyIdx = 0; copyIdx < ops[pc]; copyIdx++) {
                        Sprite copy = sprite.copy();
                        copy.setSequence(ops[pc + 1]);
                        copy.flagsLow = (byte) (copy.flagsLow - (copyIdx + 1));
                        copy.paletteIndex = (byte) ((ops[pc] - copyIdx) - 1);
                        copy.kind = (byte) 34;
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
                    if (sprite.baseIndex == 0) {
                        Sprite chainSprite = sprite;
                        while (true) {
                            Sprite nextSprite = chainSprite.parent;
                            chainSprite = nextSprite;
                            if (nextSprite == sprite) {
                                break;
                            } else {
                                chainSprite.setFrame(4, chainSprite.paletteIndex);
                                chainSprite.subtype = (byte) 6;
                            }
                        }
                    } else {
                        break;
                    }
                    break;
                case 101:
                    if (sprite.baseIndex == 0) {
                        sprite.velocityX = 0;
                        break;
                    } else {
                        break;
                    }
                case 106:
                    if (sprite.baseIndex == 0) {
                        setSignedSpeed(sprite, ops[pc++]);
                    } else {
                        pc++;
                    }
                    sprite.velocityX = ((sprite.velocityX * ops[pc++]) / 100);
                    break;
                case 102:
                    if (sprite.baseIndex % ops[pc++] == 0) {
                        sprite.velocityX = (Draw.randomRange(1, 100) <= ops[pc++] ? 1 : -1) * signedByDirection(sprite, ops[pc++]);
                        break;
                    } else {
                        pc += 2;
                        break;
                    }
                case 124:
                    int leftPx = sprite.posX + sprite.frame.left(0);
                    int topPx = sprite.posY;
                    int column = leftPx / this.world.gridWidth;
                    int lastRow = topPx / this.world.gridHeight;
                    for (int row = (sprite.posY + sprite.frame.top(0)) / this.world.gridHeight; row <= lastRow; ++row) {
                        if (!Draw.contains(column, row, 0, 0, this.world.gridCountH, this.world.gridCountV)) continue;
                        int cellType = this.world.getCellTile(column, row);
                        switch (cellType) {
                        case 11: {
                            sprite.subtype = (byte)ops[pc];
                            spawnEffect(4, sprite.posX, (row + 1) * this.world.gridHeight - 15, 0, sprite.flagsLow + 1);
                        }
                    }
                    }
                    ++pc;
                    break;
                case 33:
                    if (ops[pc] != 1) {
                        int distance = Math.abs(sprite.velocityX) / sprite.frame.width(0);
                        int distanceY = Math.abs(sprite.velocityY) / sprite.frame.height(0);
                        // split the move into steps no longer than one frame box
                        int steps = Math.max(Math.max(distance, distanceY) + 256 - 1 >> 8, 1);
                        for (int step = 0; step < steps; step++) {
                            if (sprite.baseIndex != 0) {
                                sprite.moveBy(sprite.velocityX / steps, sprite.velocityY / steps);
                            }
                            if (applyHit(sprite, sprite.params[2], 0, null, ops[pc + 3])) {
                                sprite.subtype = (byte) ops[pc + 2];
                                break;
                            }
                        }
                    } else {
                        sprite.rect[1] = (short) ((sprite.kind != 22) ? sprite.posX : (sprite.posX + sprite.frame.left(0)));
                        sprite.rect[2] = (short) ((sprite.kind != 22) ? sprite.posY : (sprite.posY + sprite.frame.top(0)));
                        sprite.moveByVelocity();
                        if (applyHit(sprite, sprite.params[2], 1, new int[]{(sprite.kind != 22) ? sprite.posX : (sprite.posX + sprite.frame.left(0)), (sprite.kind != 22) ? sprite.posY : (sprite.posY + sprite.frame.top(0)), sprite.rect[1], sprite.rect[2]}, ops[pc + 3])) {
                            sprite.subtype = (byte) ops[pc + 2];
                        }
                    }
                    pc += 4;
                    break;
                case 4:
                    if (!TileMap.spritesCollide(sprite, ops[pc], this.player, 0, false)) {
                        sprite.subtype = (byte) ops[pc + 1];
                    }
                    pc += 2;
                    break;
                case 11:
                    if (sprite.baseIndex > 0 && sprite.stepForward()) {
                        sprite.rect[0] = 0;
                        this.world.unlinkSprite(sprite);
                        break;
                    }
                    break;
                case 16:
                    if (sprite.baseIndex == 0) {
                        for (int layerIdx = sprite.sequences[sprite.seqIndex].length; --layerIdx >= 0; ) {
                            Sprite layerSprite = sprite.copy();
                            layerSprite.setFrame(sprite.seqIndex, layerIdx);
                            layerSprite.subtype = (byte) ops[pc];
                            layerSprite.velocityY = -448;
                            this.world.relinkSprite(layerSprite);
                        }
                    }
                    pc++;
                    break;
                case 1:
                    turnAroundIfPast(sprite);
                    break;
                case 28:
                    if (sprite.baseIndex == 0) {
                        for (int midx = this.world.layerSprites[5].length; --midx >= 0; ) {
                            Sprite memberSprite = this.world.layerSprites[5][midx];
                            if (memberSprite.parent == sprite) {
                                memberSprite.parent = null;
                                memberSprite.subtype = (byte) 6;
                            }
                        }
                        break;
                    } else {
                        break;
                    }
                case 125:
                    new StringBuffer().append("倒车speedx=").append(sprite.velocityX >> 8).toString();
                    sprite.rotate(2);
                    sprite.subtype = (byte) ops[pc + 1];
                    pc += 2;
                    break;
                case 118:
                    if (Math.abs((sprite.posX - sprite.rect[1]) / this.world.gridWidth) >= ops[pc++]) {
                        sprite.subtype = (byte) ops[pc];
                    }
                    pc++;
                    break;
                case 27:
                    if (sprite.baseIndex == 0) {
                        int trimAt = this.world.layerSprites[5].length;
                        while (true) {
                            trimAt--;
                            if (trimAt < 0) break;
                            if (this.world.layerSprites[5][trimAt] == sprite) break;
                        }
                        this.world.layerSprites[5] = Sprite.resizeArray(this.world.layerSprites[5], trimAt, ops[pc + 2]);
                        int addCount = ops[pc + 2];
                        while (true) {
                            addCount--;
                            if (addCount < 0) break;
                            Sprite child = this.world.spritesByType[ops[pc]].copy();
                            child.paletteIndex = (byte) ops[pc + 1];
                            child.rect[1] = (short) ((addCount * 360) / ops[pc + 2]);
                            child.parent = sprite;
                            this.world.layerSprites[5][trimAt + addCount] = child;
                        }
                    }
                    pc += 3;
                    break;
                case 21:
                    if (Draw.testBits(touchMask, 1)) {
                        int npcSeqIndex = ops[pc];
                        spawnEffectOn(ops[pc + 1], sprite, npcSeqIndex, sprite.transform);
                    }
                    pc += 2;
                    break;
                case 121:
                    if (this.alertTimer > 0) {
                        int posX1 = sprite.posX;
                        int posY1 = (sprite.posY + sprite.frame.top(0)) + (sprite.frame.height(0) >> 1);
                        int posX2 = this.player.posX;
                        int posY2 = (this.player.posY + this.player.frame.top(0)) + (this.player.frame.height(0) >> 1);
                        int playerWidth = this.player.frame.width(0);
                        int playerHeight = this.player.frame.height(0);
                        int facing;
                        if (Math.abs(posY1 - posY2) <= (playerHeight >> 1)) {
                            sprite.setSequence(1);
                            facing = (posX2 < posX1) ? 6 : 2;
                        } else if (Math.abs(posX1 - posX2) <= (playerWidth >> 1)) {
                            if (posY2 > posY1) {
                                sprite.setSequence(5);
                                facing = 4;
                            } else {
                                sprite.setSequence(3);
                                facing = 0;
                            }
                        } else if (posY2 > posY1) {
                            sprite.setSequence(4);
                            facing = (posX2 < posX1) ? 5 : 3;
                        } else {
                            sprite.setSequence(2);
                            facing = (posX2 < posX1) ? 7 : 1;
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
                            burst.setPixelPosition(sprite.posX + sprite.frame.left(1), sprite.posY + sprite.frame.top(1));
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
                    if (!Draw.testBits(touchMask, 57)) {
                        sprite.subtype = (byte) ops[pc];
                    }
                    pc++;
                    break;
                case 122:
                    sprite.params[ops[pc++]] = ops[pc++];
                    break;
                case 112:
                    if (sprite.baseIndex == 0) {
                        sprite.velocityX = Draw.randomRange(-ops[pc], ops[pc]);
                        sprite.velocityY = ops[pc + 1];
                    }
                    pc += 2;
                    break;
                case 23:
                    if (sprite.baseIndex > 0 && sprite.stepForward()) {
                        sprite.subtype = (byte) ops[pc];
                    }
                    pc++;
                    break;
                case 115:
                    if (sprite.baseIndex == 0) {
                        applyFacingVelocity(sprite, (sprite.params[2] == 5) ? ops[pc] : (ops[pc] / (this.smallScreen ? 5 : 4)), 20);
                    }
                    pc++;
                    break;
                case 127:
                    spawnSparks(sprite, ops[pc]);
                    pc++;
                    break;
                case 120:
                    if (sprite.baseIndex == 0) {
                        int sparkCount = this.lowDetail ? 1 : ops[pc];
                        int bonusCount = ops[pc + 1];
                        int width = sprite.frame.width(0);
                        int height = sprite.frame.height(0);
                        if (sparkCount >= 1) {
                            for (int spark = 0; spark < sparkCount; spark++) {
                                spawnEffect(8, sprite.posX + ((sparkCount == 1) ? 0 : Draw.randomRange(-(width >> 1), width >> 1)), sprite.posY - (height >> 1) + ((sparkCount == 1) ? 0 : Draw.randomRange(-(height >> 1), height >> 1)), 0, sprite.flagsLow + 1);
                            }
                        }
                        if (bonusCount >= 1) {
                            spawnRing(bonusCount, sprite.posX, sprite.posY - (height >> 1));
                        }
                    }
                    pc += 2;
                    break;
                case 110:
                    if (sprite.baseIndex == 0 || (sprite.velocityX > 0 && sprite.posX >= sprite.rect[1] + sprite.rect[3]) || (sprite.velocityX < 0 && sprite.posX <= sprite.rect[1] + sprite.rect[3])) {
                        sprite.rect[3] = (short) signedByDirection(sprite, Draw.randomRange(ops[pc], ops[pc + 1]));
                    }
                    sprite.velocityX = Draw.clamp((sprite.velocityX + ((sprite.posX < sprite.rect[1] + sprite.rect[3]) ? ops[pc + 2] : (-ops[pc + 2]))), -ops[pc + 3], ops[pc + 3]);
                    if (sprite.baseIndex % ops[pc + 4] == 0) {
                        sprite.rect[4] = (short) Draw.clamp(sprite.rect[4] + ((Draw.randomRange(0, 1) == 0) ? ops[pc + 8] : (-ops[pc + 8])), ops[pc + 6], ops[pc + 7]);
                    }
                    sprite.setPosition(sprite.fixedX, (sprite.rect[2] + ops[pc + 5] << 8) + (sprite.rect[4] * FixedMath.sin(((360 * (sprite.params[ops[pc + 9]]++ % 360)) / ops[pc + 4]) << 8)));
                    pc += 10;
                    break;
                case 114:
                    int headDx = ops[pc] * FixedMath.cos((sprite.rect[1] << 8) + (sprite.baseIndex * ops[pc + 1]));
                    int headDy = ops[pc] * FixedMath.sin((sprite.rect[1] << 8) + (sprite.baseIndex * ops[pc + 1]));
                    if (sprite.rotation != sprite.parent.rotation) {
                        sprite.rotate(2);
                    }
                    sprite.setPosition(sprite.parent.fixedX + headDx, sprite.parent.fixedY + headDy);
                    pc += 2;
                    break;
                case 100:
                    if (sprite.baseIndex == 0) {
                        sprite.velocityX = 0;
                        sprite.velocityY = 0;
                    }
                    break;
                case 105:
                    if (sprite.baseIndex == 0 || ((sprite.rotation == 2) ? (sprite.velocityX < 0) : (sprite.velocityX > 0))) {
                        setSignedSpeed(sprite, ops[pc++]);
                    } else {
                        pc++;
                    }
                    break;
                case 113:
                    if (sprite.baseIndex == 0) {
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
                    if (sprite.baseIndex == 0) {
                        setSignedSpeed(sprite, ops[pc + 1]);
                    }
                    int curAngle = FixedMath.atan2(sprite.velocityY, sprite.velocityX);
                    if (curAngle < 0) {
                        curAngle += 92160;
                    }
                    int targetDx = this.player.fixedX - sprite.fixedX;
                    int targetDy = (((this.player.posY + this.player.frame.top(0)) + (this.player.frame.height(0) >> 1)) - sprite.posY) << 8;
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
                    if (sprite.baseIndex == 0) {
                        int slope = -ops[pc];
                        // time to reach the player's height under gravity decides the horizontal speed
                        int discriminant = FixedMath.mul(slope, slope) + 896 * (player.posY - sprite.posY);
                        int t;
                        if (discriminant < 0) {
                            t = ops[pc + 1];
                        } else {
                            int flightTime = FixedMath.toInt(FixedMath.div(-slope + FixedMath.sqrt(discriminant), 448));
                            if (flightTime <= 0) {
                                t = ops[pc + 1];
                            } else {
                                t = Math.abs(sprite.fixedX - player.fixedX) / flightTime;
                            }
                        }
                        setSignedSpeed(sprite, t);
                        sprite.velocityY = slope;
                    }
                    pc += 2;
                    break;
                case 108:
                    if (sprite.baseIndex == 0) {
                        setSignedSpeed(sprite, ops[pc++]);
                    } else {
                        pc++;
                    }
                    sprite.setPosition(sprite.fixedX, (sprite.rect[2] << 8) + (ops[pc++] * FixedMath.sin(((360 * (sprite.baseIndex % 360)) / ops[pc]) << 8)));
                    pc++;
                    break;
                case 103:
                    if (sprite.baseIndex == 0) {
                        int newAngle;
                        if (((sprite.rotation == 2) ? (this.player.posX <= sprite.posX) : (this.player.posX >= sprite.posX))) {
                            newAngle = (sprite.rotation == 2) ? ops[pc + 3] : (ops[pc + 3] + 46080);
                        } else {
                            newAngle = FixedMath.atan2(this.player.fixedY + (this.player.frame.top(0) + (this.player.frame.height(0) >> 1) << 8) - sprite.fixedY, this.player.fixedX - sprite.fixedX);
                            newAngle = Draw.clamp(newAngle, (sprite.rotation == 2) ? ops[pc + 1] : (ops[pc + 1] + 46080), (sprite.rotation == 2) ? ops[pc + 2] : (ops[pc + 2] + 46080));
                        }
                        sprite.velocityX = FixedMath.mul((ops[pc]), FixedMath.cos(newAngle));
                        sprite.velocityY = FixedMath.mul((ops[pc]), FixedMath.sin(newAngle));
                    }
                    pc += 4;
                    break;
                case 109:
                    if (sprite.baseIndex == 0) {
                        setSignedSpeed(sprite, ops[pc]);
                        sprite.velocityY = ops[pc + 1];
                    } else if (Draw.testBits(touchMask, 1)) {
                        if (sprite.rect[1] == sprite.posX) {
                            sprite.rotate(2);
                        }
                        sprite.subtype = (byte) ops[pc + 2];
                    }
                    pc += 3;
                    break;
                case 111:
                    sprite.moveBy(FixedMath.div(((sprite.rect[1] << 8) + (((sprite.parent.fixedX - (sprite.rect[1] << 8)) * sprite.paletteIndex) / (sprite.paletteIndex + 1))) - sprite.fixedX, 512 - ((sprite.paletteIndex << 8) / ops[pc])), FixedMath.div(((sprite.rect[2] << 8) + (((sprite.parent.fixedY - (sprite.rect[2] << 8)) * sprite.paletteIndex) / (sprite.paletteIndex + 1))) - sprite.fixedY, 512 - ((sprite.paletteIndex << 8) / ops[pc])));
                    pc++;
                    break;
                case 126: {
                    boolean allCleared = true;
                    for (int kidx = sprite.children.length - 1; kidx >= 0; kidx--) {
                        Sprite child = sprite.children[kidx];
                        child.setPixelPosition(sprite.posX + sprite.frame.left(kidx + 1), sprite.posY + sprite.frame.top(kidx + 1));
                        allCleared = allCleared && child.rect[0] <= 0;
                    }
                    if (allCleared) {
                        for (int kidx = sprite.children.length - 1; kidx >= 0; kidx--) {
                            Sprite child = sprite.children[kidx];
                            child.rect[0] = 0;
                            this.world.unlinkSprite(child);
                        }
                        sprite.subtype = (byte) 6;
                    }
                    break;
                }
            }
        }
    } while (sprite.subtype != -1);
}
}
