import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 瓦片地图与地图数据管理。
public final class TileMap {

    private static short[] bankOffsets;  // 各图片包在 tileImages 中的起始下标

    private short[] sectionIndex; // config.pak 中各数据段的起始条目

    private byte cachedLayout = -1; // 当前已加载的瓦片布局编号
    public byte cachedSetId = -1; // 当前已加载的精灵集编号
    private Image[] tileImages; // 以扁平图片下标为键的图像缓存
    public Collision tileSet; // 瓦片属性与碰撞框
    private short[][][][] cellEntries; // 空间索引 [cellX][cellY] 中的条目
    private byte cellWidth; // 空间索引单元宽度（格）
    private byte cellHeight; // 空间索引单元高度（格）
    private byte cellCountX; // 空间索引单元列数
    private byte cellCountY; // 空间索引单元行数
    private byte viewRadiusX; // 查询的水平半径（格）
    private byte viewRadiusY; // 查询的垂直半径（格）
    private short lastViewX; // 上次查询的中心列
    private short lastViewY; // 上次查询的中心行
    public TileRenderer renderer; // 瓦片渲染器
    public byte layerA; // 地图头中的层参数
    public byte layerB; // 地图头中的层参数
    public byte layerC; // 地图头中的层参数
    public byte layerD; // 地图头中的层参数
    public byte layerE; // 地图头中的层参数
    public byte layerF; // 地图头中的层参数
    private int[][] cellFlags; // 每格的打包状态位 [x][y]
    public ImageSet tileFrames; // 当前布局的瓦片图像
    private byte[] tileFrameIndex; // 瓦片编号到瓦片属性编号的映射
    public short gridCountH; // 水平格数
    public short gridCountV; // 垂直格数
    public byte gridWidth; // 格宽（像素）
    public byte gridHeight; // 格高（像素）
    public int mapPixelWidth; // 地图像素宽度
    public int mapPixelHeight; // 地图像素高度
    public boolean[] dirtyLayers; // 放置过精灵的渲染层
    public boolean[][] layerMask; // 层掩码
    public ImageSet spriteImages; // 精灵集图像
    public byte[][] spriteData; // 精灵定义：0=图片包 1=包内序号 2=宽格 3=高格 4=底部偏移 5=渲染层 6=瓦片属性编号 7、8=附加数据
    public Sprite[] spritesByType; // 按类型编号存放的精灵原型
    public Sprite[][] layerSprites; // 按层存放的活动精灵
    private byte[] spriteScratch = new byte[16]; // 精灵命中结果缓冲
    public int resultCount; // spriteScratch 中的命中数
    public int[][] hitBuffer = new int[12][2]; // 命中结果 [i][0..1]
    public int hitCount; // hitBuffer 中的命中数

    // 场景加载。

    /**
     * 加载一段地图：释放旧数据、读取配置、加载所需图像并解码地图格。
     *
     * @param segmentIndex 地图段在 config.pak 中的条目。
     * @param pmin         进度起点。
     * @param pmax         进度终点。
     * @return 地图中的条目列表。
     */
    public final short[][] loadSegment(int segmentIndex, int pmin, int pmax) {

        boolean haveRange = pmax - pmin > 0;
        if (haveRange)
            Draw.progress += 5 * (pmax - pmin) / 100;

        releaseRenderer();

        allocSpriteLists();

        resetMapState();

        spritesByType = null;

        if (haveRange)
            Draw.progress += 10 * (pmax - pmin) / 100;

        byte[][] config = Draw.loadPak("/config.pak");
        Draw.flushPak();

        spritesByType = new Sprite[config.length - sectionIndex[3]];

        // 地图头中的数据偏移。
        byte[] segment = config[segmentIndex];
        int offsetSprite = Draw.readShort(segment, 4) & 0xFFFF;
        int offsetNibbles = Draw.readShort(segment, 6) & 0xFFFF;
        int offsetDraw = Draw.readShort(segment, 8) & 0xFFFF;

        // 瓦片布局编号。
        byte layoutId = segment[11];
        if (cachedLayout != layoutId)
            clearTileFrames();

        byte[] layoutBlock = config[sectionIndex[1] + layoutId];

        // 精灵集编号。
        byte setId = segment[12];
        if (cachedSetId != setId)
            clearSpriteData();

        byte[] spriteSet = setId != -1 ? config[sectionIndex[2] + setId] : null;

        // 复制精灵类型定义。
        byte[][] spriteArrays = new byte[config.length - sectionIndex[3]][];
        System.arraycopy(config, sectionIndex[3], spriteArrays, 0, spriteArrays.length);

        // 释放配置数据。
        for (int i = config.length - 1; i >= 0; --i)
            config[i] = null;

        if (haveRange)
            Draw.progress += 10 * (pmax - pmin) / 100;

        // 标记本段需要的图像。
        boolean[] imgNeed = new boolean[tileImages.length];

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
            int bankCount = spriteSet[0] & 0xFF;
            int sbpos = 1;
            for (int j = 0; j < bankCount; j++) {
                int bankIdx = Draw.readInt(spriteSet, sbpos);
                imgNeed[bankOffsets[(bankIdx & 0xF0000000) >>> 28] + ((bankIdx & 0x0FF00000) >>> 20)] = true;
                sbpos += 4;
            }
        }

        // 本段用到的精灵类型所需的图像。
        int drwIdx = offsetDraw;
        int itemCount = segment[drwIdx++] & 0xFF;
        for (int j = 0; j < itemCount; ++j) {
            byte[] spriteDef = spriteArrays[segment[drwIdx++] & 0xFF];
            int sdPos = 1;
            int animCount = spriteDef[0] & 0xFF;
            while (animCount > 0) {
                int animBank = spriteDef[sdPos++] & 0xFF;
                int animStart = spriteDef[sdPos++] & 0xFF;
                int animFrames = spriteDef[sdPos++] & 0xFF;
                for (int j2 = 0; j2 < animFrames; ++j2)
                    imgNeed[bankOffsets[animBank] + animStart + j2] = true;
                animCount -= animFrames;
            }
        }

        // 释放不再需要的图像。
        for (int i = 0; i < tileImages.length; ++i) {
            if (tileImages[i] != null && !imgNeed[i])
                tileImages[i] = null;
        }

        // 逐个图片包加载缺少的图像。
        int pminOrigin = Draw.progress;
        for (int i = 0; i < bankOffsets.length; i++) {
            Draw.progress = pminOrigin + 50 * i / bankOffsets.length * (pmax - pmin) / 100;
            Draw.loadPak("/img" + i + ".pak");
            for (int j = 0; j < Draw.imageCache.length; j++) {
                int flatIndex = j + bankOffsets[i];
                if (imgNeed[flatIndex] && tileImages[flatIndex] == null) {
                    tileImages[flatIndex] = Draw.loadImage(j);
                    Thread.yield();
                }
                Draw.imageCache[j] = null;
            }
            Draw.flushPak();
        }

