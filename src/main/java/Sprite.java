import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 프레임 시퀀스 스프라이트 클래스
 * 미리 정의된 프레임 시퀀스를 재생한다.
 *
 * <p>create(data, images, imageOffsets)로 byte[] 데이터와 Image[] 배열에서 로드한다.
 */
public final class Sprite {

    // ═══════════════════════════════════════════════════════
    //  필드
    // ═══════════════════════════════════════════════════════

    public int baseIndex = 0;

    /* ── 이미지/타일 관련 ── */
    public ImageSet images;               // 이 스프라이트의 이미지 세트
    public byte[][] tileIds;               // [frame][tileIndex] → 이미지 ID
    private byte[] tileSlots;              // [frame] → 충돌 세트 인덱스
    public byte[][][] offsetX = new byte[8][][];   // [transform][frame][tile] → 블리트 X 오프셋
    public byte[][][] offsetY = new byte[8][][];   // [transform][frame][tile] → 블리트 Y 오프셋
    public byte[][][] flipCodes = new byte[8][][]; // [transform][frame][tile] → TRANSFORM_TABLE 결과

    /* ── 시퀀스/프레임 ── */
    public byte[][] sequences = new byte[0][]; // [seq][frame] → 프레임/타일 인덱스
    public byte seqIndex = 0;              // 현재 시퀀스
    public byte frameIndex = 0;            // 현재 프레임

    /* ── 스프라이트 속성 ── */
    public byte kind;                      // 스프라이트 타입
    public byte subtype;                   // 타입별 서브필드
    public byte flagsLow;                  // 비트 플래그 (하위 니블)
    public byte flagsHigh;                 // 비트 플래그 (상위 니블)
    public byte paletteIndex;
    public byte layer;

    /* ── 위치/좌표 ── */
    public short posX = 0;                 // 현재 픽셀 X
    public short posY = 0;                 // 현재 픽셀 Y
    public int fixedX;                     // 8.8 서브픽셀 X
    public int fixedY;                     // 8.8 서브픽셀 Y
    public short unitWidth = 0;
    public short tick;

    /* ── 바운딩 박스 ── */
    public byte minX = 127;               // 최소 X 오프셋
    public byte minY = 127;               // 최소 Y 오프셋
    public byte maxX = -128;              // 최대 X 오프셋
    public byte maxY = -128;              // 최대 Y 오프셋

    /* ── 상태 ── */
    public byte transform = (byte)0xFF;    // 현재 변환 (-1=미설정)
    public boolean visible = true;         // 렌더링 여부
    public byte state = 0;                 // 상태

    /* ── 충돌 프레임 (이중 구조) ── */
    private Collision[][] frameTables = new Collision[8][0]; // [transform][shape] → 변환별 충돌 세트
    public Collision frame;                // 현재 충돌 프레임 뷰

    /* ── 기타 데이터 ── */
    public byte[] extraBytes;              // 추가 데이터
    public short[] rect;                   // 16비트 데이터 (윤곽선 사각형)
    public int[] params;                   // 32비트 데이터

    /* ── 관계/물리 ── */
    public short lastSequence = -1;
    public Sprite[] children = null;       // 자식 스프라이트 배열 (실제 Sprite 객체 배열)
    public Sprite parent = null;           // 부모 스프라이트 참조
    public int velocityX;                  // 8.8 고정소수점 속도 X
    public int velocityY;                  // 8.8 고정소수점 속도 Y
    public short rotation = 2;             // 방향 (0~7)

    /** 테두리는 있나 */
    public boolean hasOutline = false;

    // ═══════════════════════════════════════════════════════
    //  상수
    // ═══════════════════════════════════════════════════════

