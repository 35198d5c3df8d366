import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame-sequence sprite
 * Plays predefined frame sequences.
 *
 * <p>create(data, images, imageOffsets) loads it from byte[] data and an Image[] array.
 */
public final class Sprite {

    // ═══════════════════════════════════════════════════════
    //  Fields
    // ═══════════════════════════════════════════════════════

    public int baseIndex = 0;

    /* ── Images/tiles ── */
    public ImageSet images;               // this sprite's image set
    public byte[][] tileIds;               // [frame][tileIndex] → image ID
    private byte[] tileSlots;              // [frame] → collision set index
    public byte[][][] offsetX = new byte[8][][];   // [transform][frame][tile] → blit X offset
    public byte[][][] offsetY = new byte[8][][];   // [transform][frame][tile] → blit Y offset
    public byte[][][] flipCodes = new byte[8][][]; // [transform][frame][tile] → TRANSFORM_TABLE result

    /* ── Sequences/frames ── */
    public byte[][] sequences = new byte[0][]; // [seq][frame] → frame/tile index
    public byte seqIndex = 0;              // current sequence
    public byte frameIndex = 0;            // current frame

    /* ── Sprite attributes ── */
    public byte kind;                      // sprite type
    public byte subtype;                   // per-type subfield
    public byte flagsLow;                  // bit flags (low nibble)
    public byte flagsHigh;                 // bit flags (high nibble)
    public byte paletteIndex;
    public byte layer;

    /* ── Position/coordinates ── */
    public short posX = 0;                 // current pixel X
    public short posY = 0;                 // current pixel Y
    public int fixedX;                     // 8.8 subpixel X
    public int fixedY;                     // 8.8 subpixel Y
    public short unitWidth = 0;
    public short tick;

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
    public Collision frame;                // current collision frame view

    /* ── Other data ── */
    public byte[] extraBytes;              // extra data
    public short[] rect;                   // 16-bit data (outline rectangle)
    public int[] params;                   // 32-bit data

    /* ── Relations/physics ── */
    public short lastSequence = -1;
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
        int j = 0;
        j++; // past the image count, data[0]
        int k = data[0] & 0xff; // number of images

        images = new ImageSet();

