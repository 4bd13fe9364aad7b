/*
 * Loads a binary tile map and draws it one grid cell at a time. readMap fills the sheet list (id
 * and image path), the tile definitions (source rectangle, sheet id, mirror and rotation) and a
 * grid of tile ids per layer. It also sets the static map size and tile size, which all instances
 * share. paintLayers and tileValue find a tile id's definition and sheet by linear search and load
 * sheet images on first use. tileValue also needs the static name and value tables that
 * loadMapValues reads from a text file, and returns 0 until they are loaded.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    /**
     * Set by each readMap call, so the most recently loaded map's size applies to every instance.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * These defaults of 16 apply only until a map file supplies its own tile size.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public int rows;
    public int columns;
    private ImageEntry[] sheets;
    private ActorData[] entries;

    /**
     * Filled by loadMapValues; mapTiles[i] holds the values for tiles of the sheet matching
     * mapNames[i], in sheet order.
     */
    private static String[] mapNames = null;
    private static int[][] mapTiles = null;

    /**
     * Tile ids indexed as [layer][column][row], where 0 means no tile.
     */
    public short[][][] layers;

    /**
     * Releases sheet images and tables; the null check on sheets means a second call only clears
     * entries and layers again.
     */
    final void unload() {
        if (sheets != null) {
            for (int i = 0; i < sheets.length; i++) {
                sheets[i].image = null;
            }
            sheets = null;
        }

        entries = null;
        layers = null;
    }

    public final void load(String s) {
        readMap(s);
    }

    /**
     * Reads, in order: four ints (map width and height in pixels, then tile width and height),
     * sheet records, tile records and layer grids. Any exception is printed and swallowed, so
     * fields read so far remain, and the method still returns true.
     */
    private boolean readMap(String filePath) {
        try {
            InputStream filestream =
                    getClass().getResourceAsStream(filePath);
            DataInputStream datainputstream =
                    new DataInputStream(filestream);
            mapPixelWidth = datainputstream.readInt();
            mapPixelHeight = datainputstream.readInt();
            tileWidth = datainputstream.readInt();
            tileHeight = datainputstream.readInt();
            // Integer division drops partial tiles; for example, a 500-pixel-wide map with
            // 16-pixel tiles has 31 columns.
            columns = mapPixelWidth / tileWidth;
            rows = mapPixelHeight / tileHeight;
            int k = datainputstream.readInt();
            sheets = new ImageEntry[k];
            for (int l = 0; l < k; l++) {
                byte byte0 = datainputstream.readByte();
                String s5 = datainputstream.readUTF();
                ImageEntry tileimagedata =
                        new ImageEntry();
                tileimagedata.id = byte0;
                tileimagedata.path = s5;
                sheets[l] = tileimagedata;
            }
            // Each tile record holds a short id, a byte sheet id, four shorts for the source
            // rectangle, then mirror and rotation bytes.
            entries = new ActorData[datainputstream.readInt()];
            for (int i1 = 0; i1 < entries.length; i1++) {
                short word1 = datainputstream.readShort();
                byte word0 = datainputstream.readByte();
                short word2 = datainputstream.readShort();
                short word3 = datainputstream.readShort();
                short word4 = datainputstream.readShort();
                short word5 = datainputstream.readShort();
                byte byte1 = datainputstream.readByte();
                byte byte2 = datainputstream.readByte();
                ActorData tiledata =
                        new ActorData();
                tiledata.id = word1;
                tiledata.sheetId = word0;
                tiledata.srcX = word2;
                tiledata.srcY = word3;
                tiledata.srcWidth = word4;
                tiledata.srcHeight = word5;
                tiledata.mirror = byte1;
                tiledata.rotation = byte2;
                entries[i1] = tiledata;
            }

            int i2 = datainputstream.readInt();
            // Grid data is stored column by column: for each layer, each column holds rows shorts
            // in turn.
            layers = new short[i2][columns][rows];
            for (int j2 = 0; j2 < i2; j2++) {
                for (int k2 = 0; k2 < columns; k2++) {
                    for (int l2 = 0; l2 < rows; l2++) {
                        layers[j2][k2][l2] = datainputstream.readShort();
                    }
                }
            }
            datainputstream.close();
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
        System.gc();
        return true;
    }

    /**
     * Draws the cell at column col and row row onto screen position (p1, p2), stacking layers from
     * layer 0 upward and leaving out the last layer. Every non-zero id must exist among the tile
     * records and its sheet id among the sheets; otherwise a lookup returns null and the draw
     * throws.
     */
    public final void paintLayers(Graphics g, int p1, int p2, int col, int row) {
        for (int i3 = 0;
             i3 < layers.length - 1;
             i3++) {
            // An empty base-layer cell is first filled black at tile size, and the previous color
            // is restored afterwards.
            if (i3 == 0) {
                if (layers[i3][col][row] == 0) {
                    int color = g.getColor();
                    g.setColor(0, 0, 0);
                    g.fillRect(p1, p2, tileWidth, tileHeight);
                    g.setColor(color);
                }
            }

            if (layers[i3][col][row] != 0) {
                ActorData tiledata = findEntry(layers[i3][col][row]);
                ImageEntry tileimagedata = findSheet(tiledata.sheetId);
                // GfxUtil combines the mirror and rotation bytes into the transform passed to the
                // draw.
                byte direction = GfxUtil.toTransform(tiledata.mirror,
                                                    tiledata.rotation);
                if (tileimagedata.image == null) {
                    tileimagedata.image = GfxUtil.loadImageIfNull(tileimagedata.image, tileimagedata.path);
                }
                GfxUtil.drawImageRegion(g, tileimagedata.image,
                                        tiledata.srcX, tiledata.srcY, tiledata.srcWidth, tiledata.srcHeight,
                                        direction, p1, p2, 0);
            }
        }
    }

    /**
     * 查询图块在 mapValue 中对应的值
     *
     * @param tiledValue 0(无值) >0(有值)
     */
    final int tileValue(int tiledValue) {
        // A tile id of 0 and an unloaded value table both give 0 without any tile lookup.
        if (tiledValue == 0) {
            return 0;
        }
        if (mapNames == null) {
            return 0;
        }

        // Takes the first name for which either the sheet path contains the name or the name
        // contains the path; for example, name "abc" matches path "/img/abc.png". No match gives
        // 0.
        ActorData tiledata = findEntry(tiledValue);
        ImageEntry tileimagedata = findSheet(tiledata.sheetId);
        int mapIndex = -1;
        for (int i = 0; i < mapNames.length; i++) {
            if (tileimagedata.path.indexOf(mapNames[i]) != -1 || mapNames[i].
                    indexOf
                    (tileimagedata.path) != -1) {
                mapIndex = i;
                break;
            }
        }
        if (mapIndex == -1) {
            return 0;
        }

        int[] _tiledValue = mapTiles[mapIndex];
        // The sheet image is loaded here if needed, because its width is used to count tiles per
        // row.
        if (tileimagedata.image == null) {
            tileimagedata.image = GfxUtil.loadImageIfNull(tileimagedata.image,
                                                      tileimagedata.path);
        }
        // Tiles are indexed row by row across the sheet. A 128-pixel-wide sheet of 16-pixel tiles
        // has 8 per row, so source (48, 32) is column 3, row 2, index 19. The value table must
        // hold at least that many entries.
        int tileColCount = tileimagedata.image.getWidth() / tileWidth;
        tileimagedata.image.getHeight();

        int tileCol = tiledata.srcX / tileWidth;
        int tileRow = tiledata.srcY / tileHeight;
        return _tiledValue[tileCol + tileRow * tileColCount];
    }

    /**
     * Drops sheet images but keeps their paths, so paintLayers and tileValue load them again on
     * next use.
     */
    final void clearSheetImages() {
        if (sheets != null) {
            for (int i = 0; i < sheets.length; i++) {
                sheets[i].image = null;
            }
        } else {
            return;
        }
    }

    /**
     * Linear search by tile id: the first match wins, and null is returned if none matches.
     */
    final ActorData findEntry(int k) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].id == k) {
                return entries[i];
            }
        }

        return null;
    }

    /**
     * The same linear search over sheets, by sheet id.
     */
    final ImageEntry findSheet(int i) {
        for (int j = 0; j < sheets.length; j++) {
            if (sheets[j].id == i) {
                return sheets[j];
            }
        }

        return null;
    }

    static void loadMapValues(GameCanvas canvas) {
        String s = canvas.readText("/option/mapValue.txt");
        int m = 0;
        m = s.indexOf("@count", m);
        int k = s.indexOf("=", m);
        int n;
        int l = s.indexOf("\r\n", k);
        do {
            mapNames = new String[n = Integer.parseInt(s.substring(k + 1, l))];
            mapTiles = new int[n][];
            for (int j = 0; j < n; j++) {
                m = s.indexOf("@mapName=", l);
                k = s.indexOf("=", m);
                String s1;
                s1 = s.substring(k + 1, s.indexOf("\r\n", k));
                mapNames[j] = s1;

                m = s.indexOf("@mapTileCount=", k);
                k = s.indexOf("=", m);
                int i1;
                i1 = Integer.parseInt(s.substring(k + 1,
                                                  s.indexOf("\r\n", k)));

                mapTiles[j] = new int[i1];
                m = s.indexOf("@detail=", k);
                k = s.indexOf("=", m);
                String s2;
                s2 = s.substring(k + 1,
                                 s.indexOf("\r\n", k));
                l = s.indexOf("\r\n", k);

                // 逗号分隔的 "序号:值" 列表
                int j1 = 0;
                int k1 = 0;
                // Only the part after each colon is kept, and values are stored in list order; the
                // number before the colon is not used. For example, "0:1,1:0,2:3" with count 3
                // gives 1, 0, 3. The list must have at least mapTileCount items, or substring
                // throws; extra items are ignored.
                for (int l1 = 0; l1 < i1; l1++) {
                    j1 = s2.indexOf(",", k1);
                    if (j1 == -1) {
                        j1 = s2.length();
                    }
                    String s3;
                    s3 = s2.substring(k1, j1);
                    k1 = j1 + 1;
                    int k2 = Integer.parseInt(s3.substring(s3.indexOf(":",
                                                          0) + 1,
                                                          s3.length()));
                    mapTiles[j][l1] = k2;
                }
            }
        }
        while (false);
    }
}
