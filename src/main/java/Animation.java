/*
 * Loads a binary animation resource into lookup tables and draws it. Loading reads three tables in
 * turn. Parts are rectangles cut from one of two sprite sheets. Frames are lists of parts placed
 * at offsets with a transform code. Rows hold cells that each point at a frame. computeCellSizes
 * then caches each cell's bounding size. draw turns a row and cell into a frame, draws each of its
 * parts, loads a sheet image on first use and can mirror the cell horizontally. The methods are
 * static and take the Animation as an argument. release clears the tables, after which the methods
 * that read cells must not be called.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

    /**
     * Fields start empty and version starts at 1, so a file without the expected header is read as
     * a single-sheet animation. load reports failure only by printing, and tables it had not
     * reached stay null.
     */
    public Animation(String s) {
        sheetImage = null;
        altSheetImage = null;
        version = 1;
        altPath = null;
        partTable = null;
        frameTable = null;
        frameParts = null;
        cellTable = null;
        cells = null;
        cellSizes = null;
        boolean flag = load(this, s);
    }

    /**
     * Drops the image and table references so they can be collected; sheetPath and version are
     * kept. A null argument is ignored.
     */
    static void release(Animation animation) {
        if (animation == null) return;
        animation.sheetImage = null;
        animation.altSheetImage = null;
        animation.altPath = null;
        animation.partTable = null;
        animation.frameTable = null;
        animation.frameParts = null;
        animation.cellTable = null;
        animation.cells = null;
        animation.cellSizes = null;
    }


    /**
     * Number of rows in cells, or 0 for a null animation.
     */
    static int rowCount(Animation animation) {
        if (animation == null) {
            return 0;
        }
        return animation.cells.length;
    }

    /**
     * Number of cells in row i; unlike draw, i is not range-checked here.
     */
    static int partCount(Animation animation, int i) {
        if (animation == null) {
            return 0;
        }
        return animation.cells[i].length;
    }

    /**
     * Draws cell m of row i at (x, y). A row index at or past the end falls back to row 0, and the
     * cell index likewise falls back to 0; negative indexes are not clamped. When flag is set, the
     * cell is mirrored horizontally around x.
     */
    public static void draw(Animation animation, Graphics g,  int x,
                            int y, int i, int m, boolean flag) {
        if (animation == null) return;

        if (i >= animation.cells.length) {
            i = 0;
        }
        if (m > animation.cells[i].length - 1) {
            m = 0;
        }
        // The cell's first byte selects the frame whose parts are drawn.
        byte byte0 = animation.cells[i][m][0];
        int n = 0;
        int i1 = 0;
        for (int j1 = 0; j1 < animation.frameParts[byte0].length; j1++) {
            int l1 = 0;
            int i2 = 0;
            // The part record holds the part-table index, x offset, y offset and transform code.
            // The part-table row holds source x, source y, width, height and the sheet selector.
            byte abyte0[] = animation.frameParts[byte0][j1];
            short aword0[] = animation.partTable[abyte0[0]];
            int k = 0;
            // Maps the stored code to the transform value handed to GfxUtil.drawImageRegion. Odd
            // codes also shift the position by height minus width, on x for codes 1 and 5 and on y
            // for codes 3 and 7. For example, a part 10 wide and 20 high with code 1 gets k 5 and
            // moves 10 pixels right.
            switch (abyte0[3]) {
            case 0:
                k = 0;
                break;
            case 1:
                k = 5;
                l1 = aword0[3] - aword0[2];
                break;
            case 2:
                k = 3;
                break;
            case 3:
                k = 6;
                i2 = aword0[3] - aword0[2];
                break;
            case 4:
                k = 2;
                break;
            case 5:
                k = 7;
                l1 = aword0[3] - aword0[2];
                break;
            case 6:
                k = 1;
                break;
            case 7:
                k = 4;
                i2 = aword0[3] - aword0[2];
                break;
            }
            Image image;
            // Selector 0 uses the main sheet and any other value the alternate sheet. Each image
            // is loaded once, by the first draw that needs it.
            if (aword0[4] == 0) {
                if (animation.sheetImage == null) {
                    animation.sheetImage =
                            GfxUtil.loadImageIfNull(animation.sheetImage,
                                                   animation.sheetPath);
                }
                image = animation.sheetImage;
            } else {

                if (animation.altSheetImage == null) {
                    animation.altSheetImage =
                            GfxUtil.loadImageIfNull(animation.altSheetImage,
                                                   animation.altPath);
                }
                image = animation.altSheetImage;
            }
            // Mirroring swaps transform values in pairs (0 with 2, 1 with 3, 4 with 6, 5 with 7)
            // and negates each part's x offset. It also passes 24 (Graphics.TOP | Graphics.RIGHT)
            // instead of 20 (TOP | LEFT). For example, offset 5 at x 100 lands at 95 instead of
            // 105.
            if (flag) {
                switch (k) {
                case 0:
                    k = 2;
                    break;
                case 1:
                    k = 3;
                    break;
                case 2:
                    k = 0;
                    break;
                case 3:
                    k = 1;
                    break;
                case 4:
                    k = 6;
                    break;
                case 5:
                    k = 7;
                    break;
                case 6:
                    k = 4;
                    break;
                case 7:
                    k = 5;
                    break;
                }
                GfxUtil.drawImageRegion(g, image, aword0[0],
                                        aword0[1], aword0[2],
                                        aword0[3], k, -abyte0[1] + x + l1,
                                        abyte0[2] + y + i2, 24);
            } else {
                GfxUtil.drawImageRegion(g, image, aword0[0],
                                        aword0[1], aword0[2],
                                        aword0[3], k, abyte0[1] + x + l1,
                                        abyte0[2] + y + i2, 20);
            }
        }

        // When the global showBounds switch is on, outlines the frame's stored rectangle in red,
        // then restores the previous color.
        if (GameCanvas.showBounds) {
            Rect2 abb = cellRect(animation, i, m);
            int j2 = g.getColor();
            g.setColor(255, 0, 0);
            g.drawRect(x + abb.x, y + abb.y, abb.width, abb.height);


            g.setColor(j2);
        }
    }


    /**
     * Main sheet image, loaded lazily from sheetPath by draw.
     */
    private Image sheetImage;
    private Image altSheetImage;
    /**
     * Stays 1 unless the header matches, in which case it comes from the byte after the header; a
     * value above 1 makes load read a second sheet path.
     */
    private int version;
    /**
     * Directory of the animation resource joined with the sheet name stored in the file.
     */
    private String sheetPath;
    private String altPath;
    /**
     * One row per part: source x, source y, width, height, then 1 for the alternate sheet or 0 for
     * the main one.
     */
    private short[][] partTable;
    /**
     * Eight bytes per frame; cellRect reads the first four as left, top, right and bottom.
     */
    private byte[][] frameTable;
    /**
     * Per frame, a list of placed parts, each holding part-table index, x offset, y offset and
     * transform code.
     */
    private byte[][][] frameParts;
    private byte[][] cellTable;
    /**
     * Per row, a list of two-byte cells whose first byte is a frame index.
     */
    public byte[][][] cells;
    /**
     * Per row and cell, the width and height cached by computeCellSizes.
     */
    public int[][][] cellSizes;

    /**
     * Reads the stream in a fixed order: header, sheet names, parts, frames, then rows. Each count
     * is one unsigned byte, so no table holds more than 255 entries. Returns true on success. On
     * any exception, such as a missing resource or truncated data, it prints the path and stack
     * trace and returns false.
     */
    private static boolean load(Animation animation, String s) {
        try {
            // The resource is resolved through String's class, so s is read as an absolute
            // resource path.
            InputStream inputstream =
                    "a".getClass().
                            getResourceAsStream(s);
            DataInputStream datainputstream =
                    new DataInputStream(inputstream);


            String s1;
            // Sheet names in the file are relative to the animation's own directory.
            s1 = GfxUtil.parentDirectory(s);

            boolean flag = true;
            byte abyte0[] = new byte[8];

            byte abyte1[] = new byte[5];
            abyte1[0] = 74;
            abyte1[1] = 67;
            abyte1[2] = 65;
            abyte1[3] = 78;
            abyte1[4] = 73;
            byte abyte2[] = new byte[3];
            abyte2[0] = 48;
            abyte2[1] = 50;
            abyte2[2] = 48;

            // 检查文件头与版本号, 匹配时才读取版本字节
            datainputstream.read(abyte0);
            // The eight header bytes are always consumed. After a mismatch the stream is therefore
            // already at the sheet name, and version stays at 1.
            for(int j=0;j<abyte1.length;j++) {
                if (abyte1[j] != abyte0[j]) {
                    flag = false;
                }
            }
            for (int l = 0; l < abyte2.length; l++) {
                if (abyte2[l] != abyte0[l + 5]) {
                    flag = false;
                }
            }

            if (flag) {
                animation.version = datainputstream.readByte();
            }
            String s2 = datainputstream.readUTF();
            animation.sheetPath = (new StringBuffer()).append(s1).append(s2).toString();
            if (animation.version > 1) {
                s2 = datainputstream.readUTF();
                animation.altPath = (new StringBuffer()).append(s1).append(s2).toString();
            }

            animation.partTable = new short[datainputstream.read()][5];
            for (int i = 0; i < animation.partTable.length; i++) {
                // Only a first byte whose top two bits are 01 selects the alternate sheet. Because
                // the byte is signed, a set top bit gives a negative shift result and so the main
                // sheet.
                byte byte1 = datainputstream.readByte();

                byte byte2 = byte1;
                if ((byte1 >> 6) == 1) {
                    animation.partTable[i][4] = 1;
                }

                else {
                    animation.partTable[i][4] = 0;
                }
                // Source x is a 12-bit value: the low four bits of the first byte sit above the
                // next unsigned byte. For example, bytes 0x41 and 0x20 give the alternate sheet
                // and x 0x120 = 288.
                animation.partTable[i][0] = (short) ((byte2 & 15) << 8 | 255 & datainputstream.readByte());

                animation.partTable[i][1] = datainputstream.readShort();
                animation.partTable[i][2] = datainputstream.readShort();
                animation.partTable[i][3] = datainputstream.readShort();
            }

            // The frame count is an unsigned byte, and each frame then carries its own part count.
            animation.frameTable = new byte[datainputstream.read()][8];
            animation.frameParts = new byte[animation.frameTable.length][][];
            for (int i1 = 0; i1 < animation.frameTable.length; i1++) {
                animation.frameTable[i1][0] = datainputstream.readByte();
                animation.frameTable[i1][1] = datainputstream.readByte();
                animation.frameTable[i1][2] = datainputstream.readByte();
                animation.frameTable[i1][3] = datainputstream.readByte();
                animation.frameTable[i1][4] = datainputstream.readByte();
                animation.frameTable[i1][5] = datainputstream.readByte();
                animation.frameTable[i1][6] = datainputstream.readByte();
                animation.frameTable[i1][7] = datainputstream.readByte();

                animation.frameParts[i1] = new byte[datainputstream.read()][4];

                for (int j1 = 0; j1 < animation.frameParts[i1].length; j1++) {
                    animation.frameParts[i1][j1][0] = datainputstream.readByte();

                    animation.frameParts[i1][j1][1] = datainputstream.readByte();

                    animation.frameParts[i1][j1][2] = datainputstream.readByte();

                    animation.frameParts[i1][j1][3] = datainputstream.readByte();
                }

            }

            // Rows follow the same pattern: four header bytes, then a count of two-byte cells.
            animation.cellTable = new byte[datainputstream.read()][4];
            animation.cells = new byte[animation.cellTable.length][][];
            for (int k1 = 0; k1 < animation.cellTable.length; k1++) {
                animation.cellTable[k1][0] = datainputstream.readByte();

                animation.cellTable[k1][1] = datainputstream.readByte();

                animation.cellTable[k1][2] = datainputstream.readByte();

                animation.cellTable[k1][3] = datainputstream.readByte();



                animation.cells[k1] = new byte[datainputstream.read()][2];

                for (int l1 = 0; l1 < animation.cells[k1].length;
                     l1++) {
                    animation.cells[k1][l1][0] = datainputstream.readByte();

                    animation.cells[k1][l1][1] = datainputstream.readByte();
                }

            }

            // Must come after all tables are read, since sizes are derived from cells, frameParts
            // and partTable.
            computeCellSizes(animation);

            datainputstream.close();
            inputstream.close();
            System.gc();
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("ani load error ").append(s).toString());

            exception.printStackTrace();

            return false;
        }
        return true;
    }

    /**
     * For each cell, measures the bounding box of its frame's parts, using their offsets and
     * unrotated widths and heights, and stores the width and height. For example, parts at (0, 0)
     * sized 10 by 20 and at (-4, 5) sized 8 by 8 span -4 to 10 across and 0 to 20 down, giving 14
     * by 20.
     */
    private static void computeCellSizes(Animation animation) {
        animation.cellSizes = new int[animation.cells.length][][];
        for (int i = 0; i < animation.cells.length; i++) {
            animation.cellSizes[i] = new int[animation.cells[i].length][2];

            for (int j = 0; j < animation.cells[i].length; j++) {
                // These start values lie outside the byte offset range -128 to 127, so any part
                // with a non-negative size replaces them. A frame with no parts keeps them and
                // stores -1998 for both.
                int k = 999;
                int l = 999;
                int i1 = -999;
                int j1 = -999;
                byte byte0 = animation.cells[i][j][0];
                for (int k1 = 0; k1 < animation.frameParts[byte0].length;
                     k1++) {
                    byte abyte0[] = animation.frameParts[byte0][k1];

                    short aword0[] = animation.partTable[abyte0[0]];

                    if (abyte0[1] < k) {
                        k = abyte0[1];
                    }
                    if (abyte0[2] < l) {
                        l = abyte0[2];
                    }
                    if (abyte0[1] + aword0[2] > i1) {
                        i1 = abyte0[1] + aword0[2];
                    }
                    if (abyte0[2] + aword0[3] > j1) {
                        j1 = abyte0[2] + aword0[3];
                    }
                }

                animation.cellSizes[i][j][0] = i1 - k;
                animation.cellSizes[i][j][1] = j1 - l;
            }

        }

    }

    /**
     * Returns a cell's cached size, with indexes clamped as in draw. The stored array itself is
     * returned, so writing to it changes the cache. Returns null for a null animation or if the
     * lookup throws.
     */
    static int[] cellSize(Animation animation, int i, int j) {
        if (animation == null) {
            return null;
        }
        if (i >= animation.cells.length) {
            i = 0;
        }
        if (j >= animation.cells[i].length) {
            j = 0;
        }
        int ai[] = null;
        try {
            ai = animation.cellSizes[i][j];
        } catch (Exception exception) {
        }
        return ai;
    }

    /**
     * Builds the frame's stored rectangle: left and top as stored, width as right minus left,
     * height as bottom minus top. For example, bytes -10, -30, 10, 0 give (-10, -30, 20, 30).
     * Unlike the other accessors, it has no check for a null animation.
     */
    public static Rect2 cellRect(Animation animation, int i, int j) {
        if (i >= animation.cells.length) {
            i = 0;
        }
        if (j >= animation.cells[i].length) {
            j = 0;
        }
        byte byte0 = animation.cells[i][j][0];
        byte byte1 = animation.frameTable[byte0][0];
        byte byte2 = animation.frameTable[byte0][1];

        int k = animation.frameTable[byte0][2] - animation.frameTable[byte0][0];

        int l = animation.frameTable[byte0][3] - animation.frameTable[byte0][1];

        Rect2 abb = new Rect2(byte1, byte2, k, l);
        abb.x = byte1;
        abb.y = byte2;
        abb.width = k;
        abb.height = l;
        return abb;
    }
}
