import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame-sequence sprite
 * Plays predefined frame sequences.
 *
 * <p>create(data, imagePool, imageOffsets) loads it from byte[] data and an Image[] array.
 */
public final class Sprite {

    // ═══════════════════════════════════════════════════════
    //  Fields
    // ═══════════════════════════════════════════════════════

    public int actionTicks = 0;

    /* ── Images/tiles ── */
    public ImageSet images;               // this sprite's image set
    public byte[][] tileIds;               // [frame][tileIndex] → image ID
    private byte[] collisionIndex;         // [frame] → collision set index
    /**
     * Only transform 0 is filled when loading; transforms 1-7 are built only when the data's mask
     * sets their bit, and stay null otherwise.
     */
    public byte[][][] offsetX = new byte[8][][];   // [transform][frame][tile] → blit X offset
    public byte[][][] offsetY = new byte[8][][];   // [transform][frame][tile] → blit Y offset
    /**
     * Each entry is the tile's own flip composed with the sprite's transform.
     */
    public byte[][][] flipCodes = new byte[8][][]; // [transform][frame][tile] → TRANSFORM_TABLE result

    /* ── Sequences/frames ── */
    public byte[][] sequences = new byte[0][]; // [seq][frame] → frame/tile index
    public byte seqIndex = 0;              // current sequence
    public byte frameIndex = 0;            // current frame

    /* ── Sprite attributes ── */
    public byte kind;                      // sprite type
    public byte nextAction;                // the action to enter next (-1: none)
    public byte depth;                     // drawing depth (low nibble of the flags byte)
    public byte layer;                     // its list in TileMap.layerSprites (high nibble)
    public byte spawnParam;                // the map entry's parameter byte
    public byte action;                    // current action (behaviour state)

    /* ── Position/coordinates ── */
    public short posX = 0;                 // current pixel X
    public short posY = 0;                 // current pixel Y
    public int fixedX;                     // 8.8 subpixel X
    public int fixedY;                     // 8.8 subpixel Y
    public short unitWidth = 0;
    public short spawnRow;                 // map row it was placed from

    /* ── Bounding box ── */
    public byte minX = 127;               // minimum X offset
    public byte minY = 127;               // minimum Y offset
    public byte maxX = -128;              // maximum X offset
    public byte maxY = -128;              // maximum Y offset

    /* ── State ── */
    public byte transform = (byte)0xFF;    // current transform (-1 = unset)
    public boolean visible = true;         // whether it is drawn
    public byte state = 0;                 // state

    /* ── Collision frames (two levels) ── */
    private Collision[][] frameTables = new Collision[8][0]; // [transform][shape] → collision sets per transform
    public Collision boxes;                // the current frame's collision boxes

    /* ── Other data ── */
    public byte[] extraBytes;              // extra data
    public short[] extraShorts;            // 16-bit data (health, or an outline rectangle)
    public int[] params;                   // 32-bit data

    /* ── Relations/physics ── */
    public short spawnColumn = -1;         // map column it was placed from (-1: not from the map)
    public Sprite[] children = null;       // child sprites (an array of actual Sprite objects)
    public Sprite parent = null;           // parent sprite
    public int velocityX;                  // 8.8 fixed-point velocity X
    public int velocityY;                  // 8.8 fixed-point velocity Y
    public short rotation = 2;             // direction (0-7)

    /** Whether it has an outline */
    public boolean hasOutline = false;

    // ═══════════════════════════════════════════════════════
    //  Constants
    // ═══════════════════════════════════════════════════════