    /**
     * Transform 조작 테이블: TRANSFORM_TABLE[current][requested] → result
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
    //  로더 (Image[] + imageOffsets)
    // ═══════════════════════════════════════════════════════

    /**
     * 데이터의 이미지 범위 항목에 따라 Image[] 풀에서 이미지 세트 구성
     *
     * @param data        직렬화된 스프라이트 데이터
     * @param imagePool   이 스프라이트에 사용할 Image[] 풀
     * @param imageOffsets 이미지 풀 오프셋 테이블
     */
    private void loadImages(byte data[], Image imagePool[], short imageOffsets[]) {
        int j = 0;
        j++; // skip wrapper/version byte
        int k = data[0] & 0xff; // 이미지 개수

        images = new ImageSet();

        while (k > 0) {
            int offsetIndex = data[j++] & 0xff;    // imageOffsetsIndex
            int startFrame = data[j++] & 0xff;     // 시작 프레임
            int frameCount = data[j++] & 0xff;     // 프레임 개수

            for (int n = 0; n < frameCount; n++) {
                images.add(Draw.getImage(imagePool, imageOffsets[offsetIndex] + startFrame + n));
            }
            k -= frameCount;
        }
    }

    /**
     * 바이트 배열에서 메인 스프라이트 데이터 로드
     */
    private void loadData(byte data[]) {
        int j = 0;
        j++; // skip wrapper/version byte
        int k1 = data[0] & 0xff;

        // 이미지 범위 항목 건너뛰기 (loadImages에서 처리됨)
        for (int k = k1; k > 0;) {
            j += 2; // skip offsetIndex, startFrame
            int l = data[j++] & 0xff; // 이 범위의 프레임 개수
            k -= (l & 0xff);
        }

        // ═══ 타일 프레임 데이터 로드 ═══
        int l1 = data[j++] & 0xff;
        tileIds = new byte[l1][];
        tileSlots = new byte[l1];
        offsetX[0] = new byte[l1][];
        offsetY[0] = new byte[l1][];
        flipCodes[0] = new byte[l1][];

        for (int i2 = 0; i2 < l1; i2++) {
            tileSlots[i2] = data[j++]; // 충돌 세트 인덱스
            int j2 = data[j++] & 0xff; // 타일 개수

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

        // ═══ 시퀀스 데이터 로드 (=frameIds) ═══
        int k2 = data[j++] & 0xff; // 시퀀스 개수
        sequences = new byte[k2][];

        for (int l2 = 0; l2 < k2; l2++) {
            int seqLen = data[j++] & 0xff; // 시퀀스별 길이
            sequences[l2] = new byte[seqLen];
            System.arraycopy(data, j, sequences[l2], 0, seqLen);
            j += seqLen;
        }

        // ═══ 충돌/히트박스 프레임 로드 ═══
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

        // ═══ Transform 테이블 구축 (마스크에 표시된 변환 1~7) ═══
        byte mask = data[j++];
        for (int i = 1; i < 8; i++) {
            if (Draw.testBits(mask, 1 << i)) {
                buildRotation(i);
            }
        }

        // 프레임 0, 변환 0 설정
        setFrameAndTransform(0, 0, 0);

        // ═══ 기타 필드 ═══
        // 하위 니블 = flagsLow, 상위 니블 = flagsHigh
        flagsLow = (byte) (data[j] & 0x0f);
        flagsHigh = (byte) ((data[j++] & 0xFF) >>> 4);
        kind = (byte) (data[j++] & 0xff);

        // 추가 바이트 읽기
        int extraLen = data[j++] & 0xff;
        extraBytes = new byte[extraLen];

        // 16비트 데이터 읽기
        int rectLen = data[j++] & 0xff;
        rect = new short[rectLen];

        // 32비트 데이터 읽기
        int param_len = data[j] & 0xff;
        params = new int[param_len];
    }

    /**
     * 특정 회전(1-7)에 대해 프레임 데이터 구축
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
     * 메인 팩토리: byte[] 데이터와 Image[] 배열에서 인스턴스 생성
     *
     * @return 새 Sprite 인스턴스
     */
    public static final Sprite create(byte data[], Image imagePool[], short imageOffsets[]) {
        Sprite obj = new Sprite();
        obj.loadImages(data, imagePool, imageOffsets); // pre-load imageIndices+imageOffsets
        obj.loadData(data);            // load frames, sequences, collision data
        return obj;
    }

    // ═══════════════════════════════════════════════════════
    //  헬퍼
    // ═══════════════════════════════════════════════════════

    /**
     * 배열 리사이즈 (index 위치에서 delta만큼 삽입/삭제)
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
    //  애니메이션 API
    // ═══════════════════════════════════════════════════════

    /**
     * 새 시퀀스 설정 (프레임 0부터, 현재 변환 유지)
     */
    public final void setSequence(int seq) {
        applySequenceFrame(seq, 0);
    }

    /**
     * 새 프레임 설정 (현재 변환 유지)
     */
    public final void setFrame(int seq, int frameNo) {
        applySequenceFrame(seq, frameNo);
    }

    /**
     * 이전 프레임으로 후퇴
     * @return true = 시퀀스 start에 도달함
     */
    public final boolean stepBack() {
        if (frameIndex > 0) {
            applySequenceFrame(seqIndex, frameIndex - 1);
            return false;
        }
        return true;
    }

    /**
     * 이전 프레임으로 후퇴, 처음이면 마지막 프레임으로 순환
     */
    public final void gotoEnd() {
        retreatWrapped(sequences[seqIndex].length - 1, 0);
    }

    /**
     * 이전 프레임으로 후퇴, 범위 이탈 시 wrap
     */
    private void retreatWrapped(int param_wrapTo, int param_minFrame) {
        int nf = frameIndex - 1;
        if (nf < param_minFrame || nf < 0) {
            nf = (byte) param_wrapTo;
        }
        applySequenceFrame(seqIndex, nf);
    }

    /**
     * 다음 프레임으로 전진
     * @return true = 시퀀스 end에 도달함
     */
    public final boolean stepForward() {
        if (frameIndex < sequences[seqIndex].length - 1) {
            applySequenceFrame(seqIndex, frameIndex + 1);
            return false;
        }
        return true;
    }

    /**
     * 다음 프레임으로 전진, 끝이면 첫 프레임으로 순환
     */
    public final void advance() {
        advanceWrapped(0, Integer.MAX_VALUE);
    }

    /**
     * 다음 프레임으로 전진, 범위 초과 시 wrap
     */
    private void advanceWrapped(int param_wrapTo, int param_maxFrame) {
        int nf = frameIndex + 1;
        if (nf > param_maxFrame || nf >= sequences[seqIndex].length) {
            nf = (byte) param_wrapTo;
        }
        applySequenceFrame(seqIndex, nf);
    }

    /**
     * 지정한 시퀀스/프레임으로 애니메이션 설정 (현재 변환 유지)
     */
    private void applySequenceFrame(int seq, int frameNo) {
        setFrameAndTransform(seq, frameNo, transform);
    }

    /**
     * 지정한 시퀀스, 프레임, 변환으로 애니메이션 설정
     * 표시 프레임이나 변환이 바뀌면 충돌 프레임과 바운딩 박스를 다시 계산한다.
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
    //  위치 API
    // ═══════════════════════════════════════════════════════

    /**
     * 고정소수점 이동량만큼 위치 이동
     */
    public final void moveBy(int dx, int dy) {
        fixedX += dx;
        fixedY += dy;
        posX = (short) FixedMath.toInt(fixedX);
        posY = (short) FixedMath.toInt(fixedY);
    }

    /**
     * 마찰: 수평 속도를 80%로 줄임
     */
    public final void slowDown() {
        velocityX = velocityX * 80 / 100;
    }

    /**
     * 고정소수점 속도로 위치 업데이트
     * (velocityX, velocityY -> fixedX, fixedY -> posX, posY)
     */
    public final void moveByVelocity() {
        fixedX += velocityX;
        fixedY += velocityY;
        posX = (short) FixedMath.toInt(fixedX);
        posY = (short) FixedMath.toInt(fixedY);
    }

    /**
     * 절대 고정소수점 위치 설정
     */
    public final void setPosition(int x, int y) {
        fixedX = x;
        fixedY = y;
        posX = (short) FixedMath.toInt(fixedX);
        posY = (short) FixedMath.toInt(fixedY);
    }

    /**
     * 절대 픽셀 위치 설정 (고정소수점 업데이트)
     */
    public final void setPixelPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
        fixedX = x << 8;
        fixedY = y << 8;
    }

