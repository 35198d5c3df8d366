import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tile map and map data management.
public final class TileMap {

    private static short[] bankOffsets;  // first index of each image bank in tileImages

    private short[] sectionIndex; // first entry of each data section in config.pak

    private byte cachedLayout = -1; // number of the tile layout loaded
    public byte cachedSetId = -1; // number of the sprite set loaded
    private Image[] tileImages; // image cache keyed by flat image index
    public Collision tileSet; // tile attributes and collision boxes
    private short[][][][] cellEntries; // entries of the spatial index by [cellX][cellY]
    private byte cellWidth; // width of a spatial index cell (in grid cells)
    private byte cellHeight; // height of a spatial index cell (in grid cells)
    private byte cellCountX; // number of spatial index cells across
    private byte cellCountY; // number of spatial index cells down
    private byte viewRadiusX; // horizontal radius of a query (in grid cells)
    private byte viewRadiusY; // vertical radius of a query (in grid cells)
    private short lastViewX; // centre column of the last query
    private short lastViewY; // centre row of the last query
    public TileRenderer renderer; // tile renderer
    public byte layerA; // layer parameter from the map header
    public byte layerB; // layer parameter from the map header
    public byte layerC; // layer parameter from the map header
    public byte layerD; // layer parameter from the map header
    public byte layerE; // layer parameter from the map header
    public byte layerF; // layer parameter from the map header
    /**
     * Bit layout: 31 sprite placed, 30 covered by a sprite, 27..29 sprite kind, 21..26 definition
     * number, 18..20 kind, 12..17 tile attribute number, 9..11 base kind, 0..8 tile number. The
     * fields hold at most 511 tiles and 63 definitions or attributes.
     */
    private int[][] cellFlags; // packed state bits of each cell [x][y]
    public ImageSet tileFrames; // tile images of the current layout
    private byte[] tileAttributeNumbers; // tile number to tile attribute number
    public short gridCountH; // cells across
    public short gridCountV; // cells down
    public byte gridWidth; // cell width (pixels)
    public byte gridHeight; // cell height (pixels)
    public int mapPixelWidth; // map width in pixels
    public int mapPixelHeight; // map height in pixels
    public boolean[] dirtyLayers; // render layers that have had a sprite placed
    public boolean[][] layerMask; // layer mask
    public ImageSet spriteImages; // images of the sprite set
    public byte[][] spriteData; // sprite definitions: 0=image bank 1=index in the bank 2=width in cells 3=height in cells 4=bottom offset 5=render layer 6=tile attribute number 7, 8=extra data
    public Sprite[] spritesByType; // sprite prototypes by type number
    public Sprite[][] layerSprites; // active sprites by layer
    private byte[] spriteScratch = new byte[16]; // buffer of sprite hits
    public int resultCount; // number of hits in spriteScratch
    public int[][] hitBuffer = new int[12][2]; // hits [i][0..1]
    public int hitCount; // number of hits in hitBuffer

    // Scene loading.

    /**
     * Loads a map segment: frees the old data, reads the configuration, loads the images needed and decodes the map cells.
     *
     * @param segmentIndex the segment's entry in config.pak.
     * @param pmin         progress at the start.
     * @param pmax         progress at the end.
     * @return the map's entries.
     */
    public final short[][] loadSegment(int segmentIndex, int pmin, int pmax) {

        // The progress budget is 5%, 10% and 10% here, 50% over the image banks and 20% after the
        // grid, then a jump to pmax.
        boolean haveRange = pmax - pmin > 0;
        if (haveRange)
            Draw.progress += 5 * (pmax - pmin) / 100;

        // With the renderer released, the redraw notices sent while decoding cells do nothing.
        releaseRenderer();

        allocSpriteLists();

        resetMapState();

        spritesByType = null;

        if (haveRange)
            Draw.progress += 10 * (pmax - pmin) / 100;

        byte[][] config = Draw.loadPak("/config.pak");
        Draw.flushPak();

        // Every config.pak entry from section 3 to the end is a sprite type definition. A type
        // number indexes from that section's start.
        spritesByType = new Sprite[config.length - sectionIndex[3]];

        // Data offsets in the map header.
        byte[] segment = config[segmentIndex];
        int offsetEntries = Draw.readShort(segment, 4) & 0xFFFF;
        int offsetNibbles = Draw.readShort(segment, 6) & 0xFFFF;
        int offsetTypes = Draw.readShort(segment, 8) & 0xFFFF;

        // Tile layout number.
        byte layoutId = segment[11];
        if (cachedLayout != layoutId)
            clearTileFrames();

        byte[] layoutBlock = config[sectionIndex[1] + layoutId];

        // Sprite set number.
        byte setId = segment[12];
        if (cachedSetId != setId)
            clearSpriteData();

        byte[] spriteSet = setId != -1 ? config[sectionIndex[2] + setId] : null;

        // Copy the sprite type definitions.
        byte[][] spriteArrays = new byte[config.length - sectionIndex[3]][];
        System.arraycopy(config, sectionIndex[3], spriteArrays, 0, spriteArrays.length);

        // Free the configuration data.
        for (int i = config.length - 1; i >= 0; --i)
            config[i] = null;

        if (haveRange)
            Draw.progress += 10 * (pmax - pmin) / 100;

        // Mark the images this segment needs.
        boolean[] imgNeed = new boolean[tileImages.length];

        // Layout block: a short tile count, then {bank, first image, count} triples until the
        // count is covered, then one tile attribute number per tile.
        short tileCount = Draw.readShort(layoutBlock, 0);
        int layoutPos = 2;
        int tileIdx = 0;
        while (tileIdx < tileCount) {
            for (int k = 0; k < (layoutBlock[layoutPos + 2] & 0xFF); k++) {
                imgNeed[bankOffsets[layoutBlock[layoutPos]] + (layoutBlock[layoutPos + 1] & 0xFF) + k] = true;
                tileIdx++;
            }
            layoutPos += 3;
        }

        if (spriteSet != null) {
            int definitionCount = spriteSet[0] & 0xFF;
            int definitionPos = 1;
            for (int j = 0; j < definitionCount; j++) {
                int packed = Draw.readInt(spriteSet, definitionPos);
                imgNeed[bankOffsets[(packed & 0xF0000000) >>> 28] + ((packed & 0x0FF00000) >>> 20)] = true;
                definitionPos += 4;
            }
        }

        // The images of the sprite types this segment uses.
        int typePos = offsetTypes;
        int itemCount = segment[typePos++] & 0xFF;
        for (int j = 0; j < itemCount; ++j) {
            byte[] spriteDef = spriteArrays[segment[typePos++] & 0xFF];
            // A type definition is a frame total followed by {bank, first image, frames} triples
            // until the total is used up.
            int sdPos = 1;
            int animCount = spriteDef[0] & 0xFF;
            while (animCount > 0) {
                int animBank = spriteDef[sdPos++] & 0xFF;
                int animStart = spriteDef[sdPos++] & 0xFF;
                int animFrames = spriteDef[sdPos++] & 0xFF;
                for (int frame = 0; frame < animFrames; ++frame)
                    imgNeed[bankOffsets[animBank] + animStart + frame] = true;
                animCount -= animFrames;
            }
        }

        // Free the images no longer needed.
        for (int i = 0; i < tileImages.length; ++i) {
            if (tileImages[i] != null && !imgNeed[i])
                tileImages[i] = null;
        }

        // Load the missing images, bank by bank.
        int pminOrigin = Draw.progress;
        for (int i = 0; i < bankOffsets.length; i++) {
            // The bank loop spreads 50% of the range across banks. It writes progress even when
            // haveRange is false. Integer division runs left to right: with 3 banks and a range of
            // 200, bank 1 gives 50/3 = 16, then 16 × 200 / 100 = 32.
            Draw.progress = pminOrigin + 50 * i / bankOffsets.length * (pmax - pmin) / 100;
            Draw.loadPak("/img" + i + ".pak");
            for (int j = 0; j < Draw.pakEntries.length; j++) {
                int flatIndex = j + bankOffsets[i];
                if (imgNeed[flatIndex] && tileImages[flatIndex] == null) {
                    tileImages[flatIndex] = Draw.loadImage(j);
                    Thread.yield();
                }
                Draw.pakEntries[j] = null;
            }
            Draw.flushPak();
        }

        // Create the prototypes of the sprite types this segment uses.
        int prototypePos = offsetTypes;
        byte spriteCount = segment[prototypePos++];
        for (int i = 0; i < spriteCount; ++i) {
            int typeID = segment[prototypePos++] & 0xFF;
            spritesByType[typeID] = Sprite.create(spriteArrays[typeID], tileImages, bankOffsets);
        }

        // Rebuild the tile image table when the layout changed.
        if (cachedLayout != layoutId) {
            short layoutTileCount = Draw.readShort(layoutBlock, 0);
            int layoutPosRefresh = 2;
            tileFrames = new ImageSet();
            int refreshTileIdx = 0;
            while (refreshTileIdx < layoutTileCount) {
                for (int k = 0; k < (layoutBlock[layoutPosRefresh + 2] & 0xFF); k++) {
                    tileFrames.add(tileImages[bankOffsets[layoutBlock[layoutPosRefresh] & 0xFF] + (layoutBlock[layoutPosRefresh + 1] & 0xFF) + k]);
                    refreshTileIdx++;
                }
                layoutPosRefresh += 3;
            }
            tileAttributeNumbers = new byte[layoutTileCount];
            System.arraycopy(layoutBlock, layoutPosRefresh, tileAttributeNumbers, 0, layoutTileCount);
            cachedLayout = layoutId;
        }

        // Rebuild the sprite definitions when the sprite set changed.
        if (spriteSet != null && cachedSetId != setId) {

            byte spriteCountLoad = spriteSet[0];
            allocSpriteData(spriteCountLoad);
            spriteImages = new ImageSet();
            int spriteDataPos = 1;
            for (int i = 0; i < spriteCountLoad; ++i) {
                // Packed definition: bank in bits 28..31, image in 20..27, width in 17..19, height
                // in 14..16, bottom offset in 8..13, render layer in 6..7, attribute in 0..5.
                // spriteImages follows definition order, so it is indexed by definition number.
                int packed = Draw.readInt(spriteSet, spriteDataPos);
                spriteData[i][0] = (byte) ((packed & 0xF0000000) >>> 28);
                spriteData[i][1] = (byte) ((packed & 0x0FF00000) >>> 20);
                spriteData[i][2] = (byte) ((packed & 0x000E0000) >>> 17); // width in cells
                spriteData[i][3] = (byte) ((packed & 0x0001C000) >>> 14); // height in cells
                spriteData[i][4] = (byte) ((packed & 0x00003F00) >>> 8); // bottom offset
                spriteData[i][5] = (byte) ((packed & 0x000000C0) >>> 6); // render layer
                spriteData[i][6] = (byte) ((packed & 0x0000003F) >>> 0); // tile attribute number
                spriteImages.add(tileImages[bankOffsets[spriteData[i][0]] + spriteData[i][1]]);
                spriteDataPos += 4;
            }
        }

        // This is recorded even when the segment has no set (-1). Sprite data then stays cleared,
        // and the nibble loop below is skipped.
        cachedSetId = setId;

        // Decode the layer parameters.
        layerA = (byte) ((segment[13] & 0x000000F0) >>> 4);
        layerB = (byte) ((segment[13] & 0x0000000F) >>> 0);
        layerC = (byte) ((segment[14] & 0x000000F0) >>> 4);
        layerD = (byte) ((segment[14] & 0x0000000F) >>> 0);
        layerE = segment[15];
        layerF = segment[16];

        // Decode the map size.
        short packedH = Draw.readShort(segment, 17);
        short packedV = Draw.readShort(segment, 19);
        // The low 9 bits give the cell count and the high bits give the cell size in pixels.
        // Example: 0x1014 gives 20 cells of 8 pixels.
        initGrid(packedH & 0x01FF, packedV & 0x01FF, packedH >>> 9, packedV >>> 9);

        if (haveRange)
            Draw.progress += 20 * (pmax - pmin) / 100;

        initLayerMask();

        int cellPos = 21;

        // Decode tiles and sprites cell by cell.
        for (int j = gridCountV - 1; j >= 0; j--) {
            for (int i = gridCountH - 1; i >= 0; i--) {
                // The cell value holds the tile number in bits 0..8, the kind in 9..11 and the
                // sprite kind in 12..14. Bit 15 means one more byte follows: the definition number
                // of the sprite placed there.
                short v = Draw.readShort(segment, cellPos);
                cellPos += 2;
                setCellData(i, j, v & 0x01FF, (v >> 9) & 0x0007);
                if (Draw.testBits(v, 0x8000))
                    placeCellSprite(i, j, segment[cellPos++], (v >> 12) & 0x0007);
            }
        }

        short[][] entries = parseSprites(segment, offsetEntries);

        // Two extra nibbles for each sprite definition.
        if (spriteData != null) {
            int offset = offsetNibbles;
            for (int i = 0; i < spriteData.length; ++i) {
                spriteData[i][7] = (byte) ((segment[offset] >> 4) & 0x0F);
                spriteData[i][8] = (byte) (segment[offset] & 0x0F);
                offset++;
            }
        }

        if (haveRange)
            Draw.progress = pmax;

        return entries;
    }