        while (k > 0) {
            int offsetIndex = data[j++] & 0xff;    // imageOffsetsIndex
            int startFrame = data[j++] & 0xff;     // first frame
            int frameCount = data[j++] & 0xff;     // number of frames

            for (int n = 0; n < frameCount; n++) {
                images.add(Draw.getImage(imagePool, imageOffsets[offsetIndex] + startFrame + n));
            }
            k -= frameCount;
        }
    }

    /**
     * Loads the main sprite data from the byte array
     */
    private void loadData(byte data[]) {
        int j = 0;
        j++; // past the image count, data[0]
        int k1 = data[0] & 0xff;

        // Skip the image range entries (loadImages handles them)
        for (int k = k1; k > 0;) {
            j += 2; // skip offsetIndex, startFrame
            int l = data[j++] & 0xff; // number of frames in this range
            k -= (l & 0xff);
        }

        // ═══ Load the tile frame data ═══
        int l1 = data[j++] & 0xff;
        tileIds = new byte[l1][];
        tileSlots = new byte[l1];
        offsetX[0] = new byte[l1][];
        offsetY[0] = new byte[l1][];
        flipCodes[0] = new byte[l1][];

        for (int i2 = 0; i2 < l1; i2++) {
            tileSlots[i2] = data[j++]; // collision set index
            int j2 = data[j++] & 0xff; // number of tiles

            tileIds[i2] = new byte[j2];
            offsetX[0][i2] = new byte[j2];
            offsetY[0][i2] = new byte[j2];
            flipCodes[0][i2] = new byte[j2];

            for (int k2 = 0; k2 < j2; k2++) {
                tileIds[i2][k2] = data[j++]; // Bitmap_Flip_Id
                offsetX[0][i2][k2] = data[j++]; // x_off
                offsetY[0][i2][k2] = data[j++]; // y_off
                flipCodes[0][i2][k2] = data[j++]; // Flip_Val
            }
        }

        // ═══ Load the sequence data (=frameIds) ═══
        int k2 = data[j++] & 0xff; // number of sequences
        sequences = new byte[k2][];

        for (int l2 = 0; l2 < k2; l2++) {
            int seqLen = data[j++] & 0xff; // length of each sequence
            sequences[l2] = new byte[seqLen];
            System.arraycopy(data, j, sequences[l2], 0, seqLen);
            j += seqLen;
        }

        // ═══ Load the collision/hitbox frames ═══
        int l2 = data[j++] & 0xff;
        frameTables[0] = new Collision[l2];

        for (int i3 = 0; i3 < l2; i3++) {
            int j3 = data[j++] & 0xff;
            frameTables[0][i3] = new Collision();

            for (int k3 = 0; k3 < j3; k3++) {
                int l3 = Draw.readInt(data, j);
                j += 4;
                frameTables[0][i3].add(l3,
                    new byte[] { data[j++], data[j++], data[j++], data[j++] });
            }
        }

        // ═══ Build the transform tables (the transforms 1-7 set in the mask) ═══
        byte mask = data[j++];
        for (int i = 1; i < 8; i++) {
            if (Draw.testBits(mask, 1 << i)) {
                buildRotation(i);
            }
        }

        // Set frame 0, transform 0
        setFrameAndTransform(0, 0, 0);

        // ═══ Other fields ═══
        // low nibble = flagsLow, high nibble = flagsHigh
        flagsLow = (byte) (data[j] & 0x0f);
        flagsHigh = (byte) ((data[j++] & 0xFF) >>> 4);
        kind = (byte) (data[j++] & 0xff);

        // Extra bytes: only their count is read
        int extraLen = data[j++] & 0xff;
        extraBytes = new byte[extraLen];

        // 16-bit data: only its length is read
        int rectLen = data[j++] & 0xff;
        rect = new short[rectLen];

        // 32-bit data: only its length is read
        int param_len = data[j] & 0xff;
        params = new int[param_len];
    }

    /**
     * Builds the frame data for one transform (1-7)
     */
    private final void buildRotation(int rot) {
        int cnt = offsetX[0].length;
        offsetX[rot] = new byte[cnt][];
        offsetY[rot] = new byte[cnt][];
        flipCodes[rot] = new byte[cnt][];
        for( int i = 0; i < cnt; ++i ) {
            int subCnt = offsetX[0][i].length;
            offsetX[rot][i] = new byte[subCnt];
            offsetY[rot][i] = new byte[subCnt];
            flipCodes[rot][i] = new byte[subCnt];
            for( int j = 0; j < subCnt; ++j ) {
                flipCodes[rot][i][j] = TRANSFORM_TABLE[flipCodes[0][i][j]][rot];
                int frameOffsetX, frameOffsetY;
                if( flipCodes[0][i][j] < 4 ) {
                    frameOffsetX = images.getImageWidth(tileIds[i][j] & 0xFF);
                    frameOffsetY = images.getImageHeight(tileIds[i][j] & 0xFF);
                } else {
                    frameOffsetX = images.getImageHeight(tileIds[i][j] & 0xFF);
                    frameOffsetY = images.getImageWidth(tileIds[i][j] & 0xFF);
                }
                int[] coords = Draw.transformPoint(offsetX[0][i][j], offsetY[0][i][j], frameOffsetX, frameOffsetY, 0, 0, rot, true);
                offsetX[rot][i][j] = (byte) coords[0];
                offsetY[rot][i][j] = (byte) coords[1];
            }
        }
        int collisionCnt = frameTables[0].length;
        frameTables[rot] = new Collision[collisionCnt];
        
        for (int i = 0; i < collisionCnt; i++) {
            frameTables[rot][i] = frameTables[0][i].copy();
            frameTables[rot][i].transform(rot, 0, 0, true);
        }
    }

    /**
     * Main factory: creates an instance from byte[] data and an Image[] array
     *
     * @return the new Sprite
     */
    public static final Sprite create(byte data[], Image imagePool[], short imageOffsets[]) {
        Sprite obj = new Sprite();
        obj.loadImages(data, imagePool, imageOffsets); // pre-load imageIndices+imageOffsets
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
    public final void gotoEnd() {
        retreatWrapped(sequences[seqIndex].length - 1, 0);
    }

    /**
     * Steps back a frame, wrapping when it leaves the range
     */
    private void retreatWrapped(int param_wrapTo, int param_minFrame) {
        int nf = frameIndex - 1;
        if (nf < param_minFrame || nf < 0) {
            nf = (byte) param_wrapTo;
        }
        applySequenceFrame(seqIndex, nf);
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
        advanceWrapped(0, Integer.MAX_VALUE);
    }

    /**
     * Advances a frame, wrapping when it passes the range
     */
    private void advanceWrapped(int param_wrapTo, int param_maxFrame) {
        int nf = frameIndex + 1;
        if (nf > param_maxFrame || nf >= sequences[seqIndex].length) {
            nf = (byte) param_wrapTo;
        }
        applySequenceFrame(seqIndex, nf);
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
        int prevBmpId = sequences[seqIndex][frameIndex] & 0xff;
        int prevTransform = transform;
        int bmpId = sequences[seq][frameNo] & 0xff;

        seqIndex = (byte) seq;
        frameIndex = (byte) frameNo;
        transform = (byte) trans;

        if (bmpId != prevBmpId || transform != prevTransform) {
            frame = frameTables[transform][tileSlots[bmpId]];
            int frmIndex = tileIds[bmpId][0] & 0xff;
            minX = offsetX[transform][bmpId][0];
            minY = offsetY[transform][bmpId][0];

            if (flipCodes[transform][bmpId][0] < 4) {
                maxX = (byte) (minX + images.getImageWidth(frmIndex));
                maxY = (byte) (minY + images.getImageHeight(frmIndex));
            } else {
                maxX = (byte) (minX + images.getImageHeight(frmIndex));
                maxY = (byte) (minY + images.getImageWidth(frmIndex));
            }

            for (int i2 = tileIds[bmpId].length - 1; i2 > 0; i2--) {
                frmIndex = tileIds[bmpId][i2] & 0xff;
                int tileX = offsetX[transform][bmpId][i2];
                int tileY = offsetY[transform][bmpId][i2];
                byte tileRight, tileBottom;
                if (flipCodes[transform][bmpId][i2] < 4) {
                    tileRight = (byte) (tileX + images.getImageWidth(frmIndex));
                    tileBottom = (byte) (tileY + images.getImageHeight(frmIndex));
                } else {
                    tileRight = (byte) (tileX + images.getImageHeight(frmIndex));
                    tileBottom = (byte) (tileY + images.getImageWidth(frmIndex));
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
        posX = (short) FixedMath.toInt(fixedX);
        posY = (short) FixedMath.toInt(fixedY);
    }

    /**
     * Friction: cuts the horizontal velocity to 80%
     */
    public final void slowDown() {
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
    private void setTransform(int param_val) {
        if( param_val == transform )
            return;
        setFrameAndTransform(seqIndex, frameIndex, param_val);
    }

    /**
     * Composes the requested transform with the current one (for 2, also reverses the direction)
     */
    public final void rotate(int i1) {
        setTransform(TRANSFORM_TABLE[transform][i1]);
        if( i1 == 2) {
            rotation = (short) (byte) ((rotation + 4) % 8);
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

        if (kind == 10) {
            int cnt = hasOutline ? ((params[4] == 2) ? 1 : 0) : 2;

            // surrounding glow
            for( int i = 0; i < cnt; ++i )
                 Draw.drawGlowRect(g, (dx + rect[1]), (dy + rect[2]), (dx + rect[3]), (dy + rect[4]), 7, 12, 5, colors[params[3]][i]);
            if( params[4] == 2 || hasOutline )
                Draw.drawRect(g, (dx + rect[1]), (dy + rect[2]), (dx + rect[3]), (dy + rect[4]), colors[params[3]][1]);
            return;
        }
        
        if(kind == 27 && subtype != 99)
            return;

        byte tiles[] = tileIds[sequences[seqIndex][frameIndex] & 0xff];

        for (int l = tiles.length - 1; l >= 0; l--) {
            images.drawImageAt(g,
                tiles[l] & 0xff,
                posX + offsetX[transform][sequences[seqIndex][frameIndex] & 0xff][l] + dx,
                posY + offsetY[transform][sequences[seqIndex][frameIndex] & 0xff][l] + dy,
                flipCodes[transform][sequences[seqIndex][frameIndex] & 0xff][l]);
        }
        if(kind == 21)
            Draw.drawRect(g, (dx + rect[1]), (dy + rect[2]), (dx + rect[3]), (dy + rect[4]), 0xFF98B0BE);
    }

    // ═══════════════════════════════════════════════════════
    //  Collision detection
    // ═══════════════════════════════════════════════════════

    public static final boolean collides(Sprite sprite, int shape, Sprite other, int otherShape,
            boolean sourceHasBlocks) {
        return Collision.collide(sprite.frame, shape, sprite.posX, sprite.posY,
                other.frame, otherShape, other.posX, other.posY, sourceHasBlocks);
    }

    public static final boolean collidesWith(Sprite sprite, int shape, Collision collisionData, int otherShape,
            int x, int y, boolean sourceHasBlocks) {
        return Collision.collide(sprite.frame, shape, sprite.posX, sprite.posY,
                collisionData, otherShape, x, y, sourceHasBlocks);
    }

    // ═══════════════════════════════════════════════════════
    //  Hit test
    // ═══════════════════════════════════════════════════════

    public final boolean hitTest(int x, int y, int shape) {
        return Draw.contains(x, y,
                posX + frame.left(shape), posY + frame.top(shape),
                frame.width(shape), frame.height(shape));
    }

    // ═══════════════════════════════════════════════════════
    //  Copying
    // ═══════════════════════════════════════════════════════

    /**
     * Copies the sprite in its current state
     */
    public final Sprite copy() {
        Sprite copy = new Sprite();

        // images/tiles
        copy.images = this.images;

        // attributes
        copy.kind = this.kind;
        copy.flagsHigh = this.flagsHigh;
        copy.flagsLow = this.flagsLow;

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
        copy.frame = this.frame;

        // tile data
        copy.tileIds = this.tileIds;
        copy.tileSlots = this.tileSlots;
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
        if (this.rect != null) {
            copy.rect = new short[this.rect.length];
            System.arraycopy(this.rect, 0, copy.rect, 0, this.rect.length);
        }
        if (this.params != null) {
            copy.params = new int[this.params.length];
            System.arraycopy(this.params, 0, copy.params, 0, this.params.length);
        }

        // direction
        copy.rotation = this.rotation;

        // state
        copy.state = (byte) this.state;

        return copy;
    }
}
