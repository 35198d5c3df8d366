public final class GameScreen implements Updatable {
    public boolean lowDetail = false;
    public int cellSize = smallScreen ? 576 : 768;
    public int cacheSize = smallScreen ? 11520 : 15360;
    public int climbSpeed = smallScreen ? 7680 : 10240;
    private byte phase;
    private byte subPhase = 0;
    public int viewX;
    public int viewY;
    private byte bonusCounter = 0;
    private int elapsed;
    public int stageIndex;
    private Sprite player;
    private Sprite boss;
    private Sprite focus;
    private int alertTimer;
    private short pcollData;
    private int[][][] spawnTable;
    private int[][] gridCells;
    private byte[] counters;
    private int[][] costTable;
    private int[] delays;
    private int currentScript = 0;
    private World world;
    private static final int[] defaultIndex = {0};

    private void fireFromSprite(Sprite source, int interval, int duration, int muzzleBox, int bulletType,
            int bulletFlags, int endState) {
        if (alertTimer > 0 || source.kind == 20) {
            boolean fire;
            if (source.kind == 25) {
                fire = source.baseIndex % source.sequences[source.seqIndex].length == 0 && source.baseIndex > 0;
            } else if (bulletType == 10) {
                fire = source.baseIndex % duration > interval;
            } else if (bulletType == 4) {
                fire = source.baseIndex % interval == 0 && source.baseIndex > 0 && source.parent == null;
            } else {
                fire = source.baseIndex % interval == 0 && source.baseIndex > 0;
            }
            if (fire) {
                Sprite bullet = null;
                if (source.kind == 25) {
                    // the weapon depends on the current animation
                    if (source.seqIndex == 0) {
                        bullet = world.spritesByType[17].copy();
                    } else if (source.seqIndex == 1) {
                        bullet = world.spritesByType[18].copy();
                        bullet.paletteIndex = 1;
                    } else if (source.seqIndex == 2) {
                        bullet = world.spritesByType[10].copy();
                    }
                } else {
                    bullet = world.spritesByType[bulletType].copy();
                    byte flags = (byte) bulletFlags;
                    bullet.paletteIndex = flags == -1 ? source.paletteIndex : flags;
                }
                bullet.params[2] = 3;
                bullet.rect[0] = 1;
                bullet.extraBytes[2] = 0;
                if (bulletType != 23) {
                    if (bullet.rotation != source.rotation) {
                        bullet.rotate(2);
                    }
                    bullet.rotation = (short) ((source.rotation - 2) * 45 + bullet.extraBytes[2]);
                }
                bullet.parent = source;
                bullet.setPixelPosition(source.posX + source.frame.left(muzzleBox), source.posY + source.frame.top(muzzleBox));
                int layer;
                if (bullet.kind == 28) {
                    bullet.rect[0] = 0;
                    bullet.subtype = 3;
                    updateScript(bullet);
                    layer = 5;
                } else {
                    if (bullet.kind == 18 || bullet.kind == 17) {
                        bullet.setSequence(1);
                    }
                    if (bullet.kind == 0) {
                        bullet.subtype = (byte) bulletFlags;
                        bullet.rotation = bullet.posX > player.posX ? (short) 6 : (short) 2;
                    }
                    if (bullet.kind == 19) {
                        bullet.rotation = bullet.posX > player.posX ? (short) 6 : (short) 2;
                    }
                    if (bullet.kind == 18) {
                        updateActorState(bullet);
                    } else if (bullet.kind == 4) {
                        source.parent = bullet;
                        bullet.rect[3] = source.posX;
                        bullet.rect[4] = source.posY;
                        updateSnake(bullet);
                    } else if (bullet.kind == 10) {
                        updateMove(bullet);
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
        if (source.baseIndex > period) {
            source.subtype = (byte) endState;
        }
    }

    private static int[][] buildDirectionTable(int step, int radius) {
        int[][] table = new int[360 / step][2];
        for (int angle = -90; angle < 270; angle += step) {
            table[(angle + 90) / step][0] = FixedMath.cos(angle << 8) * radius;
            table[(angle + 90) / step][1] = FixedMath.sin(angle << 8) * radius;
        }
        return table;
    }

    private void applyFacingVelocity(Sprite sprite, int multiplier, int divisor) {
        // the table holds one direction per 15 degrees
        int index = normalizeAngle(sprite.rotation + 90) / 15;
        sprite.velocityX = FixedMath.div(FixedMath.mul(gridCells[index][0], multiplier), divisor);
        sprite.velocityY = FixedMath.div(FixedMath.mul(gridCells[index][1], multiplier), divisor);
    }

    private static void setVelocityFromAngle(Sprite sprite, int speed) {
        sprite.velocityX = FixedMath.cos(sprite.rotation << 8) * speed;
        sprite.velocityY = FixedMath.sin(sprite.rotation << 8) * speed;
    }

    private boolean firePattern(Sprite source) {
        boolean fire;
        if (currentScript == 3) {
            fire = Draw.frameCount % 10 > costTable[currentScript][counters[currentScript] - 1];
        } else {
            fire = Draw.frameCount % costTable[currentScript][counters[currentScript] - 1] == 0;
        }
        if (fire) {
            for (int i = 0; i < spawnTable[currentScript].length; i++) {
                // entry: step, template, then opcodes with their arguments
                int[] pattern = spawnTable[currentScript][i];
                if (pattern[0] == counters[currentScript]) {
                    Sprite bullet = world.spritesByType[pattern[1]].copy();
                    bullet.setPixelPosition(source.posX + source.frame.left(2), source.posY + source.frame.top(2));
                    bullet.extraBytes[2] = 0;
                    bullet.layer = 0;
                    bullet.params[2] = 5;
                    int pos = 2;
                    while (pos < pattern.length) {
                        switch (pattern[pos++]) {
                            case 1:
                                {
                                    // offset along an angle: angle, distance
                                    int angle = (pcollData - 2) * 45 + pattern[pos];
                                    bullet.setPixelPosition(source.posX + source.frame.left(2) - FixedMath.mul(pattern[pos + 1], FixedMath.cos(angle << 8)),
                                            source.posY + source.frame.top(2) - FixedMath.mul(pattern[pos + 1], FixedMath.sin(angle << 8)));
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
                    bullet.rotation = (short) ((pcollData - 2) * 45 + bullet.extraBytes[2]);
                    bullet.flagsLow = (byte) (source.flagsLow + 1);
                    if (bullet.kind == 10) {
                        bullet.parent = source;
                        updateMove(bullet);
                    } else if (bullet.kind == 18) {
                        updateActorState(bullet);
                    } else {
                        executeScript(bullet);
                    }
                    world.addSprite(4, bullet);
                }
            }
        }
        return fire;
    }

    private void flipRiders() {
        player.rotate(2);
        boss.rotate(2);
    }

    private void updateMount(Sprite mount) {
        if (mount.subtype != -1) {
            mount.layer = mount.subtype;
            mount.subtype = -1;
            mount.baseIndex = 0;
        }
        int column = (mount.posX + (mount.velocityX > 0 ? mount.frame.right(1) : mount.frame.left(1) - 1)) / world.gridWidth;
        int row = (mount.posY + mount.frame.bottom(1)) / world.gridHeight;
        int tileAbove = 0;
        int tile;
        if (Draw.contains(column, row, 0, 0, world.gridCountH + 4, world.gridCountV)) {
            tile = world.getCellTile(column, row);
            tileAbove = world.getCellTile(column, row - 1);
        } else {
            tile = -1;
        }
        if (tile == -1 || tile == 11 || tileAbove == 11) {
            mount.layer = 6;
        }
        if (tile != 0 && tileAbove != 1 && tileAbove != 6 && tileAbove != 5) {
            world.moveSprite(mount, null, false);
            int margin = (mount.frame.width(1) >> 1) + 1;
            if (mount.posX <= margin) {
                mount.setPixelPosition(margin, mount.posY);
            } else if (mount.posX >= world.mapPixelWidth - margin) {
                mount.setPixelPosition(world.mapPixelWidth - margin, mount.posY);
            }
        }
        if (mount.layer != 0 && mount.layer != 6) {
            if (applyHit(mount, 5, 0, null, delays[2] * 100)) {
                mount.rect[0] -= 10;
            }
            if (applyHit(mount, 6, 0, null, delays[2] * 100)) {
                mount.rect[0] -= 10;
            }
            for (int i = world.layerSprites[4].length - 1; i >= 0; i--) {
                Sprite other = world.layerSprites[4][i];
                if (other.kind == 23 && other != mount && TileMap.spritesCollide(mount, 1, other, 0, false)) {
                    other.subtype = 6;
                    break;
                }
            }
            if (mount.rect[0] <= 0 && mount.layer != 4) {
                mount.subtype = 4;
            }
        }
        control: {
            switch (mount.layer) {
                case 0:
                    if (alertTimer > 0 && player.parent == null && player.layer != 6 && player.layer != 17 && player.layer != 7
                            && TileMap.spritesCollide(mount, 0, player, 0, false)) {
                        // the player climbs on
                        mount.rect[0] = 100;
                        mount.subtype = 1;
                        mount.setSequence(1);
                        pcollData = 2;
                        if (player.rotation != 2) {
                            flipRiders();
                        }
                        player.subtype = 19;
                        player.parent = mount;
                        break control;
                    }
                    mount.slowDown();
                    break control;
                case 1:
                    if (mount.stepForward()) {
                        mount.subtype = 2;
                        mount.setSequence(2);
                    }
                    break control;
                case 2:
                    break;
                case 4:
                    if (mount.baseIndex > 100) {
                        mount.subtype = 6;
                        if (player.parent != null && player.parent == mount) {
                            player.subtype = 3;
                        }
                        break;
                    }
                    if (Draw.frameCount % 2 == 0) {
                        for (int i = 0; i < 1; i++) {
                            spawnEffect(8, mount.posX + Draw.randomRange(mount.frame.left(1), mount.frame.right(1)),
                                    mount.posY + Draw.randomRange(mount.frame.top(1), mount.frame.bottom(1)), 0, mount.flagsLow + 1);
                        }
                    }
                    break;
                case 6:
                    {
                        mount.rect[0] = 0;
                        int particles = lowDetail ? 1 : 3;
                        for (int i = 0; i < particles; i++) {
                            spawnEffect(8, mount.posX + Draw.randomRange(mount.frame.left(1), mount.frame.right(1)),
                                    mount.posY + Draw.randomRange(mount.frame.top(1), mount.frame.bottom(1)), 0, mount.flagsLow + 1);
                        }
                        spawnRing(5, mount.posX, mount.posY + mount.frame.top(0));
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
            int direction = (GameConfig.isKeyDown(16402) ? -1 : 0) + (GameConfig.isKeyDown(32840) ? 1 : 0);
            if (player.parent == null || player.parent != mount) {
                direction = 0;
            }
            if (direction != 0) {
                if (mount.rect[0] > 25) {
                    if (mount.seqIndex != (direction < 0 ? 3 : 2)) {
                        mount.setSequence(direction < 0 ? 3 : 2);
                        flipRiders();
                    }
                } else if (mount.seqIndex != (direction < 0 ? 5 : 4)) {
                    mount.setSequence(direction < 0 ? 5 : 4);
                    if (direction < 0 && pcollData == 2 || direction > 0 && pcollData == 6) {
                        flipRiders();
                    }
                }
                pcollData = direction < 0 ? (short) 6 : (short) 2;
            }
            if (GameConfig.isKeyDown(8448)) {
                // the player jumps off
                if (player.parent != null && player.parent == mount) {
                    player.subtype = 3;
                    player.parent = null;
                    player.extraBytes[1] = 5;
                    mount.subtype = 4;
                }
            } else {
                mount.velocityX = direction * 1024;
                if (player.parent != null && player.parent == mount) {
                    updateSprite(player);
                    updateAnimation(player);
                    firePattern(mount);
                }
            }
        }
        mount.baseIndex++;
    }

    private void updateSnake(Sprite snake) {
        if (snake.subtype != -1) {
            snake.layer = snake.subtype;
            snake.subtype = -1;
            snake.baseIndex = 0;
            switch (snake.layer) {
                case 1:
                case 9:
                    {
                        snake.rotation = 90;
                        int count = !lowDetail && (snake.paletteIndex & 0x1c) >>> 2 == 1 ? 5 : 2;
                        for (int i = 0; i < count; i++) {
                            Sprite segment = snake.copy();
                            segment.setSequence(2);
                            segment.flagsLow -= i + 1;
                            segment.paletteIndex = (byte) (count - i - 1);
                            segment.rect[1] = snake.posX;
                            segment.rect[2] = snake.posY;
                            // each segment follows the one spawned before it
                            if (i == 0) {
                                segment.parent = snake;
                            } else {
                                segment.parent = world.layerSprites[5][world.layerSprites[5].length - 1];
                            }
                            setFlags(segment, 0);
                            segment.subtype = 3;
                            world.relinkSprite(segment);
                        }
                        snake.parent = world.layerSprites[5][world.layerSprites[5].length - 1];
                        snake.params[2] = 3;
                        break;
                    }
                case 11:
                    snake.velocityY = 0;
                    setFacing(snake, normalizeAngle(23040), snake.seqIndex, -1);
                    snake.params[2] = 3;
                    break;
                default:
                    break;
            }
        }
        switch (snake.layer) {
            case 0:
                snake.rect[0] = (short) ((snake.paletteIndex & 0x1c) >>> 2 == 1 ? 800 : 200);
                snake.subtype = 1;
                break;
            case 1:
                if (snake.baseIndex == 0) {
                    snake.setFrame(1, snake.frameIndex);
                }
                if (snake.baseIndex > 20) {
                    snake.velocityX = 0;
                    snake.velocityY = 0;
                    snake.rect[3] = snake.posX;
                    snake.rect[4] = snake.posY;
                    snake.setFrame(0, snake.frameIndex);
                    snake.subtype = 5;
                }
                break;
            case 2:
                if (returnToAnchor(snake, false)) {
                    Sprite next;
                    for (Sprite segment = snake; (next = segment.parent) != snake; segment = next) {
                        next.subtype = 6;
                    }
                    snake.subtype = 4;
                }
                break;
            case 3:
                snake.moveBy(FixedMath.div((snake.rect[1] << 8) + (snake.parent.fixedX - (snake.rect[1] << 8)) * snake.paletteIndex / (snake.paletteIndex + 1) - snake.fixedX, 512 - (snake.paletteIndex << 8) / 10),
                        FixedMath.div((snake.rect[2] << 8) + (snake.parent.fixedY - (snake.rect[2] << 8)) * snake.paletteIndex / (snake.paletteIndex + 1) - snake.fixedY,
                        512 - (snake.paletteIndex << 8) / 10));
                break;
            case 4:
                if (snake.baseIndex == 0) {
                    snake.setPixelPosition(snake.rect[3], snake.rect[4]);
                }
                if (snake.baseIndex > 20) {
                    snake.subtype = 1;
                }
                break;
            case 5:
                {
                    boolean reached = false;
                    if (homeOnTarget(snake, player.posX, (short) (player.posY - (player.frame.height(1) >> 1)), true)) {
                        snake.subtype = 2;
                        snake.rect[1] = snake.rect[3];
                        snake.rect[2] = snake.rect[4];
                        snake.setFrame(1, snake.frameIndex);
                        reached = true;
                    }
                    if (snake.children != null && snake.children.length > 0) {
                        snake.children[0].setPixelPosition(snake.posX + snake.frame.left(2), snake.posY + snake.frame.top(2));
                        if (reached) {
                            snake.children[0].subtype = 7;
                            snake.children = new Sprite[0];
                        }
                    }
                    setFacing(snake, normalizeAngle(snake.rotation << 8), snake.seqIndex, -1);
                    if (applyHit(snake, snake.params[2], 0, null, delays[2])) {}
                    break;
                }
            case 6:
            case 8:
                if (snake.seqIndex != 2) {
                    spawnRing(5, snake.posX, snake.posY);
                    Sprite next;
                    for (Sprite segment = snake; (next = segment.parent) != snake; segment = next) {
                        next.subtype = 6;
                    }
                }
                snake.rect[0] = 0;
                world.unlinkSprite(snake);
                if (1 == (snake.paletteIndex & 0x1c) >>> 2) {
                    boolean lastHead = true;
                    for (int i = world.layerSprites[5].length - 1; i >= 0; i--) {
                        Sprite other = world.layerSprites[5][i];
                        if (other.kind == 4 && other.seqIndex != 2 && 1 == (snake.paletteIndex & 0x1c) >>> 2) {
                            new StringBuffer().append("curAnimate=").append(other.seqIndex).toString();
                            lastHead = false;
                            break;
                        }
                    }
                    if (lastHead) {
                        bonusCounter = 5;
                    }
                }
                break;
            case 9:
                if (homeOnTarget(snake, snake.rect[1], snake.rect[2], false)) {
                    snake.children[0].subtype = 3;
                    snake.setPixelPosition(snake.rect[1], snake.rect[2]);
                    snake.subtype = 5;
                    snake.setFrame(1, snake.frameIndex);
                }
                setFacing(snake, normalizeAngle(snake.rotation << 8), snake.seqIndex, -1);
                break;
            case 11:
                if (snake.baseIndex > snake.extraBytes[0] * 3) {
                    snake.velocityY += 448;
                    // split the move into steps no longer than the box
                    int steps = Math.max(Math.max(Math.abs(snake.velocityX) / snake.frame.width(0), Math.abs(snake.velocityY) / snake.frame.height(0)) + 256 - 1 >> 8,
                            1);
                    for (int i = 0; i < steps; i++) {
                        snake.moveBy(snake.velocityX / steps, snake.velocityY / steps);
                        if (-1 != findTileDirection(snake, 0, 4, 21, 0)) {
                            spawnEffect(3, snake.posX, snake.posY, 0, snake.flagsLow + 1);
                            world.unlinkSprite(snake);
                            break;
                        }
                        if (applyHit(snake, snake.params[2], 0, null, delays[2])) {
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
        snake.baseIndex++;
    }

    private boolean homeOnTarget(Sprite sprite, short targetX, short targetY, boolean checkTiles) {
        boolean hit = false;
        if (sprite.baseIndex == 4) {
            sprite.rect[1] = targetX;
            sprite.rect[2] = targetY;
        }
        if (sprite.baseIndex >= 4 && sprite.baseIndex < 28) {
            turnTowards(sprite, sprite.rect[1], sprite.rect[2]);
        }
        if (sprite.baseIndex < 4) {
            if (sprite.baseIndex != 0) {
                sprite.velocityX >>= 1;
                sprite.velocityY >>= 1;
            } else {
                applyFacingVelocity(sprite, 16, 20);
            }
        } else if (sprite.baseIndex >= 28) {
            setVelocityFromAngle(sprite, 4 * (sprite.baseIndex - 28));
        } else {
            applyFacingVelocity(sprite, 1, 20);
        }
        if (!checkTiles) {
            int steps = Math.max(Math.max(Math.abs(sprite.velocityX) / sprite.frame.width(0), Math.abs(sprite.velocityY) / sprite.frame.height(0)) + 256 - 1 >> 8, 1);
            for (int i = 0; i < steps; i++) {
                sprite.moveBy(sprite.velocityX / steps, sprite.velocityY / steps);
                if (Draw.contains(sprite.rect[1], sprite.rect[2], sprite.posX + sprite.frame.left(0), sprite.posY + sprite.frame.top(0), sprite.frame.width(0), sprite.frame.height(0))) {
                    hit = true;
                    break;
                }
            }
        } else {
            if (Draw.testBits(world.moveSprite(sprite, defaultIndex, true), 71)) {
                hit = true;
            }
        }
        if (world.renderer != null && world.renderer.isOutside(sprite)) {
            hit = true;
        }
        return hit;
    }

    private boolean returnToAnchor(Sprite sprite, boolean turn) {
        boolean arrived = false;
        if (sprite.baseIndex >= 16) {
            setVelocityFromAngle(sprite, 20);
            int steps = Math.max(Math.max(Math.abs(sprite.velocityX) / sprite.frame.width(0), Math.abs(sprite.velocityY) / sprite.frame.height(0)) + 256 - 1 >> 8, 1);
            for (int i = 0; i < steps; i++) {
                sprite.moveBy(sprite.velocityX / steps, sprite.velocityY / steps);
                if (Draw.contains(sprite.rect[1], sprite.rect[2], sprite.posX + sprite.frame.left(0), sprite.posY + sprite.frame.top(0), sprite.frame.width(0), sprite.frame.height(0))) {
                    arrived = true;
                    break;
                }
            }
        } else {
            turnTowards(sprite, sprite.rect[1], sprite.rect[2]);
        }
        if (turn) {
            setFacing(sprite, normalizeAngle(sprite.rotation << 8), sprite.seqIndex, -1);
        }
        return arrived;
    }
}