    /**
     * Parses the map's entries, each {type, x, y, mirror bits, parameter}.
     *
     * @param data segment data.
     * @param pos  start of the entry data.
     * @return the entries.
     */
    private static short[][] parseSprites(byte[] data, int pos) {

        // The top 4 bits flag which quadrants are present, and the low 28 bits give the total
        // entry count that sizes the result.
        int hdr = Draw.readInt(data, pos);
        int flags = hdr >> 28;
        pos += 4;
        int i = 0;

        short[][] ret = new short[hdr & 0x0FFFFFFF][5];

        // Four quadrants, each with a coordinate offset of 256.
        for (int quadrant = 0; quadrant < 4; ++quadrant) {
            if (Draw.testBits(flags, 1 << quadrant)) {
                // Coordinate bytes reach only 255, so quadrants 1 and 3 add 256 to x and quadrants
                // 2 and 3 add 256 to y. Example: x byte 10 in quadrant 3 gives column 266.
                int offsetX = (quadrant & 1) == 1 ? 256 : 0;
                int offsetY = (quadrant >> 1) > 0 ? 256 : 0;
                int typeCount = Draw.readShort(data, pos);
                pos += 2;
                // Groups are {type in bits 0..5 with mirror bits 6..7, count, count × {x, y,
                // parameter}}, read until the quadrant's count is used up.
                while (typeCount > 0) {
                    short type = (short) (data[pos] & 0x3F);
                    short mirrorBits = (short) ((data[pos] >> 6) & 3);
                    pos++;
                    int count = data[pos++] & 0xFF;
                    typeCount -= count;
                    while (count-- > 0) {
                        ret[i][0] = type;
                        ret[i][3] = mirrorBits;
                        ret[i][1] = (short) ((data[pos++] & 0xFF) + offsetX);
                        ret[i][2] = (short) ((data[pos++] & 0xFF) + offsetY);
                        ret[i][4] = data[pos++];
                        ++i;
                    }
                }
            }
        }

        return ret;
    }

    // Spatial index.

    /**
     * Removes the entry at the given cell from the spatial index.
     *
     * @param col column.
     * @param row row.
     */
    public final void removeCellEntry(int col, int row) {
        int cx = col / cellWidth;
        int cy = row / cellHeight;
        short[][] cell = cellEntries[cx][cy];
        for (int i = cell.length - 1; i >= 0; --i) {
            short[] data = cell[i];
            // Only one entry is removed per call, the last one found at the cell.
            if (data[1] == col && data[2] == row) {
                cellEntries[cx][cy] = Draw.resize(cell, i, -1);
                return;
            }
        }
    }

    /**
     * Builds the spatial index with index cells of the given size.
     *
     * @param tileEntries    the map's entries.
     * @param columnsPerCell index cell width (in grid cells).
     * @param rowsPerCell    index cell height (in grid cells).
     */
    public final void buildCellIndex(short[][] tileEntries, int columnsPerCell, int rowsPerCell) {
        cellWidth = (byte) columnsPerCell;
        cellHeight = (byte) rowsPerCell;
        // This is a rounding-up division. Example: 50 columns with 8 per cell give 7 index cells.
        // columnsPerCell and rowsPerCell must not be zero.
        cellCountX = (byte) ((gridCountH + cellWidth - 1) / cellWidth);
        cellCountY = (byte) ((gridCountV + cellHeight - 1) / cellHeight);
        cellEntries = new short[cellCountX][cellCountY][0][];
        for (int i = tileEntries.length - 1; i >= 0; --i) {
            short[] data = tileEntries[i];
            int cx = data[1] / columnsPerCell;
            int cy = data[2] / rowsPerCell;
            cellEntries[cx][cy] = Draw.resize(cellEntries[cx][cy], 0, 1);
            cellEntries[cx][cy][0] = data;
        }
    }

