/*
 * Runs the startup splash. load() opens the intro MIDI, loads the images and sets stage -1.
 * update() then advances a stage counter that paint and keyPressed also read: -1 loads the game
 * tables, 0 shows the logo, 1 waits for a key choosing sound on or off, 2 steps through the rows
 * of sequences, and 3 stops the music and starts the canvas transition. One shared instance lives
 * until release() clears it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class LogoScreen implements Screen {
    private GameCanvas canvas;
    /**
     * Set back to null by release(), so the next getInstance call builds a fresh screen.
     */
    private static LogoScreen instance = null;
    private int frameCounter = 0;
    private Image background;
    private Image[] logoFrames;
    private Image titleLeft;
    private Image titleRight;
    private Image button;
    private Image showImage;
    private Image badge8;
    private Image badge9;
    /**
     * Splash step: -1 bulk loading, 0 logo, 1 sound prompt, 2 animation, 3 handoff; from 4 on,
     * update does nothing and paint only clears to black.
     */
    private int stage;
    /**
     * Horizontal centers of the three animation columns, measured from the left edge of the
     * centered background.
     */
    private int[] columnX = new int[]{67, 120, 172};
    /**
     * Fill the offset slots of sequences; for kinds other than 5, paint adds them to a base y of
     * originY + 100.
     */
    private int[] frameDelays = new int[]{16, 14, 5, 1, -3, -2, 2};
    /**
     * For kind 5 cells, paint matches entries 0, 1 and 2 to draw titleLeft, logoFrames[5] or
     * titleRight, and draws nothing for entry 3.
     */
    private int[] rowOffsets = new int[]{18, 15, -2, 0};
    // Each row: (image kind, y offset) for the three columns, then the step delay.
    private int[][] sequences;
    private static int speed = 40;
    /**
     * Advanced by one on each stage-2 update, so the animation pace follows the update rate.
     */
    private int sequenceIndex;
    private Player midiPlayer;

    /**
     * Creates the screen on the first call; later calls return the same object and ignore the
     * canvas argument until release() runs.
     */
    public static LogoScreen getInstance(GameCanvas canvas) {
        if (instance == null) {
            instance = new LogoScreen(canvas);
        }

        return instance;
    }

    private LogoScreen(GameCanvas canvas) {
        // Per column, kind -1 hides it, 3 and 4 move it to the first or last column's x, and 5
        // picks title art. Row 0 draws logoFrames[2], [0] and [1] at x 67, 120 and 172, each 2
        // pixels below originY + 100.
        this.sequences = new int[][]{{2, this.frameDelays[6], 0, this.frameDelays[6], 1, this.frameDelays[6], 500}, {2, this.frameDelays[2], 0, this.frameDelays[2], 1, this.frameDelays[2], speed}, {2, this.frameDelays[1], 0, this.frameDelays[1], 1, this.frameDelays[1], speed}, {2, this.frameDelays[0], 0, this.frameDelays[0], 1, this.frameDelays[0], speed, 2}, {-1, this.rowOffsets[0], -1, this.rowOffsets[0], -1, this.rowOffsets[0], speed}, {-1, this.rowOffsets[0], 5, this.rowOffsets[0], -1, this.rowOffsets[0], speed}, {-1, this.rowOffsets[0], 5, this.rowOffsets[1], -1, this.rowOffsets[0], speed}, {-1, this.rowOffsets[0], 5, this.rowOffsets[2], -1, this.rowOffsets[0], speed}, {-1, this.rowOffsets[0], 5, this.rowOffsets[3], -1, this.rowOffsets[0], speed}, {-1, this.rowOffsets[0], 5, this.rowOffsets[0], -1, this.rowOffsets[0], speed}, {-1, this.rowOffsets[0], 5, this.rowOffsets[1], 5, this.rowOffsets[0], speed, 1}, {-1, this.rowOffsets[0], 5, this.rowOffsets[2], 5, this.rowOffsets[1], speed}, {5, this.rowOffsets[0], 5, this.rowOffsets[3], 5, this.rowOffsets[2], speed}, {5, this.rowOffsets[1], 5, this.rowOffsets[0], 5, this.rowOffsets[3], speed}, {5, this.rowOffsets[2], 5, this.rowOffsets[1], 5, this.rowOffsets[0], speed}, {5, this.rowOffsets[3], 5, this.rowOffsets[2], 5, this.rowOffsets[1], speed}, {5, this.rowOffsets[0], 5, this.rowOffsets[3], 5, this.rowOffsets[2], speed}, {5, this.rowOffsets[1], 5, this.rowOffsets[0], 5, this.rowOffsets[3], speed}, {5, this.rowOffsets[2], 2, this.frameDelays[0], 5, this.rowOffsets[0], speed}, {5, this.rowOffsets[3], 2, this.frameDelays[1], 5, this.rowOffsets[1], speed}, {5, this.rowOffsets[0], 2, this.frameDelays[2], 5, this.rowOffsets[2], speed}, {5, this.rowOffsets[1], 2, this.frameDelays[3], 5, this.rowOffsets[3], speed}, {5, this.rowOffsets[2], 2, this.frameDelays[4], 5, this.rowOffsets[0], speed}, {5, this.rowOffsets[3], 2, this.frameDelays[5], 5, this.rowOffsets[1], speed}, {3, this.frameDelays[0], 2, this.frameDelays[6], 5, this.rowOffsets[2], speed}, {3, this.frameDelays[1], 2, this.frameDelays[6], 5, this.rowOffsets[3], speed}, {3, this.frameDelays[2], 2, this.frameDelays[6], 5, this.rowOffsets[0], speed}, {3, this.frameDelays[3], 2, this.frameDelays[6], 5, this.rowOffsets[1], speed}, {3, this.frameDelays[4], 2, this.frameDelays[6], 5, this.rowOffsets[2], speed}, {3, this.frameDelays[5], 2, this.frameDelays[6], 5, this.rowOffsets[3], speed}, {4, this.frameDelays[0], 2, this.frameDelays[6], 3, this.frameDelays[6], speed}, {4, this.frameDelays[1], 2, this.frameDelays[6], 3, this.frameDelays[6], speed}, {4, this.frameDelays[2], 2, this.frameDelays[6], 3, this.frameDelays[6], speed}, {4, this.frameDelays[6], 2, this.frameDelays[6], 3, this.frameDelays[6], 1000}};
        this.sequenceIndex = 0;
        this.canvas = canvas;
    }

    /**
     * Needs load() to have run first, because the loop indexes the logoFrames array created there.
     */
    public final void release() {
        instance = null;
        this.canvas.currentScreen = null;
        this.background = null;
        this.titleLeft = null;
        this.titleRight = null;
        this.button = null;
        this.showImage = null;
        this.badge8 = null;
        this.badge9 = null;

        for (byte i = 0; i < 6; ++i) {
            this.logoFrames[i] = null;
        }

        this.logoFrames = null;
        // the player is only closed at stage 3 when the sound is on
        if (this.midiPlayer != null) {
            this.midiPlayer.close();
        }
        this.midiPlayer = null;
        System.gc();
    }

    /**
     * Must run before the first update: stage -1 makes update do the bulk loading next, and
     * gameState 92 is the only state paint draws.
     */
    public final void load() {
        InputStream stream = this.canvas.midlet.getClass().getResourceAsStream("/logo/sound.mid");

        try {
            // Media and I/O errors are swallowed, so the splash goes on without sound; midiPlayer
            // stays null on a fresh instance if creation fails.
            this.midiPlayer = Manager.createPlayer(stream, "audio/midi");
            if (this.midiPlayer != null) {
                this.midiPlayer.setLoopCount(1);
                this.midiPlayer.realize();
                this.midiPlayer.prefetch();
            }
            stream.close();
        } catch (MediaException e) {
        } catch (IOException e) {
        }

        this.stage = -1;
        this.background = GfxUtil.loadImageIfNull(this.background, "/logo/bg.png");
        this.logoFrames = new Image[6];

        // Loads logo0 to logo5; index 2 is the centered logo and index 5 is the image drawn for
        // kind-5 cells.
        for (int i = 0; i < 6; ++i) {
            this.logoFrames[i] = GfxUtil.loadImageIfNull(this.logoFrames[i], new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
        }

        this.titleLeft = GfxUtil.loadImageIfNull(this.titleLeft, "/logo/logo51.png");
        this.titleRight = GfxUtil.loadImageIfNull(this.titleRight, "/logo/logo52.png");
        this.button = GfxUtil.loadImageIfNull(this.button, "/logo/button.png");
        this.showImage = GfxUtil.loadImageIfNull(this.showImage, "/logo/show.png");
        this.badge9 = GfxUtil.loadImageIfNull(this.badge9, "/logo/G_9.png");
        this.badge8 = GfxUtil.loadImageIfNull(this.badge8, "/logo/G_8.png");
        GameScreen.prepareResources();
        GameScreen.advanceProgress(1, false);
        GameScreen.prepareTables();
        GameScreen.advanceProgress(1, false);
        GameScreen.gameState = 92;
    }

    public final void update() {
        switch (this.stage) {
            default:
                break;
            // All tables load within this one update call, with a progress step after each; the
            // last progress call is the only one passing true.
            case -1:
                GameScreen.loadResources();
                GameScreen.advanceProgress(1, false);
                GameScreen.loadTables();
                GameScreen.advanceProgress(1, false);
                MagicLoader.loadMagics(this.canvas);
                GameScreen.advanceProgress(1, false);
                ItemConfig.loadItemTypes(this.canvas);
                GameScreen.advanceProgress(1, false);
                WorldMap.loadPoints(this.canvas);
                GameScreen.advanceProgress(1, false);
                Monster.loadMonsterTable(this.canvas);
                GameScreen.advanceProgress(1, false);
                GameScreen.advanceProgress(1, false);
                GameScreen.advanceProgress(1, false);
                // Expects an @count=N line ending in CRLF, then entries each holding @monsterimg,
                // then @id=ID|@src=NAME ending in CRLF. Each search starts where the previous one
                // stopped, so entries are read in file order.
                String text = this.canvas.readText("/option/monsterimg.txt");
                int pos = text.indexOf("@count", 0);
                pos = text.indexOf("=", pos);
                // The count fixes the array size, so any extra entries are ignored; a missing CRLF
                // makes indexOf return -1 and substring throw.
                EntryTable.entries = new CatalogItem[Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)))];

                for (int i = 0; i < EntryTable.entries.length; ++i) {
                    pos = text.indexOf("@monsterimg", pos);
                    pos = text.indexOf("@id=", pos);
                    // Lands on the '=' of @id=, so the id is the text up to '|'; "@id=12|@src=m12"
                    // gives id 12 and label m12.
                    pos = text.indexOf("=", pos);
                    int id = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
                    pos = text.indexOf("|@src=", pos);
                    pos = text.indexOf("=", pos);
                    String src = text.substring(pos + 1, text.indexOf("\r\n", pos));
                    CatalogItem item = new CatalogItem();
                    item.id = id;
                    item.label = src;
                    EntryTable.entries[i] = item;
                }

                GameScreen.advanceProgress(1, false);
                Task.loadTasks(this.canvas);
                GameScreen.advanceProgress(1, false);
                ShopTable.load(this.canvas);
                GameScreen.advanceProgress(1, false);
                GameScreen.loadSettings(this.canvas);
                GameScreen.advanceProgress(1, false);
                TileMap.loadMapValues(this.canvas);
                GameScreen.advanceProgress(1, true);
                GameScreen.gameState = 92;
                this.stage = 0;
                break;
            case 0:
                ++this.frameCounter;
                // The counter reaches 21 before the stage advances, so the logo stays up for 21
                // updates.
                if (this.frameCounter > 20) {
                    this.frameCounter = 0;
                    ++this.stage;
                }
                break;
            case 1:
                break;
            case 2:
                ++this.sequenceIndex;
                // After the last of the 34 rows, the thread sleeps 2.5 s and the stage moves to 3.
                if (this.sequenceIndex >= this.sequences.length) {
                    try {
                        this.canvas.getClass();
                        Thread.sleep(2500L);
                    } catch (InterruptedException e) {
                    }

                    ++this.stage;
                }
                break;
            case 3:
                if (GameScreen.musicOn) {
                    try {
                        if (this.midiPlayer != null) {
                            this.midiPlayer.stop();
                        }

                        this.midiPlayer.close();
                    } catch (Exception e) {
                    }
                }

                // Starts the canvas transition and moves the stage past 3.
                this.canvas.transitionState = 1;
                this.canvas.transitionStep = 0;
                ++this.stage;
        }

    }

    private void drawLogo(Graphics g) {
        // a - b >> 1 parses as (a - b) >> 1. At height 320, an 80-pixel showImage gets top 80, and
        // the logo goes 10 pixels below it.
        int top = (this.canvas.getHeight() - this.showImage.getHeight()) / 3;
        g.drawImage(this.showImage, this.canvas.getWidth() - this.showImage.getWidth() >> 1, top, 0);
        int left = this.canvas.getWidth() - this.logoFrames[2].getWidth() >> 1;
        g.drawImage(this.logoFrames[2], left, top + 10 + this.showImage.getHeight(), 0);
        this.logoFrames[2].getWidth();
    }

    public final void paint(Graphics g) {
        // Only gameState 92 draws, and every stage first clears to black, so stages -1, 3 and
        // later show a blank screen.
        switch (GameScreen.gameState) {
            case 15:
                break;
            case 92:
                if (GameScreen.gameState == 92) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                    switch (this.stage) {
                        default:
                            return;
                        case 0:
                            this.drawLogo(g);
                            return;
                        case 1:
                            this.drawLogo(g);
                            // Badge is centered 20 pixels above the bottom; the button art fills
                            // 40x17 tiles in both bottom corners, with last argument 0 on the left
                            // and 1 on the right.
                            g.drawImage(this.badge9, this.canvas.getWidth() - this.badge9.getWidth() >> 1, this.canvas.getHeight() - this.badge9.getHeight() - 20, 0);
                            GfxUtil.drawTiledFrame(this.canvas, g, this.button, 0, this.canvas.getHeight() - 17, 40, 17, 0);
                            GfxUtil.drawTiledFrame(this.canvas, g, this.button, this.canvas.getWidth() - 40, this.canvas.getHeight() - 17, 40, 17, 1);
                            return;
                        case 2:
                            int originX = this.canvas.getWidth() - this.background.getWidth() >> 1;
                            int originY = this.canvas.getHeight() - this.background.getHeight() >> 1;
                            g.drawImage(this.background, originX, originY, 0);

                            for (int column = 0; column < 3; ++column) {
                                if (this.sequences[this.sequenceIndex][column << 1] != -1) {
                                    int x = this.columnX[column];
                                    // For example, kind 4 in column 0 draws at x 172 instead of
                                    // 67.
                                    if (this.sequences[this.sequenceIndex][column << 1] == 3) {
                                        x = this.columnX[0];
                                    } else if (this.sequences[this.sequenceIndex][column << 1] == 4) {
                                        x = this.columnX[2];
                                    }

                                    if (this.sequences[this.sequenceIndex][column << 1] == 5) {
                                        // Moves titles one pixel left in columns 1 and 2; anchor
                                        // 17 is HCENTER | TOP and anchor 3 is HCENTER | VCENTER.
                                        int[] titleShift = new int[]{0, -1, -1};
                                        // Row 12: column 0 (offset 18) draws titleLeft at x 67, y
                                        // originY + 73; column 1 (offset 0) draws nothing; column
                                        // 2 (offset -2) draws titleRight at x 171, y originY + 72.
                                        if (this.sequences[this.sequenceIndex][1 + (column << 1)] == this.rowOffsets[0]) {
                                            g.drawImage(this.titleLeft, x + titleShift[column] + originX, originY + 73, 17);
                                        } else if (this.sequences[this.sequenceIndex][1 + (column << 1)] == this.rowOffsets[1]) {
                                            g.drawImage(this.logoFrames[this.sequences[this.sequenceIndex][column << 1]], x + originX, originY + 100, 3);
                                        } else if (this.sequences[this.sequenceIndex][1 + (column << 1)] == this.rowOffsets[2]) {
                                            g.drawImage(this.titleRight, x + titleShift[column] + originX, originY + 72, 17);
                                        }
                                    } else {
                                        // The kind indexes logoFrames directly, so it must stay
                                        // below 6; offset 16 puts the image center at originY +
                                        // 116.
                                        g.drawImage(this.logoFrames[this.sequences[this.sequenceIndex][column << 1]], x + originX, originY + 100 + this.sequences[this.sequenceIndex][1 + (column << 1)], 3);
                                    }
                                }
                            }
                    }
                }
        }

    }

    /**
     * Only stage 1 reacts. Key -7 sets sound off with volume 0; key -6 sets it on with volume 2
     * and starts the prefetched player. Both move to stage 2; any other key is ignored.
     */
    public final void keyPressed(int keyCode) {
        switch (this.stage) {
            case 1:
                switch (keyCode) {
                    case -7:
                        GameScreen.musicOn = false;
                        MidiPlayer.volume = 0;
                        ++this.stage;
                        break;
                    case -6:
                        GameScreen.musicOn = true;
                        MidiPlayer.volume = 2;
                        ++this.stage;

                        try {
                            if (this.midiPlayer != null) {
                                this.midiPlayer.start();
                            }
                        } catch (Exception e) {
                        }
                }
        }

    }

    public final void keyReleased(int keyCode) {
    }
}
