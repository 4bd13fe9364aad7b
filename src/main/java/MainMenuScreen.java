/*
 * Runs the title sequence and main menu of a MIDlet game through one shared screen object, and
 * switches on GameScreen.gameState in update, paint and keyPressed. In state 21 a phase counter
 * moves from a per-pixel alpha fade of the splash image, to a bar and title reveal, to a blinking
 * prompt that waits for a key, and then to a seven-row menu drawn over rising fire particles. Menu
 * choices switch to other states: an intro crawl (77), a help list with pages (78), an about box
 * (79), sound options (80), an ending scroll (81/82) and link pages (93, 115, 116) that pass a URL
 * read from /exiturl.txt to platformRequest. The help, about and crawl views share the static
 * scrollLines and scrollOffset, so each of their entry points nulls scrollLines and the next paint
 * wraps the text again. loadEntries must run before any link page opens, because those pages index
 * its static arrays.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainMenuScreen
    implements Screen
{

    /**
     * Private, so callers get the single shared object from getInstance; fields holding images
     * start null and are filled by initScreen or the menu handlers.
     */
    private MainMenuScreen(GameCanvas gamecanvas)
    {
        scrollText = null;
        platformUrl = "";
        textLines = null;
        phase = 0;
        selectedIndex = 0;
        animTimer = 0;
        itemCount = 7;
        screenImage = null;
        fireImage = null;
        scrollbarImage = null;
        buttonImage = null;
        exitBanner = null;
        buttonImage2 = null;
        backImage = null;
        // initScreen empties this vector and fills it with 25 Spawner particles each time the
        // screen starts.
        particles = new Vector();
        canvas = gamecanvas;
        if(GameCanvas.fastMode)
            itemCount = 7;
    }

    // Reads the "@count=", then per entry "@img=", "@url=" and "@intro=" lines of /exiturl.txt
    static void loadEntries(GameCanvas gamecanvas)
    {
        // Reads the count from the text between the "=" after "@count" and the next CRLF;
        // Integer.parseInt throws NumberFormatException if that text is not a plain integer.
        String s = gamecanvas.readText("/exiturl.txt");
        int i = s.indexOf("@count", 0);
        int j = s.indexOf("=", i);
        int k = s.indexOf("\r\n", j);
        String s1 = s.substring(j + 1, k);
        int l = Integer.parseInt(s1);
        // The three arrays are parallel: index n holds the image, URL and intro text of entry n.
        // The menu reads entries 0, 1 and 2, so the file needs at least three entries.
        entryImages = new String[l];
        entryUrls = new String[l];
        entryIntros = new String[l];
        for(int entry = 0; entry < l; entry++)
        {
            // Each search starts at k, which ends up just past the previous entry's intro line, so
            // the entries are read in file order.
            int i1 = s.indexOf("@img=", k);
            // Moves from the start of the key to its "=", so that the substring below begins just
            // after it.
            i1 = s.indexOf("=", i1);
            // Each value ends at the next CRLF, so every line in the file must end with a carriage
            // return and a line feed.
            String s2 = s.substring(i1 + 1, s.indexOf("\r\n", i1));
            int i2 = s.indexOf("@url=", i1);
            i2 = s.indexOf("=", i2);
            String s3 = s.substring(i2 + 1, s.indexOf("\r\n", i2));
            int k2 = s.indexOf("@intro=", i2);
            k2 = s.indexOf("=", k2);
            // k is moved to the end of the intro line here, which makes it the starting point for
            // the next entry's "@img=" search.
            k = s.indexOf("\r\n", k2);
            String s4 = s.substring(k2 + 1, k);
            entryImages[entry] = s2;
            entryUrls[entry] = s3;
            entryIntros[entry] = s4;
        }

    }

    /**
     * Builds the object lazily. release() nulls instance, so the next call builds a new object
     * with fresh instance fields, while static fields such as firstLoad keep their values.
     */
    public static MainMenuScreen getInstance(GameCanvas gamecanvas)
    {
        if(instance == null)
            instance = new MainMenuScreen(gamecanvas);
        return instance;
    }

    /**
     * Does nothing here; images load in initScreen, which update calls while the state is 0.
     */
    public final void load()
    {
    }

    static void handleAboutKey(int i)
    {
        // 50 and 56 are the MIDP codes for the '2' and '8' number keys; the code pairs them with
        // -1 and -2 as up and down.
        switch(i)
        {
        case -7:
            // Closing clears the message and the wrapped lines, then returns to the state that was
            // saved in previousState when the box opened.
            GameScreen.currentMessage = null;
            scrollLines = null;
            GameScreen.gameState = previousState;
            break;

        case -2:
        case 56:
            // Down moves while scrollOffset <= scrollLines.length - visibleLines, so the offset
            // can go one past that value. For example, with 30 lines and visibleLines 19, it stops
            // at 12.
            if(scrollLines != null && scrollOffset <= scrollLines.length - visibleLines)
                scrollOffset++;
            break;

        case -1:
        case 50:
            // Up stops at offset 0.
            if(scrollLines != null && scrollOffset > 0)
                scrollOffset--;
            break;
        }
    }

    static void handleHelpKey(int i)
    {
        // helpIndex -1 means the list of menuLabels is showing; any other value means the page at
        // that index is open, and the arrow keys scroll it instead of moving the selection.
        switch(i)
        {
        case -6:
        case -5:
        case 53:
            // Opening a page copies the selection into helpIndex and puts its text in
            // currentMessage; nulling scrollLines makes paintHelp wrap that text on its next call.
            if(helpIndex == -1)
            {
                helpIndex = helpSelected;
                scrollLines = null;
                GameScreen.currentMessage = helpTexts[helpSelected];
            }
            break;

        case -7:
            // From an open page, -7 goes back to the list. From the list, it leaves help and
            // returns to previousState.
            if(helpIndex != -1)
            {
                helpIndex = -1;
                break;
            }
            GameScreen.currentMessage = null;
            scrollLines = null;
            GameScreen.gameState = previousState;
            break;

        case -1:
        case 50:
            if(helpIndex == -1)
            {
                // The selection wraps around. With three labels, moving up from 0 selects 2.
                helpSelected--;
                if(helpSelected < 0)
                {
                    helpSelected = menuLabels.length - 1;
                    return;
                }
            } else
            if(scrollLines != null && scrollOffset > 0)
                scrollOffset--;
            break;

        case -2:
        case 56:
            if(helpIndex == -1)
            {
                // Moving down from the last label wraps to 0.
                helpSelected++;
                if(helpSelected > menuLabels.length - 1)
                {
                    helpSelected = 0;
                    return;
                }
            } else
            if(scrollLines != null && scrollOffset <= scrollLines.length - visibleLines)
                scrollOffset++;
            break;
        }
    }

    /**
     * Drops the link-page images and asks for garbage collection; loadImageIfNull reloads them the
     * next time a link page opens.
     */
    private void releaseImages()
    {
        buttonImage = null;
        exitBanner = null;
        buttonImage2 = null;
        System.gc();
    }

    public final void keyPressed(int i)
    {
        // Key handling depends on the shared game state, and each case returns, so one key press
        // acts in one state only.
        switch(GameScreen.gameState)
        {
        case 0:
            return;

        // Any key in the message states 7 and 8 returns to the title state 21. After that, if the
        // menu cursor is on item 5, -6 or 53 also calls canvas.stopScreen().
        case 7:
        case 8:
            GameScreen.gameState = 21;
            if(selectedIndex == 5)
                switch(i)
                {
                case -6:
                case 53:
                    canvas.stopScreen();
                    break;
                }
            return;

        case 21:
            // In title phase 2, handleTitleKey consumes the key. Otherwise the key goes to
            // handleMenuKey, which acts only in phase 3.
            if(handleTitleKey(i))
                return;
            handleMenuKey(i);
            return;

        case 77:
            switch(i)
            {
            case -7:
                // A scrollY of -9999 is below the -900 threshold in paint, so the crawl stops
                // drawing; scrollText and backImage are dropped as well.
                scrollY = -9999;
                scrollLines = null;
                scrollText = null;
                backImage = null;
                GameScreen.gameState = previousState;
                return;

            case -6:
            case -5:
            case 53:
                scrollY = -9999;
                scrollLines = null;
                scrollText = null;
                backImage = null;
                // Confirm keys leave the crawl by setting canvas.nextState to 0, and keep the
                // state of this screen as it is.
                canvas.nextState = 0;
                return;
            }
            return;

        case 78:
            handleHelpKey(i);
            return;

        case 79:
            handleAboutKey(i);
            return;

        case 80:
            handleSoundKey(i);
            return;

        case 81:
        case 82:
            switch(i)
            {
            case -7:
            case -6:
            case -5:
            case 53:
                // These keys set scrollY so far below the end threshold that the next paint after
                // the wipe finishes the scroll and hands over to canvas state 1.
                scrollY = -9999;
                break;
            }
            return;

        case 93:
            switch(i)
            {
            // In state 93, -7 moves to state 115 and reuses the same images with entry 0's URL and
            // intro. -6 frees the images and returns to the menu.
            case -7:
                exitBanner = GfxUtil.loadImageIfNull(exitBanner, "/logo/exit.png");
                buttonImage = GfxUtil.loadImageIfNull(buttonImage, "/logo/button.png");
                buttonImage2 = GfxUtil.loadImageIfNull(buttonImage2, "/logo/button.png");
                canvas.getHeight();
                platformUrl = entryUrls[0];
                textLines = GfxUtil.wrapTextAlt(entryIntros[0], canvas.getWidth() - 20);
                GameScreen.gameState = 115;
                return;

            case -6:
                releaseImages();
                GameScreen.gameState = 21;
                return;
            }
            return;

        case 108:
            return;

        case 115:
            switch(i)
            {
            // In state 115, -7 only stops the screen, while -6 stops it and then asks the platform
            // to open platformUrl. Exceptions from both calls are caught and ignored.
            case -7:
                try
                {
                    canvas.stopScreen();
                }
                catch(Exception _ex) { }
                return;

            case -6:
                try
                {
                    canvas.stopScreen();
                }
                catch(Exception _ex) { }
                try
                {
                    ((MIDlet)canvas.midlet).platformRequest(platformUrl);
                    return;
                }
                catch(ConnectionNotFoundException connectionnotfoundexception)
                {
                    return;
                }
            }
            return;

        case 116:
            switch(i)
            {
            // State 116 swaps the key roles of state 115: -7 opens the URL and -6 returns to the
            // menu. paint draws different button frames to match.
            case -7:
                try
                {
                    canvas.stopScreen();
                }
                catch(Exception _ex) { }
                try
                {
                    ((MIDlet)canvas.midlet).platformRequest(platformUrl);
                    return;
                }
                catch(ConnectionNotFoundException connectionnotfoundexception1)
                {
                    return;
                }

            case -6:
                releaseImages();
                GameScreen.gameState = 21;
                return;
            }
            return;
        }
    }

    private static boolean hasSaveData()
    {
        try
        {
            // Opens, or creates if it is missing, the record store named from profileId followed
            // by "Game". Any record in it counts as save data.
            RecordStore recordstore = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.profileId)).append("Game").toString(), true);
            int i = recordstore.getNumRecords();
            if(i > 0)
            {
                recordstore.closeRecordStore();
                return true;
            }
            // The store is closed on both paths. Any exception, including one from opening the
            // store, gives false.
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        return false;
    }

    public final void keyReleased(int i)
    {
    }

    static void loadHelp(GameCanvas gamecanvas)
    {
        try
        {
            // The state saved here is where -7 returns to when the help list closes.
            previousState = GameScreen.gameState;
            String s = gamecanvas.readText("help");
            helpTexts = new String[menuLabels.length];
            // Each help page starts with a "<n>" marker
            for(int i = 1; i <= menuLabels.length; i++)
            {
                // Page i runs from the "<i>" marker up to the "<i+1>" marker. A missing start
                // marker means the text start, and a missing end marker means the text end.
                int j = s.indexOf(new StringBuffer("<").append(i).append(">").toString());
                int k = s.indexOf(new StringBuffer("<").append(i + 1).append(">").toString());
                if(j == -1)
                    j = 0;
                if(k == -1)
                    k = s.length();
                // If the text contains any CRLF, two characters are trimmed from the end of every
                // page. For example, "<1>ab\r\n<2>..." gives k 7, trimmed to 5, and substring(3,
                // 5) is "ab". The +3 skips a one-digit marker such as "<1>".
                if(s.indexOf("\r\n") != -1)
                    k -= 2;
                helpTexts[i - 1] = s.substring(j + 3, k);
            }

            helpIndex = -1;
            helpSelected = 0;
            // menuBackground is static and shared with the title menu, so it may already be
            // loaded.
            if(menuBackground == null)
                menuBackground = GfxUtil.loadImageIfNull(menuBackground, "/mainmenu/caidan.png");
            frameImage1 = GfxUtil.loadImageIfNull(frameImage1, "/UI/kuang1.png");
            frameImage2 = GfxUtil.loadImageIfNull(frameImage2, "/UI/kuang2.png");
            scrollImage = GfxUtil.loadImageIfNull(scrollImage, "/UI/gundong1.png");
            // The state switches only after the pages and images are ready. If anything throws,
            // the catch prints the trace and the state stays as it was.
            GameScreen.gameState = 78;
            scrollLines = null;
            // boxStep 1 starts the five-frame growth of the page box.
            GameScreen.boxStep = 1;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    static void paintHelp(Graphics g)
    {
        if(helpIndex == -1)
        {
            // List mode draws one framed row per label, then arrows around the selected row.
            int selectedY = 0;
            int frameHeight = frameImage1.getHeight();
            // Three rows, each frameHeight tall, with a 20-pixel gap after each, are centred
            // vertically; >> binds looser than -, so the whole difference is halved. For example,
            // a 320-pixel display and 30-pixel frames give menuHeight 130 and startY 95.
            int menuHeight = frameHeight * 3 + 40;
            int startY = ((Displayable) (GameScreen.display)).getHeight() - menuHeight >> 1;
            int menuWidth = GameCanvas.canvasWidth - 16;
            GameScreen.drawFramedBox(g, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, true);
            // Copies a 20-pixel-high strip from y 60 of the menu image and centres it horizontally
            // at y 25 as the heading.
            g.drawRegion(menuBackground, 0, 60, menuBackground.getWidth(), 20, 0, GameCanvas.canvasWidth - menuBackground.getWidth() >> 1, 25, 0);
            // This is a ceiling division: it counts how many middle tiles fill the gap between the
            // two end caps. For example, menuWidth 224, caps 20 wide and tiles 16 wide give (224 -
            // 40 + 15) / 16 = 12 tiles.
            int tileCount = (menuWidth - (frameImage1.getWidth() << 1) + frameImage2.getWidth() - 1) / frameImage2.getWidth();
            int cursorY = startY;
            for(int i = 0; i < menuLabels.length; i++)
            {
                for(int j3 = 0; j3 < tileCount; j3++)
                    g.drawImage(frameImage2, 8 + frameImage1.getWidth() + (j3 * frameImage2.getWidth()), startY, 0);

                g.setColor(0xfbff00);
                GfxUtil.drawColoredText(g, menuLabels[i], GameCanvas.canvasWidth - GameCanvas.font.stringWidth(menuLabels[i]) >> 1, startY + (frameImage1.getHeight() - GameCanvas.font.getHeight() >> 1));
                g.drawImage(frameImage1, 8, startY, 0);
                // The right cap is the left cap drawn with transform 2, which is the MIDP mirror
                // transform, with its right edge at menuWidth + 8.
                g.drawRegion(frameImage1, 0, 0, frameImage1.getWidth(), frameImage1.getHeight(), 2, (menuWidth + 8) - frameImage1.getWidth(), startY, 0);
                // cursorY keeps the top of the selected row so that the arrows can be placed after
                // the loop.
                if(helpSelected == i)
                    cursorY = startY;
                startY += frameHeight + 20;
            }

            // The arrows sit 40 pixels left and 20 pixels right of the first label's width, and
            // both move one pixel every two frameTick steps. The right arrow is mirrored.
            g.drawImage(scrollImage, (GameCanvas.canvasWidth - GameCanvas.font.stringWidth(menuLabels[0]) >> 1) - 40 + ( frameTick / 2 % 2), cursorY + (frameHeight - scrollImage.getHeight() >> 1), 0);
            g.drawRegion(scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(), 2, ((GameCanvas.canvasWidth + GameCanvas.font.stringWidth(menuLabels[0]) >> 1) + 20) + ( frameTick / 2 % 2), cursorY + (frameHeight - scrollImage.getHeight() >> 1), 0);
            GameScreen.drawSoftKeys(g, true, true);
            return;
        }
        // Page mode clears the screen and draws the open page in a growing box.
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        // The dialog is the display size minus 10 in each direction, centred, which leaves a
        // 5-pixel margin. For example, 240x320 gives a 230x310 box at (5, 5).
        int dialogHeight = ((Displayable) (GameScreen.display)).getHeight() - 10;
        int dialogWidth = ((Displayable) (GameScreen.display)).getWidth() - 10;
        int dialogX = ((Displayable) (GameScreen.display)).getWidth() - dialogWidth >> 1;
        int dialogY = ((Displayable) (GameScreen.display)).getHeight() - dialogHeight >> 1;
        int textHeight = GameCanvas.font.getHeight();
        int totalVisibleLines = GameScreen.gameState;
        // The box grows over five frames before the text appears
        GameScreen.drawFramedBox(g, ((Displayable) (GameScreen.display)).getWidth() - (dialogWidth * GameScreen.boxStep) / 5 >> 1, ((Displayable) (GameScreen.display)).getHeight() - (dialogHeight * GameScreen.boxStep) / 5 >> 1, (dialogWidth * GameScreen.boxStep) / 5, (dialogHeight * GameScreen.boxStep) / 5, true);
        // Wrapping happens once per opened page; every entry point nulls scrollLines, which also
        // resets the offset here.
        if(scrollLines == null)
        {
            scrollLines = GfxUtil.wrapTextAlt(GameScreen.currentMessage, dialogWidth - 24);
            scrollOffset = 0;
        }
        // The up arrow shows when the offset is above 0. The down arrow uses the same bound as the
        // key handler and also needs a line left below the offset. Both move one pixel every 6
        // ticks.
        if(scrollOffset > 0)
            GfxUtil.drawTiledFrame(GameScreen.display, g, GameScreen.arrowImage, dialogX + (dialogWidth - 14 >> 1), dialogY + ( frameTick / 6 % 2), 14, 8, 0);
        if(scrollOffset <= scrollLines.length - visibleLines && scrollOffset < scrollLines.length - 1)
            GfxUtil.drawTiledFrame(GameScreen.display, g, GameScreen.arrowImage, dialogX + (dialogWidth - 14 >> 1), dialogY + dialogHeight - 8 - ( frameTick / 6 % 2), 14, 8, 1);
        // Centres the whole lines vertically inside the box height less 16. For example, a
        // 310-pixel box and a 16-pixel font give 294 pixels, 18 lines and 6 pixels left over, so
        // the padding is 3.
        int topPadding = ((dialogHeight - 16) - (((dialogHeight - 16) / textHeight) * textHeight)) / 2;
        int linesPerPage = (dialogHeight - 16) / textHeight;
        g.setColor(0xffffff);
        // Text and soft keys appear only once boxStep has reached 5, when the box is at full size.
        if(GameScreen.boxStep >= 5)
        {
            for(int i = 0; i < linesPerPage; i++)
                if(scrollOffset + i < scrollLines.length)
                    GfxUtil.drawColoredText(g, scrollLines[scrollOffset + i], dialogX + 14, (dialogY + 8) + (i * textHeight) + topPadding);

            GameScreen.drawSoftKeys(g, false, true);
        }
        // Each paint grows the box one step, from 1 to 5.
        if(GameScreen.boxStep < 5)
            GameScreen.boxStep++;
    }

    /**
     * Draws like a help page, but wraps with GfxUtil.wrapText, centres each line horizontally,
     * draws it with drawColoredTextTilde, and does not clear the background first.
     */
    static void paintAbout(Graphics g)
    {
        int dialogHeight = ((Displayable) (GameScreen.display)).getHeight() - 10;
        int dialogWidth = ((Displayable) (GameScreen.display)).getWidth() - 10;
        int dialogX = ((Displayable) (GameScreen.display)).getWidth() - dialogWidth >> 1;
        int dialogY = ((Displayable) (GameScreen.display)).getHeight() - dialogHeight >> 1;
        int textHeight = GameCanvas.font.getHeight();
        int totalVisibleLines = GameScreen.gameState;
        GameScreen.drawFramedBox(g, ((Displayable) (GameScreen.display)).getWidth() - (dialogWidth * GameScreen.boxStep) / 5 >> 1, ((Displayable) (GameScreen.display)).getHeight() - (dialogHeight * GameScreen.boxStep) / 5 >> 1, (dialogWidth * GameScreen.boxStep) / 5, (dialogHeight * GameScreen.boxStep) / 5, true);
        if(scrollLines == null)
        {
            scrollLines = GfxUtil.wrapText(GameScreen.currentMessage, dialogWidth - 24);
            scrollOffset = 0;
        }
        if(scrollOffset > 0)
            GfxUtil.drawTiledFrame(GameScreen.display, g, GameScreen.arrowImage, dialogX + (dialogWidth - 14 >> 1), dialogY + ( frameTick / 6 % 2), 14, 8, 0);
        if(scrollOffset <= scrollLines.length - visibleLines && scrollOffset < scrollLines.length - 1)
            GfxUtil.drawTiledFrame(GameScreen.display, g, GameScreen.arrowImage, dialogX + (dialogWidth - 14 >> 1), dialogY + dialogHeight - 8 - ( frameTick / 6 % 2), 14, 8, 1);
        int topPadding = ((dialogHeight - 16) - (((dialogHeight - 16) / textHeight) * textHeight)) / 2;
        int linesPerPage = (dialogHeight - 16) / textHeight;
        g.setColor(0xffffff);
        if(GameScreen.boxStep >= 5)
        {
            for(int i = 0; i < linesPerPage; i++)
                if(scrollOffset + i < scrollLines.length)
                {
                    GfxUtil.drawColoredTextTilde(g, scrollLines[scrollOffset + i], GameCanvas.canvasWidth - GameCanvas.font.stringWidth(scrollLines[scrollOffset + i]) >> 1, (dialogY + 8) + (i * textHeight) + topPadding);
                }

            GameScreen.drawSoftKeys(g, false, true);
        }
        if(GameScreen.boxStep < 5)
            GameScreen.boxStep++;
    }

    public final void paint(Graphics g)
    {
        // Paint follows the same state switch as keyPressed and update.
        switch(GameScreen.gameState)
        {
        case 0:
            return;

        case 7:
            GameScreen.drawMessage(g);
            return;

        case 8:
            GameScreen.drawMessage(g);
            return;

        case 15:
            GameScreen.drawLoading(g);
            return;

        case 21:
            switch(phase)
            {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                // drawRGB with processAlpha true draws the buffer with the per-pixel alpha that
                // update raises on each frame, centred on the canvas.
                g.drawRGB(pixels, 0, imageWidth, (canvas.getWidth() - imageWidth) / 2, (canvas.getHeight() - imageHeight) / 2, imageWidth, imageHeight, true);
                return;

            case 1:
                g.drawImage(screenImage, (canvas.getWidth() - screenImage.getWidth()) / 2, (canvas.getHeight() - screenImage.getHeight()) / 2, 0);
                if(phaseStep < 6)
                {
                    // The bar is 2 pixels tall at y 239 and widens by 30 on each update.
                    int k2 = 240 - 1;
                    g.setColor(0xffe510);
                    g.fillRect(0, k2, barWidth, 2);
                    // Nothing of the title draws until slideOffset passes 0. From phaseStep -5 to
                    // 0 it draws in the split view, and from 1 to 5 it slides left.
                    if(slideOffset > 0)
                        if(phaseStep <= 0)
                        {
                            // The title opens up and down from the line at y = 240
                            g.setClip(0, 0, canvas.getWidth(), 241);
                            // With slideOffset s, the upper clip shows the image's top s rows
                            // ending at the line, and the lower clip shows its bottom s rows
                            // starting at y 240, so at s equal to half the height the whole title
                            // is visible.
                            g.drawImage(titleImage, canvas.getWidth() - titleImage.getWidth() >> 1, 241 - slideOffset, 0);
                            g.setClip(0, 240, canvas.getWidth(), canvas.getHeight() - 239 + 1);
                            g.drawImage(titleImage, canvas.getWidth() - titleImage.getWidth() >> 1, 240 - titleImage.getHeight() + slideOffset, 0);
                            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                        } else
                        {
                            // k3 is the centred x, and each step removes a fifth of it until the
                            // title reaches x 0 at step 5. For example, k3 20 gives x 16, 12, 8, 4
                            // and 0.
                            int k3 = (canvas.getWidth() - titleImage.getWidth()) / 2;
                            g.drawImage(titleImage, k3 - (phaseStep * k3) / 5, 241 - slideOffset, 0);
                        }
                } else
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenImage.getWidth(), screenImage.getHeight());
                }
                return;

            case 2:
                // Phase 2 waits with phaseStep at -20 until a key sets it to 15. Update then
                // counts down to 0 and moves to phase 3.
                if(phaseStep < 0 && phaseStep != -20)
                    return;
                g.drawImage(screenImage, (canvas.getWidth() - screenImage.getWidth()) / 2, (canvas.getHeight() - screenImage.getHeight()) / 2, 0);
                if(phaseStep > 0)
                {
                    // During that countdown the whole screen flashes white on every even
                    // frameTick.
                    if(phaseStep != 0)
                    {
                        g.drawImage(titleImage, 0, 241 - slideOffset, 0);
                        if( frameTick % 2 == 0)
                        {
                            g.setColor(0xffffff);
                            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        }
                    }
                } else
                {
                    g.drawImage(titleImage, 0, 241 - slideOffset, 0);
                    // The prompt shows for ticks 4 to 7 out of every 8, which makes it blink.
                    if( frameTick % 8 > 3)
                    {
                        String s4 = "\u6309\u4EFB\u610F\u952E\u5F00\u59CB\u6545\u4E8B";
                        GameScreen.drawOutlinedString(g, s4, canvas.getWidth() - GameCanvas.font.stringWidth(s4) >> 1, canvas.getHeight() - GameCanvas.font.getHeight() - 5, 0xffffff, 0);
                    }
                }
                paintParticles(g);
                return;

            case 3:
                g.drawImage(screenImage, (canvas.getWidth() - screenImage.getWidth()) / 2, (canvas.getHeight() - screenImage.getHeight()) / 2, 0);
                // The menu image holds seven rows, one per item
                GfxUtil.drawImageRegion(g, menuBackground, 0, selectedIndex * (menuBackground.getHeight() / 7), menuBackground.getWidth(), menuBackground.getHeight() / 7, 0, 15, canvas.getHeight() - 70, 0);
                // Two arrows frame the menu row and move in opposite directions. The lower one
                // uses transform 3, the MIDP 180-degree rotation.
                g.drawImage(scrollbarImage, 15 + (menuBackground.getWidth() - scrollbarImage.getWidth()) / 2, canvas.getHeight() - 75 - scrollbarImage.getHeight() + ( frameTick / 2 % 2), 0);
                g.drawRegion(scrollbarImage, 0, 0, scrollbarImage.getWidth(), scrollbarImage.getHeight(), 3, 15 + (menuBackground.getWidth() - scrollbarImage.getWidth()) / 2, canvas.getHeight() - 25 - scrollbarImage.getHeight() - ( frameTick / 2 % 2), 0);
                paintParticles(g);
                return;
            }
            return;

        case 77:
        {
            int l2 = g.getColor();
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            if(backImage != null)
                g.drawImage(backImage, GameScreen.display.getWidth(), 0, 24);
            int j3 = GameCanvas.font.getHeight();
            int l3 = canvas.getWidth() - 10;
            // The crawl runs in the band below y 240, and l4 is its height.
            int l4 = canvas.getHeight() - 240;
            // The first paint after entering the state wraps the text and starts it at the bottom
            // of the canvas.
            if(scrollText != null && scrollLines == null)
            {
                String s3 = scrollText;
                scrollLines = GfxUtil.wrapTextAlt(s3, l3);
                scrollOffset = 0;
                scrollY = canvas.getHeight();
            }
            int j5 = canvas.getWidth() - l3 >> 1;
            if(scrollY > -900)
            {
                g.setClip(0, 240, canvas.getWidth(), l4);
                g.setColor(0x092548);
                // Lines are spaced one font height plus 10 apart, and only lines inside the band,
                // give or take a line, are drawn.
                for(int l6 = 0; l6 < scrollLines.length; l6++)
                    if(scrollY + (l6 * (j3 + 10)) > 240 - j3 && scrollY + (l6 * (j3 + 10)) < canvas.getHeight() + j3)
                        GameScreen.drawOutlinedString(g, scrollLines[scrollOffset + l6], j5, scrollY + (l6 * (j3 + 10)), 0x41270c, 0xd0daff);

                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            }
            // Moves up one pixel per paint.
            scrollY--;
            // Restart the scroll once the last line has passed
            if(scrollLines != null && scrollY <= 190 - (scrollLines.length * (GameCanvas.font.getHeight() + 10)))
            {
                // For example, 10 lines and a 16-pixel font restart when scrollY reaches 190 - 260
                // = -70. scrollCycles counts these restarts.
                scrollCycles++;
                scrollY = canvas.getHeight();
            }
            GameScreen.drawSoftKeys(g, true, true);
            g.setColor(l2);
            return;
        }

        case 78:
            paintHelp(g);
            return;

        case 79:
            paintAbout(g);
            return;

        case 80:
            paintSoundOptions(g);
            return;

        case 81:
        case 82:
        {
            int j2 = g.getColor();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            int l2 = GameCanvas.font.getHeight();
            int i4 = canvas.getWidth() - 10;
            // k4 is a ceiling division of the width into 10-pixel columns. For example, a width of
            // 176 gives 18.
            int k4 = canvas.getWidth() / 10;
            if(canvas.getWidth() % 10 != 0)
                k4++;
            // wipeCounter counts down before the text starts scrolling
            if(wipeCounter >= 0)
            {
                for(int j6 = 0; j6 < k4; j6++)
                    g.fillRect(j6 * 10, 0, wipeCounter, 5);

                wipeCounter--;
                return;
            }
            int j7 = canvas.getHeight() - 5;
            int k7 = canvas.getWidth() - i4 >> 1;
            if(scrollY > -900)
            {
                g.setClip(0, 5, canvas.getWidth(), j7);
                g.setColor(255, 255, 255);
                for(int l7 = 0; l7 < scrollLines.length; l7++)
                    if(scrollY + (l7 * l2) > 5 - l2 && scrollY + (l7 * l2) < canvas.getHeight() + l2)
                        g.drawString(scrollLines[scrollOffset + l7], k7, scrollY + (l7 * l2), 0);

                g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            }
            // Scrolls two pixels per paint. It ends once the last line has passed above y 5. For
            // example, 20 lines of 16 pixels end below -315, and control passes to canvas state 1
            // with 21 pending.
            scrollY -= 2;
            if(scrollY < 5 - (scrollLines.length * l2))
            {
                scrollLines = null;
                canvas.nextState = 1;
                canvas.pendingState = 21;
            }
            GameScreen.drawSoftKeys(g, true, true);
            g.setColor(j2);
            return;
        }

        case 83:
            return;

        case 93:
        case 115:
        case 116:
        {
            int j2 = g.getColor();
            g.setColor(0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            g.drawImage(exitBanner, canvas.getWidth() - exitBanner.getWidth() >> 1, canvas.getHeight() - exitBanner.getHeight() >> 1, 0);
            // Lines are one pixel taller than the font, and the block is centred vertically. For
            // example, 3 lines with a 16-pixel font take 51 pixels.
            int lineStep = GameCanvas.font.getHeight() + 1;
            int top = canvas.getHeight() - (textLines.length * lineStep) >> 1;
            for(int l1 = 0; l1 < textLines.length; l1++)
                GameScreen.drawOutlinedString(g, textLines[l1], canvas.getWidth() - GameCanvas.font.stringWidth(textLines[l1]) >> 1, top + (l1 * lineStep), 0, 16777215);

            // The button frames depend on the state, matching the soft-key roles that keyPressed
            // gives state 115 compared with states 93 and 116.
            if(GameScreen.gameState == 115)
            {
                GfxUtil.drawTiledFrame(canvas, g, buttonImage2, 0, canvas.getHeight() - 17, 0x28, 17, 2);
                GfxUtil.drawTiledFrame(canvas, g, buttonImage2, canvas.getWidth() - 0x28, canvas.getHeight() - 17, 0x28, 17, 3);
            } else
            {
                GfxUtil.drawTiledFrame(canvas, g, buttonImage2, 0, canvas.getHeight() - 17, 0x28, 17, 1);
                GfxUtil.drawTiledFrame(canvas, g, buttonImage2, canvas.getWidth() - 0x28, canvas.getHeight() - 17, 0x28, 17, 0);
            }
            g.setColor(j2);
            break;
        }

        case 108:
            break;

        default:
            return;
        }
    }

    /**
     * Drops the images and pixel buffers and clears the shared instance. firstLoad stays false, so
     * a rebuilt screen skips the fade.
     */
    public final void release()
    {
        screenImage = null;
        pixels = null;
        alphas = null;
        fireImage = null;
        scrollbarImage = null;
        menuBackground = null;
        titleImage = null;
        scrollLines = null;
        instance = null;
        System.gc();
    }

    public final void update()
    {
        // frameTick drives the blinking and bobbing in the paint code and wraps to 0 after 1000.
        if(++ frameTick > 1000)
            frameTick = 0;
        // Only the top byte of the masked value is used (>>> 24), so this mask effectively
        // extracts the alpha.
        int flag = 0xff202020;
        switch(GameScreen.gameState)
        {
        default:
            return;

        case 0:
            // State 0 sets the player volume from the music flag, and then initScreen moves to
            // state 21.
            if(GameScreen.musicOn)
                MidiPlayer.volume = 2;
            else
                MidiPlayer.volume = 0;
            initScreen();
            return;

        case 7:
            GameScreen.updateMessages();
            return;

        case 8:
            GameScreen.updateTimedMessage();
            return;

        case 93:
            return;

        case 21:
            animTimer++;
            if(animTimer > 1000)
                animTimer = 0;
            switch(phase)
            {
            case 0:
                // Fade the splash in by raising each pixel's alpha towards its original value
                for(int i = 0; i < pixels.length; i++)
                {
                    int j = pixels[i] & flag;
                    int k = j >>> 24;
                    // Each pixel more than 10 below its target gains 10 alpha. For example, target
                    // 255 reaches 250 after 25 updates. The move to phase 1 happens as soon as any
                    // pixel is within 10 of its target, and the loop still processes the rest; a
                    // pixel whose original alpha is under 10 does this on the first pass.
                    if(k < alphas[i] - 10)
                    {
                        // The new alpha is placed back in the top byte, and the RGB bits are kept.
                        j = k += 10;
                        pixels[i] = j << 24 | pixels[i] & 0xffffff;
                        continue;
                    }
                    phase = 1;
                    phaseStep = -5;
                    barWidth = 0;
                    slideOffset = 0;
                }

                return;

            case 1:
                // Phase 1 order: the bar widens by 30 until it covers the image, then slideOffset
                // grows by 2 up to half the title height, then phaseStep counts from -5 to 5.
                // After that comes phase 2 with phaseStep -20. For example, a 240-wide image needs
                // 8 bar updates.
                if(barWidth >= screenImage.getWidth() && slideOffset >= titleImage.getHeight() / 2)
                    if(phaseStep < 5)
                        phaseStep++;
                    else
                    {
                        phase++;
                        phaseStep = -20;
                    }
                if(barWidth >= screenImage.getWidth() && slideOffset < titleImage.getHeight() / 2)
                    slideOffset += 2;
                if(barWidth < screenImage.getWidth())
                    barWidth += 30;
                return;

            case 2:
                // When the countdown reaches 0 the phase advances, and the decrement below then
                // leaves phaseStep at -1. From -20 nothing changes, because -20 is not above -10.
                if(phaseStep == 0)
                {
                    phaseStep = 0;
                    phase++;
                }
                if(phaseStep > -10)
                    phaseStep--;
                return;
            }
            return;

        case 80:
            // animTick moves the cursor in the sound options.
            if(++GameScreen.animTick > 1000)
                GameScreen.animTick = 0;
            return;
        }
    }

    /**
     * Loads the menu images. The first run since class load builds the fade buffers, and later
     * runs go straight to the menu in phase 3.
     */
    private void initScreen()
    {
        selectedIndex = 0;
        phase = 0;
        titleImage = GfxUtil.loadImageIfNull(titleImage, "/mainmenu/title.png");
        menuBackground = GfxUtil.loadImageIfNull(menuBackground, "/mainmenu/caidan.png");
        fireImage = GfxUtil.loadImageIfNull(fireImage, "/mainmenu/fire.png");
        screenImage = GfxUtil.loadImageIfNull(screenImage, "/mainmenu/jiemian1.png");
        scrollbarImage = GfxUtil.loadImageIfNull(scrollbarImage, "/UI/gundong2.png");
        if(firstLoad)
        {
            // Keep the original alpha values and start from a fully transparent image
            imageWidth = screenImage.getWidth();
            imageHeight = screenImage.getHeight();
            // pixels holds the ARGB copy of the splash that drawRGB draws. alphas keeps each
            // pixel's original alpha as the fade target.
            pixels = new int[imageWidth * imageHeight];
            screenImage.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            alphas = new int[pixels.length];
            for(int i = 0; i < pixels.length; i++)
            {
                int flag = 0xff202020;
                int j = pixels[i] & flag;
                int k = j >>> 24;
                alphas[i] = k;
            }

            for(int l = 0; l < pixels.length; l++)
                pixels[l] &= 0xffffff;

            firstLoad = false;
        } else
        {
            phase = 3;
            phaseStep = 0;
        }
        // Recreates the 25 particles on every start; paintParticles respawns each one below the
        // screen after it leaves the top.
        if(particles != null)
            particles.removeAllElements();
        else
            particles = new Vector();
        for(byte byte0 = 0; byte0 < 25; byte0++)
        {
            Spawner spawner = new Spawner();
            particles.addElement(spawner);
        }

        GameScreen.advanceProgress(1, true);
        // With music on, track 1 plays; otherwise the player stops.
        if(GameScreen.musicOn)
        {
            GameScreen.soundPlayer.play(1);
            GameScreen.soundPlayer.resume();
        } else
        {
            GameScreen.soundPlayer.stop();
        }
        GameScreen.gameState = 21;
    }

    /**
     * Because firstLoad is false after the first start, resetting shows the menu directly.
     */
    final void reset()
    {
        initScreen();
    }

    /**
     * State 0 makes the next update run initScreen again.
     */
    static void returnToStart()
    {
        GameScreen.gameState = 0;
    }

    static void paintSoundOptions(Graphics g)
    {
        int i1 = g.getColor();
        int j1 = GameCanvas.font.getHeight();
        // The box holds two text rows plus 10 pixels, is 140 pixels wide and is centred. For
        // example, a 16-pixel font gives l1 42 and a 52-pixel frame drawn from i2 - 5.
        int l1 = (j1 << 1) + 10;
        int menuX = GameScreen.display.getWidth() - 140 >> 1;
        int i2 = GameScreen.display.getHeight() - l1 >> 1;
        GameScreen.drawFramedBox(g, menuX, i2 - 5, 140, l1 + 10, false);
        int textX = menuX + 20;
        GfxUtil.resetClip(g);
        GameScreen.drawOutlinedString(g, "\u97F3\u4E50", textX, i2 + 5, 0xffffff, 0);
        textX += 40;
        g.setColor(0xffffff);
        GameScreen.drawOutlinedString(g, "\u5C0F", textX, i2 + 5, 0xeaff00, 0);
        // The volume bars start 5 pixels after the first end label, and the second label sits 30
        // pixels further on.
        int barX = textX + (GameCanvas.font.stringWidth("\u5C0F") + 5);
        GameScreen.drawOutlinedString(g, "\u5927", barX + 30, i2 + 5, 0xff0000, 0);
        g.setColor(0);
        // Four volume bars, filled up to the current level
        for(byte byte7 = 0; byte7 < 4; byte7++)
        {
            // Bar b, from 0 to 3, is filled when volume - 1 >= b, so volume v fills v bars. The
            // bars are 7 pixels apart and 2, 4, 6 and 8 pixels tall. For example, volume 2 fills
            // bars 0 and 1.
            if(MidiPlayer.volume - 1 >= byte7)
                g.fillRect(barX + byte7 * 7, (i2 + GameCanvas.font.getHeight()) - 2 * (byte7 + 1), 5, 2 * (byte7 + 1) + 1);
            else
                g.drawRect(barX + byte7 * 7, (i2 + GameCanvas.font.getHeight()) - 2 * (byte7 + 1), 5, 2 * (byte7 + 1));
        }

        g.setColor(0xffffff);
        GameScreen.drawOutlinedString(g, "\u8FD4\u56DE", menuX + 20, i2 + 5 + j1, 0xffffff, 0);
        // The cursor sits on row optionIndex and shifts one pixel every 5 animTick steps.
        g.drawImage(GameScreen.cursorImage, menuX + 3 + ( GameScreen.animTick / 5 % 2), i2 + 5 + (j1 - GameScreen.cursorImage.getHeight() >> 1) + optionIndex * j1, 0);
        GameScreen.drawSoftKeys(g, true, true);
        g.setColor(i1);
    }

    /**
     * The state saved here is where the Back row or -7 returns to.
     */
    static void openSoundOptions(int i)
    {
        GameScreen.soundReturnState = i;
        optionIndex = 0;
        GameScreen.gameState = 80;
    }

    static void handleSoundKey(int i)
    {
        switch(i)
        {
        case -2:
        case 56:
            // optionIndex has two rows, volume (0) and Back (1), and wraps in both directions.
            optionIndex++;
            if(optionIndex > 1)
            {
                optionIndex = 0;
                return;
            }
            break;

        case -1:
        case 50:
            optionIndex--;
            if(optionIndex < 0)
            {
                optionIndex = 1;
                return;
            }
            break;

        case -5:
        case -6:
        case 53:
            switch(optionIndex)
            {
            default:
                break;

            case 1:
                GameScreen.gameState = GameScreen.soundReturnState;
                return;

            case 0:
                // Volume cycles from 0 up to 4 and back to 0. At 0 music turns off and the player
                // stops. Otherwise music turns on if it was off, and the level is set to volume *
                // 25, so 4 gives 100 on the VolumeControl scale.
                if(MidiPlayer.volume < 4)
                    MidiPlayer.volume++;
                else
                    MidiPlayer.volume = 0;
                if(MidiPlayer.volume == 0)
                {
                    GameScreen.musicOn = false;
                    if(GameScreen.musicOn)
                        GameScreen.soundPlayer.play(-1);
                    else
                        GameScreen.soundPlayer.stop();
                    return;
                }
                if(!GameScreen.musicOn)
                {
                    GameScreen.musicOn = true;
                    if(GameScreen.musicOn)
                        GameScreen.soundPlayer.play(-1);
                    else
                        GameScreen.soundPlayer.stop();
                }
                MidiPlayer.volumeControl.setLevel(MidiPlayer.volume * 25);
                return;
            }
            break;

        // -4 and 54 raise the volume the same way as the select keys, but only while the volume
        // row is selected.
        case -4:
        case 54:
            switch(optionIndex)
            {
            case 0:
                if(MidiPlayer.volume < 4)
                    MidiPlayer.volume++;
                else
                    MidiPlayer.volume = 0;
                if(MidiPlayer.volume == 0)
                {
                    GameScreen.musicOn = false;
                    if(GameScreen.musicOn)
                    {
                        GameScreen.soundPlayer.play(-1);
                        GameScreen.soundPlayer.resume();
                    } else
                    {
                        GameScreen.soundPlayer.stop();
                    }
                    return;
                }
                if(!GameScreen.musicOn)
                {
                    GameScreen.musicOn = true;
                    if(GameScreen.musicOn)
                        GameScreen.soundPlayer.play(-1);
                    else
                        GameScreen.soundPlayer.stop();
                }
                MidiPlayer.volumeControl.setLevel(MidiPlayer.volume * 25);
                return;
            }
            break;

        case -3:
        case 52:
            switch(optionIndex)
            {
            case 0:
                // -3 and 52 lower the volume, wrapping from 0 to 4, and then use the same music on
                // and off rules.
                if(MidiPlayer.volume > 0)
                    MidiPlayer.volume--;
                else
                    MidiPlayer.volume = 4;
                if(MidiPlayer.volume == 0)
                {
                    GameScreen.musicOn = false;
                    if(GameScreen.musicOn)
                        GameScreen.soundPlayer.play(-1);
                    else
                        GameScreen.soundPlayer.stop();
                    return;
                }
                if(!GameScreen.musicOn)
                {
                    GameScreen.musicOn = true;
                    if(GameScreen.musicOn)
                        GameScreen.soundPlayer.play(-1);
                    else
                        GameScreen.soundPlayer.stop();
                }
                MidiPlayer.volumeControl.setLevel(MidiPlayer.volume * 25);
                return;
            }
            break;

        case -7:
            GameScreen.gameState = GameScreen.soundReturnState;
            break;
        }
    }

    /**
     * Sets state 82 and resets the scroll and the 10-frame wipe that paint runs before scrolling.
     */
    final void showEndingScroll()
    {
        GameScreen.gameState = 82;
        scrollLines = null;
        scrollY = 0;
        wipeCounter = 10;
    }

    /**
     * Sets state 1 and resets the same scroll and wipe fields.
     */
    final void startGame()
    {
        GameScreen.gameState = 1;
        scrollLines = null;
        scrollY = 0;
        wipeCounter = 10;
    }

    private void paintParticles(Graphics g)
    {
        for(byte byte0 = 0; byte0 < particles.size(); byte0++)
        {
            Spawner spawner = (Spawner)particles.elementAt(byte0);
            // Each paint moves a particle up by 2 plus GfxUtil.randomBelow(random, 2).
            spawner.y -= GfxUtil.randomBelow(GameScreen.random, 2) + 2;
            // Sway left and right while rising
            if(spawner.swayingLeft)
            {
                spawner.sway--;
                spawner.x--;
                // The sway counter follows x, and the direction flips once it passes ±swayRange,
                // so x swings about where the particle respawned.
                if(spawner.sway < -spawner.swayRange)
                    spawner.swayingLeft = !spawner.swayingLeft;
            } else
            {
                spawner.sway++;
                spawner.x++;
                if(spawner.sway > spawner.swayRange)
                    spawner.swayingLeft = !spawner.swayingLeft;
            }
            // Respawn below the screen once it has left the top
            if(spawner.y < -25)
            {
                // A respawn picks a random x across the width and a y below the bottom edge. The
                // depth below the edge is also drawn from the display width. It also picks a new
                // sway range of 10 or more and a random direction.
                spawner.x = GfxUtil.randomBelow(GameScreen.random, GameScreen.display.getWidth());
                spawner.y = GfxUtil.randomBelow(GameScreen.random, GameScreen.display.getWidth()) + GameScreen.display.getHeight();
                spawner.swayRange = GfxUtil.randomBelow(GameScreen.random, 10) + 10;
                if(GfxUtil.randomBelow(GameScreen.random, 100) < 50)
                    spawner.swayingLeft = true;
                else
                    spawner.swayingLeft = false;
                spawner.sway = 0;
            }
            int x = spawner.x;
            int y = spawner.y;
            int frameType = spawner.frame;
            // Frame 0 shows the 25x25 cell at the image origin. Any other frame shows a 24x24 cell
            // through a clip, with the image shifted by (26, 1). The clip is reset to the full
            // canvas after each particle.
            switch(frameType)
            {
            case 0:
                g.setClip(x, y, 25, 25);
                g.drawImage(fireImage, x, y, 0);
                break;

            case 1:
                g.setClip(x, y, 24, 24);
                g.drawImage(fireImage, x - 26, y - 1, 0);
                break;

            default:
                g.setClip(x, y, 24, 24);
                g.drawImage(fireImage, x - 26, y - 1, 0);
                break;
            }
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }

    }

    // Any key on the title screen skips the title animation
    private boolean handleTitleKey(int i)
    {
        // Keys -1 to -7 and 48 to 57 (MIDP '0' to '9') return true in phase 2, so handleMenuKey
        // does not see them. Only while waiting at -20 do they start the countdown of 15. Other
        // keys, and all keys in other phases, fall through.
        if(phase == 2)
            switch(i)
            {
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                if(phaseStep == -20)
                    phaseStep = 15;
                return true;
            }
        return false;
    }

    private void handleMenuKey(int i)
    {
        // Acts only in phase 3, after the title sequence.
        if(phase == 3)
            switch(i)
            {
            case -6:
            case -5:
            case 53:
                switch(selectedIndex)
                {
                case 0:
                    hasSaveData();
                    // A new game clears battlesWon, saves the state for -7 to return to, and opens
                    // the intro crawl (77) with the /intro text minus its first character.
                    GameScreen.battlesWon = 0;
                    GameCanvas gamecanvas = canvas;
                    previousState = GameScreen.gameState;
                    scrollText = gamecanvas.readText("/intro");
                    backImage = GfxUtil.loadImageIfNull(backImage, "/mainmenu/cg.png");
                    scrollText = scrollText.substring(1, scrollText.length());
                    GameScreen.gameState = 77;
                    scrollLines = null;
                    scrollY = 0;
                    scrollCycles = 0;
                    wipeCounter = 10;
                    break;

                case 1:
                    // Continuing switches the canvas to state 10 and calls continueGame on the new
                    // current screen, which is cast to GameScreen. Without save data a message is
                    // queued instead.
                    if(hasSaveData())
                    {
                        canvas.nextState = 10;
                        canvas.applyState();
                        ((GameScreen)canvas.currentScreen).continueGame();
                        break;
                    }
                    GameScreen.queueMessage("\u6e38\u620f\u6682\u65e0\u5b58\u6863\uff01", null);
                    break;

                case 2:
                    exitBanner = GfxUtil.loadImageIfNull(exitBanner, "/logo/exit.png");
                    buttonImage = GfxUtil.loadImageIfNull(buttonImage, "/logo/button.png");
                    buttonImage2 = GfxUtil.loadImageIfNull(buttonImage2, "/logo/button.png");
                    canvas.getHeight();
                    // Item 2 opens link page 116 with entry 2's URL and intro, wrapped to the
                    // canvas width less 20.
                    platformUrl = entryUrls[2];
                    textLines = GfxUtil.wrapTextAlt(entryIntros[2], canvas.getWidth() - 20);
                    GameScreen.gameState = 116;
                    break;

                case 3:
                    // The sound options return to the current state, 21.
                    openSoundOptions(GameScreen.gameState);
                    break;

                case 4:
                    loadHelp(canvas);
                    break;

                case 5:
                    // Shows the "@about=" line of /tt
                    previousState = GameScreen.gameState;
                    String s = canvas.readText("/tt");
                    int aboutIndex = s.indexOf("@about=", 0);
                    // The about text runs from after the 7-character key "@about=" to the next
                    // CRLF.
                    GameScreen.currentMessage = s.substring(aboutIndex + 7, s.indexOf("\r\n", aboutIndex));
                    GameScreen.gameState = 79;
                    scrollLines = null;
                    GameScreen.boxStep = 1;
                    break;

                case 6:
                    exitBanner = GfxUtil.loadImageIfNull(exitBanner, "/logo/exit.png");
                    buttonImage = GfxUtil.loadImageIfNull(buttonImage, "/logo/button.png");
                    buttonImage2 = GfxUtil.loadImageIfNull(buttonImage2, "/logo/button.png");
                    canvas.getHeight();
                    // Item 6 opens link page 93 with entry 1.
                    platformUrl = entryUrls[1];
                    textLines = GfxUtil.wrapTextAlt(entryIntros[1], canvas.getWidth() - 20);
                    GameScreen.gameState = 93;
                    break;
                }
                return;

            case -4:
            case -2:
            case 54:
            case 56:
                selectedIndex++;
                // Down and right wrap past the last item to 0, and up and left wrap from 0 to
                // itemCount - 1.
                if(selectedIndex >= itemCount)
                    selectedIndex = 0;
                return;

            case -3:
            case -1:
            case 50:
            case 52:
                selectedIndex--;
                if(selectedIndex < 0)
                    selectedIndex = itemCount - 1;
                return;
            }
    }

    private GameCanvas canvas;
    private String scrollText;
    /**
     * Filled by loadEntries, where entries 0, 1 and 2 are the ones read by the link pages.
     */
    private static String entryImages[] = null;
    private static String entryUrls[] = null;
    private static String entryIntros[] = null;
    private String platformUrl;
    private String textLines[];
    private static MainMenuScreen instance = null;
    private static int frameTick = 0;
    /**
     * Title phase: 0 is the fade, 1 the bar and title, 2 the prompt, 3 the menu.
     */
    private int phase;
    private int selectedIndex;
    /**
     * Wrapped text shared by the help pages, the about box and the scrolls. Setting it to null
     * forces the next paint to wrap it again.
     */
    static String scrollLines[] = null;
    /**
     * Index of the first visible wrapped line.
     */
    static int scrollOffset;
    private int wipeCounter;
    /**
     * Y of the first crawl line; -9999 hides the text, because paint draws only above -900.
     */
    private int scrollY;
    private int scrollCycles;
    private static int optionIndex;
    private int animTimer;
    private int itemCount;
    private static Image menuBackground;
    private Image titleImage;
    /**
     * Static, so the fade runs once per class load; later starts go to phase 3.
     */
    private static boolean firstLoad = true;
    private Image screenImage;
    private int pixels[];
    private int imageWidth;
    private int imageHeight;
    private int alphas[];
    private Image fireImage;
    private Image scrollbarImage;
    /**
     * Fixed when the class initialises, so GameCanvas.font must already be set. For example, a
     * height of 320 and a 16-pixel font give 19.
     */
    private static int visibleLines = GameCanvas.canvasHeight / GameCanvas.font.getHeight() - 1;
    private Image buttonImage;
    private Image exitBanner;
    private Image buttonImage2;
    private static int previousState;
    private static Image frameImage1;
    private static Image frameImage2;
    private static Image scrollImage;
    /**
     * -1 shows the help list, and 0 or more is the open page.
     */
    private static int helpIndex = -1;
    private static int helpSelected = 0;
    private static String helpTexts[];
    /**
     * Its length sets both the number of help rows and the number of "<n>" pages read by loadHelp.
     */
    private static String menuLabels[] = {
        "\u5173\u4E8E\u64CD\u4F5C", "\u519b\u5e10\u8bf4\u660e", "\u79D8\u5BC6\u9F99\u9053"
    };
    private int barWidth;
    private int slideOffset;
    /**
     * Means different things per phase: -5 to 5 in phase 1, and -20 or a countdown from 15 in
     * phase 2.
     */
    private int phaseStep;
    private Image backImage;
    private Vector particles;

}