    // Spatial queries.

    /**
     * Sets the query radius and returns all entries around the given pixel position.
     *
     * @param x       pixel x.
     * @param y       pixel y.
     * @param radiusX horizontal radius (in grid cells).
     * @param radiusY vertical radius (in grid cells).
     * @return the entries in range.
     */
    public final short[][] queryRect(int x, int y, int radiusX, int radiusY) {
        viewRadiusX = (byte) radiusX;
        viewRadiusY = (byte) radiusY;
        int cx = Draw.cellOf(x, gridWidth);
        int cy = Draw.cellOf(y, gridHeight);
        // Putting the last centre 2 × radius + 1 cells away means the old range cannot overlap the
        // new one, so updateQuery returns the whole range. Example: radius 3 sets lastViewX to cx
        // - 7, with old range cx-10..cx-4 against new range cx-3..cx+3.
        lastViewX = (short) (cx - (radiusX << 1) - 1);
        lastViewY = (short) (cy - (radiusY << 1) - 1);
        return updateQuery(x, y);
    }

    /**
     * After the centre moved, returns the entries that came into the query range.
     *
     * @param x pixel x.
     * @param y pixel y.
     * @return the entries that came into range.
     */
    public final short[][] updateQuery(int x, int y) {
        short[][] entries = new short[0][];
        int cx = Draw.cellOf(x, gridWidth);
        int cy = Draw.cellOf(y, gridHeight);
        if (cx == lastViewX && cy == lastViewY)
            return entries;

        // The new and old ranges and their intersection.
        int left = cx - viewRadiusX;
        int top = cy - viewRadiusY;
        int right = cx + viewRadiusX;
        int bottom = cy + viewRadiusY;
        int overlapLeft = lastViewX - viewRadiusX;
        int overlapTop = lastViewY - viewRadiusY;
        int overlapRight = lastViewX + viewRadiusX;
        int overlapBottom = lastViewY + viewRadiusY;
        if (overlapLeft < left)
            overlapLeft = left;
        if (overlapRight > right)
            overlapRight = right;
        if (overlapTop < top)
            overlapTop = top;
        if (overlapBottom > bottom)
            overlapBottom = bottom;
        if (overlapLeft <= overlapRight && overlapTop <= overlapBottom) {
            int stripLeft, stripRight, stripTop, stripBottom;
            // The first strip is the new columns over the full new height. The second strip is the
            // new rows over the remaining columns only, so no entry is returned twice. Example:
            // radius 2 moving from (10,10) to (11,10) returns column 13 for rows 8..12, and the
            // row strip 13..12 is empty.
            if (overlapLeft == left) {
                stripLeft = overlapRight + 1;
                stripRight = right;
            } else {
                stripRight = overlapLeft - 1;
                stripLeft = left;
            }
            if (overlapTop == top) {
                stripTop = overlapBottom + 1;
                stripBottom = bottom;
            } else {
                stripBottom = overlapTop - 1;
                stripTop = top;
            }
            entries = collectEntries(stripLeft, top, stripRight, bottom);
            short[][] more;
            int moreCount;
            if (stripRight == right)
                more = collectEntries(left, stripTop, stripLeft - 1, stripBottom);
            else
                more = collectEntries(stripRight + 1, stripTop, right, stripBottom);
            if ((moreCount = more.length) > 0) {
                int count = entries.length;
                entries = Draw.resize(entries, count, moreCount);
                System.arraycopy(more, 0, entries, count, moreCount);
            }
        } else
            entries = collectEntries(left, top, right, bottom);
        lastViewX = (short) cx;
        lastViewY = (short) cy;
        return entries;
    }

    /**
     * Collects the entries in the given range of cells, the range first clipped to the map.
     *
     * @param x0 left column.
     * @param y0 top row.
     * @param x1 right column.
     * @param y1 bottom row.
     * @return the entries in range.
     */
    private short[][] collectEntries(int x0, int y0, int x1, int y1) {
        short[][] out = new short[0][];

        if (x0 < 0)
            x0 = 0;
        if (y0 < 0)
            y0 = 0;
        if (x1 >= gridCountH)
            x1 = gridCountH - 1;
        if (y1 >= gridCountV)
            y1 = gridCountV - 1;

        if (x0 <= x1 && y0 <= y1) {
            int cx0 = x0 / cellWidth;
            int cy0 = y0 / cellHeight;
            int cx1 = x1 / cellWidth;
            int cy1 = y1 / cellHeight;
            for (int cy = cy1; cy >= cy0; --cy) {
                for (int cx = cx1; cx >= cx0; --cx) {
                    short[][] cell = cellEntries[cx][cy];
                    for (int i = cell.length - 1; i >= 0; --i) {
                        short[] data = cell[i];
                        // An index cell can extend past the range, so each entry is tested against
                        // the clipped bounds.
                        if (Draw.inRangeInclusive(data[1], data[2], x0, y0, x1, y1)) {
                            out = Draw.resize(out, out.length, 1);
                            out[out.length - 1] = data;
                        }
                    }
                }
            }
        }

        return out;
    }

    // Culling.

    /**
     * Whether the sprite lies entirely outside the map.
     *
     * @param sprite the sprite.
     * @return true when outside the map.
     */
    public final boolean isOutsideMap(Sprite sprite) {
        // The test uses pixel positions plus the box offset minX or minY. Touching the edge from
        // outside still counts as outside.
        if (sprite.posX + sprite.minX >= mapPixelWidth
                || sprite.posX + sprite.minX + sprite
                .getWidth() <= 0
                || sprite.posY + sprite.minY >= mapPixelHeight
                || sprite.posY + sprite.minY + sprite
                .getHeight() <= 0)
            return true;

        return false;
    }

    // Rendering.

    /**
     * Creates the renderer.
     *
     * @return the new renderer.
     */
    public final TileRenderer createRenderer() {
        renderer = new TileRenderer(this);
        return renderer;
    }

    /**
     * Releases the renderer.
     */
    public final void releaseRenderer() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Hands each layer's sprites to the renderer and draws.
     *
     * @param g graphics context.
     */
    public final void render(Graphics g) {
        if (renderer != null) {

            // All layers are handed over from 0 to 9 on every render. Without a renderer nothing
            // is drawn.
            renderer.reset();

            for (int i = 0; i < layerSprites.length; ++i) {
                Sprite[] sprites = layerSprites[i];
                for (int j = 0; j < sprites.length; ++j) {
                    renderer.addSprite(sprites[j]);
                }
            }

            renderer.render(g);
        }
    }

    // Cell state bits.

    // Sets whether a sprite is placed on the cell (bit 31).
    private void setCellFlag(int col, int row, boolean placed) {
        cellFlags[col][row] = Draw.setFlag(cellFlags[col][row], placed, Integer.MIN_VALUE);
    }

    // Reads bits 27..29.
    public final int getCellSpriteKind(int col, int row) {
        return (cellFlags[col][row] & 0x38000000) >>> 27;
    }

    // Writes bits 27..29.
    private void setCellSpriteKind(int col, int row, int kind) {
        cellFlags[col][row] = Draw.setBits(cellFlags[col][row], kind, 0x38000000, 27);
    }

    // Reads the definition number of the cell's sprite (bits 21..26).
    public final int getCellSpriteIndex(int col, int row) {
        return (cellFlags[col][row] & 0x7E00000) >>> 21;
    }

    // Writes the definition number of the cell's sprite.
    private void setCellSpriteIndex(int col, int row, int spriteIndex) {
        cellFlags[col][row] = Draw.setBits(cellFlags[col][row], spriteIndex, 0x7E00000, 21);
    }

    // Whether a sprite covers the cell (bit 30).
    private boolean isCellMarked(int col, int row) {
        if ((cellFlags[col][row] & 0x40000000) != 0)
            return true;

        return false;
    }

    // Sets whether a sprite covers the cell.
    private void setCellMarked(int col, int row, boolean marked) {
        cellFlags[col][row] = Draw.setFlag(cellFlags[col][row], marked, 0x40000000);
    }

    // Reads bit 19, which decides the attribute mask the stair check uses.
    private boolean isCellMirrored(int col, int row) {
        // Bit 19 is the middle bit of the kind field in bits 18..20, so kinds 2, 3, 6 and 7 count
        // as mirrored.
        if ((cellFlags[col][row] & 0x00080000) != 0)
            return true;

        return false;
    }

