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
        if (alertTimer > 0 || source.type == 20) {
            boolean fire;
            if (source.type == 25) {
                fire = source.timer % source.animations[source.currentAnimation].length == 0 && source.timer > 0;
            } else if (bulletType == 10) {
                fire = source.timer % duration > interval;
            } else if (bulletType == 4) {
                fire = source.timer % interval == 0 && source.timer > 0 && source.linked == null;
            } else {
                fire = source.timer % interval == 0 && source.timer > 0;
            }
            if (fire) {
                Sprite bullet = null;
                if (source.type == 25) {
                    // the weapon depends on the current animation
                    if (source.currentAnimation == 0) {
                        bullet = world.templates[17].spawn();
                    } else if (source.currentAnimation == 1) {
                        bullet = world.templates[18].spawn();
                        bullet.variant = 1;
                    } else if (source.currentAnimation == 2) {
                        bullet = world.templates[10].spawn();
                    }
                } else {
                    bullet = world.templates[bulletType].spawn();
                    byte flags = (byte) bulletFlags;
                    bullet.variant = flags == -1 ? source.variant : flags;
                }
                bullet.attrs[2] = 3;
                bullet.values[0] = 1;
                bullet.params[2] = 0;
                if (bulletType != 23) {
                    if (bullet.angle != source.angle) {
                        bullet.toggleFlag(2);
                    }
                    bullet.angle = (short) ((source.angle - 2) * 45 + bullet.params[2]);
                }
                bullet.linked = source;
                bullet.setPosition(source.x + source.frame.boxLeft(muzzleBox), source.y + source.frame.boxTop(muzzleBox));
                int layer;
                if (bullet.type == 28) {
                    bullet.values[0] = 0;
                    bullet.nextState = 3;
                    updateScript(bullet);
                    layer = 5;
                } else {
                    if (bullet.type == 18 || bullet.type == 17) {
                        bullet.setAnimation(1);
                    }
                    if (bullet.type == 0) {
                        bullet.nextState = (byte) bulletFlags;
                        bullet.angle = bullet.x > player.x ? (short) 6 : (short) 2;
                    }
                    if (bullet.type == 19) {
                        bullet.angle = bullet.x > player.x ? (short) 6 : (short) 2;
                    }
                    if (bullet.type == 18) {
                        updateActorState(bullet);
                    } else if (bullet.type == 4) {
                        source.linked = bullet;
                        bullet.values[3] = source.x;
                        bullet.values[4] = source.y;
                        updateSnake(bullet);
                    } else if (bullet.type == 10) {
                        updateMove(bullet);
                    } else if (bullet.type == 23) {
                        bullet.attrs[2] = 5;
                        updateMount(bullet);
                    }
                    if (bullet.type != 18 && bullet.type != 0) {
                        if (bullet.type == 23) {
                            layer = 4;
                        } else {
                            layer = 6;
                        }
                    } else {
                        layer = 5;
                    }
                }
                world.addToLayer(layer, bullet);
            }
        }
        int period = source.type != 25 ? duration : source.animations[source.currentAnimation].length;
        if (source.timer > period) {
            source.nextState = (byte) endState;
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
        int index = normalizeAngle(sprite.angle + 90) / 15;
        sprite.velocityX = FixedMath.div(FixedMath.mul(gridCells[index][0], multiplier), divisor);
        sprite.velocityY = FixedMath.div(FixedMath.mul(gridCells[index][1], multiplier), divisor);
    }

    private static void setVelocityFromAngle(Sprite sprite, int speed) {
        sprite.velocityX = FixedMath.cos(sprite.angle << 8) * speed;
        sprite.velocityY = FixedMath.sin(sprite.angle << 8) * speed;
    }

    private boolean firePattern(Sprite source) {
        boolean fire;
        if (currentScript == 3) {
            fire = GameUtil.frameCount % 10 > costTable[currentScript][counters[currentScript] - 1];
        } else {
            fire = GameUtil.frameCount % costTable[currentScript][counters[currentScript] - 1] == 0;
        }
        if (fire) {
            for (int i = 0; i < spawnTable[currentScript].length; i++) {
                // entry: step, template, then opcodes with their arguments
                int[] pattern = spawnTable[currentScript][i];
                if (pattern[0] == counters[currentScript]) {
                    Sprite bullet = world.templates[pattern[1]].spawn();
                    bullet.setPosition(source.x + source.frame.boxLeft(2), source.y + source.frame.boxTop(2));
                    bullet.params[2] = 0;
                    bullet.state = 0;
                    bullet.attrs[2] = 5;
                    int pos = 2;
                    while (pos < pattern.length) {
                        switch (pattern[pos++]) {
                            case 1:
                                {
                                    // offset along an angle: angle, distance
                                    int angle = (pcollData - 2) * 45 + pattern[pos];
                                    bullet.setPosition(source.x + source.frame.boxLeft(2) - FixedMath.mul(pattern[pos + 1], FixedMath.cos(angle << 8)),
                                            source.y + source.frame.boxTop(2) - FixedMath.mul(pattern[pos + 1], FixedMath.sin(angle << 8)));
                                    pos += 2;
                                    continue;
                                }
                            case 2:
                                bullet.params[2] = (byte) pattern[pos];
                                break;
                            case 3:
                                bullet.playAnimation(bullet.currentAnimation, pattern[pos]);
                                break;
                            default:
                                continue;
                        }
                        pos++;
                    }
                    bullet.angle = (short) ((pcollData - 2) * 45 + bullet.params[2]);
                    bullet.depth = (byte) (source.depth + 1);
                    if (bullet.type == 10) {
                        bullet.linked = source;
                        updateMove(bullet);
                    } else if (bullet.type == 18) {
                        updateActorState(bullet);
                    } else {
                        executeScript(bullet);
                    }
                    world.addToLayer(4, bullet);
                }
            }
        }
        return fire;
    }

    private void flipRiders() {
        player.toggleFlag(2);
        boss.toggleFlag(2);
    }

    private void updateMount(Sprite mount) {
        if (mount.nextState != -1) {
            mount.state = mount.nextState;
            mount.nextState = -1;
            mount.timer = 0;
        }
        int column = (mount.x + (mount.velocityX > 0 ? mount.frame.boxRight(1) : mount.frame.boxLeft(1) - 1)) / world.tileWidth;
        int row = (mount.y + mount.frame.boxBottom(1)) / world.tileHeight;
        int tileAbove = 0;
        int tile;
        if (GameUtil.inRect(column, row, 0, 0, world.mapColumns + 4, world.mapRows)) {
            tile = world.tileAt(column, row);
            tileAbove = world.tileAt(column, row - 1);
        } else {
            tile = -1;
        }
        if (tile == -1 || tile == 11 || tileAbove == 11) {
            mount.state = 6;
        }
        if (tile != 0 && tileAbove != 1 && tileAbove != 6 && tileAbove != 5) {
            world.moveSprite(mount, null, false);
            int margin = (mount.frame.boxWidth(1) >> 1) + 1;
            if (mount.x <= margin) {
                mount.setPosition(margin, mount.y);
            } else if (mount.x >= world.mapWidth - margin) {
                mount.setPosition(world.mapWidth - margin, mount.y);
            }
        }
        if (mount.state != 0 && mount.state != 6) {
            if (applyHit(mount, 5, 0, null, delays[2] * 100)) {
                mount.values[0] -= 10;
            }
            if (applyHit(mount, 6, 0, null, delays[2] * 100)) {
                mount.values[0] -= 10;
            }
            for (int i = world.layers[4].length - 1; i >= 0; i--) {
                Sprite other = world.layers[4][i];
                if (other.type == 23 && other != mount && Sprite.intersects(mount, 1, other, 0, false)) {
                    other.nextState = 6;
                    break;
                }
            }
            if (mount.values[0] <= 0 && mount.state != 4) {
                mount.nextState = 4;
            }
        }
        control: {
            switch (mount.state) {
                case 0:
                    if (alertTimer > 0 && player.linked == null && player.state != 6 && player.state != 17 && player.state != 7
                            && Sprite.intersects(mount, 0, player, 0, false)) {
                        // the player climbs on
                        mount.values[0] = 100;
                        mount.nextState = 1;
                        mount.setAnimation(1);
                        pcollData = 2;
                        if (player.angle != 2) {
                            flipRiders();
                        }
                        player.nextState = 19;
                        player.linked = mount;
                        break control;
                    }
                    mount.slowDown();
                    break control;
                case 1:
                    if (mount.isAnimationDone()) {
                        mount.nextState = 2;
                        mount.setAnimation(2);
                    }
                    break control;
                case 2:
                    break;
                case 4:
                    if (mount.timer > 100) {
                        mount.nextState = 6;
                        if (player.linked != null && player.linked == mount) {
                            player.nextState = 3;
                        }
                        break;
                    }
                    if (GameUtil.frameCount % 2 == 0) {
                        for (int i = 0; i < 1; i++) {
                            spawnEffect(8, mount.x + GameUtil.randomBetween(mount.frame.boxLeft(1), mount.frame.boxRight(1)),
                                    mount.y + GameUtil.randomBetween(mount.frame.boxTop(1), mount.frame.boxBottom(1)), 0, mount.depth + 1);
                        }
                    }
                    break;
                case 6:
                    {
                        mount.values[0] = 0;
                        int particles = lowDetail ? 1 : 3;
                        for (int i = 0; i < particles; i++) {
                            spawnEffect(8, mount.x + GameUtil.randomBetween(mount.frame.boxLeft(1), mount.frame.boxRight(1)),
                                    mount.y + GameUtil.randomBetween(mount.frame.boxTop(1), mount.frame.boxBottom(1)), 0, mount.depth + 1);
                        }
                        spawnRing(5, mount.x, mount.y + mount.frame.boxTop(0));
                        if (player.linked != null && player.linked == mount) {
                            player.linked = null;
                        }
                        world.removeSprite(mount);
                        break control;
                    }
                default:
                    break control;
            }
            if (mount.velocityX != 0) {
                mount.slowDown();
            }
            int direction = (GameConfig.isKeyDown(16402) ? -1 : 0) + (GameConfig.isKeyDown(32840) ? 1 : 0);
            if (player.linked == null || player.linked != mount) {
                direction = 0;
            }
            if (direction != 0) {
                if (mount.values[0] > 25) {
                    if (mount.currentAnimation != (direction < 0 ? 3 : 2)) {
                        mount.setAnimation(direction < 0 ? 3 : 2);
                        flipRiders();
                    }
                } else if (mount.currentAnimation != (direction < 0 ? 5 : 4)) {
                    mount.setAnimation(direction < 0 ? 5 : 4);
                    if (direction < 0 && pcollData == 2 || direction > 0 && pcollData == 6) {
                        flipRiders();
                    }
                }
                pcollData = direction < 0 ? (short) 6 : (short) 2;
            }
            if (GameConfig.isKeyDown(8448)) {
                // the player jumps off
                if (player.linked != null && player.linked == mount) {
                    player.nextState = 3;
                    player.linked = null;
                    player.params[1] = 5;
                    mount.nextState = 4;
                }
            } else {
                mount.velocityX = direction * 1024;
                if (player.linked != null && player.linked == mount) {
                    updatePlayerMovement(player);
                    updatePlayerPose(player);
                    firePattern(mount);
                }
            }
        }
        mount.timer++;
    }

    private void updateSnake(Sprite snake) {
        if (snake.nextState != -1) {
            snake.state = snake.nextState;
            snake.nextState = -1;
            snake.timer = 0;
            switch (snake.state) {
                case 1:
                case 9:
                    {
                        snake.angle = 90;
                        int count = !lowDetail && (snake.variant & 0x1c) >>> 2 == 1 ? 5 : 2;
                        for (int i = 0; i < count; i++) {
                            Sprite segment = snake.spawn();
                            segment.setAnimation(2);
                            segment.depth -= i + 1;
                            segment.variant = (byte) (count - i - 1);
                            segment.values[1] = snake.x;
                            segment.values[2] = snake.y;
                            // each segment follows the one spawned before it
                            if (i == 0) {
                                segment.linked = snake;
                            } else {
                                segment.linked = world.layers[5][world.layers[5].length - 1];
                            }
                            resetSegment(segment, 0);
                            segment.nextState = 3;
                            world.addSprite(segment);
                        }
                        snake.linked = world.layers[5][world.layers[5].length - 1];
                        snake.attrs[2] = 3;
                        break;
                    }
                case 11:
                    snake.velocityY = 0;
                    setFacing(snake, normalizeAngle(23040), snake.currentAnimation, -1);
                    snake.attrs[2] = 3;
                    break;
                default:
                    break;
            }
        }
        switch (snake.state) {
            case 0:
                snake.values[0] = (short) ((snake.variant & 0x1c) >>> 2 == 1 ? 800 : 200);
                snake.nextState = 1;
                break;
            case 1:
                if (snake.timer == 0) {
                    snake.playAnimation(1, snake.animationFrame);
                }
                if (snake.timer > 20) {
                    snake.velocityX = 0;
                    snake.velocityY = 0;
                    snake.values[3] = snake.x;
                    snake.values[4] = snake.y;
                    snake.playAnimation(0, snake.animationFrame);
                    snake.nextState = 5;
                }
                break;
            case 2:
                if (returnToAnchor(snake, false)) {
                    Sprite next;
                    for (Sprite segment = snake; (next = segment.linked) != snake; segment = next) {
                        next.nextState = 6;
                    }
                    snake.nextState = 4;
                }
                break;
            case 3:
                snake.moveBy(FixedMath.div((snake.values[1] << 8) + (snake.linked.fixedX - (snake.values[1] << 8)) * snake.variant / (snake.variant + 1) - snake.fixedX, 512 - (snake.variant << 8) / 10),
                        FixedMath.div((snake.values[2] << 8) + (snake.linked.fixedY - (snake.values[2] << 8)) * snake.variant / (snake.variant + 1) - snake.fixedY,
                        512 - (snake.variant << 8) / 10));
                break;
            case 4:
                if (snake.timer == 0) {
                    snake.setPosition(snake.values[3], snake.values[4]);
                }
                if (snake.timer > 20) {
                    snake.nextState = 1;
                }
                break;
            case 5:
                {
                    boolean reached = false;
                    if (homeOnTarget(snake, player.x, (short) (player.y - (player.frame.boxHeight(1) >> 1)), true)) {
                        snake.nextState = 2;
                        snake.values[1] = snake.values[3];
                        snake.values[2] = snake.values[4];
                        snake.playAnimation(1, snake.animationFrame);
                        reached = true;
                    }
                    if (snake.attached != null && snake.attached.length > 0) {
                        snake.attached[0].setPosition(snake.x + snake.frame.boxLeft(2), snake.y + snake.frame.boxTop(2));
                        if (reached) {
                            snake.attached[0].nextState = 7;
                            snake.attached = new Sprite[0];
                        }
                    }
                    setFacing(snake, normalizeAngle(snake.angle << 8), snake.currentAnimation, -1);
                    if (applyHit(snake, snake.attrs[2], 0, null, delays[2])) {}
                    break;
                }
            case 6:
            case 8:
                if (snake.currentAnimation != 2) {
                    spawnRing(5, snake.x, snake.y);
                    Sprite next;
                    for (Sprite segment = snake; (next = segment.linked) != snake; segment = next) {
                        next.nextState = 6;
                    }
                }
                snake.values[0] = 0;
                world.removeSprite(snake);
                if (1 == (snake.variant & 0x1c) >>> 2) {
                    boolean lastHead = true;
                    for (int i = world.layers[5].length - 1; i >= 0; i--) {
                        Sprite other = world.layers[5][i];
                        if (other.type == 4 && other.currentAnimation != 2 && 1 == (snake.variant & 0x1c) >>> 2) {
                            new StringBuffer().append("curAnimate=").append(other.currentAnimation).toString();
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
                if (homeOnTarget(snake, snake.values[1], snake.values[2], false)) {
                    snake.attached[0].nextState = 3;
                    snake.setPosition(snake.values[1], snake.values[2]);
                    snake.nextState = 5;
                    snake.playAnimation(1, snake.animationFrame);
                }
                setFacing(snake, normalizeAngle(snake.angle << 8), snake.currentAnimation, -1);
                break;
            case 11:
                if (snake.timer > snake.params[0] * 3) {
                    snake.velocityY += 448;
                    // split the move into steps no longer than the box
                    int steps = Math.max(Math.max(Math.abs(snake.velocityX) / snake.frame.boxWidth(0), Math.abs(snake.velocityY) / snake.frame.boxHeight(0)) + 256 - 1 >> 8,
                            1);
                    for (int i = 0; i < steps; i++) {
                        snake.moveBy(snake.velocityX / steps, snake.velocityY / steps);
                        if (-1 != findTileDirection(snake, 0, 4, 21, 0)) {
                            spawnEffect(3, snake.x, snake.y, 0, snake.depth + 1);
                            world.removeSprite(snake);
                            break;
                        }
                        if (applyHit(snake, snake.attrs[2], 0, null, delays[2])) {
                            world.removeSprite(snake);
                            break;
                        }
                    }
                }
                if (world.camera.isOffscreen(snake)) {
                    world.removeSprite(snake);
                }
                break;
            default:
                break;
        }
        snake.timer++;
    }

    private boolean homeOnTarget(Sprite sprite, short targetX, short targetY, boolean checkTiles) {
        boolean hit = false;
        if (sprite.timer == 4) {
            sprite.values[1] = targetX;
            sprite.values[2] = targetY;
        }
        if (sprite.timer >= 4 && sprite.timer < 28) {
            turnTowards(sprite, sprite.values[1], sprite.values[2]);
        }
        if (sprite.timer < 4) {
            if (sprite.timer != 0) {
                sprite.velocityX >>= 1;
                sprite.velocityY >>= 1;
            } else {
                applyFacingVelocity(sprite, 16, 20);
            }
        } else if (sprite.timer >= 28) {
            setVelocityFromAngle(sprite, 4 * (sprite.timer - 28));
        } else {
            applyFacingVelocity(sprite, 1, 20);
        }
        if (!checkTiles) {
            int steps = Math.max(Math.max(Math.abs(sprite.velocityX) / sprite.frame.boxWidth(0), Math.abs(sprite.velocityY) / sprite.frame.boxHeight(0)) + 256 - 1 >> 8, 1);
            for (int i = 0; i < steps; i++) {
                sprite.moveBy(sprite.velocityX / steps, sprite.velocityY / steps);
                if (Geometry.containsPoint(sprite.values[1], sprite.values[2], sprite.x + sprite.frame.boxLeft(0), sprite.y + sprite.frame.boxTop(0), sprite.frame.boxWidth(0), sprite.frame.boxHeight(0))) {
                    hit = true;
                    break;
                }
            }
        } else {
            if (GameUtil.hasFlag(world.checkTiles(sprite, defaultIndex, true), 71)) {
                hit = true;
            }
        }
        if (world.camera != null && world.camera.isOffscreen(sprite)) {
            hit = true;
        }
        return hit;
    }

    private boolean returnToAnchor(Sprite sprite, boolean turn) {
        boolean arrived = false;
        if (sprite.timer >= 16) {
            setVelocityFromAngle(sprite, 20);
            int steps = Math.max(Math.max(Math.abs(sprite.velocityX) / sprite.frame.boxWidth(0), Math.abs(sprite.velocityY) / sprite.frame.boxHeight(0)) + 256 - 1 >> 8, 1);
            for (int i = 0; i < steps; i++) {
                sprite.moveBy(sprite.velocityX / steps, sprite.velocityY / steps);
                if (Geometry.containsPoint(sprite.values[1], sprite.values[2], sprite.x + sprite.frame.boxLeft(0), sprite.y + sprite.frame.boxTop(0), sprite.frame.boxWidth(0), sprite.frame.boxHeight(0))) {
                    arrived = true;
                    break;
                }
            }
        } else {
            turnTowards(sprite, sprite.values[1], sprite.values[2]);
        }
        if (turn) {
            setFacing(sprite, normalizeAngle(sprite.angle << 8), sprite.currentAnimation, -1);
        }
        return arrived;
    }
}