    // ═══════════════════════════════════════════════════════
    //  치수 API
    // ═══════════════════════════════════════════════════════

    /**
     * 현재 변환의 프레임 높이
     */
    public final int getHeight() {
        return maxY - minY;
    }

    /**
     * 현재 변환의 프레임 너비
     */
    public final int getWidth() {
        return maxX - minX;
    }


    // ═══════════════════════════════════════════════════════
    //  변환 내부
    // ═══════════════════════════════════════════════════════

    /**
     * 변환 설정 (같으면 무시)
     */
    private void setTransform(int param_val) {
        if( param_val == transform )
            return;
        setFrameAndTransform(seqIndex, frameIndex, param_val);
    }

    /**
     * 현재 변환에 요청 변환을 합성하여 적용 (2이면 방향도 반전)
     */
    public final void rotate(int i1) {
        setTransform(TRANSFORM_TABLE[transform][i1]);
        if( i1 == 2) {
            rotation = (short) (byte) ((rotation + 4) % 8);
        }
    }

    // ═══════════════════════════════════════════════════════
    //  렌더링
    // ═══════════════════════════════════════════════════════

    /** Outline 색상 [param][count] */
    private int[][] colors = {
        {0xFF0030FF, 0xFF00E4FF},
        {0xFF00FF24, 0xFFA8FDB4}
    };