    /**
     * Transform composition table: TRANSFORM_TABLE[current][requested] → result
     */
    public static final byte[][] TRANSFORM_TABLE = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0}
    };

    // ═══════════════════════════════════════════════════════
    //  Loader (Image[] + imageOffsets)
    // ═══════════════════════════════════════════════════════

    /**
     * Builds the image set from the Image[] pool, following the data's image range entries
     *
     * @param data        serialized sprite data
     * @param imagePool   the Image[] pool for this sprite
     * @param imageOffsets offset table into the image pool
     */
    private void loadImages(byte data[], Image imagePool[], short imageOffsets[]) {
        // data[0] counts images, not ranges: three-byte ranges are read until their frame counts
        // add up to it. Example: data[0] = 5 with ranges of 3 and 2 frames reads two ranges.
        int pos = 0;
        pos++; // past the image count, data[0]
        int remaining = data[0] & 0xff; // number of images

        images = new ImageSet();

        while (remaining > 0) {
            int offsetIndex = data[pos++] & 0xff;    // index into imageOffsets
            int startFrame = data[pos++] & 0xff;     // first frame
            int frameCount = data[pos++] & 0xff;     // number of frames

            for (int n = 0; n < frameCount; n++) {
                // Images land in the set in range order, and tile ids in the frame data index this
                // order.
                images.add(Draw.getImage(imagePool, imageOffsets[offsetIndex] + startFrame + n));
            }
            remaining -= frameCount;
        }
    }

    /**
     * Loads the main sprite data from the byte array
     */
    private void loadData(byte data[]) {
        int pos = 0;
        pos++; // past the image count, data[0]
        int imageCount = data[0] & 0xff;

        // Skip the image range entries (loadImages handles them)
        for (int remaining = imageCount; remaining > 0;) {
            // Has to step over exactly the bytes loadImages read, three per range.
            pos += 2; // skip offsetIndex, startFrame
            int imagesInRange = data[pos++] & 0xff; // number of frames in this range
            remaining -= imagesInRange;
        }

        // ═══ Load the tile frame data ═══
        int frameCount = data[pos++] & 0xff;
        // Frame layout: collision set index, tile count, then four bytes per tile (image, x
        // offset, y offset, flip code).
        tileIds = new byte[frameCount][];
        collisionIndex = new byte[frameCount];
        offsetX[0] = new byte[frameCount][];
        offsetY[0] = new byte[frameCount][];
        flipCodes[0] = new byte[frameCount][];

        for (int frameId = 0; frameId < frameCount; frameId++) {
            // Stored signed and used directly as an index into frameTables, so it must lie in
            // 0-127.
            collisionIndex[frameId] = data[pos++]; // collision set index
            int tileCount = data[pos++] & 0xff; // number of tiles

            tileIds[frameId] = new byte[tileCount];
            offsetX[0][frameId] = new byte[tileCount];
            offsetY[0][frameId] = new byte[tileCount];
            flipCodes[0][frameId] = new byte[tileCount];

            for (int tile = 0; tile < tileCount; tile++) {
                tileIds[frameId][tile] = data[pos++]; // image
                offsetX[0][frameId][tile] = data[pos++]; // x offset
                offsetY[0][frameId][tile] = data[pos++]; // y offset
                flipCodes[0][frameId][tile] = data[pos++]; // flip (transform)
            }
        }

        // ═══ Load the sequence data (=frameIds) ═══
        int sequenceCount = data[pos++] & 0xff; // number of sequences
        // Sequence entries are frame ids, read with & 0xff wherever they are used.
        sequences = new byte[sequenceCount][];

        for (int seq = 0; seq < sequenceCount; seq++) {
            int seqLen = data[pos++] & 0xff; // length of each sequence
            sequences[seq] = new byte[seqLen];
            System.arraycopy(data, pos, sequences[seq], 0, seqLen);
            pos += seqLen;
        }

        // ═══ Load the collision/hitbox frames ═══
        int setCount = data[pos++] & 0xff;
        frameTables[0] = new Collision[setCount];

        for (int set = 0; set < setCount; set++) {
            int boxCount = data[pos++] & 0xff;
            frameTables[0][set] = new Collision();

            for (int box = 0; box < boxCount; box++) {
                // Each box takes eight bytes: a four-byte packed value, then four single bytes.
                int packed = Draw.readInt(data, pos);
                pos += 4;
                // Array initializer elements are evaluated left to right, so the four bytes keep
                // their order in the data.
                frameTables[0][set].add(packed,
                    new byte[] { data[pos++], data[pos++], data[pos++], data[pos++] });
            }
        }

        // ═══ Build the transform tables (the transforms 1-7 set in the mask) ═══
        byte mask = data[pos++];
        for (int i = 1; i < 8; i++) {
            if (Draw.testBits(mask, 1 << i)) {
                buildTransform(i);
            }
        }

        // Set frameId 0, transform 0
        setFrameAndTransform(0, 0, 0);

        // ═══ Other fields ═══
        // low nibble = depth, high nibble = layer
        depth = (byte) (data[pos] & 0x0f);
        // Example: 0xA3 gives depth 3 and layer 10; masking with 0xFF before the shift keeps the
        // sign bit out of the layer.
        layer = (byte) ((data[pos++] & 0xFF) >>> 4);
        // The extra arrays read after this take only their lengths, so they start zero-filled; the
        // final byte read does not advance pos.
        kind = (byte) (data[pos++] & 0xff);

        // Extra bytes: only their count is read
        extraBytes = new byte[data[pos++] & 0xff];

        // 16-bit data: only its length is read
        extraShorts = new short[data[pos++] & 0xff];

        // 32-bit data: only its length is read
        params = new int[data[pos] & 0xff];
    }

    /**
     * Builds the frame data for one transform (1-7)
     */
    private final void buildTransform(int trans) {
        // Reads image sizes, so images must be loaded first. Offsets are transformed against the
        // tile's drawn size and stored as bytes, so results outside -128..127 wrap.
        int cnt = offsetX[0].length;
        offsetX[trans] = new byte[cnt][];
        offsetY[trans] = new byte[cnt][];
        flipCodes[trans] = new byte[cnt][];
        for( int i = 0; i < cnt; ++i ) {
            int subCnt = offsetX[0][i].length;
            offsetX[trans][i] = new byte[subCnt];
            offsetY[trans][i] = new byte[subCnt];
            flipCodes[trans][i] = new byte[subCnt];
            for( int j = 0; j < subCnt; ++j ) {
                flipCodes[trans][i][j] = TRANSFORM_TABLE[flipCodes[0][i][j]][trans];
                int width, height;
                // Flip codes 4-7 draw the image with width and height swapped.
                if( flipCodes[0][i][j] < 4 ) {
                    width = images.getImageWidth(tileIds[i][j] & 0xFF);
                    height = images.getImageHeight(tileIds[i][j] & 0xFF);
                } else {
                    width = images.getImageHeight(tileIds[i][j] & 0xFF);
                    height = images.getImageWidth(tileIds[i][j] & 0xFF);
                }
                int[] coords = Draw.transformPoint(offsetX[0][i][j], offsetY[0][i][j], width, height, 0, 0, trans, true);
                offsetX[trans][i][j] = (byte) coords[0];
                offsetY[trans][i][j] = (byte) coords[1];
            }
        }
        int collisionCnt = frameTables[0].length;
        frameTables[trans] = new Collision[collisionCnt];
        
        for (int i = 0; i < collisionCnt; i++) {
            // Copied before transforming, so the transform-0 sets stay untouched.
            frameTables[trans][i] = frameTables[0][i].copy();
            frameTables[trans][i].transform(trans, 0, 0, true);
        }
    }

    /**
     * Main factory: creates an instance from byte[] data and an Image[] array
     *
     * @return the new Sprite
     */
    public static final Sprite create(byte data[], Image imagePool[], short imageOffsets[]) {
        Sprite obj = new Sprite();
        // Must run before loadData, whose transform building and bounding box read image sizes.
        obj.loadImages(data, imagePool, imageOffsets); // the images of its ranges, from the pool
        // Ends by showing sequence 0, frame 0, so every sprite needs a non-empty sequence 0.
        obj.loadData(data);            // load frames, sequences, collision data
        return obj;
    }

    // ═══════════════════════════════════════════════════════
    //  Helpers
    // ═══════════════════════════════════════════════════════

    /**
     * Resizes the array (inserts/removes delta slots at index)
     */
    public static final Sprite[] resizeArray(Sprite sprites[], int index, int delta) {
        // A positive delta inserts that many null slots at index; a negative one removes -delta
        // slots starting at index. Example: length 5, index 2, delta 1 gives length 6 with slot 2
        // null; delta -2 gives length 3 holding old slots 0, 1 and 4.
        int len = sprites.length;
        Sprite old[] = sprites;
        sprites = new Sprite[len + delta];
        System.arraycopy(old, 0, sprites, 0, index);
        System.arraycopy(old, delta <= 0 ? index - delta : index, sprites,
                delta <= 0 ? index : index + delta, delta <= 0 ? (len + delta) - index : len - index);
        return sprites;
    }

    // ═══════════════════════════════════════════════════════
    //  Animation API
    // ═══════════════════════════════════════════════════════

    /**
     * Sets a new sequence (from frame 0, keeping the current transform)
     */
    public final void setSequence(int seq) {
        applySequenceFrame(seq, 0);
    }

    /**
     * Sets a new frame (keeping the current transform)
     */
    public final void setFrame(int seq, int frameNo) {
        applySequenceFrame(seq, frameNo);
    }

    /**
     * Steps back to the previous frame
     * @return true = at the start of the sequence
     */
    public final boolean stepBack() {
        if (frameIndex > 0) {
            applySequenceFrame(seqIndex, frameIndex - 1);
            return false;
        }
        return true;
    }

    /**
     * Steps back a frame; from the first, wraps round to the last
     */
    public final void retreat() {
        retreatWrapped(sequences[seqIndex].length - 1, 0);
    }

    /**
     * Steps back a frame, wrapping when it leaves the range
     */
    private void retreatWrapped(int wrapTo, int minFrame) {
        int newFrame = frameIndex - 1;
        if (newFrame < minFrame || newFrame < 0) {
            // The cast to byte keeps wrapTo within the range frameIndex can hold.
            newFrame = (byte) wrapTo;
        }
        applySequenceFrame(seqIndex, newFrame);
    }

    /**
     * Advances to the next frame
     * @return true = at the end of the sequence
     */
    public final boolean stepForward() {
        if (frameIndex < sequences[seqIndex].length - 1) {
            applySequenceFrame(seqIndex, frameIndex + 1);
            return false;
        }
        return true;
    }

    /**
     * Advances a frame; from the last, wraps round to the first
     */
    public final void advance() {
        // Integer.MAX_VALUE turns off the upper bound, so only the sequence end wraps.
        advanceWrapped(0, Integer.MAX_VALUE);
    }

    /**
     * Advances a frame, wrapping when it passes the range
     */
    private void advanceWrapped(int wrapTo, int maxFrame) {
        int newFrame = frameIndex + 1;
        if (newFrame > maxFrame || newFrame >= sequences[seqIndex].length) {
            newFrame = (byte) wrapTo;
        }
        applySequenceFrame(seqIndex, newFrame);
    }

    /**
     * Sets the animation to the given sequence/frame (keeping the current transform)
     */
    private void applySequenceFrame(int seq, int frameNo) {
        setFrameAndTransform(seq, frameNo, transform);
    }

    /**
     * Sets the animation to the given sequence, frame and transform.
     * When the shown frame or the transform changes, recomputes the collision frame and the bounding box.
     */
    public final void setFrameAndTransform(int seq, int frameNo, int trans) {
        // Read before the indices change, so the current sequence and frame must still be valid.
        int prevFrameId = sequences[seqIndex][frameIndex] & 0xff;
        int prevTransform = transform;
        int frameId = sequences[seq][frameNo] & 0xff;

        seqIndex = (byte) seq;
        frameIndex = (byte) frameNo;
        transform = (byte) trans;

        // Boxes and bounds depend only on frame id and transform, so another sequence showing the
        // same frame id skips the work.
        if (frameId != prevFrameId || transform != prevTransform) {
            boxes = frameTables[transform][collisionIndex[frameId]];
            int imageId = tileIds[frameId][0] & 0xff;
            minX = offsetX[transform][frameId][0];
            minY = offsetY[transform][frameId][0];

            // The box starts from tile 0 and widens over the other tiles. Example: tiles at x -8
            // and 0, each 16 wide, give minX -8 and maxX 16, a width of 24. Values are bytes and
            // wrap past 127.
            if (flipCodes[transform][frameId][0] < 4) {
                maxX = (byte) (minX + images.getImageWidth(imageId));
                maxY = (byte) (minY + images.getImageHeight(imageId));
            } else {
                maxX = (byte) (minX + images.getImageHeight(imageId));
                maxY = (byte) (minY + images.getImageWidth(imageId));
            }

            for (int tile = tileIds[frameId].length - 1; tile > 0; tile--) {
                imageId = tileIds[frameId][tile] & 0xff;
                int tileX = offsetX[transform][frameId][tile];
                int tileY = offsetY[transform][frameId][tile];
                byte tileRight, tileBottom;
                if (flipCodes[transform][frameId][tile] < 4) {
                    tileRight = (byte) (tileX + images.getImageWidth(imageId));
                    tileBottom = (byte) (tileY + images.getImageHeight(imageId));
                } else {
                    tileRight = (byte) (tileX + images.getImageHeight(imageId));
                    tileBottom = (byte) (tileY + images.getImageWidth(imageId));
                }
                if (tileX < minX) minX = (byte) tileX;
                if (tileRight > maxX) maxX = tileRight;
                if (tileY < minY) minY = (byte) tileY;
                if (tileBottom > maxY) maxY = tileBottom;
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    //  Position API
    // ═══════════════════════════════════════════════════════

    /**
     * Moves the position by a fixed-point amount
     */
    public final void moveBy(int dx, int dy) {
        fixedX += dx;
        fixedY += dy;
        // Positions are 8.8 fixed point: fixed 2560 is pixel 10.
        posX = (short) FixedMath.toInt(fixedX);
        posY = (short) FixedMath.toInt(fixedY);
    }

    /**
     * Friction: cuts the horizontal velocity to 80%
     */
    public final void slowDown() {
        // Integer division truncates toward zero: 256 becomes 204, and small values such as 1 drop
        // to 0.
        velocityX = velocityX * 80 / 100;
    }

    /**
     * Updates the position by the fixed-point velocity
     * (velocityX, velocityY -> fixedX, fixedY -> posX, posY)
     */
    public final void moveByVelocity() {
        fixedX += velocityX;
        fixedY += velocityY;
        posX = (short) FixedMath.toInt(fixedX);
        posY = (short) FixedMath.toInt(fixedY);
    }

    /**
     * Sets an absolute fixed-point position
     */
    public final void setPosition(int x, int y) {
        fixedX = x;
        fixedY = y;
        posX = (short) FixedMath.toInt(fixedX);
        posY = (short) FixedMath.toInt(fixedY);
    }

    /**
     * Sets an absolute pixel position (updating the fixed-point one)
     */
    public final void setPixelPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
        // Shifting by 8 leaves the fraction zero, matching the 8.8 format.
        fixedX = x << 8;
        fixedY = y << 8;
    }

    // ═══════════════════════════════════════════════════════
    //  Size API
    // ═══════════════════════════════════════════════════════

    /**
     * The frame's height in the current transform
     */
    public final int getHeight() {
        return maxY - minY;
    }

    /**
     * The frame's width in the current transform
     */
    public final int getWidth() {
        return maxX - minX;
    }


    // ═══════════════════════════════════════════════════════
    //  Transform internals
    // ═══════════════════════════════════════════════════════

    /**
     * Sets the transform (nothing when it is the same)
     */
    private void setTransform(int trans) {
        // Skipping an unchanged transform avoids recomputing the bounding box.
        if( trans == transform )
            return;
        setFrameAndTransform(seqIndex, frameIndex, trans);
    }

    /**
     * Composes the requested transform with the current one (for 2, also reverses the direction)
     */
    public final void rotate(int trans) {
        // Composing through TRANSFORM_TABLE applies the request on top of the current transform.
        // Requesting 2 also turns rotation half way round the eight directions, so 2 becomes 6 and
        // 6 becomes 2.
        setTransform(TRANSFORM_TABLE[transform][trans]);
        if( trans == 2) {
            rotation = (short) ((rotation + 4) % 8);
        }
    }

    // ═══════════════════════════════════════════════════════
    //  Rendering
    // ═══════════════════════════════════════════════════════

    /** Outline colours [param][count] */
    private int[][] colors = {
        {0xFF0030FF, 0xFF00E4FF},
        {0xFF00FF24, 0xFFA8FDB4}
    };

    public final void paint(Graphics g, int dx, int dy) {
        if (!visible)
            return;

        // Kind 10 draws only rectangles from extraShorts[1..4], coloured by row params[3] (0 or
        // 1). Without hasOutline it draws two glow passes; with it, one pass when params[4] is 2
        // and none otherwise. The solid rectangle appears when either holds.
        if (kind == 10) {
            int cnt = hasOutline ? ((params[4] == 2) ? 1 : 0) : 2;

            // surrounding glow
            for( int i = 0; i < cnt; ++i )
                 Draw.drawGlowRect(g, (dx + extraShorts[1]), (dy + extraShorts[2]), (dx + extraShorts[3]), (dy + extraShorts[4]), 7, 12, 5, colors[params[3]][i]);
            if( params[4] == 2 || hasOutline )
                Draw.drawRect(g, (dx + extraShorts[1]), (dy + extraShorts[2]), (dx + extraShorts[3]), (dy + extraShorts[4]), colors[params[3]][1]);
            return;
        }
        
        // Kind 27 is drawn only while nextAction is 99.
        if(kind == 27 && nextAction != 99)
            return;

        byte tiles[] = tileIds[sequences[seqIndex][frameIndex] & 0xff];

        // Drawn last to first, so tile 0 ends on top.
        for (int tile = tiles.length - 1; tile >= 0; tile--) {
            images.drawImageAt(g,
                tiles[tile] & 0xff,
                posX + offsetX[transform][sequences[seqIndex][frameIndex] & 0xff][tile] + dx,
                posY + offsetY[transform][sequences[seqIndex][frameIndex] & 0xff][tile] + dy,
                flipCodes[transform][sequences[seqIndex][frameIndex] & 0xff][tile]);
        }
        // Drawn after the tiles so the rectangle sits over them.
        if(kind == 21)
            Draw.drawRect(g, (dx + extraShorts[1]), (dy + extraShorts[2]), (dx + extraShorts[3]), (dy + extraShorts[4]), 0xFF98B0BE);
    }

    // ═══════════════════════════════════════════════════════
    //  Collision detection
    // ═══════════════════════════════════════════════════════

    public static final boolean collides(Sprite sprite, int box, Sprite other, int otherBox,
            boolean strict) {
        // Boxes are relative to each sprite's pixel position.
        return Collision.collide(sprite.boxes, box, sprite.posX, sprite.posY,
                other.boxes, otherBox, other.posX, other.posY, strict);
    }

    public static final boolean collidesWith(Sprite sprite, int box, Collision collisionData, int otherBox,
            int x, int y, boolean strict) {
        return Collision.collide(sprite.boxes, box, sprite.posX, sprite.posY,
                collisionData, otherBox, x, y, strict);
    }

    // ═══════════════════════════════════════════════════════
    //  Hit test
    // ═══════════════════════════════════════════════════════

    public final boolean hitTest(int x, int y, int box) {
        // Box coordinates are relative to posX and posY.
        return Draw.contains(x, y,
                posX + boxes.left(box), posY + boxes.top(box),
                boxes.width(box), boxes.height(box));
    }

    // ═══════════════════════════════════════════════════════
    //  Copying
    // ═══════════════════════════════════════════════════════

    /**
     * Copies the sprite in its current state
     */
    public final Sprite copy() {
        // Frame, sequence, image and collision tables are shared by reference; only the extra
        // arrays are copied, so per-instance values stay separate. Velocity, parent, children,
        // action, nextAction, hasOutline, actionTicks and the spawn fields keep their defaults.
        Sprite copy = new Sprite();

        // images/tiles
        copy.images = this.images;

        // attributes
        copy.kind = this.kind;
        copy.layer = this.layer;
        copy.depth = this.depth;

        // position
        copy.posX = this.posX;
        copy.posY = this.posY;
        copy.fixedX = this.fixedX;
        copy.fixedY = this.fixedY;

        // bounding box
        copy.minX = this.minX;
        copy.minY = this.minY;
        copy.maxX = this.maxX;
        copy.maxY = this.maxY;

        // state
        copy.transform = this.transform;
        copy.visible = this.visible;

        // collision frame
        copy.frameTables = this.frameTables;
        copy.boxes = this.boxes;

        // tile data
        copy.tileIds = this.tileIds;
        copy.collisionIndex = this.collisionIndex;
        copy.offsetX = this.offsetX;
        copy.offsetY = this.offsetY;
        copy.flipCodes = this.flipCodes;

        // sequences
        copy.sequences = this.sequences;
        copy.seqIndex = this.seqIndex;
        copy.frameIndex = this.frameIndex;

        // other data (deep copy)
        if (this.extraBytes != null) {
            copy.extraBytes = new byte[this.extraBytes.length];
            System.arraycopy(this.extraBytes, 0, copy.extraBytes, 0, this.extraBytes.length);
        }
        if (this.extraShorts != null) {
            copy.extraShorts = new short[this.extraShorts.length];
            System.arraycopy(this.extraShorts, 0, copy.extraShorts, 0, this.extraShorts.length);
        }
        if (this.params != null) {
            copy.params = new int[this.params.length];
            System.arraycopy(this.params, 0, copy.params, 0, this.params.length);
        }

        // direction
        copy.rotation = this.rotation;

        // state
        copy.state = this.state;

        return copy;
    }
}