    // Writes bits 18..20.
    private void setCellKind(int col, int row, int kind) {
        cellFlags[col][row] = Draw.setBits(cellFlags[col][row], kind, 0x001C0000, 18);
    }

    // Writes the cell's tile attribute number (bits 12..17).
    private void setCellTile(int col, int row, int tile) {
        cellFlags[col][row] = Draw.setBits(cellFlags[col][row], tile, 0x0003F000, 12);
    }

    // Reads bits 9..11, the cell's own value from the map data.
    public final int getCellBaseKind(int col, int row) {
        return (cellFlags[col][row] & 0x00000E00) >>> 9;
    }

    // Writes bits 9..11.
    private void setCellBaseKind(int col, int row, int kind) {
        cellFlags[col][row] = Draw.setBits(cellFlags[col][row], kind, 0x00000E00, 9);
    }

    // Reads the cell's tile number (bits 0..8).
    public final int getCellTileIndex(int col, int row) {
        return (cellFlags[col][row] & 0x000001FF) >>> 0;
    }

    // Writes the cell's tile number.
    private void setCellTileIndex(int col, int row, int tileIndex) {
        cellFlags[col][row] = Draw.setBits(cellFlags[col][row], tileIndex, 0x000001FF, 0);
    }

    // Clears the tile image table.
    private void clearTileFrames() {
        tileFrames = null;
        tileAttributeNumbers = null;
    }

    // Resets the map state.
    private void resetMapState() {
        cellFlags = null;
        layerA = layerB = layerC = layerD = layerE = layerF = 0;
        dirtyLayers = null;
        layerMask = null;
        gridCountH = gridCountV = 0;
        gridWidth = gridHeight = 0;
        mapPixelWidth = mapPixelHeight = 0;
    }

    /**
     * Sets the map grid size and allocates the cell states.
     *
     * @param cellGridCountH cells across.
     * @param cellGridCountV cells down.
     * @param cellGridWidth  cell width.
     * @param cellGridHeight cell height.
     */
    private void initGrid(int cellGridCountH, int cellGridCountV, int cellGridWidth, int cellGridHeight) {
        gridCountH = (short) cellGridCountH;
        gridCountV = (short) cellGridCountV;
        gridWidth = (byte) cellGridWidth;
        gridHeight = (byte) cellGridHeight;
        mapPixelWidth = gridCountH * gridWidth;
        mapPixelHeight = gridCountV * gridHeight;
        cellFlags = new int[gridCountH][gridCountV];
    }

    // Marks a render layer.
    private void markDirty(int index) {
        // This is created on the first placement after a load. resetMapState sets it back to null.
        if (dirtyLayers == null)
            dirtyLayers = new boolean[3];
        dirtyLayers[index] = true;
    }

    // Initialises the layer mask.
    private void initLayerMask() {
        layerMask = new boolean[][]{
                null,
                null,
                null,
                {false, false, true, false},
                null
        };
    }

    // Updates the layer mask.
    private void updateLayerMask(int layerIndex) {
        // Only row 3 is touched, and &= true leaves values unchanged. Row 3 starts as {false,
        // false, true, false}, so placing a layer-2 sprite sets row 3's last flag, while layers 0
        // and 1 leave it alone.
        for (int layerFlagsIndex = 3; layerFlagsIndex <= 3; ++layerFlagsIndex) {
            layerMask[layerFlagsIndex][layerIndex] &= true;
            layerMask[layerFlagsIndex][3] |= layerMask[layerFlagsIndex][layerIndex];
        }
    }

    // Whether a sprite is placed on the cell.
    public final boolean hasCellSprite(int col, int row) {
        if ((cellFlags[col][row] & 0x80000000) != 0)
            return true;

        return false;
    }

    // Reads bits 18..20.
    public final int getCellKind(int col, int row) {
        return (cellFlags[col][row] & 0x001C0000) >>> 18;
    }

    // Reads the cell's tile attribute number.
    public final int getCellTile(int col, int row) {
        return (cellFlags[col][row] & 0x0003F000) >>> 12;
    }

    /**
     * Places a sprite definition on the cell, or removes the cell's sprite when spriteIndex is negative; then has the cells affected redrawn.
     *
     * @param col         column.
     * @param row         row.
     * @param spriteIndex sprite definition number, negative to remove.
     * @param kind        value for bits 27..29, and for bits 18..20 of the cells covered.
     */
    public final void placeCellSprite(int col, int row, int spriteIndex, int kind) {
        byte[] definition = null;

        if (spriteIndex >= 0) {
            setCellFlag(col, row, true);
            setCellSpriteIndex(col, row, spriteIndex);
            setCellSpriteKind(col, row, kind);
            definition = spriteData[spriteIndex];
            // Only a definition whose tile attribute has nonzero attributes writes to the cells it
            // covers. Placing never changes a cell's tile number or base kind, so removal can
            // restore from them.
            byte tileAttribute = definition[6];
            // A sprite with attributes covers the cells it takes up.
            if (tileSet.attributes[tileAttribute] != 0) {
                byte cw = definition[2];
                byte ch = definition[3];
                int lastCol = Math.min(col + cw, gridCountH) - 1;
                int lastRow = Math.min(row + ch, gridCountV) - 1;
                for (int y = lastRow; y >= row; y--)
                    for (int x = lastCol; x >= col; x--) {
                        setCellMarked(x, y, true);
                        setCellKind(x, y, kind);
                        setCellTile(x, y, tileAttribute);
                    }
            }
            markDirty(definition[5]);
            updateLayerMask(definition[5]);
        } else {
            // The definition to remove is read back from the cell's bits. The origin cell's
            // covered bit decides whether covered cells need restoring.
            spriteIndex = getCellSpriteIndex(col, row);
            setCellFlag(col, row, false);
            definition = spriteData[spriteIndex];
            // Restore the covered cells' own data.
            if (isCellMarked(col, row)) {
                byte cw = definition[2];
                byte ch = definition[3];
                int lastCol = Math.min(col + cw, gridCountH) - 1;
                int lastRow = Math.min(row + ch, gridCountV) - 1;
                for (int y = lastRow; y >= row; y--)
                    for (int x = lastCol; x >= col; x--) {
                        setCellMarked(x, y, false);
                        setCellKind(x, y, getCellBaseKind(x, y));
                        setCellTile(x, y, tileAttributeNumbers[getCellTileIndex(x, y)]);
                    }
            }
        }

        // The image is centred on its cells and bottom-aligned; redraw the cells it covers.
        int iw = spriteImages.getImageWidth(spriteIndex);
        int ih = spriteImages.getImageHeight(spriteIndex);
        // The image is centred across the sprite's cells and sits bottom-offset pixels above their
        // bottom. Example: grid 16, col 5, 2 cells wide, image 24 wide give x 84. Row 3, 2 cells
        // high, image 40 high, offset 4 give y 36. Cells 5..6 by 2..4 are redrawn.
        int imageX = (col * gridWidth) + ((((definition[2] * gridWidth) - iw) >> 1));
        int imageY = ((row + definition[3]) * gridHeight) - ih - definition[4];
        notifyRedraw(Math.max(imageX / gridWidth, 0), Math.max(imageY / gridHeight, 0),
                Math.min((imageX + iw - 1) / gridWidth, gridCountH - 1),
                Math.min((imageY + ih - 1) / gridHeight, gridCountV - 1));
    }

    /**
     * Writes the cell's tile data; also updates its attributes when no sprite covers the cell.
     *
     * @param col       column.
     * @param row       row.
     * @param tileIndex tile number.
     * @param kind      value for bits 9..11.
     */
    private void setCellData(int col, int row, int tileIndex, int kind) {
        // A covered cell keeps the sprite's attributes. Its own tile and kind are still stored so
        // removing the sprite can bring them back.
        if (!isCellMarked(col, row)) {
            setCellTile(col, row, tileAttributeNumbers[tileIndex]);
            setCellKind(col, row, kind);
        }
        setCellTileIndex(col, row, tileIndex);
        setCellBaseKind(col, row, kind);
        notifyRedraw(col, row, col, row);
    }

    // Has the renderer redraw a range of cells.
    private void notifyRedraw(int col0, int row0, int col1, int row1) {
        if (renderer != null)
            renderer.invalidate(col0, row0, col1, row1);
    }

    // Allocation and release.

    // Clears the sprite set data.
    private void clearSpriteData() {
        spriteImages = null;
        spriteData = null;
    }