    public final void paint(Graphics g, int dx, int dy) {
        if (!visible)
            return;

        if (kind == 10) {
            int cnt = hasOutline ? ((params[4] == 2) ? 1 : 0) : 2;

            // 주변 빛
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
    //  충돌 감지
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
    //  히트테스트
    // ═══════════════════════════════════════════════════════

    public final boolean hitTest(int x, int y, int shape) {
        return Draw.contains(x, y,
                posX + frame.left(shape), posY + frame.top(shape),
                frame.width(shape), frame.height(shape));
    }

    // ═══════════════════════════════════════════════════════
    //  복제
    // ═══════════════════════════════════════════════════════

    /**
     * 현재 상태로 스프라이트 복제
     */
    public final Sprite copy() {
        Sprite copy = new Sprite();

        // 이미지/타일
        copy.images = this.images;

        // 속성
        copy.kind = this.kind;
        copy.flagsHigh = this.flagsHigh;
        copy.flagsLow = this.flagsLow;

        // 위치 복사
        copy.posX = this.posX;
        copy.posY = this.posY;
        copy.fixedX = this.fixedX;
        copy.fixedY = this.fixedY;

        // 바운딩 박스
        copy.minX = this.minX;
        copy.minY = this.minY;
        copy.maxX = this.maxX;
        copy.maxY = this.maxY;

        // 상태
        copy.transform = this.transform;
        copy.visible = this.visible;

        // 충돌 프레임
        copy.frameTables = this.frameTables;
        copy.frame = this.frame;

        // 타일 데이터
        copy.tileIds = this.tileIds;
        copy.tileSlots = this.tileSlots;
        copy.offsetX = this.offsetX;
        copy.offsetY = this.offsetY;
        copy.flipCodes = this.flipCodes;

        // 시퀀스
        copy.sequences = this.sequences;
        copy.seqIndex = this.seqIndex;
        copy.frameIndex = this.frameIndex;

        // 기타 데이터 (deep copy)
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

        // 방향
        copy.rotation = this.rotation;

        // 상태
        copy.state = (byte) this.state;

        return copy;
    }
}