        // 创建本段用到的精灵原型。
        int imgPos = offsetDraw;
        byte spriteCount = segment[imgPos++];
        for (int i = 0; i < spriteCount; ++i) {
            int typeID = segment[imgPos++] & 0xFF;
            spritesByType[typeID] = Sprite.create(spriteArrays[typeID], tileImages, bankOffsets);
        }

        // 布局改变时重建瓦片图像表。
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
            tileFrameIndex = new byte[layoutTileCount];
            System.arraycopy(layoutBlock, layoutPosRefresh, tileFrameIndex, 0, layoutTileCount);
            cachedLayout = layoutId;
        }

        // 精灵集改变时重建精灵定义。
        if (spriteSet != null && cachedSetId != setId) {

            byte spriteCountLoad = spriteSet[0];
            allocSpriteData(spriteCountLoad);
            spriteImages = new ImageSet();
            int spriteDataPos = 1;
            for (int i = 0; i < spriteCountLoad; ++i) {
                int packed = Draw.readInt(spriteSet, spriteDataPos);
                spriteData[i][0] = (byte) ((packed & 0xF0000000) >>> 28);
                spriteData[i][1] = (byte) ((packed & 0x0FF00000) >>> 20);
                spriteData[i][2] = (byte) ((packed & 0x000E0000) >>> 17); // 宽格
                spriteData[i][3] = (byte) ((packed & 0x0001C000) >>> 14); // 高格
                spriteData[i][4] = (byte) ((packed & 0x00003F00) >>> 8); // 底部偏移
                spriteData[i][5] = (byte) ((packed & 0x000000C0) >>> 6); // 渲染层
                spriteData[i][6] = (byte) ((packed & 0x0000003F) >>> 0); // 瓦片属性编号
                spriteImages.add(tileImages[bankOffsets[spriteData[i][0]] + spriteData[i][1]]);
                spriteDataPos += 4;
            }
        }

        cachedSetId = setId;

        // 解码层参数。
        layerA = (byte) ((segment[13] & 0x000000F0) >>> 4);
        layerB = (byte) ((segment[13] & 0x0000000F) >>> 0);
        layerC = (byte) ((segment[14] & 0x000000F0) >>> 4);
        layerD = (byte) ((segment[14] & 0x0000000F) >>> 0);
        layerE = segment[15];
        layerF = segment[16];

        // 解码地图尺寸。
        short posMask0 = Draw.readShort(segment, 17);
        short posMask1 = Draw.readShort(segment, 19);
        initGrid(posMask0 & 0x01FF, posMask1 & 0x01FF, posMask0 >>> 9, posMask1 >>> 9);

        if (haveRange)
            Draw.progress += 20 * (pmax - pmin) / 100;

        initLayerMask();

        int posMask = 21;

        // 逐格解码瓦片与精灵。
        for (int j = (int) gridCountV - 1; j >= 0; j--) {
            for (int i = (int) gridCountH - 1; i >= 0; i--) {
                short v = Draw.readShort(segment, posMask);
                posMask += 2;
                setCellData(i, j, v & 0x01FF, (v >> 9) & 0x0007);
                if (Draw.testBits(v, 0x8000))
                    placeTile(i, j, segment[posMask++], (v >> 12) & 0x0007);
            }
        }

        short[][] draw = parseSprites(segment, offsetSprite);

        // 每个精灵定义的两个附加半字节。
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

        return draw;
    }

    /**
     * 解析地图条目，每条为 {类型, x, y, 镜像位, 参数}。
     *
     * @param data 地图段数据。
     * @param pos  条目数据的起始位置。
     * @return 条目列表。
     */
    private static short[][] parseSprites(byte[] data, int pos) {

        int hdr = Draw.readInt(data, pos);
        int flags = hdr >> 28;
        pos += 4;
        int i = 0;

        short[][] ret = new short[hdr & 0x0FFFFFFF][5];

        // 四个象限，各带 256 的坐标偏移。
        for (int l = 0; l < 4; ++l) {
            if (Draw.testBits(flags, 1 << l)) {
                int bxo = (l & 1) == 1 ? 256 : 0;
                int byo = (l >> 1) > 0 ? 256 : 0;
                int typeCount = Draw.readShort(data, pos);
                pos += 2;
                while (typeCount > 0) {
                    short type = (short) (data[pos] & 0x3F);
                    short mirrorBits = (short) ((data[pos] >> 6) & 3);
                    pos++;
                    int count = data[pos++] & 0xFF;
                    typeCount -= count;
                    while (count-- > 0) {
                        ret[i][0] = type;
                        ret[i][3] = mirrorBits;
                        ret[i][1] = (short) ((data[pos++] & 0xFF) + bxo);
                        ret[i][2] = (short) ((data[pos++] & 0xFF) + byo);
                        ret[i][4] = (short) data[pos++];
                        ++i;
                    }
                }
            }
        }

        return ret;
    }

    // 空间索引。

    /**
     * 从空间索引中移除位于给定格的条目。
     *
     * @param col 列。
     * @param lin 行。
     */
    public final void removeCellEntry(int col, int lin) {
        int cx = col / cellWidth;
        int cy = lin / cellHeight;
        short[][] cell = cellEntries[cx][cy];
        for (int i = cell.length - 1; i >= 0; --i) {
            short[] data = cell[i];
            if (data[1] == col && data[2] == lin) {
                cellEntries[cx][cy] = Draw.resize(cell, i, -1);
                return;
            }
        }
    }

    /**
     * 以给定单元大小构建空间索引。
     *
     * @param tileEntries                 地图条目。
     * @param installedSpriteSourceLayers 单元宽度（格）。
     * @param movingSpriteSourceLayers    单元高度（格）。
     */
    public final void buildCellIndex(short[][] tileEntries, int installedSpriteSourceLayers, int movingSpriteSourceLayers) {
        cellWidth = (byte) installedSpriteSourceLayers;
        cellHeight = (byte) movingSpriteSourceLayers;
        cellCountX = (byte) ((gridCountH + cellWidth - 1) / cellWidth);
        cellCountY = (byte) ((gridCountV + cellHeight - 1) / cellHeight);
        cellEntries = new short[cellCountX][cellCountY][0][];
        for (int i = tileEntries.length - 1; i >= 0; --i) {
            short[] data = tileEntries[i];
            int cx = data[1] / installedSpriteSourceLayers;
            int cy = data[2] / movingSpriteSourceLayers;
            cellEntries[cx][cy] = Draw.resize(cellEntries[cx][cy], 0, 1);
            cellEntries[cx][cy][0] = data;
        }
    }

    // 空间查询。

    /**
     * 设置查询半径并返回以给定像素坐标为中心的全部条目。
     *
     * @param col 像素 x。
     * @param lin 像素 y。
     * @param hrd 水平半径（格）。
     * @param vrd 垂直半径（格）。
     * @return 范围内的条目。
     */
    public final short[][] queryRect(int col, int lin, int hrd, int vrd) {
        viewRadiusX = (byte) hrd;
        viewRadiusY = (byte) vrd;
        int cx = Draw.cellOf(col, gridWidth);
        int cy = Draw.cellOf(lin, gridHeight);
        lastViewX = (short) (cx - (hrd << 1) - 1);
        lastViewY = (short) (cy - (vrd << 1) - 1);
        return updateQuery(col, lin);
    }

    /**
     * 中心移动后，返回新进入查询范围的条目。
     *
     * @param col 像素 x。
     * @param lin 像素 y。
     * @return 新进入范围的条目。
     */
    public final short[][] updateQuery(int col, int lin) {
        short[][] tpos = new short[0][];
        int cx = Draw.cellOf(col, gridWidth);
        int cy = Draw.cellOf(lin, gridHeight);
        if (cx == lastViewX && cy == lastViewY)
            return tpos;

        // 新旧范围及其交集。
        int mReg0 = cx - viewRadiusX;
        int mReg1 = cy - viewRadiusY;
        int mReg2 = cx + viewRadiusX;
        int mReg3 = cy + viewRadiusY;
        int mReg4 = lastViewX - viewRadiusX;
        int mReg5 = lastViewY - viewRadiusY;
        int mReg6 = lastViewX + viewRadiusX;
        int mReg7 = lastViewY + viewRadiusY;
        if (mReg4 < mReg0)
            mReg4 = mReg0;
        if (mReg6 > mReg2)
            mReg6 = mReg2;
        if (mReg5 < mReg1)
            mReg5 = mReg1;
        if (mReg7 > mReg3)
            mReg7 = mReg3;
        if (mReg4 <= mReg6 && mReg5 <= mReg7) {
            int mnm0, mnm1, mny0, mny1;
            if (mReg4 == mReg0) {
                mnm0 = mReg6 + 1;
                mnm1 = mReg2;
            } else {
                mnm1 = mReg4 - 1;
                mnm0 = mReg0;
            }
            if (mReg5 == mReg1) {
                mny0 = mReg7 + 1;
                mny1 = mReg3;
            } else {
                mny1 = mReg5 - 1;
                mny0 = mReg1;
            }
            tpos = collectEntries(mnm0, mReg1, mnm1, mReg3);
            short[][] actives;
            int otop;
            if (mnm1 == mReg2)
                actives = collectEntries(mReg0, mny0, mnm0 - 1, mny1);
            else
                actives = collectEntries(mnm1 + 1, mny0, mReg2, mny1);
            if ((otop = actives.length) > 0) {
                int ntop = tpos.length;
                tpos = Draw.resize(tpos, ntop, otop);
                System.arraycopy(actives, 0, tpos, ntop, otop);
            }
        } else
            tpos = collectEntries(mReg0, mReg1, mReg2, mReg3);
        lastViewX = (short) cx;
        lastViewY = (short) cy;
        return tpos;
    }

    /**
     * 收集位于给定格范围内的条目，范围先裁剪到地图内。
     *
     * @param x0 左列。
     * @param y0 上行。
     * @param x1 右列。
     * @param y1 下行。
     * @return 范围内的条目。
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
                        if (Draw.overlapRect(data[1], data[2], x0, y0, x1, y1)) {
                            out = Draw.resize(out, out.length, 1);
                            out[out.length - 1] = data;
                        }
                    }
                }
            }
        }

        return out;
    }

    // Culling。

    /**
     * 精灵是否完全位于地图之外。
     *
     * @param sprite 精灵。
     * @return 在地图外时为 true。
     */
    public final boolean isOutsideView(Sprite sprite) {
        if (sprite.posX + sprite.minX >= mapPixelWidth
                || sprite.posX + sprite.minX + sprite
                .getWidth() <= 0
                || sprite.posY + sprite.minY >= mapPixelHeight
                || sprite.posY + sprite.minY + sprite
                .getHeight() <= 0)
            return true;

        return false;
    }

    // Rendering。

    /**
     * 创建渲染器。
     *
     * @return 新的渲染器。
     */
    public final TileRenderer createRenderer() {
        renderer = new TileRenderer(this);
        return renderer;
    }

    /**
     * 释放渲染器。
     */
    public final void releaseRenderer() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * 把各层精灵交给渲染器并绘制。
     *
     * @param g 图形上下文。
     */
    public final void render(Graphics g) {
        if (renderer != null) {

            renderer.reset();

            for (int i = 0; i < layerSprites.length; ++i) {
                Sprite[] spr = layerSprites[i];
                for (int j = 0; j < spr.length; ++j) {
                    Sprite s = spr[j];
                    renderer.addSprite(s);
                }
            }

            renderer.render(g);
        }
    }

    // 格状态位。

    // 设置格上是否放有精灵（位 31）。
    private void setCellFlag(int col, int lin, boolean mod) {
        cellFlags[col][lin] = Draw.setFlag(cellFlags[col][lin], mod, Integer.MIN_VALUE);
    }

    // 读取位 27..29。
    public final int getCellLevel(int col, int lin) {
        return ((int) cellFlags[col][lin] & 0x38000000) >>> 27;
    }

    // 写入位 27..29。
    private void setCellLevel(int col, int lin, int mod) {
        cellFlags[col][lin] = Draw.setFlag(cellFlags[col][lin], mod, 0x38000000, 27);
    }

    // 读取格上精灵的定义编号（位 21..26）。
    public final int getCellAnim(int col, int lin) {
        return ((int) cellFlags[col][lin] & 0x7E00000) >>> 21;
    }

    // 写入格上精灵的定义编号。
    private void setCellAnim(int col, int lin, int anmIdx) {
        cellFlags[col][lin] = Draw.setFlag(cellFlags[col][lin], anmIdx, 0x7E00000, 21);
    }

    // 格是否被精灵覆盖（位 30）。
    private boolean isCellMarked(int col, int lin) {
        if ((cellFlags[col][lin] & 0x40000000) != 0)
            return true;

        return false;
    }

    // 设置格是否被精灵覆盖。
    private void setCellMarked(int col, int lin, boolean mod) {
        cellFlags[col][lin] = Draw.setFlag(cellFlags[col][lin], mod, 0x40000000);
    }

    // 读取位 19，它决定楼梯检测使用的属性掩码。
    private boolean isCellSolid(int col, int lin) {
        if ((cellFlags[col][lin] & 0x00080000) != 0)
            return true;

        return false;
    }

    // 写入位 18..20。
    private void setCellKind(int col, int lin, int kind) {
        cellFlags[col][lin] = Draw.setFlag(cellFlags[col][lin], kind, 0x001C0000, 18);
    }

    // 写入格的瓦片属性编号（位 12..17）。
    private void setCellTile(int col, int lin, int tile) {
        cellFlags[col][lin] = Draw.setFlag(cellFlags[col][lin], tile, 0x0003F000, 12);
    }

    // 读取地图数据中该格原有的位 9..11。
    public final int getCellSide(int col, int lin) {
        return ((int) cellFlags[col][lin] & 0x00000E00) >>> 9;
    }

    // 写入位 9..11。
    private void setCellSide(int col, int lin, int getCellAttr_resetHoldMask) {
        cellFlags[col][lin] = Draw.setFlag(cellFlags[col][lin], getCellAttr_resetHoldMask, 0x00000E00, 9);
    }

    // 读取格的瓦片编号（位 0..8）。
    public final int getCellTileIndex(int col, int lin) {
        return ((int) cellFlags[col][lin] & 0x000001FF) >>> 0;
    }

    // 写入格的瓦片编号。
    private void setCellTileIndex(int col, int lin, int mod) {
        cellFlags[col][lin] = Draw.setFlag(cellFlags[col][lin], mod, 0x000001FF, 0);
    }

    // 清除瓦片图像表。
    private void clearTileFrames() {
        tileFrames = null;
        tileFrameIndex = null;
    }

    // 重置地图状态。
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
     * 设置地图网格尺寸并分配格状态。
     *
     * @param cellGridCountH 水平格数。
     * @param cellGridCountV 垂直格数。
     * @param cellGridWidth  格宽。
     * @param cellGridHeight 格高。
     */
    private void initGrid(int cellGridCountH, int cellGridCountV, int cellGridWidth, int cellGridHeight) {
        gridCountH = (short) cellGridCountH;
        gridCountV = (short) cellGridCountV;
        gridWidth = (byte) cellGridWidth;
        gridHeight = (byte) cellGridHeight;
        mapPixelWidth = gridCountH * gridWidth;
        mapPixelHeight = gridCountV * gridHeight;
        cellFlags = new int[gridCountH][gridCountV];
        String debugGrid = " map_GridCountH:" + gridCountH + " map_GridCountV:" + gridCountV
                + " map_GridWidth:" + gridWidth + " map_GridHeight:" + gridHeight;
    }

    // 标记渲染层。
    private void markDirty(int index) {
        if (dirtyLayers == null)
            dirtyLayers = new boolean[3];
        dirtyLayers[index] = true;
    }

    // 初始化层掩码。
    private void initLayerMask() {
        layerMask = new boolean[][]{
                null,
                null,
                null,
                {false, false, true, false},
                null
        };
    }

    // 更新层掩码。
    private void updateLayerMask(int layerIndex) {
        for (int layerFlagsIndex = 3; layerFlagsIndex <= 3; ++layerFlagsIndex) {
            layerMask[layerFlagsIndex][layerIndex] &= true;
            layerMask[layerFlagsIndex][3] |= layerMask[layerFlagsIndex][layerIndex];
        }
    }

    // 格上是否放有精灵。
    public final boolean isCellHidden(int col, int lin) {
        if ((cellFlags[col][lin] & 0x80000000) != 0)
            return true;

        return false;
    }

    // 读取位 18..20。
    public final int getCellKind(int col, int lin) {
        return ((int) cellFlags[col][lin] & 0x001C0000) >>> 18;
    }

    // 读取格的瓦片属性编号。
    public final int getCellTile(int col, int lin) {
        return ((int) cellFlags[col][lin] & 0x0003F000) >>> 12;
    }

    /**
     * 在格上放置精灵定义，或在 spriteIndex 为负时移除格上的精灵；随后通知重绘受影响的格。
     *
     * @param col               列。
     * @param lin               行。
     * @param spriteIndex       精灵定义编号，负数表示移除。
     * @param focusRevealSprite 写入位 27..29 与被覆盖格位 18..20 的值。
     */
    public final void placeTile(int col, int lin, int spriteIndex, int focusRevealSprite) {
        byte[] sprd = null;

        if (spriteIndex >= 0) {
            setCellFlag(col, lin, true);
            setCellAnim(col, lin, spriteIndex);
            setCellLevel(col, lin, focusRevealSprite);
            sprd = spriteData[spriteIndex];
            byte jv = sprd[6];
            // 有属性的精灵覆盖其所占的格。
            if (tileSet.attributes[jv] != 0) {
                byte cw = sprd[2];
                byte ch = sprd[3];
                int ep = Math.min(col + cw, gridCountH) - 1;
                int et = Math.min(lin + ch, gridCountV) - 1;
                for (int y = et; y >= lin; y--)
                    for (int x = ep; x >= col; x--) {
                        setCellMarked(x, y, true);
                        setCellKind(x, y, focusRevealSprite);
                        setCellTile(x, y, jv);
                    }
            }
            markDirty(sprd[5]);
            updateLayerMask(sprd[5]);
        } else {
            spriteIndex = getCellAnim(col, lin);
            setCellFlag(col, lin, false);
            sprd = spriteData[spriteIndex];
            // 恢复被覆盖格原有的数据。
            if (isCellMarked(col, lin)) {
                byte cw = sprd[2];
                byte ch = sprd[3];
                int ep = Math.min(col + cw, gridCountH) - 1;
                int et = Math.min(lin + ch, gridCountV) - 1;
                for (int y = et; y >= lin; y--)
                    for (int x = ep; x >= col; x--) {
                        setCellMarked(x, y, false);
                        setCellKind(x, y, getCellSide(x, y));
                        setCellTile(x, y, tileFrameIndex[getCellTileIndex(x, y)]);
                    }
            }
        }

        // 图像居中于所占格、底部对齐，重绘其覆盖的格。
        int iw = spriteImages.getImageWidth(spriteIndex);
        int ih = spriteImages.getImageHeight(spriteIndex);
        int ntle = (col * gridWidth) + ((((sprd[2] * gridWidth) - iw) >> 1));
        int nanm = ((lin + sprd[3]) * gridHeight) - ih - sprd[4];
        notifyRedraw(Math.max(ntle / gridWidth, 0), Math.max(nanm / gridHeight, 0),
                Math.min((ntle + iw - 1) / gridWidth, gridCountH - 1),
                Math.min((nanm + ih - 1) / gridHeight, gridCountV - 1));
    }

    /**
     * 写入格的瓦片数据；格未被精灵覆盖时同时更新属性。
     *
     * @param col         列。
     * @param lin         行。
     * @param af          瓦片编号。
     * @param stdNplEntry 位 9..11 的值。
     */
    private void setCellData(int col, int lin, int af, int stdNplEntry) {
        if (!isCellMarked(col, lin)) {
            setCellTile(col, lin, tileFrameIndex[af]);
            setCellKind(col, lin, stdNplEntry);
        }
        setCellTileIndex(col, lin, af);
        setCellSide(col, lin, stdNplEntry);
        notifyRedraw(col, lin, col, lin);
    }

    // 通知渲染器重绘格范围。
    private void notifyRedraw(int col0, int lin0, int col1, int lin1) {
        if (renderer != null)
            renderer.invalidate(col0, lin0, col1, lin1);
    }

    // 分配和释放。

    // 清除精灵集数据。
    private void clearSpriteData() {
        spriteImages = null;
        spriteData = null;
    }

    // 分配精灵定义表。
    private void allocSpriteData(int count) {
        spriteData = new byte[count][9];
    }

    // 精灵层管理。

    /**
     * 把精灵追加到层末尾并记录其层号。
     *
     * @param layer  层号。
     * @param sprite 精灵。
     */
    public final void addSprite(int layer, Sprite sprite) {
        int lyrDraw = layerSprites[layer].length;
        layerSprites[layer] = Sprite.resizeArray(layerSprites[layer], lyrDraw, 1);
        sprite.flagsHigh = (byte) layer;
        layerSprites[layer][lyrDraw] = sprite;
    }

    // 把精灵加回其记录的层。
    public final void relinkSprite(Sprite sprite) {
        addSprite(sprite.flagsHigh, sprite);
    }

    // 删除层中给定位置的精灵。
    public final void removeSpriteAt(int layer, int draw) {
        layerSprites[layer] = Sprite.resizeArray(layerSprites[layer], draw, -1);
    }

    // 从层中删除给定精灵。
    public final void removeSpriteFrom(int layer, Sprite sprite) {
        int draw = layerSprites[layer].length;
        while (--draw >= 0) {
            if (sprite == layerSprites[layer][draw]) {
                removeSpriteAt(layer, draw);
                break;
            }
        }
    }

    // 从精灵记录的层中删除它。
    public final void unlinkSprite(Sprite sprite) {
        removeSpriteFrom(sprite.flagsHigh, sprite);
    }

    // 分配空的精灵层。
    private void allocSpriteLists() {
        layerSprites = new Sprite[10][0];
    }

    // 精灵移动。

    /**
     * 按精灵速度移动精灵，处理与瓦片和给定层精灵的碰撞以及斜坡。
     *
     * @param sprite      要移动的精灵。
     * @param draw        参与碰撞的精灵层。
     * @param onlyCollide 为 true 时一旦碰撞就停止。
     * @return 碰撞方向位：1=下 64=上 4=右 2=左。
     */
    public final int moveSprite(Sprite sprite, int[] draw, boolean onlyCollide) {

        int ret = 0;
        if (sprite.velocityX == 0 && sprite.velocityY == 0)
            return 0;

        // 像素坐标不会改变时只累加定点坐标。
        if (FixedMath.toInt(sprite.fixedX + sprite.velocityX) == sprite.posX
                && FixedMath.toInt(sprite.fixedY + sprite.velocityY) == sprite.posY) {
            sprite.moveByVelocity();
            return 0;
        }

        // 下落时落在斜坡上，按坡向调整速度。
        int qTyp = 0;
        if (sprite.velocityY > 0 && (qTyp = checkStairs(sprite)) != 0) {
            if (onlyCollide)
                return 1;
            switch (qTyp) {
                case 1:
                    // 右侧陡坡
                    if (sprite.velocityX > 0)
                        sprite.velocityX = (sprite.velocityX * 70) / 100;
                    sprite.velocityY = -sprite.velocityX;
                    break;
                case 2:
                    // 左侧陡坡
                    if (sprite.velocityX < 0)
                        sprite.velocityX = (sprite.velocityX * 70) / 100;
                    sprite.velocityY = sprite.velocityX;
                    break;
                case 3:
                    // 右侧缓坡
                    if (sprite.velocityX > 0)
                        sprite.velocityX = (sprite.velocityX * 90) / 100;
                    sprite.velocityY = -sprite.velocityX >> 1;
                    break;
                case 4:
                    // 左侧缓坡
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

        // 拆分子步，使每步位移不超过碰撞框尺寸。
        int maxStep = Math.max(Math.abs(vx) / sprite.frame.width(0),
                Math.abs(vy) / sprite.frame.height(0));
        maxStep = ((maxStep + 256 - 1) >> 8);
        maxStep = Math.max(maxStep, 1);
        int stepX = vx / maxStep;
        int stepY = vy / maxStep;

        for (int mcount = maxStep; --mcount >= 0;) {

            int os_fx, os_fy;
            int os_bx, os_by;
            os_fx = sprite.fixedX;
            os_fy = sprite.fixedY;
            os_bx = sprite.posX;
            os_by = sprite.posY;
            // 本子步会改变像素坐标的轴及方向。
            int colDirX =
                    (stepX == 0 || FixedMath.toInt(os_fx + stepX) == os_bx) ? 0 : ((stepX > 0) ? 1 : -1);
            int colDirY =
                    (stepY == 0 || FixedMath.toInt(os_fy + stepY) == os_by) ? 0 : ((stepY > 0) ? 1 : -1);

            // 先试探各轴前进一像素是否被挡住。
            if (colDirY != 0) {
                sprite.moveBy(0, colDirY * 256);
                if (hasCellHitTile(sprite, 0, os_by, 3, true)
                        || hitsAnySprite(sprite, 0, os_by, draw, 0, 3, true)) {
                    ret |= colDirY > 0 ? 1 : 64;
                    colDirY = stepY = 0;
                } else {
                    ret &= ~(1 | 64);
                }
                sprite.setPosition(os_fx, os_fy);
            }
            if (colDirX != 0) {
                sprite.moveBy(colDirX * 256, colDirY * 256);
                if (hasCellHitTile(sprite, 0, os_by, 3, true)
                        || hitsAnySprite(sprite, 0, os_by, draw, 0, 3, true)) {
                    ret |= colDirX > 0 ? 4 : 2;
                    colDirX = stepX = 0;
                } else {
                    ret &= ~(4 | 2);
                }
                sprite.setPosition(os_fx, os_fy);
            }

            if (onlyCollide && ret != 0)
                break;
            else if (colDirX == 0 && colDirY == 0) {
                break;
            }

            sprite.moveBy(stepX, stepY);
            boolean hitOnce = false;
            // 移动后若重叠，则按第一个命中目标把精灵推出。
            for (;;) {

                int sjbx = 0, sjby = 0;
                int tc = 0;
                Collision st = null;
                int[][] cols = collectCellIndices(sprite, 0, os_by, 3, true, true);
                if (hitCount > 0) {
                    sjbx = cols[0][0] * gridWidth;
                    sjby = cols[0][1] * gridHeight;
                    tc = getCellTile(cols[0][0], cols[0][1]);
                    st = tileSet;
                } else {
                    int[][] flts = collectSpriteIndices(sprite, 0, os_by, draw, 0, 3, true, true);
                    if (hitCount > 0) {
                        Sprite candidate;
                        candidate = layerSprites[flts[0][0]][flts[0][1]];
                        st = candidate.frame;
                        sjbx = candidate.posX;
                        sjby = candidate.posY;
                        tc = 0;
                    }
                }
                if (st != null) {
                    hitOnce = true;

                    // 各轴的重叠深度。
                    int xdis = 0, ydis = 0;
                    if (colDirX != 0)
                        xdis = (colDirX > 0
                                ? (sprite.posX + sprite.frame.right(0) - (sjbx + st.left(tc)))
                                : ((sjbx + st.right(tc)) - (sprite.posX + sprite.frame.left(0))));
                    if (colDirY != 0)
                        ydis = (colDirY > 0
                                ? (sprite.posY + sprite.frame.bottom(0) - (sjby + st.top(tc)))
                                : ((sjby + st.bottom(tc)) - (sprite.posY + sprite.frame.top(0))));

                    // 只沿 y 轴后退
                    if (colDirX == 0) {
                        sprite.setPosition(sprite.fixedX, sprite.posY - colDirY * ydis << 8);
                        continue;
                    }

                    // 只沿 x 轴后退
                    else if (colDirY == 0) {
                        sprite.setPosition(sprite.posX - colDirX * xdis << 8, sprite.fixedY);
                        continue;
                    }

                    // 沿运动方向后退到较早接触的那一面
                    else {

                        int zx_y, zy_x;

                        zx_y = Math.abs(stepY) * xdis;
                        zy_x = Math.abs(stepX) * ydis;

                        if (zx_y == zy_x) {
                            sprite.setPosition(sprite.posX - colDirX * xdis << 8, sprite.posY - colDirY * ydis << 8);
                            continue;
                        }

                        int tpx, tpy;
                        if (zx_y < zy_x) {
                            tpx = sprite.posX - (colDirX * xdis) << 8;
                            tpy = Draw.clamp(sprite.fixedY + (stepY * (tpx - sprite.fixedX) / stepX), sprite.posY - ydis << 8, sprite.posY + ydis << 8);
                            if (colDirY == 0 || (colDirY > 0 ? tpy >= os_fy : tpy <= os_fy)) {
                                sprite.setPosition(tpx, tpy);
                                continue;
                            }
                            sprite.setPosition(tpx, os_fy);
                        } else {
                            tpy = sprite.posY - (colDirY * ydis) << 8;
                            tpx = Draw.clamp(sprite.fixedX + (stepX * (tpy - sprite.fixedY) / stepY), sprite.posX - xdis << 8, sprite.posX + xdis << 8);
                            if (colDirX == 0 || (colDirX > 0 ? tpx >= os_fx : tpx <= os_fx)) {
                                sprite.setPosition(tpx, tpy);
                                continue;
                            }
                            sprite.setPosition(os_fx, tpy);
                        }
                    }
                }
                break;
            }

            if (hitOnce) {
                int osj_fx = sprite.fixedX;
                int osj_fy = sprite.fixedY;
                int osj_by = sprite.posY;
                // 推出后重新试探各轴是否仍被挡住。
                if (colDirY != 0) {
                    sprite.moveBy(0, colDirY * 256);
                    if (hasCellHitTile(sprite, 0, osj_by, 3, true)
                            || hitsAnySprite(sprite, 0, osj_by, draw, 0, 3, true)) {
                        ret |= colDirY > 0 ? 1 : 64;
                        colDirY = 0;
                    } else {
                        ret &= ~(1 | 64);
                    }
                    sprite.setPosition(osj_fx, osj_fy);
                }
                if (ret == 0) {
                    ret |= colDirX > 0 ? 4 : 2;
                    colDirX = 0;
                } else if (colDirX != 0) {
                    sprite.moveBy(colDirX * 256, colDirY * 256);
                    if (hasCellHitTile(sprite, 0, osj_by, 3, true)
                            || hitsAnySprite(sprite, 0, osj_by, draw, 0, 3, true)) {
                        ret |= colDirX > 0 ? 4 : 2;
                        colDirX = 0;
                    } else {
                        ret &= ~(4 | 2);
                    }
                    sprite.setPosition(osj_fx, osj_fy);
                }
                if (onlyCollide) {
                    if (origVY > 0 && checkStairs(sprite) != 0)
                        ret |= 1;
                    break;
                }
            }

            // 本子步未走完的位移递归继续移动。
            sprite.velocityX =
                    (colDirX == 0) ? 0 : stepX - (sprite.fixedX - os_fx);
            sprite.velocityY =
                    (colDirY == 0) ? 0 : stepY - (sprite.fixedY - os_fy);
            if (sprite.velocityX != 0 || sprite.velocityY != 0) {
                ret |= moveSprite(sprite, draw, onlyCollide);
            }

            // 在斜坡上时向下贴地，否则检测是否落到斜坡上。
            if (qTyp != 0) {
                if (moveSpriteOffset(sprite, draw, true, 0, (gridHeight - 1) << 8) == 0) {
                    sprite.moveBy(0, -(gridHeight - 1) << 8);
                } else
                    ret |= 1;
            } else if (origVY > 0 && (qTyp = checkStairs(sprite)) != 0) {
                ret |= 1;
            }

            if (onlyCollide && ret != 0)
                break;
        }

        // 被挡住的轴速度清零，其余恢复原速度。
        sprite.velocityX = (onlyCollide && ret != 0) ? 0 : (ret & (2 | 4)) == 0 ? origVX : 0;
        sprite.velocityY = (onlyCollide && ret != 0) ? 0 : (ret & (1 | 64)) == 0 ? origVY : 0;

        return ret;
    }

    /**
     * 检测精灵底部左、右两侧是否陷入斜坡瓦片，若是则把精灵抬到坡面上。
     *
     * @param sprite 精灵。
     * @return 0=不在斜坡上；左侧：2=陡坡 4=缓坡；右侧：1=陡坡 3=缓坡。
     */
    public final int checkStairs(Sprite sprite) {
        if (!Draw.testBits(sprite.frame.attributes[0], 0xFC))
            return 0;
        int px = sprite.posX + sprite.frame.left(0);
        int py = sprite.posY + sprite.frame.bottom(0);
        int cbx = px / gridWidth;
        int cbey = py / gridHeight;
        int cuty = (py - 1) / gridHeight;

        // 左下角所在的格。
        for (int cy = cuty; cy <= cbey; ++cy) {
            if (!Draw.inRange(cbx, cy, 0, 0, gridCountH, gridCountV))
                continue;
            int atile = getCellTile(cbx, cy);
            boolean solid = isCellSolid(cbx, cy);
            int tattrs = tileSet.attributes[atile];
            boolean isStair =
                    solid ? Draw.testBits(tattrs, 0x34) : Draw.testBits(tattrs, 0x48);
            if (!isStair)
                continue;
            int btx = px - cbx * gridWidth;
            int bty = py - cy * gridHeight;

            if (Draw.testBits(tattrs, 0xC) && bty >= btx) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - btx));
                return 2;
            }
            if (Draw.testBits(tattrs, 0x50) && bty >= (btx + gridHeight) >> 1) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - ((btx + gridHeight) >> 1)));
                return 4;
            }
            if (Draw.testBits(tattrs, 0xA0) && bty >= (btx >> 1)) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - (btx >> 1)));
                return 4;
            }
        }
        int rx = px + sprite.frame.width(0) - 1;
        int rcbx = rx / gridWidth;

        // 右下角所在的格。
        for (int cy = cuty; cy <= cbey; ++cy) {
            if (!Draw.inRange(rcbx, cy, 0, 0, gridCountH, gridCountV))
                continue;
            int atile = getCellTile(rcbx, cy);
            int tattrs = tileSet.attributes[atile];
            boolean solid = isCellSolid(rcbx, cy);
            boolean isStair =
                    solid ? Draw.testBits(tattrs, 0x48) : Draw.testBits(tattrs, 0x34);
            if (!isStair)
                continue;
            int btx = (rcbx + 1) * gridWidth - 1 - rx;
            int bty = py - cy * gridHeight;

            if (Draw.testBits(tattrs, 0xC) && bty >= btx) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - btx));
                return 1;
            }
            if (Draw.testBits(tattrs, 0x50) && bty >= (btx + gridHeight) >> 1) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - ((btx + gridHeight) >> 1)));
                return 3;
            }
            if (Draw.testBits(tattrs, 0xA0) && bty >= (btx >> 1)) {
                sprite.setPixelPosition(sprite.posX, sprite.posY - (bty - (btx >> 1)));
                return 3;
            }
        }
        return 0;
    }

    /**
     * 移动精灵，并可保留移动前的水平或垂直速度。
     *
     * @param sprite                 精灵。
     * @param npcs                   参与碰撞的精灵层。
     * @param onlyCollide            为 true 时一旦碰撞就停止。
     * @param retainHorizontalMotion 保留水平速度。
     * @param retainVerticalMotion   保留垂直速度。
     * @return 碰撞方向位。
     */
    public final int moveSpriteKeep(Sprite sprite, int[] npcs, boolean onlyCollide, boolean retainHorizontalMotion, boolean retainVerticalMotion) {
        int origVX = sprite.velocityX;
        int origVY = sprite.velocityY;
        int ret = moveSprite(sprite, npcs, onlyCollide);
        if (retainHorizontalMotion) sprite.velocityX = origVX;
        if (retainVerticalMotion) sprite.velocityY = origVY;
        return ret;
    }

    /**
     * 移动精灵，并可保留移动前的水平速度。
     *
     * @param sprite                 精灵。
     * @param npcs                   参与碰撞的精灵层。
     * @param onlyCollide            为 true 时一旦碰撞就停止。
     * @param retainHorizontalMotion 保留水平速度。
     * @return 碰撞方向位。
     */
    public final int moveSpriteProbe(Sprite sprite, int[] npcs, boolean onlyCollide, boolean retainHorizontalMotion) {
        return moveSpriteKeep(sprite, npcs, onlyCollide, retainHorizontalMotion, false);
    }

    /**
     * 以给定位移移动精灵，之后恢复原速度。
     *
     * @param sprite      精灵。
     * @param npcs        参与碰撞的精灵层。
     * @param onlyCollide 为 true 时一旦碰撞就停止。
     * @param vx          水平位移（定点）。
     * @param vy          垂直位移（定点）。
     * @return 碰撞方向位。
     */
    public final int moveSpriteOffset(Sprite sprite, int[] npcs, boolean onlyCollide, int vx, int vy) {
        int origVX = sprite.velocityX;
        int origVY = sprite.velocityY;
        sprite.velocityX = vx;
        sprite.velocityY = vy;
        int ret = moveSprite(sprite, npcs, onlyCollide);
        sprite.velocityX = origVX;
        sprite.velocityY = origVY;
        return ret;
    }

    // 碰撞检测。

    /**
     * 两个精灵是否碰撞。
     *
     * @param spr0           第一个精灵。
     * @param s0n            第一个精灵的碰撞框序号。
     * @param spr1           第二个精灵。
     * @param s1n            第二个精灵的碰撞框序号。
     * @param accurateCollee 是否精确检测。
     * @return true：碰撞。 false：无碰撞。
     */
    public static boolean spritesCollide(Sprite spr0, int s0n, Sprite spr1, int s1n, boolean accurateCollee) {
        if (s0n >= spr0.frame.count || s1n >= spr1.frame.count)
            return false;

        return Sprite.collides(spr0, s0n, spr1, s1n, accurateCollee);
    }

    /**
     * 查找与精灵碰撞的其它精灵。
     *
     * @param spr       精灵。
     * @param s0Self    精灵的碰撞框序号。
     * @param sprs      候选精灵。
     * @param s0n       候选精灵的碰撞框序号。
     * @param colTyp    属性掩码。
     * @param must      为 true 时候选须带有掩码属性，并精确检测。
     * @param firstOnly 找到第一个后即返回。
     * @return 命中精灵在 sprs 中的下标。
     */
    public final byte[] findCollidingSprites(Sprite spr, int s0Self, Sprite[] sprs, int s0n, int colTyp, boolean must, boolean firstOnly) {
        byte[] getHits = new byte[0x0];
        if (s0Self >= spr.frame.count)
            return getHits;
        for (byte it = (byte) sprs.length; --it >= 0; ) {
            if (spr == sprs[it] || must && (sprs[it].frame.attributes[s0n] & colTyp) == 0)
                continue;

            if (!spritesCollide(spr, s0Self, sprs[it], s0n, must))
                continue;
            getHits = Draw.resize(getHits, 0, 1);
            getHits[0] = it;

            if (firstOnly)
                return getHits;
        }
        return getHits;
    }

    /**
     * 查找与精灵碰撞框碰撞的瓦片格。
     *
     * @param sprite    精灵。
     * @param cur0      精灵的碰撞框序号。
     * @param allow     瓦片属性掩码。
     * @param accurate  是否精确检测。
     * @param firstOnly 找到第一个后即返回。
     * @return 命中格 {列, 行} 的列表。
     */
    private short[][] findCellsHit(Sprite sprite, int cur0, int allow, boolean accurate, boolean firstOnly) {
        short[][] getHits = new short[0x0][];
        if (cur0 >= sprite.frame.count || sprite.frame.attributes[cur0] == 0)
            return getHits;

        int sbx = sprite.posX + sprite.frame.left(cur0);
        int sby = sprite.posY + sprite.frame.top(cur0);

        // 碰撞框覆盖的格范围。
        int cbx0 = sbx / gridWidth;
        int cby0 = sby / gridHeight;
        int cbx1 = (sbx + sprite.frame.width(cur0) - 1) / gridWidth;
        int cby1 = (sby + sprite.frame.height(cur0) - 1) / gridHeight;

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

                if (Sprite.collidesWith(sprite, cur0, tileSet, tile, bx, by, accurate)) {
                    getHits = Draw.resize(getHits, 0, 1);
                    getHits[0] = new short[]{
                            (short) cx, (short) cy
                    };

                    if (firstOnly)
                        return getHits;
                }
            }
        }
        return getHits;
    }

    /**
     * 精灵碰撞框是否与瓦片碰撞。
     *
     * @param sprite   精灵。
     * @param s0       精灵的碰撞框序号。
     * @param allow    瓦片属性掩码。
     * @param accurate 是否精确检测。
     * @return 有碰撞时为 true。
     */
    public final boolean hasCellHit(Sprite sprite, int s0, int allow, boolean accurate) {
        short[][] genh = findCellsHit(sprite, s0, allow, accurate, true);
        return genh.length > 0x0;
    }

    /**
     * 精灵碰撞框是否与瓦片碰撞，结果写入 hitBuffer。
     *
     * @param sprite 精灵。
     * @param s0     精灵的碰撞框序号。
     * @param posY   判断单向瓦片时使用的精灵 y。
     * @param allow  瓦片属性掩码。
     * @param must   为 true 时精灵须带有掩码属性，并精确检测。
     * @return 有碰撞时为 true。
     */
    public final boolean hasCellHitTile(Sprite sprite, int s0, int posY, int allow, boolean must) {
        collectCellIndices(sprite, s0, posY, allow, must, true);
        return hitCount > 0x0;
    }

    /**
     * 收集与精灵碰撞框碰撞的瓦片格到 hitBuffer。
     *
     * @param sprite    精灵。
     * @param s0        精灵的碰撞框序号。
     * @param posY      判断单向瓦片时使用的精灵 y。
     * @param allow     瓦片属性掩码。
     * @param must      为 true 时精灵须带有掩码属性，并精确检测。
     * @param firstOnly 找到第一个后即返回。
     * @return hitBuffer，前 hitCount 项为 {列, 行}。
     */
    private int[][] collectCellIndices(Sprite sprite, int s0, int posY, int allow, boolean must, boolean firstOnly) {
        hitCount = 0x0;
        if (s0 >= sprite.frame.count || (must && (sprite.frame.attributes[s0] & allow) == 0x0))
            return hitBuffer;

        int sbx = sprite.posX + sprite.frame.left(s0);
        int sby = sprite.posY + sprite.frame.top(s0);

        // 碰撞框覆盖的格范围。
        int cbx0 = sbx / gridWidth;
        int cby0 = sby / gridHeight;
        int cbx1 = (sbx + sprite.frame.width(s0) - 1) / gridWidth;
        int cby1 = (sby + sprite.frame.height(s0) - 1) / gridHeight;

        if (cbx0 < 0) cbx0 = 0;
        if (cbx1 >= gridCountH) cbx1 = gridCountH - 1;
        if (cby0 < 0) cby0 = 0;
        if (cby1 >= gridCountV) cby1 = gridCountV - 1;

        int bx = cbx0 * gridWidth;
        int by = cby0 * gridHeight;
        for (int cy = cby0; cy <= cby1; ++cy, bx = cbx0 * gridWidth, by += gridHeight) {
            for (int cx = cbx0; cx <= cbx1; bx += gridWidth, ++cx) {

                int tile = getCellTile(cx, cy);
                if ((tileSet.attributes[tile] & allow) == 0x0) continue;

                // 属性带位 2 的瓦片只在精灵底部不低于其顶面时命中。
                if (must && (tileSet.attributes[tile] & allow & 2) != 0)
                    if (posY + sprite.frame.bottom(0) > by + tileSet.top(tile))
                        continue;

                if (Sprite.collidesWith(sprite, s0, tileSet, tile, bx, by, must)) {
                    hitBuffer[hitCount][0x0] = cx;
                    hitBuffer[hitCount++][0x1] = cy;

                    if (firstOnly)
                        return hitBuffer;
                }
            }
        }
        return hitBuffer;
    }

    /**
     * 收集与精灵碰撞的其它精灵到 spriteScratch。
     *
     * @param sprite    精灵。
     * @param s0        精灵的碰撞框序号。
     * @param posY      判断单向目标时使用的精灵 y。
     * @param sprs      候选精灵。
     * @param s0n       候选精灵的碰撞框序号。
     * @param colTyp    属性掩码。
     * @param must      为 true 时精灵须带有掩码属性，并精确检测。
     * @param firstOnly 找到第一个后即返回。
     * @return spriteScratch，前 resultCount 项为命中精灵在 sprs 中的下标。
     */
    public final byte[] collectSpriteHits(Sprite sprite, int s0, int posY, Sprite[] sprs, int s0n, int colTyp, boolean must, boolean firstOnly) {
        resultCount = 0x0;

        if (s0 >= sprite.frame.count || (must && (sprite.frame.attributes[s0] & colTyp) == 0x0))
            return spriteScratch;

        for (byte it = (byte) sprs.length; --it >= 0; ) {
            if (sprite == sprs[it] || (sprs[it].frame.attributes[s0n] & colTyp) == 0x0)
                continue;

            // 属性带位 2 的目标只在精灵底部不低于其顶面时命中。
            if (must && (sprs[it].frame.attributes[s0n] & colTyp & 2) != 0
                    && posY + sprite.frame.bottom(s0) > sprs[it].posY + sprs[it].frame.top(s0n))
                continue;

            if (!spritesCollide(sprite, s0, sprs[it], s0n, must))
                continue;
            spriteScratch[resultCount++] = it;

            if (firstOnly)
                return spriteScratch;
        }
        return spriteScratch;
    }

    /**
     * 精灵是否与给定层中的任一精灵碰撞。
     *
     * @param sprite 精灵。
     * @param s0     精灵的碰撞框序号。
     * @param posY   判断单向目标时使用的精灵 y。
     * @param npcs   要检测的层。
     * @param s0n    候选精灵的碰撞框序号。
     * @param colTyp 属性掩码。
     * @param must   为 true 时精灵须带有掩码属性，并精确检测。
     * @return 有碰撞时为 true。
     */
    public final boolean hitsAnySprite(Sprite sprite, int s0, int posY, int[] npcs, int s0n, int colTyp, boolean must) {
        if (npcs != null) {
            for (int i = npcs.length - 1; i >= 0x0; --i) {
                collectSpriteHits(sprite, s0, posY, layerSprites[npcs[i]], s0n, colTyp, must, true);
                if (resultCount > 0x0)
                    return true;
            }
        }
        return false;
    }

    /**
     * 收集与精灵碰撞的各层精灵到 hitBuffer。
     *
     * @param sprite    精灵。
     * @param s0        精灵的碰撞框序号。
     * @param posY      判断单向目标时使用的精灵 y。
     * @param npcs      要检测的层，从最后一层开始。
     * @param s0n       候选精灵的碰撞框序号。
     * @param colTyp    属性掩码。
     * @param must      为 true 时精灵须带有掩码属性，并精确检测。
     * @param firstOnly 为 true 时每层只取第一个命中，且在第一个有命中的层返回。
     * @return hitBuffer，前 hitCount 项为 {层号, 层内下标}。
     */
    private int[][] collectSpriteIndices(Sprite sprite, int s0, int posY, int[] npcs, int s0n, int colTyp, boolean must, boolean firstOnly) {
        hitCount = 0x0;

        if (npcs == null)
            return hitBuffer;

        for (int i = npcs.length - 1; i >= 0x0; --i) {
            byte[] getHits = collectSpriteHits(sprite, s0, posY, layerSprites[npcs[i]], s0n, colTyp, must, firstOnly);
            for (int j = resultCount; --j >= 0x0; ) {
                hitBuffer[hitCount][0x0] = npcs[i];
                hitBuffer[hitCount++][0x1] = getHits[j];
            }

            if (firstOnly && hitCount > 0x0)
                return hitBuffer;
        }
        return hitBuffer;
    }

    /**
     * 读取 /gameconfig：瓦片属性、config.pak 数据段表与各图片包的图像数。
     */
    public TileMap() {
        byte[] config = Draw.loadBytes("/gameconfig");
        int tileCount = config[0] & 0xFF;
        tileSet = new Collision();
        int pos = 1;
        int i = 0;
        while (i < tileCount) {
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
        bankOffsets = new short[bankCount];
        int total = 0;
        for (int b = 0; b < bankCount; b++) {
            bankOffsets[b] = (short) total;
            total += config[pos++] & 0xFF;
        }
        tileImages = new Image[total];
        allocSpriteLists();
    }

}