    // Allocates the sprite definition table.
    private void allocSpriteData(int count) {
        spriteData = new byte[count][9];
    }

    // Sprite layers.

    /**
     * Appends the sprite to the end of the layer and records its layer number.
     *
     * @param layer  layer number.
     * @param sprite the sprite.
     */
    public final void addSprite(int layer, Sprite sprite) {
        // The layer is recorded on the sprite so unlinkSprite and relinkSprite find it again.
        int index = layerSprites[layer].length;
        layerSprites[layer] = Sprite.resizeArray(layerSprites[layer], index, 1);
        sprite.layer = (byte) layer;
        layerSprites[layer][index] = sprite;
    }

    // Adds the sprite back to its recorded layer.
    public final void relinkSprite(Sprite sprite) {
        addSprite(sprite.layer, sprite);
    }

    // Removes the sprite at the given position in the layer.
    public final void removeSpriteAt(int layer, int index) {
        layerSprites[layer] = Sprite.resizeArray(layerSprites[layer], index, -1);
    }

    // Removes the given sprite from the layer.
    public final void removeSpriteFrom(int layer, Sprite sprite) {
        // Matching is by identity from the end, so only the last occurrence is removed. A sprite
        // not in the layer leaves it unchanged.
        int index = layerSprites[layer].length;
        while (--index >= 0) {
            if (sprite == layerSprites[layer][index]) {
                removeSpriteAt(layer, index);
                break;
            }
        }
    }

    // Removes the sprite from its recorded layer.
    public final void unlinkSprite(Sprite sprite) {
        removeSpriteFrom(sprite.layer, sprite);
    }

    // Allocates empty sprite layers.
    private void allocSpriteLists() {
        // Ten empty layers. Every load calls this, which drops all active sprites.
        layerSprites = new Sprite[10][0];
    }

    // Sprite movement.

    /**
     * Moves the sprite by its velocity, handling slopes and collisions with tiles and with the sprites of the given layers.
     *
     * @param sprite      the sprite to move.
     * @param layers      the sprite layers to collide with.
     * @param onlyCollide when true, stops at the first collision.
     * @return collision direction bits: 1=down 64=up 4=right 2=left.
     */
    public final int moveSprite(Sprite sprite, int[] layers, boolean onlyCollide) {

        int ret = 0;
        if (sprite.velocityX == 0 && sprite.velocityY == 0)
            return 0;

        // When the pixel position would not change, only add to the fixed-point position.
        if (FixedMath.toInt(sprite.fixedX + sprite.velocityX) == sprite.posX
                && FixedMath.toInt(sprite.fixedY + sprite.velocityY) == sprite.posY) {
            sprite.moveByVelocity();
            return 0;
        }

        // Falling onto a slope: set the velocity by the slope's direction.
        int slope = 0;
        // Slopes are handled only while falling. checkStairs also lifts the sprite onto the slope
        // while it tests.
        if (sprite.velocityY > 0 && (slope = checkStairs(sprite)) != 0) {
            if (onlyCollide)
                return 1;
            switch (slope) {
                case 1:
                    // steep slope on the right
                    if (sprite.velocityX > 0)
                        sprite.velocityX = (sprite.velocityX * 70) / 100;
                    sprite.velocityY = -sprite.velocityX;
                    break;
                case 2:
                    // steep slope on the left
                    if (sprite.velocityX < 0)
                        sprite.velocityX = (sprite.velocityX * 70) / 100;
                    sprite.velocityY = sprite.velocityX;
                    break;
                case 3:
                    // gentle slope on the right
                    if (sprite.velocityX > 0)
                        sprite.velocityX = (sprite.velocityX * 90) / 100;
                    // Unary minus binds tighter than the shift, so this is (-vx) >> 1, which
                    // rounds toward negative infinity. Example: vx 512 becomes 460 at 90%, and vy
                    // becomes -230.
                    sprite.velocityY = -sprite.velocityX >> 1;
                    break;
                case 4:
                    // gentle slope on the left
                    if (sprite.velocityX < 0)
                        sprite.velocityX = (sprite.velocityX * 90) / 100;
                    sprite.velocityY = sprite.velocityX >> 1;
                    break;
            }
        }

        int origVX = sprite.velocityX;
        int origVY = sprite.velocityY;
        int vx = origVX;
        int vy = origVY;

        // Split the move into sub-steps, none longer than the box's size.
        int maxStep = Math.max(Math.abs(vx) / sprite.boxes.width(0),
                Math.abs(vy) / sprite.boxes.height(0));
        // Box 0's size caps each sub-step. Example: box width 16 and vx 8192 give 8192/16 = 512,
        // then (512 + 255) >> 8 = 2 sub-steps of 4096 each, 16 pixels, no longer than the box. Box
        // 0's width and height must not be zero.
        maxStep = ((maxStep + 256 - 1) >> 8);
        maxStep = Math.max(maxStep, 1);
        int stepX = vx / maxStep;
        int stepY = vy / maxStep;

        for (int mcount = maxStep; --mcount >= 0;) {

            int oldFixedX, oldFixedY;
            int oldX, oldY;
            oldFixedX = sprite.fixedX;
            oldFixedY = sprite.fixedY;
            oldX = sprite.posX;
            oldY = sprite.posY;
            // The axes, and directions, on which this sub-step changes the pixel position.
            int colDirX =
                    (stepX == 0 || FixedMath.toInt(oldFixedX + stepX) == oldX) ? 0 : ((stepX > 0) ? 1 : -1);
            int colDirY =
                    (stepY == 0 || FixedMath.toInt(oldFixedY + stepY) == oldY) ? 0 : ((stepY > 0) ? 1 : -1);

            // First probe whether one pixel further on each axis is blocked.
            if (colDirY != 0) {
                sprite.moveBy(0, colDirY * 256);
                // Both probes use oldY as the pre-move y for one-way tiles and sprites. ret bits
                // are set or cleared per axis, so a free axis clears a bit left by an earlier
                // sub-step.
                if (hasCellHitTile(sprite, 0, oldY, 3, true)
                        || hitsAnySprite(sprite, 0, oldY, layers, 0, 3, true)) {
                    ret |= colDirY > 0 ? 1 : 64;
                    colDirY = stepY = 0;
                } else {
                    ret &= ~(1 | 64);
                }
                sprite.setPosition(oldFixedX, oldFixedY);
            }
            // The x probe adds the y offset still in colDirY, so it tests the diagonal unless the
            // y probe already found y blocked and zeroed it.
            if (colDirX != 0) {
                sprite.moveBy(colDirX * 256, colDirY * 256);
                if (hasCellHitTile(sprite, 0, oldY, 3, true)
                        || hitsAnySprite(sprite, 0, oldY, layers, 0, 3, true)) {
                    ret |= colDirX > 0 ? 4 : 2;
                    colDirX = stepX = 0;
                } else {
                    ret &= ~(4 | 2);
                }
                sprite.setPosition(oldFixedX, oldFixedY);
            }

            // The sub-steps stop when neither axis would change pixel position.
            if (onlyCollide && ret != 0)
                break;
            else if (colDirX == 0 && colDirY == 0) {
                break;
            }

            sprite.moveBy(stepX, stepY);
            boolean hitOnce = false;
            // If the sprite overlaps after moving, push it out of the first thing hit.
            for (;;) {

                int targetX = 0, targetY = 0;
                int targetBox = 0;
                Collision targetBoxes = null;
                int[][] cells = collectCellIndices(sprite, 0, oldY, 3, true, true);
                if (hitCount > 0) {
                    targetX = cells[0][0] * gridWidth;
                    targetY = cells[0][1] * gridHeight;
                    targetBox = getCellTile(cells[0][0], cells[0][1]);
                    targetBoxes = tileSet;
                } else {
                    int[][] hits = collectSpriteIndices(sprite, 0, oldY, layers, 0, 3, true, true);
                    if (hitCount > 0) {
                        Sprite candidate;
                        candidate = layerSprites[hits[0][0]][hits[0][1]];
                        targetBoxes = candidate.boxes;
                        targetX = candidate.posX;
                        targetY = candidate.posY;
                        targetBox = 0;
                    }
                }
                if (targetBoxes != null) {
                    hitOnce = true;

                    // Overlap depth on each axis.
                    int xdis = 0, ydis = 0;
                    if (colDirX != 0)
                        xdis = (colDirX > 0
                                ? (sprite.posX + sprite.boxes.right(0) - (targetX + targetBoxes.left(targetBox)))
                                : ((targetX + targetBoxes.right(targetBox)) - (sprite.posX + sprite.boxes.left(0))));
                    if (colDirY != 0)
                        ydis = (colDirY > 0
                                ? (sprite.posY + sprite.boxes.bottom(0) - (targetY + targetBoxes.top(targetBox)))
                                : ((targetY + targetBoxes.bottom(targetBox)) - (sprite.posY + sprite.boxes.top(0))));

                    // back off along y only
                    if (colDirX == 0) {
                        // The shift binds looser than the minus, so the backed-off pixel y is
                        // turned into fixed point as a whole. This drops the sub-pixel part of y
                        // and leaves fixedX untouched.
                        sprite.setPosition(sprite.fixedX, sprite.posY - colDirY * ydis << 8);
                        continue;
                    }

                    // back off along x only
                    else if (colDirY == 0) {
                        sprite.setPosition(sprite.posX - colDirX * xdis << 8, sprite.fixedY);
                        continue;
                    }

                    // back off along the motion to the side touched first
                    else {

                        int zx_y, zy_x;

                        // These cross-multiplied products compare xdis/|stepX| with ydis/|stepY|
                        // without dividing. The axis with the smaller ratio was entered most
                        // recently, so that is the face that was hit. Example: stepX 512, stepY
                        // 256, xdis 2, ydis 3 give 512 < 1536, so the sprite backs off along x.
                        zx_y = Math.abs(stepY) * xdis;
                        zy_x = Math.abs(stepX) * ydis;

                        if (zx_y == zy_x) {
                            sprite.setPosition(sprite.posX - colDirX * xdis << 8, sprite.posY - colDirY * ydis << 8);
                            continue;
                        }

                        int tpx, tpy;
                        if (zx_y < zy_x) {
                            tpx = sprite.posX - (colDirX * xdis) << 8;
                            // This moves y back by the same fraction of the step that x moved
                            // back, clamped to within ydis pixels of posY. Example: stepX 512 and
                            // stepY 256 with x moved back 512 bring y back 256, one pixel.
                            tpy = Draw.clamp(sprite.fixedY + (stepY * (tpx - sprite.fixedX) / stepX), sprite.posY - ydis << 8, sprite.posY + ydis << 8);
                            // The interpolated y is kept only if it is not behind the sub-step's
                            // start on y. Otherwise y returns to the start and the loop ends at
                            // the break below.
                            if (colDirY == 0 || (colDirY > 0 ? tpy >= oldFixedY : tpy <= oldFixedY)) {
                                sprite.setPosition(tpx, tpy);
                                continue;
                            }
                            sprite.setPosition(tpx, oldFixedY);
                        } else {
                            tpy = sprite.posY - (colDirY * ydis) << 8;
                            tpx = Draw.clamp(sprite.fixedX + (stepX * (tpy - sprite.fixedY) / stepY), sprite.posX - xdis << 8, sprite.posX + xdis << 8);
                            if (colDirX == 0 || (colDirX > 0 ? tpx >= oldFixedX : tpx <= oldFixedX)) {
                                sprite.setPosition(tpx, tpy);
                                continue;
                            }
                            sprite.setPosition(oldFixedX, tpy);
                        }
                    }
                }
                break;
            }

            if (hitOnce) {
                int pushedFixedX = sprite.fixedX;
                int pushedFixedY = sprite.fixedY;
                int pushedY = sprite.posY;
                // After the push-out, probe again whether each axis is still blocked.
                if (colDirY != 0) {
                    sprite.moveBy(0, colDirY * 256);
                    if (hasCellHitTile(sprite, 0, pushedY, 3, true)
                            || hitsAnySprite(sprite, 0, pushedY, layers, 0, 3, true)) {
                        ret |= colDirY > 0 ? 1 : 64;
                        colDirY = 0;
                    } else {
                        ret &= ~(1 | 64);
                    }
                    sprite.setPosition(pushedFixedX, pushedFixedY);
                }
                // A push-out took place but nothing in the y probe left a bit in ret, so the
                // push-out is put down to the x axis.
                if (ret == 0) {
                    ret |= colDirX > 0 ? 4 : 2;
                    colDirX = 0;
                } else if (colDirX != 0) {
                    sprite.moveBy(colDirX * 256, colDirY * 256);
                    if (hasCellHitTile(sprite, 0, pushedY, 3, true)
                            || hitsAnySprite(sprite, 0, pushedY, layers, 0, 3, true)) {
                        ret |= colDirX > 0 ? 4 : 2;
                        colDirX = 0;
                    } else {
                        ret &= ~(4 | 2);
                    }
                    sprite.setPosition(pushedFixedX, pushedFixedY);
                }
                if (onlyCollide) {
                    // In collide-only mode, landing on a slope after the push-out still counts as
                    // a downward hit.
                    if (origVY > 0 && checkStairs(sprite) != 0)
                        ret |= 1;
                    break;
                }
            }

            // Move on, recursively, by what is left of this sub-step.
            sprite.velocityX =
                    (colDirX == 0) ? 0 : stepX - (sprite.fixedX - oldFixedX);
            // The leftover is the sub-step minus the fixed-point distance actually covered, and a
            // blocked axis gets nothing. Example: stepY 768 pushed out after 512 leaves 256. The
            // recursive call's velocity writes are overwritten at the end of this method.
            sprite.velocityY =
                    (colDirY == 0) ? 0 : stepY - (sprite.fixedY - oldFixedY);
            if (sprite.velocityX != 0 || sprite.velocityY != 0) {
                ret |= moveSprite(sprite, layers, onlyCollide);
            }

            // On a slope, keep to the ground below; otherwise check for landing on a slope.
            if (slope != 0) {
                // This probes up to gridHeight - 1 pixels straight down with onlyCollide, and
                // undoes the drop if nothing was hit. On a slope the sprite follows the ground
                // instead of leaving it. Example: gridHeight 16 probes 15 pixels, 3840 fixed.
                if (moveSpriteOffset(sprite, layers, true, 0, (gridHeight - 1) << 8) == 0) {
                    sprite.moveBy(0, -(gridHeight - 1) << 8);
                } else
                    ret |= 1;
            } else if (origVY > 0 && (slope = checkStairs(sprite)) != 0) {
                ret |= 1;
            }

            if (onlyCollide && ret != 0)
                break;
        }

        // Zero the velocity on the blocked axes and restore it on the others.
        sprite.velocityX = (onlyCollide && ret != 0) ? 0 : (ret & (2 | 4)) == 0 ? origVX : 0;
        sprite.velocityY = (onlyCollide && ret != 0) ? 0 : (ret & (1 | 64)) == 0 ? origVY : 0;

        return ret;
    }

