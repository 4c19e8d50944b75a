/*
 * Builds the vertex, texture-coordinate and color arrays that AsciiRibbonView passes to
 * Canvas.drawVertices. add turns one glyph cell into two triangles: their positions are in view
 * pixels, and their texture coordinates cover that glyph's square slot in the atlas. reset only
 * rewinds the count, so the preallocated arrays are reused each frame.
 */
package top.beldator.musictv.player.visual;

/**
 * Encodes colored ASCII particles as textured triangles sampling a glyph atlas.
 */
public final class GlyphVertexBatch {
    /**
     * A glyph's index here fixes its atlas slot, at column index % atlasColumns and row index /
     * atlasColumns. The view draws glyphAt(i) into slot i using the same order.
     */
    private static final String GLYPHS = ".:-=+*#%@";
    /**
     * Six vertices per glyph, because triangle mode shares none between the two triangles. Each
     * vertex takes two floats, x and y.
     */
    private static final int VERTICES_PER_GLYPH = 6;
    private static final int FLOAT_VALUES_PER_GLYPH = VERTICES_PER_GLYPH * 2;

    private final int capacity;
    private final int atlasSlotSize;
    private final int atlasColumns;
    private final float[] vertices;
    private final float[] textureCoordinates;
    private final int[] colors;
    /**
     * Only the first glyphCount glyphs are valid. Array entries past them keep data from earlier
     * frames.
     */
    private int glyphCount;

    public GlyphVertexBatch(int capacity, int atlasSlotSize, int atlasColumns) {
        this.capacity = capacity;
        this.atlasSlotSize = atlasSlotSize;
        this.atlasColumns = atlasColumns;
        vertices = new float[capacity * FLOAT_VALUES_PER_GLYPH];
        textureCoordinates = new float[capacity * FLOAT_VALUES_PER_GLYPH];
        colors = new int[capacity * VERTICES_PER_GLYPH];
    }

    public void reset() {
        glyphCount = 0;
    }

    public boolean add(char glyph,
                       int column,
                       int row,
                       float cellWidth,
                       float cellHeight,
                       float glyphWidthFactor,
                       float glyphHeightFactor,
                       int rgb,
                       int alpha) {
        // Returns false and writes nothing if the glyph is not in the atlas or the batch is full.
        int atlasIndex = glyphIndex(glyph);
        if (atlasIndex < 0 || glyphCount >= capacity) {
            return false;
        }

        // For example, column 3 with cellWidth 12 and a width factor of 0.5 gives width 6, left 36
        // + 3 = 39 and right 45, which centers the glyph in its cell.
        float width = cellWidth * glyphWidthFactor;
        float height = cellHeight * glyphHeightFactor;
        float left = column * cellWidth + (cellWidth - width) * 0.5f;
        float top = row * cellHeight + (cellHeight - height) * 0.5f;
        float right = left + width;
        float bottom = top + height;

        // For '*' (index 5) with three columns and 48 px slots, the slot is column 2, row 1, so
        // texture coordinates run from (96, 48) to (144, 96).
        int atlasX = atlasIndex % atlasColumns;
        int atlasY = atlasIndex / atlasColumns;
        float textureLeft = atlasX * atlasSlotSize;
        float textureTop = atlasY * atlasSlotSize;
        float textureRight = textureLeft + atlasSlotSize;
        float textureBottom = textureTop + atlasSlotSize;

        int vertexOffset = glyphCount * FLOAT_VALUES_PER_GLYPH;
        writeQuad(vertices, vertexOffset, left, top, right, bottom);
        writeQuad(
                textureCoordinates,
                vertexOffset,
                textureLeft,
                textureTop,
                textureRight,
                textureBottom);

        // The input's own alpha bits are discarded and replaced by the alpha argument clamped to
        // 0..255. All six vertices get the same ARGB value.
        int color = (rgb & 0x00ffffff) | (clampByte(alpha) << 24);
        int colorOffset = glyphCount * VERTICES_PER_GLYPH;
        for (int index = 0; index < VERTICES_PER_GLYPH; index++) {
            colors[colorOffset + index] = color;
        }
        glyphCount++;
        return true;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getGlyphCount() {
        return glyphCount;
    }

    public int getVertexValueCount() {
        return glyphCount * FLOAT_VALUES_PER_GLYPH;
    }

    public int getColorCount() {
        return glyphCount * VERTICES_PER_GLYPH;
    }

    /**
     * Returns the backing array itself. Only the first getVertexValueCount entries belong to the
     * current frame.
     */
    public float[] getVertices() {
        return vertices;
    }

    public float[] getTextureCoordinates() {
        return textureCoordinates;
    }

    public int[] getColors() {
        return colors;
    }

    public static int glyphCountInAtlas() {
        return GLYPHS.length();
    }

    public static int glyphIndex(char glyph) {
        return GLYPHS.indexOf(glyph);
    }

    public static char glyphAt(int index) {
        return GLYPHS.charAt(index);
    }

    private static void writeQuad(float[] destination,
                                  int offset,
                                  float left,
                                  float top,
                                  float right,
                                  float bottom) {
        // Writes the triangles (left,top)-(left,bottom)-(right,top) and
        // (right,top)-(left,bottom)-(right,bottom), which together cover the rectangle.
        destination[offset] = left;
        destination[offset + 1] = top;
        destination[offset + 2] = left;
        destination[offset + 3] = bottom;
        destination[offset + 4] = right;
        destination[offset + 5] = top;
        destination[offset + 6] = right;
        destination[offset + 7] = top;
        destination[offset + 8] = left;
        destination[offset + 9] = bottom;
        destination[offset + 10] = right;
        destination[offset + 11] = bottom;
    }

    private static int clampByte(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