    /**
     * Checks whether the sprite's bottom left or right sinks into a slope tile, and if so lifts the sprite onto the slope.
     *
     * @param sprite the sprite.
     * @return 0=not on a slope; left side: 2=steep 4=gentle; right side: 1=steep 3=gentle.
     */
    public final int checkStairs(Sprite sprite) {
        // Only a sprite whose box 0 has one of attribute bits 2..7 takes part in slope checks.
        if (!Draw.testBits(sprite.boxes.attributes[0], 0xFC))
            return 0;
        int px = sprite.posX + sprite.boxes.left(0);
        int py = sprite.posY + sprite.boxes.bottom(0);
        int leftCol = px / gridWidth;
        int bottomRow = py / gridHeight;
        // Measuring from py - 1 also checks the row above when the bottom edge sits on a row
        // boundary. Example: gridHeight 16 and py 32 give rows 1 and 2.
        int topRow = (py - 1) / gridHeight;

        // The cells of the bottom left corner.
        for (int cy = topRow; cy <= bottomRow; ++cy) {
            if (!Draw.inRange(leftCol, cy, 0, 0, gridCountH, gridCountV))
                continue;
            int tile = getCellTile(leftCol, cy);
            boolean mirrored = isCellMirrored(leftCol, cy);
            int attributes = tileSet.attributes[tile];
            // The mirrored bit swaps which attribute masks count as stairs. The left corner uses
            // 0x48 unmirrored and 0x34 mirrored, and the right corner uses the reverse.
            boolean isStair =
                    mirrored ? Draw.testBits(attributes, 0x34) : Draw.testBits(attributes, 0x48);
            if (!isStair)
                continue;
            int btx = px - leftCol * gridWidth;
            int bty = py - cy * gridHeight;

            // For a steep slope the ground height in the cell equals btx, and the sprite is lifted
            // by the depth below it. Example: btx 5 and bty 9 lift it by 4 pixels.
            if (Draw.testBits(attributes, 0xC) && bty >= btx) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - btx));
                return 2;
            }
            // For the gentle slope with 0x50 the ground is at (btx + gridHeight) / 2. Example: btx
            // 4 and gridHeight 16 put the line at 10, so bty 12 lifts by 2.
            if (Draw.testBits(attributes, 0x50) && bty >= (btx + gridHeight) >> 1) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - ((btx + gridHeight) >> 1)));
                return 4;
            }
            if (Draw.testBits(attributes, 0xA0) && bty >= (btx >> 1)) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - (btx >> 1)));
                return 4;
            }
        }
        int rx = px + sprite.boxes.width(0) - 1;
        int rightCol = rx / gridWidth;

        // The cells of the bottom right corner.
        for (int cy = topRow; cy <= bottomRow; ++cy) {
            if (!Draw.inRange(rightCol, cy, 0, 0, gridCountH, gridCountV))
                continue;
            int tile = getCellTile(rightCol, cy);
            int attributes = tileSet.attributes[tile];
            boolean mirrored = isCellMirrored(rightCol, cy);
            boolean isStair =
                    mirrored ? Draw.testBits(attributes, 0x48) : Draw.testBits(attributes, 0x34);
            if (!isStair)
                continue;
            // On the right corner btx counts from the cell's right edge, which mirrors the
            // left-corner tests. Example: gridWidth 16, rightCol 2 and rx 45 give 47 - 45 = 2.
            int btx = (rightCol + 1) * gridWidth - 1 - rx;
            int bty = py - cy * gridHeight;

            if (Draw.testBits(attributes, 0xC) && bty >= btx) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - btx));
                return 1;
            }
            if (Draw.testBits(attributes, 0x50) && bty >= (btx + gridHeight) >> 1) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - ((btx + gridHeight) >> 1)));
                return 3;
            }
            if (Draw.testBits(attributes, 0xA0) && bty >= (btx >> 1)) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - (btx >> 1)));
                return 3;
            }
        }
        return 0;
    }

    /**
     * Moves the sprite, optionally keeping its horizontal or vertical velocity from before the move.
     *
     * @param sprite                 the sprite.
     * @param layers                 the sprite layers to collide with.
     * @param onlyCollide            when true, stops at the first collision.
     * @param retainHorizontalMotion keep the horizontal velocity.
     * @param retainVerticalMotion   keep the vertical velocity.
     * @return collision direction bits.
     */
    public final int moveSpriteKeep(Sprite sprite, int[] layers, boolean onlyCollide, boolean retainHorizontalMotion, boolean retainVerticalMotion) {
        int origVX = sprite.velocityX;
        int origVY = sprite.velocityY;
        // Only the axes chosen are restored. The others keep what moveSprite left.
        int ret = moveSprite(sprite, layers, onlyCollide);
        if (retainHorizontalMotion) sprite.velocityX = origVX;
        if (retainVerticalMotion) sprite.velocityY = origVY;
        return ret;
    }

    /**
     * Moves the sprite, optionally keeping its horizontal velocity from before the move.
     *
     * @param sprite                 the sprite.
     * @param layers                 the sprite layers to collide with.
     * @param onlyCollide            when true, stops at the first collision.
     * @param retainHorizontalMotion keep the horizontal velocity.
     * @return collision direction bits.
     */
    public final int moveSpriteKeepHorizontal(Sprite sprite, int[] layers, boolean onlyCollide, boolean retainHorizontalMotion) {
        return moveSpriteKeep(sprite, layers, onlyCollide, retainHorizontalMotion, false);
    }

    /**
     * Moves the sprite by the given offset, then restores its velocity.
     *
     * @param sprite      the sprite.
     * @param layers      the sprite layers to collide with.
     * @param onlyCollide when true, stops at the first collision.
     * @param vx          horizontal offset (fixed point).
     * @param vy          vertical offset (fixed point).
     * @return collision direction bits.
     */
    public final int moveSpriteOffset(Sprite sprite, int[] layers, boolean onlyCollide, int vx, int vy) {
        int origVX = sprite.velocityX;
        int origVY = sprite.velocityY;
        sprite.velocityX = vx;
        sprite.velocityY = vy;
        // The offset is applied as a velocity for one move, and the caller's velocity comes back
        // afterwards.
        int ret = moveSprite(sprite, layers, onlyCollide);
        sprite.velocityX = origVX;
        sprite.velocityY = origVY;
        return ret;
    }

    // Collision detection.

    /**
     * Whether two sprites collide.
     *
     * @param first     the first sprite.
     * @param firstBox  the first sprite's box number.
     * @param second    the second sprite.
     * @param secondBox the second sprite's box number.
     * @param accurate  whether to test exactly.
     * @return true: they collide. false: they don't.
     */
    public static boolean spritesCollide(Sprite first, int firstBox, Sprite second, int secondBox, boolean accurate) {
        // A box number past either sprite's box count means no collision.
        if (firstBox >= first.boxes.count || secondBox >= second.boxes.count)
            return false;

        return Sprite.collides(first, firstBox, second, secondBox, accurate);
    }

    /**
     * Finds the other sprites that collide with the sprite.
     *
     * @param sprite       the sprite.
     * @param box          the sprite's box number.
     * @param candidates   the candidate sprites.
     * @param candidateBox the candidates' box number.
     * @param mask         attribute mask.
     * @param must         when true, a candidate must have an attribute in the mask, and the test is exact.
     * @param firstOnly    return at the first found.
     * @return the indices in candidates of the sprites hit.
     */
    public final byte[] findCollidingSprites(Sprite sprite, int box, Sprite[] candidates, int candidateBox, int mask, boolean must, boolean firstOnly) {
        byte[] hits = new byte[0];
        if (box >= sprite.boxes.count)
            return hits;
        for (byte it = (byte) candidates.length; --it >= 0; ) {
            // Without must, the mask is not checked and the test is not exact.
            if (sprite == candidates[it] || must && (candidates[it].boxes.attributes[candidateBox] & mask) == 0)
                continue;

            if (!spritesCollide(sprite, box, candidates[it], candidateBox, must))
                continue;
            hits = Draw.resize(hits, 0, 1);
            hits[0] = it;

            if (firstOnly)
                return hits;
        }
        return hits;
    }

    /**
     * Finds the tile cells that collide with the sprite's box.
     *
     * @param sprite    the sprite.
     * @param box       the sprite's box number.
     * @param allow     tile attribute mask.
     * @param accurate  whether to test exactly.
     * @param firstOnly return at the first found.
     * @return the cells hit, as {column, row}.
     */
    private short[][] findCellsHit(Sprite sprite, int box, int allow, boolean accurate, boolean firstOnly) {
        short[][] hits = new short[0][];
        // A box with no attributes never hits tiles.
        if (box >= sprite.boxes.count || sprite.boxes.attributes[box] == 0)
            return hits;

        int sbx = sprite.posX + sprite.boxes.left(box);
        int sby = sprite.posY + sprite.boxes.top(box);

        // The range of cells the box covers.
        int cbx0 = sbx / gridWidth;
        int cby0 = sby / gridHeight;
        int cbx1 = (sbx + sprite.boxes.width(box) - 1) / gridWidth;
        int cby1 = (sby + sprite.boxes.height(box) - 1) / gridHeight;

        if (cbx0 < 0) cbx0 = 0;
        if (cbx1 >= gridCountH) cbx1 = gridCountH - 1;
        if (cby0 < 0) cby0 = 0;
        if (cby1 >= gridCountV) cby1 = gridCountV - 1;
        int bx = cbx0 * gridWidth;
        int by = cby0 * gridHeight;
        for (int cy = cby0; cy <= cby1; ++cy, bx = cbx0 * gridWidth, by += gridHeight) {
            for (int cx = cbx0; cx <= cbx1; bx += gridWidth, ++cx) {

                int tile = getCellTile(cx, cy);
                if ((tileSet.attributes[tile] & allow) == 0) continue;

                if (Sprite.collidesWith(sprite, box, tileSet, tile, bx, by, accurate)) {
                    hits = Draw.resize(hits, 0, 1);
                    hits[0] = new short[]{
                            (short) cx, (short) cy
                    };

                    if (firstOnly)
                        return hits;
                }
            }
        }
        return hits;
    }

    /**
     * Whether the sprite's box collides with a tile.
     *
     * @param sprite   the sprite.
     * @param box      the sprite's box number.
     * @param allow    tile attribute mask.
     * @param accurate whether to test exactly.
     * @return true on a collision.
     */
    public final boolean hasCellHit(Sprite sprite, int box, int allow, boolean accurate) {
        return findCellsHit(sprite, box, allow, accurate, true).length > 0;
    }

    /**
     * Whether the sprite's box collides with a tile; the hits go to hitBuffer.
     *
     * @param sprite the sprite.
     * @param box    the sprite's box number.
     * @param posY   the sprite's y used for one-way tiles.
     * @param allow  tile attribute mask.
     * @param must   when true, the sprite must have an attribute in the mask, and the test is exact.
     * @return true on a collision.
     */
    public final boolean hasCellHitTile(Sprite sprite, int box, int posY, int allow, boolean must) {
        collectCellIndices(sprite, box, posY, allow, must, true);
        return hitCount > 0;
    }

    /**
     * Collects the tile cells that collide with the sprite's box into hitBuffer.
     *
     * @param sprite    the sprite.
     * @param box       the sprite's box number.
     * @param posY      the sprite's y used for one-way tiles.
     * @param allow     tile attribute mask.
     * @param must      when true, the sprite must have an attribute in the mask, and the test is exact.
     * @param firstOnly return at the first found.
     * @return hitBuffer, its first hitCount items {column, row}.
     */
    private int[][] collectCellIndices(Sprite sprite, int box, int posY, int allow, boolean must, boolean firstOnly) {
        // Results live in the shared hitBuffer, which has 12 rows. The next call overwrites them.
        hitCount = 0;
        if (box >= sprite.boxes.count || (must && (sprite.boxes.attributes[box] & allow) == 0))
            return hitBuffer;

        int sbx = sprite.posX + sprite.boxes.left(box);
        int sby = sprite.posY + sprite.boxes.top(box);

        // The range of cells the box covers.
        int cbx0 = sbx / gridWidth;
        int cby0 = sby / gridHeight;
        int cbx1 = (sbx + sprite.boxes.width(box) - 1) / gridWidth;
        int cby1 = (sby + sprite.boxes.height(box) - 1) / gridHeight;

        if (cbx0 < 0) cbx0 = 0;
        if (cbx1 >= gridCountH) cbx1 = gridCountH - 1;
        if (cby0 < 0) cby0 = 0;
        if (cby1 >= gridCountV) cby1 = gridCountV - 1;

        int bx = cbx0 * gridWidth;
        int by = cby0 * gridHeight;
        for (int cy = cby0; cy <= cby1; ++cy, bx = cbx0 * gridWidth, by += gridHeight) {
            for (int cx = cbx0; cx <= cbx1; bx += gridWidth, ++cx) {

                int tile = getCellTile(cx, cy);
                if ((tileSet.attributes[tile] & allow) == 0) continue;

                // A tile with attribute 2 (one-way) only hits when the sprite's bottom is not below its top.
                if (must && (tileSet.attributes[tile] & allow & 2) != 0)
                    if (posY + sprite.boxes.bottom(0) > by + tileSet.top(tile))
                        continue;

                if (Sprite.collidesWith(sprite, box, tileSet, tile, bx, by, must)) {
                    hitBuffer[hitCount][0] = cx;
                    hitBuffer[hitCount++][1] = cy;

                    if (firstOnly)
                        return hitBuffer;
                }
            }
        }
        return hitBuffer;
    }

    /**
     * Collects the other sprites that collide with the sprite into spriteScratch.
     *
     * @param sprite       the sprite.
     * @param box          the sprite's box number.
     * @param posY         the sprite's y used for one-way targets.
     * @param candidates   the candidate sprites.
     * @param candidateBox the candidates' box number.
     * @param mask         attribute mask.
     * @param must         when true, the sprite must have an attribute in the mask, and the test is exact.
     * @param firstOnly    return at the first found.
     * @return spriteScratch, its first resultCount items the indices in candidates of the sprites hit.
     */
    public final byte[] collectSpriteHits(Sprite sprite, int box, int posY, Sprite[] candidates, int candidateBox, int mask, boolean must, boolean firstOnly) {
        resultCount = 0;

        if (box >= sprite.boxes.count || (must && (sprite.boxes.attributes[box] & mask) == 0))
            return spriteScratch;

        // The mask is applied to candidates even when must is false. Indices are stored from the
        // last candidate to the first.
        for (byte it = (byte) candidates.length; --it >= 0; ) {
            if (sprite == candidates[it] || (candidates[it].boxes.attributes[candidateBox] & mask) == 0)
                continue;

            // A target with attribute 2 (one-way) only hits when the sprite's bottom is not below its top.
            if (must && (candidates[it].boxes.attributes[candidateBox] & mask & 2) != 0
                    && posY + sprite.boxes.bottom(box) > candidates[it].posY + candidates[it].boxes.top(candidateBox))
                continue;

            if (!spritesCollide(sprite, box, candidates[it], candidateBox, must))
                continue;
            spriteScratch[resultCount++] = it;

            if (firstOnly)
                return spriteScratch;
        }
        return spriteScratch;
    }

    /**
     * Whether the sprite collides with any sprite of the given layers.
     *
     * @param sprite       the sprite.
     * @param box          the sprite's box number.
     * @param posY         the sprite's y used for one-way targets.
     * @param layers       the layers to check.
     * @param candidateBox the candidates' box number.
     * @param mask         attribute mask.
     * @param must         when true, the sprite must have an attribute in the mask, and the test is exact.
     * @return true on a collision.
     */
    public final boolean hitsAnySprite(Sprite sprite, int box, int posY, int[] layers, int candidateBox, int mask, boolean must) {
        if (layers != null) {
            for (int i = layers.length - 1; i >= 0; --i) {
                collectSpriteHits(sprite, box, posY, layerSprites[layers[i]], candidateBox, mask, must, true);
                if (resultCount > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Collects the layers' sprites that collide with the sprite into hitBuffer.
     *
     * @param sprite       the sprite.
     * @param box          the sprite's box number.
     * @param posY         the sprite's y used for one-way targets.
     * @param layers       the layers to check, from the last.
     * @param candidateBox the candidates' box number.
     * @param mask         attribute mask.
     * @param must         when true, the sprite must have an attribute in the mask, and the test is exact.
     * @param firstOnly    when true, takes only the first hit of a layer and returns at the first layer with a hit.
     * @return hitBuffer, its first hitCount items {layer, index in the layer}.
     */
    private int[][] collectSpriteIndices(Sprite sprite, int box, int posY, int[] layers, int candidateBox, int mask, boolean must, boolean firstOnly) {
        hitCount = 0;

        if (layers == null)
            return hitBuffer;

        for (int i = layers.length - 1; i >= 0; --i) {
            byte[] hits = collectSpriteHits(sprite, box, posY, layerSprites[layers[i]], candidateBox, mask, must, firstOnly);
            for (int j = resultCount; --j >= 0; ) {
                hitBuffer[hitCount][0] = layers[i];
                hitBuffer[hitCount++][1] = hits[j];
            }

            if (firstOnly && hitCount > 0)
                return hitBuffer;
        }
        return hitBuffer;
    }

    /**
     * Reads /gameconfig: the tile attributes, config.pak's section table and the number of images in each bank.
     */
    public TileMap() {
        byte[] config = Draw.loadBytes("/gameconfig");
        int tileCount = config[0] & 0xFF;
        tileSet = new Collision();
        int pos = 1;
        int i = 0;
        while (i < tileCount) {
            // Each tile takes 8 bytes: an int followed by four bytes.
            tileSet.add(Draw.readInt(config, pos), new byte[]{config[pos + 4], config[pos + 5], config[pos + 6], config[pos + 7]});
            i++;
            pos += 8;
        }
        int sectionCount = config[pos++] & 0xFF;
        sectionIndex = new short[sectionCount];
        for (int s = 0; s < sectionCount; s++) {
            sectionIndex[s] = (short) (config[pos++] & 0xFF);
        }
        int bankCount = config[pos++] & 0xFF;
        // bankOffsets is static, so every TileMap shares it and each constructor rewrites it.
        bankOffsets = new short[bankCount];
        // Bank offsets are running totals of the image counts. Example: counts 10, 4 and 7 give
        // offsets 0, 10 and 14 and 21 images in all.
        int total = 0;
        for (int b = 0; b < bankCount; b++) {
            bankOffsets[b] = (short) total;
            total += config[pos++] & 0xFF;
        }
        tileImages = new Image[total];
        allocSpriteLists();
    }

}
