/*
 * Draws the battle scene and runs its turns, working on the shared GameScreen state held in game:
 * unit arrays, slide offsets, queues, battlePhase and the static gameState. Key handlers turn the
 * player's menu, target, skill and reserve choices into Choice commands on commandQueue.
 * processCommandQueue and runEnemyTurn turn those commands and the enemy's random decisions into
 * SpriteDef actions on actionQueue, rolling damage when each action is queued. update plays the
 * queued actions one at a time, swaps reserve units into freed slots and moves battlePhase through
 * slide-in (0), panel slide (8, 9), action playback (2) and victory (100). drawBattle renders each
 * frame, records where every unit was drawn, and queues the attack that ends a key sequence.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Handles drawing and turn logic of the battle scene
public final class BattleView
{

    /**
     * Shared battle state. Unit slots, slide offsets, queues, phase, cursor and menu flags all
     * live here and are read and written directly by every method of this class.
     */
    private GameScreen              game;
    /**
     * Supplies the screen width and height used for the key sequence, result and list layout, and
     * the lastKey that handleConfirmKey clears.
     */
    private GameCanvas                canvas;

    /** Highlighted entry of the attack style menu; also the attack position of the current action. */
    public byte                       attackStyle = 0;
    /** Set when a key sequence attack has been completed or by the enemy's random choice. */
    public boolean comboEarned;

    /**
     * Arrow offset for the highlighted menu entry, from 0 to 5 px. drawCommandMenu advances it on
     * frames where animTick/2 is even and wraps it after 5, so the arrows drift outward and snap
     * back.
     */
    private int                blinkFrame;
    /**
     * Tick counter shared by the victory animation (phase 100) and the light effect.
     * advanceAnimation increments it, and both callers act when it reaches exactly 30 and later
     * reset it to 0.
     */
    private int                effectTick;
    /** Display order of the commands; index 1 is the selected one. */
    private int[]              commandOrder;
    /** True while the key sequence attack is running. */
    private boolean            inKeySequence;
    /**
     * Sweep animation created when the command at commandNames index 4 is paid for.
     * updateLightEffect releases it and sets it to null again when the sweep ends.
     */
    private Animation          lightEffect;
    /**
     * Frame within row 0 of lightEffect. It wraps to 0 after the last frame, and each wrap moves
     * the sweep 40 px to the right.
     */
    private int                effectFrame = 0;
    /**
     * Left position of the sweep. It starts at half the canvas width and grows by 40 px per full
     * animation cycle.
     */
    private int                effectX;
    /** Enemy action states saved while the light effect is shown. */
    private int[]              savedStates;
    /** Keys the player has to press, and whether each was hit (1), missed (-1) or is pending (0). */
    private int[]              sequence, matched;
    /**
     * Sheet of 13 x 18 px digit cells used for the key sequence. It is loaded the first time a
     * sequence is drawn and then kept.
     */
    private Image              digitImage;
    /**
     * Flash drawn under the digit just pressed. It is created on first use, and its frame is
     * pressTimer.
     */
    private Animation          pressEffect;
    /** 0 = key sequence running, 1 = succeeded, 2 = failed. */
    private int                quickTimePhase;
    /**
     * Index of the latest key pressed in the sequence: -1 before the first press, plus one for
     * each direction key. drawBattle uses it to place the press flash.
     */
    private int                nextStrikeIndex;
    /**
     * Frame counter of pressEffect. Every press sets it to 0, and the drawing advances it until
     * partCount of row 0 is reached, after which the flash stays hidden.
     */
    private int                pressTimer;
    /**
     * X position of the time bar slider. It starts 5 px inside the bar and update moves it right
     * by strikeSpeed every even animTick. When it reaches 10 px before the bar's right end, the
     * sequence fails.
     */
    private int                barX;
    /**
     * Slider step in pixels. For a 120 px bar the slider travels from 5 to 110 px inside it, which
     * takes 53 steps of 2 px, about 106 ticks, to finish all six keys.
     */
    private int                strikeSpeed;
    /** Result display coordinates and timer. */
    private int                resultX, resultY;
    /**
     * Result banners for a won or a failed key sequence. Each is loaded on first use.
     */
    private Image              successImage, failImage;
    /**
     * Counts result steps after the sliding banner reaches its stop point. At 10 the key sequence
     * ends and the attack is queued.
     */
    private int                resultTimer;
    /** Background image for scrolling tips. */
    private Image              tipBanner;
    /** X coordinate of the scrolling tip text. */
    private int                tipScrollX;
    /** Current tip message to display. */
    private String             tipText;

    public BattleView(GameScreen game, GameCanvas canvas)
    {
        new Vector();
        quickTimePhase = 0;
        nextStrikeIndex = -1;
        strikeSpeed = 2;
        // The tip starts at the scroll start with no text. The first non-empty tip therefore
        // differs from tipText and begins scrolling from the start position.
        tipScrollX = GameCanvas.scrollStart;
        tipText = "";
        this.game = game;
        this.canvas = canvas;
    }

    /**
     * Paints one frame of the battle in layers: black fill, background, badge rows, both unit
     * sides, skill effects, then cursor, menus, key sequence or info panel, and finally the
     * scrolling tip. Besides drawing, it writes each unit's drawX, drawY, drawWidth and drawHeight
     * and game's attacker and target draw points. It grows or shrinks panelHeight in phase 2, and
     * it queues the player's attack when a key sequence result finishes. So it changes game state
     * every frame it runs.
     */
    final void drawBattle(Graphics g)
    {
        int oldClr = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.display.getWidth(), GameScreen.display.getHeight());
        // y is the layout height the rows are spread over. In phase 1 it is 135 on screens up to
        // 300 px high and 260 on taller ones. Outside phase 1, short screens use the full display
        // height, minus panelHeight in phases 8 and 9 so the rows squeeze above the sliding panel.
        int y = 135;
        if (GameScreen.display.getHeight() > 300)
        {
            y = 260;
        }
        if (game.battlePhase != 1)
        {
            if (GameScreen.display.getHeight() < 300)
            {
                y = GameScreen.display.getHeight();
                if (game.battlePhase == 8 || game.battlePhase == 9)
                {
                    y = GameScreen.display.getHeight() - game.panelHeight;
                }
            }
            else
            {
                y = 260;
            }
        }
        int a = game.playerBaseX;
        // Row layout example: a tall screen with y = 260 and 3 slots per side gives startY = 55 +
        // 52 = 107 and offset = 86 - 10 = 76, capped to 45. Unit i is then drawn at startY + side
        // offset + 45 * i + 50. With 2 or fewer slots per side the rows start 30 px lower.
        int startY = 30;
        if (GameScreen.display.getHeight() > 300)
        {
            startY = 55 + y / 5;
        }
        int offset = y / GameScreen.slotsPerSide - 10;
        if (offset > 45)
            offset = 45;
        if (GameScreen.slotsPerSide <= 2)
            startY += 30;

        // Enemies are placed relative to c, the point mirroring playerBaseX from the right edge,
        // so both sides keep the same margin.
        int c = GameScreen.display.getWidth() - game.playerBaseX;
        int friendY = startY, tempYa = startY + game.playerOffsetY, tempYb = friendY + game.enemyOffsetY;
        WorldMap tempMap = WorldMap.instance;
        // Draw the background
        g.drawImage(game.background, (GameScreen.display.getWidth() - game.background.getWidth()) / 2, 0, 0);

        // v is the unit under the battle cursor in phase 1. Cursor values below slotsPerSide are
        // player slots, and higher values are enemy slot cursorIndex - slotsPerSide.
        Monster v = null;
        if (game.battlePhase == 1)
        {
            if (game.cursorIndex < GameScreen.slotsPerSide)
            {
                v = game.playerUnits[game.cursorIndex];
            }
            else
            {
                v = game.enemyUnits[game.cursorIndex - GameScreen.slotsPerSide];
            }
        }
        // j counts only the player units that have badgeTurns left. Each such unit gets its own
        // badge row, badgeImage height plus 5 px below the previous one, so the rows have no gaps.
        int j = 0;
        for (int i = 0; i < game.playerUnits.length; i++)
        {
            if (game.playerUnits[i] != null && game.playerUnits[i].badgeTurns > 0)
            {
                // The clip limits the badge to a 26 x 11 px window at its left edge.
                g.setClip(10, 10 + (game.badgeImage.getHeight() + 5) * j + 3, 26, 11);
                g.drawImage(game.badgeImage, 10, 10 + (game.badgeImage.getHeight() + 5) * j + 3, 0);

                int value = game.playerUnits[i].badgeValue;
                // badgeValue is shown as two 13 x 18 px digit cells, tens then units. For example,
                // 37 draws frame 3 at x = 43 and frame 7 at x = 56.
                int sNum = value / 10;
                GfxUtil.drawTiledFrame(canvas, g, game.badgeDigits, 43, 10 + (game.badgeImage.getHeight() + 5) * j, 13, 18, sNum);
                sNum = value % 10;
                GfxUtil.drawTiledFrame(canvas, g, game.badgeDigits, 56, 10 + (game.badgeImage.getHeight() + 5) * j, 13, 18, sNum);
                g.drawImage(game.badgeSuffix, 72, 10 + (game.badgeImage.getHeight() + 5) * j + 2, 0);

                // The icon window at x = 95 stays fixed while statusIcons is shifted left, so
                // kindId picks which part shows. Kind 0 shows image columns 0 to 24, kind 1
                // columns 38 to 62, and kind 2 a 42 px wide window over columns 76 to 117. Other
                // kinds show no icon.
                switch (game.playerUnits[i].kindId)
                {
                    case 0:
                        g.setClip(95, 13 + (game.badgeImage.getHeight() + 5) * j, 25, 13);
                        g.drawImage(game.statusIcons, 95, 13 + (game.badgeImage.getHeight() + 5) * j, 0);
                        break;
                    case 1:
                        g.setClip(95, 13 + (game.badgeImage.getHeight() + 5) * j, 25, 13);
                        g.drawImage(game.statusIcons, 57, 13 + (game.badgeImage.getHeight() + 5) * j, 0);
                        break;
                    case 2:
                        g.setClip(95, 13 + (game.badgeImage.getHeight() + 5) * j, 42, 13);
                        g.drawImage(game.statusIcons, 19, 13 + (game.badgeImage.getHeight() + 5) * j, 0);
                        break;
                    default:
                        break;
                }
                j++;
            }
        }
        // The clip must be restored to the whole canvas before the units are drawn, or they would
        // be cut to the last badge window.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

        // The draw order only matters while the attacker is in action state 1 or 6. Enemy sprites
        // use facing 1 and player sprites -1, so the two sides face each other.
        if (game.attacker != null && (game.attacker.actionState == 1 || game.attacker.actionState == 6))
        {
            // The attacking side is drawn on top: enemies first, then the player side
            for (int i = 0; i < game.enemyUnits.length; i++)
            {
                if (game.enemyUnits[i] != null)
                {
                    if (game.enemyUnits[i] == v)
                    {
                        // Enemy draw point: x = c + slide-in offset - shift, y = row position +
                        // 50. The slide offset pushes an arriving enemy right of its place.
                        Monster.drawMonster(game.enemyUnits[i], g, Monster.getSprite(game.enemyUnits[i].kindId, game), c + game.enemySlideX[i] - game.enemyShiftX[i], tempYb + (offset * i) + 50, 1);
                    }
                    else
                    {
                        Monster.drawMonster(game.enemyUnits[i], g, Monster.getSprite(game.enemyUnits[i].kindId, game), c + game.enemySlideX[i] - game.enemyShiftX[i], tempYb + (offset * i) + 50, 1);
                    }
                    // Store the size and position of this monster
                    game.enemyUnits[i].drawWidth = Animation.cellSize(Monster.getSprite(game.enemyUnits[i].kindId, game), game.enemyUnits[i].animRow, game.enemyUnits[i].animFrame)[0];
                    game.enemyUnits[i].drawHeight = Animation.cellSize(Monster.getSprite(game.enemyUnits[i].kindId, game), game.enemyUnits[i].animRow, game.enemyUnits[i].animFrame)[1];
                    // The recorded box uses x without the shift and y 5 px above the draw point.
                    // It therefore differs from where the sprite was drawn while a shift is
                    // active.
                    game.enemyUnits[i].drawX = c + game.enemySlideX[i];
                    game.enemyUnits[i].drawY = tempYb + (offset * i) + 45;
                    // Only the unit that is game.target records its exact draw point, shift
                    // included, for code that aims at the target.
                    if (game.enemyUnits[i] == game.target)
                    {
                        game.targetDrawX = c + game.enemySlideX[i] - game.enemyShiftX[i];
                        game.targetDrawY = tempYb + (offset * i) + 50;
                    }
                }
            }
            for (int i = 0; i < game.playerUnits.length; i++)
            {
                if (game.playerUnits[i] != null)
                {
                    if (game.playerUnits[i] == v)
                    {
                        // Player draw point mirrors the enemy one: x = a - slide-in offset +
                        // shift, so an arriving player unit starts left of its place.
                        Monster.drawMonster(game.playerUnits[i], g, Monster.getSprite(game.playerUnits[i].kindId, game), a - game.playerSlideX[i] + game.playerShiftX[i], tempYa + (offset * i) + 50, -1);
                    }
                    else
                    {
                        Monster.drawMonster(game.playerUnits[i], g, Monster.getSprite(game.playerUnits[i].kindId, game), a - game.playerSlideX[i] + game.playerShiftX[i], tempYa + (offset * i) + 50, -1);
                    }
                    game.playerUnits[i].drawWidth = Animation.cellSize(Monster.getSprite(game.playerUnits[i].kindId, game), game.playerUnits[i].animRow, game.playerUnits[i].animFrame)[0];
                    game.playerUnits[i].drawHeight = Animation.cellSize(Monster.getSprite(game.playerUnits[i].kindId, game), game.playerUnits[i].animRow, game.playerUnits[i].animFrame)[1];
                    game.playerUnits[i].drawX = a - game.playerSlideX[i];
                    game.playerUnits[i].drawY = tempYa + (offset * i) + 45;
                    // The exact draw point of the unit in game.attacker is recorded alongside the
                    // target's, so both ends of an action are known after each frame.
                    if (game.playerUnits[i] == game.attacker)
                    {
                        game.attackerDrawX = a - game.playerSlideX[i] + game.playerShiftX[i];
                        game.attackerDrawY = tempYa + (offset * i) + 50;
                    }
                }
            }
            // Skill effects are drawn after both sides so they appear over every sprite.
            if (game.attacker != null && game.attacker.actionState == 6 && game.attacker.skillEffect != null)
            {
                game.attacker.skillEffect.drawEffects(g);
            }
            if (game.target != null && game.target.actionState == 6 && game.target.skillEffect != null)
            {
                game.target.skillEffect.drawEffects(g);
            }
        }
        else
        {
            // Outside action states 1 and 6, player units are drawn first and enemies second.
            // Overlapping enemy sprites then cover player sprites.
            for (int i = 0; i < game.playerUnits.length; i++)
            {
                if (game.playerUnits[i] != null)
                {
                    if (game.playerUnits[i] == v)
                    {
                        Monster.drawMonster(game.playerUnits[i], g, Monster.getSprite(game.playerUnits[i].kindId, game), a - game.playerSlideX[i] + game.playerShiftX[i], tempYa + (offset * i) + 50, -1);
                    }
                    else
                    {
                        Monster.drawMonster(game.playerUnits[i], g, Monster.getSprite(game.playerUnits[i].kindId, game), a - game.playerSlideX[i] + game.playerShiftX[i], tempYa + (offset * i) + 50, -1);
                    }
                    game.playerUnits[i].drawWidth = Animation.cellSize(Monster.getSprite(game.playerUnits[i].kindId, game), game.playerUnits[i].animRow, game.playerUnits[i].animFrame)[0];
                    game.playerUnits[i].drawHeight = Animation.cellSize(Monster.getSprite(game.playerUnits[i].kindId, game), game.playerUnits[i].animRow, game.playerUnits[i].animFrame)[1];
                    game.playerUnits[i].drawX = a - game.playerSlideX[i];
                    game.playerUnits[i].drawY = tempYa + (offset * i) + 45;
                    if (game.playerUnits[i] == game.attacker)
                    {
                        game.attackerDrawX = a - game.playerSlideX[i] + game.playerShiftX[i];
                        game.attackerDrawY = tempYa + (offset * i) + 50;
                    }
                }
            }
            for (int i = 0; i < game.enemyUnits.length; i++)
            {
                if (game.enemyUnits[i] != null)
                {
                    if (game.enemyUnits[i] == v)
                    {
                        Monster.drawMonster(game.enemyUnits[i], g, Monster.getSprite(game.enemyUnits[i].kindId, game), c + game.enemySlideX[i] - game.enemyShiftX[i], tempYb + (offset * i) + 50, 1);
                    }
                    else
                    {
                        Monster.drawMonster(game.enemyUnits[i], g, Monster.getSprite(game.enemyUnits[i].kindId, game), c + game.enemySlideX[i] - game.enemyShiftX[i], tempYb + (offset * i) + 50, 1);
                    }
                    game.enemyUnits[i].drawWidth = Animation.cellSize(Monster.getSprite(game.enemyUnits[i].kindId, game), game.enemyUnits[i].animRow, game.enemyUnits[i].animFrame)[0];
                    game.enemyUnits[i].drawHeight = Animation.cellSize(Monster.getSprite(game.enemyUnits[i].kindId, game), game.enemyUnits[i].animRow, game.enemyUnits[i].animFrame)[1];
                    game.enemyUnits[i].drawX = c + game.enemySlideX[i];
                    game.enemyUnits[i].drawY = tempYb + (offset * i) + 45;
                    if (game.enemyUnits[i] == game.target)
                    {
                        game.targetDrawX = c + game.enemySlideX[i] - game.enemyShiftX[i];
                        game.targetDrawY = tempYb + (offset * i) + 50;
                    }
                }
            }
            if (game.attacker != null && game.attacker.actionState == 6 && game.attacker.skillEffect != null)
            {
                game.attacker.skillEffect.drawEffects(g);
            }
            if (game.target != null && game.target.actionState == 6 && game.target.skillEffect != null)
            {
                game.target.skillEffect.drawEffects(g);
            }
        }
        // Phase 1 is the player's choosing phase. Only here are the cursor, command menus, key
        // sequence and unit info drawn, and only here can a key sequence end.
        if (game.battlePhase == 1)
        {
            int cursorIndex = game.cursorIndex;
            int flag;
            int offY;
            int offx;
            // gameState 88 is the target selection that beginTargeting enters. The method returns
            // right after the target cursor, so no info panel, tip or soft keys are drawn;
            // drawTargetSelect adds its own. targetIndex must name a non-empty slot, which
            // beginTargeting and handleTargetKey keep.
            if (GameScreen.gameState == 88)
            {
                // Target selection cursor
                if (!game.rightSide)
                {
                    int[] rect = Animation.cellSize(Monster.getSprite(game.playerUnits[game.targetIndex].kindId, game), game.playerUnits[game.targetIndex].animRow, game.playerUnits[game.targetIndex].animFrame);
                    offx = a + 15;
                    // The cursor is centred on the sprite: row draw point, minus half the sprite
                    // cell height, minus 10 px.
                    offY = tempYa + (offset * game.targetIndex) + 50 - rect[1] / 2 - 10;
                    GfxUtil.drawImageRegionAt(g, 2,
                            GameScreen.cursorImage, offx, offY,
                            0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                    return;
                }
                int[] rect = Animation.cellSize(Monster.getSprite(game.enemyUnits[game.targetIndex].kindId, game), game.enemyUnits[game.targetIndex].animRow, game.enemyUnits[game.targetIndex].animFrame);
                offx = c - 15 - 20;
                offY = tempYb + (offset * game.targetIndex) + 50 - rect[1] / 2 - 10;
                // On the enemy side the cursor is drawn unflipped and bobs left by 0 or 2 px,
                // switching every 6 animTicks.
                GfxUtil.drawImageRegionAt(g, 0,
                        GameScreen.cursorImage, offx - (GameScreen.animTick / 6 % 2 << 1), offY,
                        0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                return;
            }
            int[] rect;
            Monster tempV;
            // tempV is the unit under the battle cursor. The cursor keys skip empty slots, so it
            // is expected to be non-null here.
            if (game.cursorIndex < GameScreen.slotsPerSide)
            {
                tempV = game.playerUnits[game.cursorIndex];
                rect = Animation.cellSize(Monster.getSprite(tempV.kindId, game), tempV.animRow, tempV.animFrame);
            }
            else
            {
                tempV = game.enemyUnits[game.cursorIndex - GameScreen.slotsPerSide];
                rect = Animation.cellSize(Monster.getSprite(tempV.kindId, game), tempV.animRow, tempV.animFrame);
            }
            if (cursorIndex < GameScreen.slotsPerSide)
            {
                // friend side
                offx = a + 10 + (!game.commandMenuOpen && !game.attackMenuOpen ? GameScreen.animTick / 6 % 2 << 1 : 0);
                // The cursor bobs only while no menu is open, so an open menu stays anchored to a
                // still point next to it.
                offY = tempYa + (offset * cursorIndex) + 50 - rect[1] / 2 - 10;
                flag = 2;
            }
            else
            {
                // enemy side
                offx = c - 15 - 10 - (!game.commandMenuOpen && !game.attackMenuOpen ? GameScreen.animTick / 6 % 2 << 1 : 0);
                offY = tempYb + (offset * (game.cursorIndex - GameScreen.slotsPerSide)) + 50 - rect[1] / 2 - 10;
                flag = 0;
            }

            // The cursor is hidden while either menu or a key sequence is open.
            if (!game.commandMenuOpen && !game.attackMenuOpen && !inKeySequence)
            {
                GfxUtil.drawImageRegionAt(g, flag, GameScreen.cursorImage,
                        offx, offY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
            }
            // The command options are drawn next to the cursor
            if (game.cursorIndex < GameScreen.slotsPerSide && game.commandMenuOpen
                    && GameScreen.gameState != 103)
            {
                // gameState 103 is the light effect started from the command menu, so neither menu
                // is drawn during the sweep. The command menu sits 40 px above the cursor and the
                // attack menu 20 px above.
                drawCommandMenu(g, offx + 20, offY - 40);
            }
            if (game.attackMenuOpen
                    && GameScreen.gameState != 103)
            {
                drawCommandMenu(g, offx + 20, offY - 20);
            }
            if (inKeySequence)
            {
                // Draw the digits of the key sequence
                if (this.digitImage == null)
                {
                    // The digit sheet and press flash are loaded here on first use rather than at
                    // construction.
                    this.digitImage = GfxUtil.loadImageIfNull(this.digitImage, "/attack/shuzi2.png");
                }
                if (this.pressEffect == null)
                {
                    this.pressEffect = new Animation("/attack/pressEffect.ani");
                }
                // The digits are centred as 13 px cells with 8 px gaps. Six digits span 6 * 13 + 5
                // * 8 = 118 px, so on a 240 px canvas the first cell starts at x = 61.
                int length = this.sequence.length;
                int x = (canvas.getWidth() - length * 13 - 8 * (length - 1)) / 2;
                int qteY = canvas.getHeight() - 18 - 30;
                for (int idx = 0; idx < length; idx++)
                {
                    // Each digit value 0 to 3 selects its cell by state: pending uses frames
                    // (value + 1) * 2, that is 2, 4, 6 or 8; hit uses 10 + value; missed uses 14 +
                    // value.
                    int frameID = this.sequence[idx] + 1 << 1;
                    if (this.matched[idx] == 0)
                    {
                        GfxUtil.drawTiledFrame(this.canvas, g, this.digitImage, x + idx * 13 + (idx << 3), qteY, 13, 18, frameID);
                    }
                    else if (this.matched[idx] == 1)
                    {
                        GfxUtil.drawTiledFrame(this.canvas, g, this.digitImage, x + idx * 13 + (idx << 3), qteY, 13, 18, 10 + this.sequence[idx]);
                    }
                    else if (this.matched[idx] == -1)
                    {
                        GfxUtil.drawTiledFrame(this.canvas, g, this.digitImage, x + idx * 13 + (idx << 3), qteY, 13, 18, 14 + this.sequence[idx]);
                    }
                }
                // No press effect once the sequence has failed
                if (quickTimePhase != 2 && nextStrikeIndex >= 0)
                {
                    // The flash advances on frames where animTick/2 is even, which at one frame
                    // per tick is half the frames.
                    if (GameScreen.animTick / 2 % 2 == 0)
                    {
                        pressTimer++;
                    }
                    if (pressTimer < Animation.partCount(pressEffect, 0))
                    {
                        Animation.draw(pressEffect, g, x + nextStrikeIndex * 13 + (nextStrikeIndex << 3) + 7, qteY + 15, 0, pressTimer, false);
                    }
                }
                // Draw the time bar
                if (quickTimePhase == 0)
                {
                    // Bar and slider are shown only while the sequence is running. Once phase 1 or
                    // 2 is reached the result banner replaces them.
                    g.drawImage(game.barImage, (canvas.getWidth() - game.barImage.getWidth()) / 2, canvas.getHeight() - game.barImage.getHeight() - 10, 0);
                    g.drawImage(game.sliderImage, barX, canvas.getHeight() - game.barImage.getHeight() - 10, 0);
                }
                if (quickTimePhase != 0)
                {
                    boolean isWon = quickTimePhase == 1;
                    boolean isStop = false;

                    // The banner moves 10 px on even animTicks until resultX reaches half the
                    // width plus 29. After that, resultTimer counts 10 more steps. On a 240 px
                    // canvas, resultX goes 0, 10, … 150, is capped at 149 after 15 steps, and the
                    // display ends 10 steps later.
                    resultY = canvas.getHeight() - 90;
                    if (GameScreen.animTick % 2 == 0)
                    {
                        resultX += 10;
                        if (resultX >= canvas.getWidth() / 2 + 29)
                        {
                            resultX = canvas.getWidth() / 2 + 29;
                            resultTimer++;
                            if (resultTimer >= 10)
                            {
                                isStop = true;
                            }
                        }
                    }
                    // The result image slides in from both sides
                    if (isWon)
                    {
                        if (this.successImage == null)
                        {
                            this.successImage = GfxUtil.loadImageIfNull(this.successImage, "/attack/chenggong.png");
                        }
                        // The banner is split in two clipped pieces. Columns 29 onward slide in
                        // from the left and end at resultX. The first 29 columns slide in from the
                        // right starting at width - resultX. For a banner 58 px wide the two
                        // pieces meet at the centre.
                        g.setClip(resultX - (this.successImage.getWidth() - 29), resultY, this.successImage.getWidth() - 29, this.successImage.getHeight());
                        g.drawImage(this.successImage, resultX - this.successImage.getWidth(), resultY, 0);
                        g.setClip(canvas.getWidth() - resultX, resultY, 29, this.successImage.getHeight());
                        g.drawImage(this.successImage, canvas.getWidth() - resultX, resultY, 0);
                    }
                    else
                    {
                        if (this.failImage == null)
                        {
                            this.failImage = GfxUtil.loadImageIfNull(this.failImage, "/attack/shibai.png");
                        }
                        g.setClip(resultX - (this.failImage.getWidth() - 29), resultY, this.failImage.getWidth() - 29, this.failImage.getHeight());
                        g.drawImage(this.failImage, resultX - this.failImage.getWidth(), resultY, 0);
                        g.setClip(canvas.getWidth() - resultX, resultY, 29, this.failImage.getHeight());
                        g.drawImage(this.failImage, canvas.getWidth() - resultX, resultY, 0);
                    }
                    if (isStop)
                    {
                        // When the result display is done, a won sequence sets comboEarned, and
                        // the normal attack is queued through attack. Because this happens here, a
                        // key sequence only finishes while this drawing runs.
                        inKeySequence = false;
                        if (quickTimePhase == 1)
                        {
                            comboEarned = true;
                        }
                        this.attack(0, game.rightSide);
                        quickTimePhase = 0;
                    }
                }
            }
            else
            {
                // Without a key sequence, the info panel shows the unit under the battle cursor.
                game.drawUnitInfo(g, tempV);
            }
            g.setColor(oldClr);
            if (!inKeySequence && game.commandMenuOpen)
            {
                GameScreen.drawSoftKeys(g, true, true);
            }
        }
        else if (game.battlePhase != 8 && game.battlePhase != 9)
        {
            // In phase 2 the info panel shrinks 6 px per frame while the attacker is in any state
            // other than 1, and grows back to panelMaxHeight while it is in state 1. The frame is
            // drawn while it has any height, and the info only when it is fully open.
            if (game.battlePhase == 2 && game.attacker != null)
            {
                if (game.attacker.actionState != 1)
                {
                    game.panelHeight -= 6;
                    if (game.panelHeight <= 0)
                    {
                        game.panelHeight = 0;
                    }
                }
                else
                {
                    game.panelHeight += 6;
                    if (game.panelHeight >= game.panelMaxHeight)
                    {
                        game.panelHeight = game.panelMaxHeight;
                    }
                }
                if (game.panelHeight != 0 || game.attacker.actionState == 1)
                {
                    // Show the unit info panel
                    GameScreen.drawFramedBox(g, 0,
                            GameScreen.display.getHeight() - game.panelHeight,
                            GameScreen.display.getWidth(), game.panelHeight, true);
                    if (game.panelHeight == game.panelMaxHeight)
                    {
                        game.drawUnitInfo(g, game.attacker);
                    }
                }
            }
        }
        else
        {
            // Show the unit info panel
            GameScreen.drawFramedBox(g, 0,
                    GameScreen.display.getHeight() - game.panelHeight,
                    GameScreen.display.getWidth(), game.panelHeight, true);
        }

        // Tips run only while no battle has been won yet. The scroll position moves 2 px left
        // every frame even when no tip is drawn.
        if (GameScreen.battlesWon == 0)
        {
            tipScrollX -= 2;

            // Tips appear only while the player is choosing in phase 1.
            if (game.battlePhase != 1 || !game.playerTurn)
            {
                return;
            }
            if (tipBanner == null)
            {
                // A canvas-wide strip 20 px high is created once as the tip background.
                tipBanner = GfxUtil.createSolidImage(canvas.getWidth(), 20, 0x88);
            }
            String s = "";
            // The tip depends on the open menu. In the command menu, commandOrder[1] is the
            // highlighted command, and its index into commandNames (0 to 5) picks the text.
            // Indices 8 and 9 have no tip and give an empty string.
            if (game.attackMenuOpen)
            {
                s = "请选择攻击方式对敌人进行攻击！";
            }
            else if (inKeySequence && quickTimePhase == 0)
            {
                s = "请依次按照屏幕所出数字，进行按键，规定时间完成所有数字按键，便可对敌人进行持续攻击！";
            }
            else if (!game.commandMenuOpen)
            {
                if (game.cursorIndex < GameScreen.slotsPerSide)
                {
                    s = "请选择所要攻击的角色！";
                }
            }
            else
            {
                switch (commandOrder[1])
                {
                    case 0:
                        s = "请进行选择对敌人发动普通攻击！";
                        break;
                    case 1:
                        s = "请进行选择对敌人发动魔法攻击！";
                        break;
                    case 2:
                        s = "请进行选择来使用道具！";
                        break;
                    case 3:
                        s = "请进行选择来查看角色当前状态！";
                        break;
                    case 4:
                        s = "敌人等级过高，战斗困难，可选择光环对所有敌人进行灭绝！";
                        break;
                    case 5:
                        s = "若想退出该场战斗，可选择逃跑脱离该场战斗！";
                        break;
                    default:
                        break;
                }
            }
            // A changed tip restarts from the scroll start. A tip is restarted too once it has
            // moved fully off the left edge: for a text 300 px wide, when tipScrollX drops below
            // -300.
            if (!tipText.equals(s))
            {
                tipScrollX = GameCanvas.scrollStart;
            }
            tipText = s;
            if (s != "")
            {
                if (tipScrollX < -GameCanvas.font.stringWidth(s))
                {
                    tipScrollX = GameCanvas.scrollStart;
                }
                g.drawImage(tipBanner, 0, 20, 0);
                GameScreen.drawOutlinedString(g, s, tipScrollX, 22, 0xFFFFFF, 0xFF0404);
            }
        }
    }

    /**
     * A unit can act unless its status effect has type 2 or 4. applyStatusEffect treats these as
     * sleep and freeze. A unit with no status effect can always act.
     */
    private static boolean canAct(Monster m)
    {
        if (m.statusEffect == null)
        {
            return true;
        }
        if (m.statusEffect.type != 2 && m.statusEffect.type != 4)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true when no slot holds a unit that is alive, has not acted and can act. Empty
     * slots, dead units and units held by sleep or freeze never keep a side's turn open, and an
     * all-empty side counts as done.
     */
    private boolean allActed(Monster[] mons)
    {
        for (int i = 0; i < mons.length; i++)
        {
            if (mons[i] != null && mons[i].alive && !mons[i].acted && canAct(mons[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the command options next to the cursor.
     */
    private void drawCommandMenu(final Graphics g, int x, int y)
    {
        // blinkFrame cycles 0 to 5, pushing the two arrows of the highlighted entry that many
        // pixels outward.
        if (GameScreen.animTick / 2 % 2 == 0)
        {
            blinkFrame++;
        }
        if (blinkFrame > 5)
        {
            blinkFrame = 0;
        }
        int y2 = y;
        // Nothing is drawn in target selection state 88; only the clip is reset.
        if (GameScreen.gameState != 88)
        {
            // The command menu shows three rows, commandOrder[0] to [2], with row 1 highlighted
            // because the list itself rotates. The attack menu shows two rows and highlights row
            // attackStyle. Highlighted rows are 60 x 26 px cells of selectedCommandImage, 4 px
            // further left; others are 56 x 24 px cells of commandImage. Three command rows
            // therefore start at y, y + 24 and y + 50.
            int num = 3;
            if (game.attackMenuOpen)
            {
                num = 2;
            }
            for (int j = 0; j < num; j++)
            {
                if (game.attackMenuOpen)
                {
                    if (attackStyle == j)
                    {
                        // Arrows on both sides of the selected option
                        GfxUtil.drawImageRegion(g, game.arrowHintImage, 0, 0, game.arrowHintImage.getWidth(), game.arrowHintImage.getHeight(), 2, x - 4 - game.arrowHintImage.getWidth() + 2 - blinkFrame, y2 + (26 - game.arrowHintImage.getHeight()) / 2, 0);
                        // The left arrow is drawn mirrored, just left of the highlighted cell. The
                        // right arrow is drawn 55 px in, and each shifts outward by blinkFrame.
                        GfxUtil.drawImageRegion(g, game.arrowHintImage, 0, 0, game.arrowHintImage.getWidth(), game.arrowHintImage.getHeight(), 0, x + 55 + blinkFrame, y2 + (26 - game.arrowHintImage.getHeight()) / 2, 0);
                        GfxUtil.drawTiledFrame(canvas, g, game.selectedCommandImage, x - 4, y2, 60, 26, commandOrder[j]);
                        y2 += 26;
                    }
                    else
                    {
                        GfxUtil.drawTiledFrame(canvas, g, game.commandImage, x, y2, 56, 24, commandOrder[j]);
                        y2 += 24;
                    }
                }
                else if (j == 1)
                {
                    GfxUtil.drawTiledFrame(canvas, g, game.selectedCommandImage, x - 4, y2, 60, 26, commandOrder[j]);
                    GfxUtil.drawImageRegion(g, game.arrowHintImage, 0, 0, game.arrowHintImage.getWidth(), game.arrowHintImage.getHeight(), 2, x - 4 - game.arrowHintImage.getWidth() + 2 - blinkFrame, y2 + (26 - game.arrowHintImage.getHeight()) / 2, 0);
                    GfxUtil.drawImageRegion(g, game.arrowHintImage, 0, 0, game.arrowHintImage.getWidth(), game.arrowHintImage.getHeight(), 0, x + 55 + blinkFrame, y2 + (26 - game.arrowHintImage.getHeight()) / 2, 0);
                    y2 += 26;
                }
                else
                {
                    GfxUtil.drawTiledFrame(canvas, g, game.commandImage, x, y2, 56, 24, commandOrder[j]);
                    y2 += 24;
                }
            }
        }
        GfxUtil.resetClip(g);
    }

    /**
     * Draws the battle field with the "请选择目标" title during target selection.
     */
    final void drawTargetSelect(Graphics g)
    {
        // The full scene is drawn first, which in state 88 ends after the target cursor. The title
        // box and the target's info panel are then painted over it.
        drawBattle(g);

        final int oldClr = g.getColor();
        final int width = canvas.getWidth();
        final int height = GameCanvas.font.getHeight() + 10;

        GameScreen.drawFramedBox(g, 0, 0, width, height, true);
        g.setColor(255, 255, 255);
        final String s = "请选择目标";
        g.drawString(s, (width - GameCanvas.font.stringWidth(s)) / 2, 5, 0);

        g.setColor(oldClr);
        // The info panel shows the unit under the target cursor, taken from whichever side target
        // selection is on.
        if (game.rightSide)
        {
            game.drawUnitInfo(g, game.enemyUnits[game.targetIndex]);
            return;
        }
        game.drawUnitInfo(g, game.playerUnits[game.targetIndex]);
    }

    /**
     * Phase 8 with the panel collapsed. update grows the panel 6 px per tick and starts the
     * player's choosing at full height; a 60 px panel takes 10 ticks.
     */
    private void beginPanelSlide()
    {
        game.battlePhase = 8;
        game.panelHeight = 0;
    }

    /**
     * From the choosing phase 1 the battle goes to phase 9 with the panel fully open and phase 2
     * stored to resume. update switches to phase 2 on the next tick, so drawBattle shows the full
     * panel for one frame. From any other phase it goes straight to phase 2.
     */
    private void setTurnPhase(int i)
    {
        if (game.battlePhase == 1)
        {
            game.battlePhase = 9;
            game.panelHeight = game.panelMaxHeight;
            game.resumePhase = 2;
            return;
        }
        game.battlePhase = 2;
    }

    /**
     * Advances the story stage after a won battle and hands out its rewards.
     */
    private void onBattleWon()
    {
        // The win count is incremented before the checks, so each stage fires exactly once, when
        // the count equals 1, 5, 10, 20, 30, 45, 55, 65, 80 or 100. Stage k shows storyTexts[1]
        // columns 4k and 4k+1 as the caption and sets column 4k+3 to "true"; for example the fifth
        // win uses columns 4, 5 and 7. Other counts give no stage reward, but every win still gets
        // the steps after the chain.
        if (++GameScreen.battlesWon == 1)
        {
            GameScreen.showCaptionNotice(game.storyTexts[1][0], game.storyTexts[1][1], null);
            game.storyTexts[1][3] = "true";
            GameScreen.funds += 500L;
        }
        else if (GameScreen.battlesWon == 5)
        {
            GameScreen.showCaptionNotice(game.storyTexts[1][4], game.storyTexts[1][5], null);
            game.storyTexts[1][7] = "true";
            ItemConfig item = new ItemConfig(game, 2, 60);
            game.addToBag(item);
            item = new ItemConfig(game, 400, 1);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
        }
        else if (GameScreen.battlesWon == 10)
        {
            GameScreen.showCaptionNotice(game.storyTexts[1][8], game.storyTexts[1][9], null);
            game.storyTexts[1][11] = "true";
            GameScreen.funds += 800L;
            ItemConfig item = new ItemConfig(game, 502, 60);
            game.addToBag(item);
        }
        else if (GameScreen.battlesWon == 20)
        {
            GameScreen.showCaptionNotice(game.storyTexts[1][12], game.storyTexts[1][13], null);
            game.storyTexts[1][15] = "true";
            GameScreen.funds += 1000L;
            ItemConfig item = new ItemConfig(game, 603, 60);
            game.addToBag(item);
            item = new ItemConfig(game, 704, 60);
            game.addToBag(item);
        }
        else if (GameScreen.battlesWon == 30)
        {
            GameScreen.showCaptionNotice(game.storyTexts[1][16], game.storyTexts[1][17], null);
            game.storyTexts[1][19] = "true";
            GameScreen.funds += 1500L;
            ItemConfig item = new ItemConfig(game, 206, 60);
            game.addToBag(item);
            item = new ItemConfig(game, 408, 1);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
        }
        else if (GameScreen.battlesWon == 45)
        {
            GameScreen.showCaptionNotice(game.storyTexts[1][20], game.storyTexts[1][21], null);
            game.storyTexts[1][23] = "true";
            GameScreen.funds += 1800L;
            ItemConfig item = new ItemConfig(game, 106, 60);
            game.addToBag(item);
            item = new ItemConfig(game, 6, 60);
            game.addToBag(item);
        }
        else if (GameScreen.battlesWon == 55)
        {
            GameScreen.showCaptionNotice(game.storyTexts[1][24], game.storyTexts[1][25], null);
            game.storyTexts[1][27] = "true";
            GameScreen.reputation += 100;
            ItemConfig item = new ItemConfig(game, 403, 1);
            game.addToBag(item);
            item = new ItemConfig(game, 409, 1);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
            item = new ItemConfig(game, 402, 1);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
            game.addToBag(item);
        }
        else if (GameScreen.battlesWon == 65)
        {
            GameScreen.showCaptionNotice(game.storyTexts[1][28], game.storyTexts[1][29], null);
            game.storyTexts[1][31] = "true";
            GameScreen.reputation += 200;
            ItemConfig item = new ItemConfig(game, 214, 60);
            game.addToBag(item);
            item = new ItemConfig(game, 714, 60);
            game.addToBag(item);
        }
        else if (GameScreen.battlesWon == 80)
        {
            GameScreen.showCaptionNotice(game.storyTexts[1][32], game.storyTexts[1][33], null);
            game.storyTexts[1][35] = "true";
            GameScreen.reputation += 400;
            ItemConfig item = new ItemConfig(game, 114, 60);
            game.addToBag(item);
            item = new ItemConfig(game, 613, 60);
            game.addToBag(item);
        }
        else if (GameScreen.battlesWon == 100)
        {
            GameScreen.showCaptionNotice(game.storyTexts[1][36], game.storyTexts[1][37], null);
            game.storyTexts[1][39] = "true";
            GameScreen.reputation += 800;
            ItemConfig item = new ItemConfig(game, 14, 60);
            game.addToBag(item);
            item = new ItemConfig(game, 514, 60);
            game.addToBag(item);
        }
        // Phase 100 makes update run the victory animation for 30 ticks and then call
        // finishBattle.
        game.battlePhase = 100;
        // Switch the living player units to their last animation row
        for (int i = 0; i < game.playerUnits.length; i++)
        {
            if ((game.playerUnits[i] != null) && game.playerUnits[i].alive)
            {
                game.playerUnits[i].animRow = game.playerUnits[i].animRow = (Animation.rowCount(Monster.getSprite(game.playerUnits[i].kindId, game)) - 1);
            }
        }

        // A random reputation bonus is added on every win, in addition to any stage reward. It is
        // kept in Monster.rewardBonus, where other code can read it.
        Monster.rewardBonus = GfxUtil.randomBelow(GameScreen.random, 5) + 1;
        GameScreen.reputation += Monster.rewardBonus;
    }

    /**
     * Steps the animation frame of every living player unit every sixth tick.
     */
    private void advanceAnimation()
    {
        // Each living player unit moves one frame forward on every sixth call and stops at the
        // last frame of its row. By the time the callers' effectTick reaches 30, a unit has
        // advanced at most 5 frames.
        effectTick++;
        for (int i = 0; i < game.playerUnits.length; i++)
        {
            if ((game.playerUnits[i] != null) && game.playerUnits[i].alive)
            {
                int frames = Monster.getSprite(game.playerUnits[i].kindId, game).cells[game.playerUnits[i].animRow].length;
                if ((effectTick % 6) == 0 && game.playerUnits[i].animFrame < frames - 1)
                {
                    game.playerUnits[i].animFrame++;
                }
            }
        }
    }

    /**
     * Runs one tick of battle logic. It moves the key sequence slider and dispatches on
     * battlePhase: 100 victory, 0 slide-in, 8 panel slide, 9 resume, 2 action playback, while 20
     * and 30 do nothing here. It ends with the idle animation of both sides. Phase 100 returns
     * early and skips the idle animation so the victory frames are kept.
     */
    final void update()
    {
        // Move the slider of the key sequence time bar
        if (inKeySequence && (quickTimePhase == 0))
        {
            // The slider moves on even animTicks only. Hitting its end sets quickTimePhase 2, the
            // failed result, which drawBattle then slides in.
            if (GameScreen.animTick % 2 == 0)
            {
                barX += strikeSpeed;
                // The slider reached the end: the sequence failed
                if (barX >= (canvas.getWidth() - game.barImage.getWidth()) / 2 + game.barImage.getWidth() - 10)
                {
                    barX = (canvas.getWidth() - game.barImage.getWidth()) / 2 + game.barImage.getWidth() - 10;
                    quickTimePhase = 2;
                }
            }
        }
        if (game.battlePhase == 100)
        {
            advanceAnimation();
            // At tick 30 every present player unit is snapped to the last frame of its current row
            // before the battle is closed, so none is left mid-animation.
            if (effectTick == 30)
            {
                for (int i = 0; i < game.playerUnits.length; i++)
                {
                    if (game.playerUnits[i] != null)
                    {
                        int frames = Monster.getSprite(game.playerUnits[i].kindId, game).cells[game.playerUnits[i].animRow].length;
                        game.playerUnits[i].animFrame = frames - 1;
                    }
                }
                effectTick = 0;
                game.finishBattle();
                return;
            }
            return;
        }
        else if (game.battlePhase == 30 || game.battlePhase == 20)
        {

        }
        else
        {
            if (game.battlePhase == 0)
            {
                // Slide the units in, enemies first
                boolean ok = true;
                // Units slide in one slot at a time, 10 px per tick, enemies before players. The
                // first enemy with a non-zero offset moves and the loop stops. An offset of 75
                // takes 8 ticks: 65, 55, … 5, then clamped to 0. Players start only when every
                // enemy offset is 0.
                for (int i = 0; i < game.enemySlideX.length; i++)
                {
                    if (game.enemySlideX[i] != 0)
                    {
                        ok = false;
                        game.enemySlideX[i] -= 10;
                        if (game.enemySlideX[i] < 0)
                        {
                            game.enemySlideX[i] = 0;
                        }
                        break;
                    }
                }
                if (ok)
                {
                    ok = true;
                    for (int i = 0; i < game.playerSlideX.length; i++)
                    {
                        if (game.playerSlideX[i] != 0)
                        {
                            ok = false;
                            game.playerSlideX[i] -= 10;
                            if (game.playerSlideX[i] < 0)
                            {
                                game.playerSlideX[i] = 0;
                            }
                            break;
                        }
                    }
                    if (ok)
                    {
                        // When all units are in place, the player's turn starts with the panel
                        // slide. On the enemy's turn, phase 2 is set (phase 0 goes straight there)
                        // and the first enemy action is queued.
                        if (game.playerTurn)
                        {
                            beginPanelSlide();
                        }
                        else
                        {
                            setTurnPhase(2);
                            runEnemyTurn();
                        }
                    }
                }
            }
            else if (game.battlePhase == 8)
            {
                // The panel grows 6 px per tick. At panelMaxHeight the player gets the cursor.
                game.panelHeight += 6;
                if (game.panelHeight >= game.panelMaxHeight)
                {
                    game.panelHeight = game.panelMaxHeight;
                    startPlayerTurn();
                }
            }
            else if (game.battlePhase == 9)
            {
                // Phase 9 lasts one tick and then returns to the phase stored by setTurnPhase,
                // which is 2 in this class.
                game.battlePhase = game.resumePhase;
            }
            else if (game.battlePhase == 2)
            {
                // The next action waits until attacker and target are idle (state 0) and every
                // affected unit is idle or has left (state 8). actionDelay then counts down only
                // during such idle ticks. At 0 the oldest action is taken and the delay reset to
                // 15, so consecutive actions are separated by 15 idle ticks.
                int count = game.actionQueue.size();
                if (((game.attacker == null) || (game.attacker.actionState == 0))
                        && ((game.target == null) || (game.target.actionState == 0)))
                {
                    boolean enemyReady = true;
                    if (game.affectedUnits != null)
                    {
                        for (int i = 0; i < game.affectedUnits.length; i++)
                        {
                            if ((game.affectedUnits[i] != null)
                                    && ((game.affectedUnits[i].actionState != 0) && (game.affectedUnits[i].actionState != 8)))
                            {
                                enemyReady = false;
                                break;
                            }
                        }
                    }
                    if (enemyReady && (game.battlePhase == 2))
                    {
                        if (count > 0)
                        {
                            game.actionDelay--;
                            if (game.actionDelay <= 0)
                            {
                                game.actionDelay = 15;
                                SpriteDef action = (SpriteDef) game.actionQueue.elementAt(0);
                                game.actionQueue.removeElementAt(0);
                                Monster state = action.actor;
                                // attackStyle is -1 for every action except a normal attack. A
                                // normal attack carries the style chosen by the player or rolled
                                // by the enemy in its position field.
                                this.attackStyle = -1;
                                if ((action.actor != null) && (action.kind == 1))
                                {
                                    this.attackStyle = action.position;
                                    System.out.println("State: " + action.actor.kindId + " , " + action.kind);
                                    System.out.println("AttackPostion: " + action.position);
                                }
                                switch (action.kind)
                                {
                                    case 1:
                                    {
                                        // A normal attack's count holds the negative damage, and
                                        // mirrored holds the critical flag from rollHit. side is
                                        // -1 for the player's units and 1 for enemies. The log
                                        // text is added only when the actor's facing is 1.
                                        Monster.enterAttackState(state, action.count, action.mirrored, action.side);
                                        if (action.actor.facing == 1)
                                        {
                                            if (action.mirrored)
                                            {
                                                game.addText(game.getUnitName(state) + " 爆击！");
                                                break;
                                            }
                                            game.addText(game.getUnitName(state) + " 进行攻击！");
                                        }
                                        break;
                                    }
                                    case 6:
                                    {
                                        // A skill action applies its parts to game.affectedUnits
                                        // as it is when the action is played. The code that queued
                                        // the skill set that array at the time.
                                        Monster.startBattle(state, action.skillId, action.parts, action.skillLevel, game.affectedUnits);
                                        game.addText(game.getUnitName(state) + " 使用特技 " + ItemHelper.getName(action.skillId, game));
                                        break;
                                    }
                                    case 7:
                                    {
                                        // The dead leave, and so does a unit swapped for the replacement chosen in the reserve
                                        if (!state.alive || action.replacement != null && action.replacement == game.playerReplacement)
                                        {
                                            Monster.enterEscapeState(state, action.side);
                                        }
                                        // A leave action makes the leaving player unit the
                                        // attacker and stores its replacement, or makes the enemy
                                        // the target. The leave check below then finds it in state
                                        // 8 and fills the slot with the stored replacement.
                                        if (action.side == -1)
                                        {
                                            game.attacker = action.actor;
                                            game.playerReplacement = action.replacement;
                                            break;
                                        }
                                        if (action.side == 1)
                                        {
                                            game.target = action.actor;
                                            game.enemyReplacement = action.replacement;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        else if (count == 0)
                        {
                            // With the queue empty and the battle undecided, queued player
                            // commands go first. Then enemies act. If runEnemyTurn reports a
                            // player unit is next, control returns to the player through the panel
                            // slide. affectedUnits is cleared before the enemy decides, since any
                            // enemy skill sets it anew.
                            if (game.battleResult == 0)
                            {
                                // Queued player commands are carried out first
                                if (game.commandQueue.size() > 0)
                                {
                                    this.processCommandQueue();
                                    return;
                                }
                                game.affectedUnits = null;
                                if (this.runEnemyTurn())
                                {
                                    return;
                                }
                                beginPanelSlide();
                                return;
                            }
                            if (game.battleResult == 1)
                            {
                                onBattleWon();
                            }
                            else if (game.battleResult == -1)
                            {
                                game.onBattleLost();
                            }
                        }
                    }
                }
                // Every tick, the attacker, the target and each other affected unit are updated
                // once, with no unit updated twice when the roles overlap.
                if (game.attacker != null)
                {
                    Monster.updateState(game.attacker);
                }
                if ((game.target != null) && (game.attacker != game.target))
                {
                    Monster.updateState(game.target);
                }
                if (game.affectedUnits != null)
                {
                    for (int i = 0; i < game.affectedUnits.length; i++)
                    {
                        if ((game.affectedUnits[i] != null) && (game.affectedUnits[i] != game.attacker) && (game.affectedUnits[i] != game.target))
                        {
                            Monster.updateState(game.affectedUnits[i]);
                        }
                    }
                }

                // Replace units that left the field
                joinCheck:
                {
                    // A player unit in state 8 has left the field. Its sprite is released and its
                    // slot emptied. If a replacement was chosen, it takes the slot and starts
                    // offset by its cell width plus 30 px. Otherwise the unit is reset and, if no
                    // active player unit remains, the battle is lost.
                    if ((game.attacker != null) && (game.attacker.actionState == 8))
                    {
                        int curPos = GameScreen.indexOfUnit(game.attacker, true);
                        if (curPos == -1)
                        {
                            break joinCheck;
                        }
                        Monster.releaseSprite(game.attacker.kindId);
                        game.playerUnits[curPos] = null;
                        boolean replaced = false;
                        if (game.playerReplacement != null)
                        {
                            game.attacker = game.playerReplacement;
                            game.playerReplacement = null;
                            replaced = true;
                        }
                        if (replaced)
                        {
                            game.playerUnits[curPos] = game.attacker;
                            int midW = Animation.cellSize(Monster.getSprite(game.attacker.kindId, game), game.attacker.animRow, game.attacker.animFrame)[0];
                            game.playerSlideX[curPos] = midW + 30;
                            Monster.enterDeathState(game.attacker, -1);
                            game.addText(game.getUnitName(game.attacker) + " 加入战斗");
                        }
                        else
                        {
                            Monster.resetState(game.attacker);
                            if (!game.hasActiveUnit(true))
                            {
                                game.battleResult = -1;
                            }
                        }
                    }
                    int curPos;
                    // The enemy side is handled the same way. The slot index is looked up in the
                    // condition, so an enemy not found in the enemy slots is left alone.
                    if ((game.target != null) && (game.target.actionState == 8)
                            && (curPos = GameScreen.indexOfUnit(game.target, false)) != -1)
                    {
                        Monster.releaseSprite(game.target.kindId);
                        game.enemyUnits[curPos] = null;
                        boolean replaced = false;
                        if (game.enemyReplacement != null)
                        {
                            game.target = game.enemyReplacement;
                            game.enemyReplacement = null;
                            replaced = true;
                        }
                        if (replaced)
                        {
                            game.enemyUnits[curPos] = game.target;
                            int midW = Animation.cellSize(Monster.getSprite(game.target.kindId, game), game.target.animRow, game.target.animFrame)[0];
                            game.enemySlideX[curPos] = midW + 30;
                            Monster.enterDeathState(game.target, 1);
                            game.addText(game.getUnitName(game.target) + " 加入战斗");
                        }
                        else
                        {
                            Monster.resetState(game.target);
                            if (!game.hasActiveUnit(false))
                            {
                                game.battleResult = 1;
                            }
                        }
                    }
                }
                // The result is re-checked every tick. The enemy check comes second, so if both
                // sides have no active unit the result ends as 1, a win.
                if (!game.hasActiveUnit(true))
                {
                    game.battleResult = -1;
                }
                if (!game.hasActiveUnit(false))
                {
                    game.battleResult = 1;
                }
            }
        }
        // Idle animation of the units
        for (int i = 0; i < game.playerUnits.length; i++)
        {
            // Idle units loop their current row at one frame per 4 animTicks; a 6-frame row
            // repeats every 24 ticks. Units that have acted, are busy or are held by sleep or
            // freeze keep their frame. The row bound check keeps an out-of-range animRow from
            // indexing cells.
            if ((game.playerUnits[i] != null) && (game.playerUnits[i].actionState == 0) && !game.playerUnits[i].acted && (game.playerUnits[i].actionState == 0)
                    && canAct(game.playerUnits[i]))
            {
                if (game.playerUnits[i].animRow < Monster.getSprite(game.playerUnits[i].kindId, game).cells.length)
                {
                    game.playerUnits[i].animFrame = (GameScreen.animTick / 4) % Monster
                            .getSprite(game.playerUnits[i].kindId, game).cells[game.playerUnits[i].animRow].length;
                }
            }
        }
        for (int i = 0; i < game.enemyUnits.length; i++)
        {
            if ((game.enemyUnits[i] != null) && (game.enemyUnits[i].actionState == 0) && !game.enemyUnits[i].acted && (game.enemyUnits[i].actionState == 0)
                    && canAct(game.enemyUnits[i]))
            {
                if (game.enemyUnits[i].animRow < Monster.getSprite(game.enemyUnits[i].kindId, game).cells.length)
                {
                    game.enemyUnits[i].animFrame = (GameScreen.animTick / 4) % Monster
                            .getSprite(game.enemyUnits[i].kindId, game).cells[game.enemyUnits[i].animRow].length;
                }
            }
        }
    }

    /**
     * Puts the cursor on the first player unit that can still act.
     */
    private void startPlayerTurn()
    {
        // The cursor goes to the first present, alive player unit that has not acted, or stays at
        // 0 if there is none. Any earlier selection and open command menu are then dropped.
        game.battlePhase = 1;
        game.cursorIndex = 0;
        for (int i = 0; i < game.playerUnits.length; i++)
        {
            if ((game.playerUnits[i] != null) && game.playerUnits[i].alive && !game.playerUnits[i].acted)
            {
                game.cursorIndex = i;
                break;
            }
        }
        clearSelection();
    }

    private void selectAttacker(final Monster state)
    {
        game.attacker = state;
        // The chosen unit's state is reset before its command menu opens. In commandOrder,
        // commandNames index 0 starts in position 1 and is therefore the first highlighted
        // command.
        Monster.resetState(game.attacker);
        game.commandMenuOpen = true;
        game.commandNames = new String[] { "普通攻击", "特技攻击", "物品行囊", "人物状态", "灭", "逃跑", "强袭", "腐蚀", "收服", "战士替换" };
        // The display order of the commands; names and command images share the indices, 6 and 7 being the attack styles
        commandOrder = new int[] { 1, 0, 2, 3, 4, 5, 8, 9 };
    }

    /**
     * Drops the attacker and target and closes the command menu. Afterwards commandNames and
     * commandOrder are null until a unit is selected again.
     */
    private void clearSelection()
    {
        game.attacker = null;
        game.target = null;
        game.commandMenuOpen = false;
        game.commandNames = null;
        commandOrder = null;
    }

    /**
     * Replaces the selected enemy with the next one from the reserve.
     */
    final void summonNextEnemy()
    {
        // The enemy slot at targetIndex is emptied and refilled from the enemy reserve. With no
        // reserve unit left, the battle is won if no active enemy remains, otherwise only
        // gameState is set to 16. A new enemy starts ready, slides in from its cell width plus 30
        // px and puts the battle in phase 2.
        game.target = null;
        game.enemyUnits[game.targetIndex] = null;
        game.target = GameScreen.findFreeUnit(game.enemyReserve, game.enemyUnits, game.actionQueue);
        if (game.target == null)
        {
            if (!game.hasActiveUnit(false))
            {
                onBattleWon();
                return;
            }
            GameScreen.gameState = 16;
            return;
        }
        game.target.acted = false;
        game.battlePhase = 2;
        game.enemyUnits[game.targetIndex] = game.target;
        game.enemySlideX[game.targetIndex] = Animation.cellSize(Monster.getSprite(game.target.kindId, game), game.target.animRow, game.target.animFrame)[0] + 30;
        Monster.enterDeathState(game.target, 1);
        GameScreen.gameState = 16;
    }

    /**
     * Key handling while the player chooses a unit and its command.
     */
    final void handleBattleKey(int op)
    {
        // Keys 50, 52, 54, 56 and 53 are the MIDP codes of digits 2, 4, 6, 8 and 5. Each is
        // handled together with a negative code: -1, -3, -4, -2 and -5/-6 respectively, with -7 as
        // the back key.
        int shift = 0;
        // Keys count only in the player's choosing phase. They are also ignored while a key
        // sequence result is sliding in.
        if (game.battlePhase != 1 || !game.playerTurn)
        {
            return;
        }
        if (inKeySequence && quickTimePhase != 0)
        {
            return;
        }
        // In the attack menu, back returns to the command menu, and confirm starts enemy targeting
        // in mode 0 with the highlighted style. Up and down wrap attackStyle over the two styles.
        if (game.attackMenuOpen)
        {
            switch (op)
            {
                case -7:
                    game.attackMenuOpen = false;
                    selectAttacker(game.playerUnits[game.cursorIndex]);
                    break;
                case -6:
                case -5:
                case 53:
                    beginTargeting(0, true);
                    return;
                case -2:
                case 56:
                    attackStyle++;
                    if (attackStyle > commandOrder.length - 1)
                    {
                        attackStyle = 0;
                    }
                    return;
                case -1:
                case 50:
                    attackStyle--;
                    if (attackStyle < 0)
                    {
                        attackStyle = (byte) (commandOrder.length - 1);
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        if (inKeySequence && quickTimePhase == 0)
        {
            // Check the pressed key against the next digit of the sequence
            int pressed = -1;
            // Sequence keys map to digit values: 2 gives 0, 4 gives 1, 6 gives 2 and 8 gives 3.
            // Any other key leaves pressed at -1, which matches no digit and so counts as a miss.
            switch (op)
            {
                case -4:
                case 54:
                    pressTimer = 0;
                    nextStrikeIndex++;
                    pressed = 2;
                    break;
                case -3:
                case 52:
                    pressTimer = 0;
                    nextStrikeIndex++;
                    pressed = 1;
                    break;
                case -2:
                case 56:
                    pressTimer = 0;
                    nextStrikeIndex++;
                    pressed = 3;
                    break;
                case -1:
                case 50:
                    pressTimer = 0;
                    nextStrikeIndex++;
                    pressed = 0;
                    break;
                default:
                    break;
            }
            // The pressed key is checked against the first entry not yet hit. For a sequence
            // starting 2, 0, pressing 6 marks entry 0 as hit; pressing 4 next marks entry 1 as
            // missed and fails the sequence at once.
            int length = matched.length;
            int idx;
            for (idx = 0; idx < length && matched[idx] == 1; idx++)
            {
            }
            if (idx < length)
            {
                if (sequence[idx] == pressed)
                {
                    matched[idx] = 1;
                }
                else
                {
                    matched[idx] = -1;
                    quickTimePhase = 2;
                }
            }
            // Entries are hit strictly in order, so the last entry being hit means all six were.
            if (matched[length - 1] == 1)
            {
                quickTimePhase = 1;
            }
            return;
        }
        if (!game.commandMenuOpen)
        {
            switch (op)
            {
                case -6:
                case -5:
                case 53:
                    // Confirm opens the command menu only for a player unit that has not acted and
                    // can act; otherwise the key does nothing.
                    if (game.cursorIndex < GameScreen.slotsPerSide && !game.playerUnits[game.cursorIndex].acted && canAct(game.playerUnits[game.cursorIndex]))
                    {
                        selectAttacker(game.playerUnits[game.cursorIndex]);
                        break;
                    }
                    return;
                case -4:
                case 54:
                    // Right jumps to the enemy in the same row. If that slot is empty, a down step
                    // moves on to the next occupied enemy slot.
                    if (game.cursorIndex < GameScreen.slotsPerSide)
                    {
                        game.cursorIndex += GameScreen.slotsPerSide;
                        if (game.enemyUnits[game.cursorIndex - GameScreen.slotsPerSide] == null)
                        {
                            handleBattleKey(-2);
                            return;
                        }
                    }
                    return;
                case -3:
                case 52:
                    if (game.cursorIndex >= GameScreen.slotsPerSide)
                    {
                        game.cursorIndex -= GameScreen.slotsPerSide;
                        if (game.playerUnits[game.cursorIndex] == null)
                        {
                            handleBattleKey(-2);
                            return;
                        }
                    }
                    return;
                case -2:
                case 56:
                {
                    // Up and down cycle within the cursor's side: the side offset is removed, the
                    // index steps with wrap-around past empty slots, and the offset is added back.
                    // With 3 slots, cursor 4 and enemy slot 2 empty, the index goes 1, 2, then
                    // wraps to 0, giving cursor 3. The side needs at least one occupied slot or
                    // the loop never ends.
                    if (game.cursorIndex >= GameScreen.slotsPerSide)
                    {
                        shift = GameScreen.slotsPerSide;
                    }
                    game.cursorIndex -= shift;
                    game.cursorIndex++;
                    if (game.cursorIndex >= GameScreen.slotsPerSide)
                    {
                        game.cursorIndex = 0;
                    }
                    Monster[] side;
                    if (shift > 0)
                    {
                        side = game.enemyUnits;
                    }
                    else
                    {
                        side = game.playerUnits;
                    }
                    while (side[game.cursorIndex] == null)
                    {
                        game.cursorIndex++;
                        if (game.cursorIndex >= GameScreen.slotsPerSide)
                        {
                            game.cursorIndex = 0;
                        }
                    }
                    game.cursorIndex += shift;
                    return;
                }
                case -1:
                case 50:
                {
                    if (game.cursorIndex >= GameScreen.slotsPerSide)
                    {
                        shift = GameScreen.slotsPerSide;
                    }
                    game.cursorIndex -= shift;
                    game.cursorIndex--;
                    if (game.cursorIndex < 0)
                    {
                        game.cursorIndex = GameScreen.slotsPerSide - 1;
                    }
                    Monster[] side;
                    if (shift > 0)
                    {
                        side = game.enemyUnits;
                    }
                    else
                    {
                        side = game.playerUnits;
                    }
                    while (side[game.cursorIndex] == null)
                    {
                        game.cursorIndex--;
                        if (game.cursorIndex < 0)
                        {
                            game.cursorIndex = GameScreen.slotsPerSide - 1;
                        }
                    }
                    game.cursorIndex += shift;
                    return;
                }
                // Keys 1, 3, 7 and 9 end the battle or change the player units' health
                case 49:
                    game.onBattleLost();
                    return;
                case 51:
                    for (byte b = 0; b < game.playerUnits.length; b++)
                    {
                        if (game.playerUnits[b] != null)
                        {
                            game.playerUnits[b].hp = 1;
                        }
                    }
                    return;
                case 55:
                    for (byte b = 0; b < game.playerUnits.length; b++)
                    {
                        if (game.playerUnits[b] != null)
                        {
                            game.playerUnits[b].hp = game.playerUnits[b].maxHp;
                        }
                    }
                    return;
                case 57:
                    onBattleWon();
                    return;
                default:
                    break;
            }
            return;
        }
        // In the command menu, back drops the selection. Confirm acts on the highlighted name,
        // commandNames[commandOrder[1]].
        switch (op)
        {
            case -7:
                clearSelection();
                break;
            case -6:
            case -5:
            case 53:
            {
                // The highlighted command is matched by its commandNames entry. Indices 4, 0, 5,
                // 1, 2, 3, 9 and 8 are tested in that order.
                String s = game.commandNames[commandOrder[1]];
                if (s.equals("灭"))
                {
                    // Command 4 costs 1000 funds. It pushes the current state, enters state 103
                    // and starts the sweep at mid-screen. With too little money, only a message is
                    // queued.
                    if (GameScreen.funds >= 1000L)
                    {
                        GameScreen.funds -= 1000L;
                        lightEffect = new Animation("/daoguang.ani");
                        effectFrame = 0;
                        GameScreen.stateStack.addElement(GameScreen.gameState + "@0");
                        GameScreen.gameState = 103;
                        effectX = canvas.getWidth() / 2;
                        // Enemies are frozen while the light effect passes
                        savedStates = new int[game.enemyUnits.length];
                        // Each enemy's action state is saved and replaced by 5 for the length of
                        // the sweep. updateLightEffect restores them, matched by slot index.
                        for (byte b = 0; b < game.enemyUnits.length; b++)
                        {
                            if (game.enemyUnits[b] != null)
                            {
                                savedStates[b] = game.enemyUnits[b].actionState;
                                game.enemyUnits[b].actionState = 5;
                            }
                        }
                        // Living player units switch to the last row of their sprite, which the
                        // sweep then animates like the victory.
                        for (int i = 0; i < game.playerUnits.length; i++)
                        {
                            if (game.playerUnits[i] != null && game.playerUnits[i].alive)
                            {
                                game.playerUnits[i].animRow = Animation.rowCount(Monster.getSprite(game.playerUnits[i].kindId, game)) - 1;
                            }
                        }
                        break;
                    }
                    GameScreen.queueMessage("需要1000金钱才能使用必杀特技！", null);
                    break;
                }
                // Command 0 replaces the command menu with the two-entry attack menu. Its rows use
                // command images 6 and 7, and the first style starts highlighted.
                if (s.equals("普通攻击"))
                {
                    attackStyle = 0;
                    game.commandMenuOpen = false;
                    game.attackMenuOpen = true;
                    game.commandNames = new String[] { "强袭", "腐蚀" };
                    commandOrder = new int[] { 6, 7 };
                    break;
                }
                // Command 5 only opens the confirmation dialog until GameScreen.escapeConfirmed is
                // set. On the next confirm, the flag is cleared and the previous gameState
                // restored before the escape is tried.
                if (s.equals("逃跑"))
                {
                    if (!GameScreen.escapeConfirmed)
                    {
                        GameScreen.showConfirm("是否确定逃跑？");
                        break;
                    }
                    GameScreen.gameState = GameScreen.previousState;
                    GameScreen.escapeConfirmed = false;
                    int roll = GfxUtil.randomBelow(GameScreen.random, 100);
                    // A fixed battle can never be left. Otherwise a roll above 50 fails. A failed
                    // escape drops all queued commands, marks every living player unit as acted
                    // and hands the turn to the enemies.
                    if (game.fixedBattle)
                    {
                        game.addText("固定战斗中不能逃脱！");
                        game.commandQueue.removeAllElements();
                        setTurnPhase(2);
                        setUnitsWaiting(game.playerUnits);
                        runEnemyTurn();
                    }
                    else
                    {
                        if (roll > 50)
                        {
                            game.addText("逃跑失败!");
                            game.commandQueue.removeAllElements();
                            setTurnPhase(2);
                            setUnitsWaiting(game.playerUnits);
                            runEnemyTurn();
                            break;
                        }
                        game.escapeBattle();
                        game.addText("逃跑成功");
                    }
                }
                else
                {
                    if (s.equals("特技攻击"))
                    {
                        // Command 1 needs at least one skill. It opens the skill list at entry 0
                        // with the description lines cleared.
                        if (game.attacker.skillCount <= 0)
                        {
                            GameScreen.queueMessage("目前暂无特技", null);
                            break;
                        }
                        game.selectedIndex = 0;
                        GameScreen.stateStack.addElement(GameScreen.gameState + "@0");
                        MainMenuScreen.scrollLines = null;
                        GameScreen.gameState = 19;
                        break;
                    }
                    if (s.equals("物品行囊"))
                    {
                        game.openBag();
                        break;
                    }
                    if (s.equals("人物状态"))
                    {
                        game.showUnitStatus(game.attacker);
                        break;
                    }
                    if (s.equals("战士替换"))
                    {
                        // Command 9 opens the reserve list only when the reserve holds a unit;
                        // otherwise the key does nothing.
                        if (game.playerReserve.size() > 0)
                        {
                            game.selectedIndex = 0;
                            GameScreen.stateStack.addElement(GameScreen.gameState + "@0");
                            GameScreen.gameState = 17;
                        }
                        break;
                    }
                    if (s.equals("收服"))
                    {
                        // Command 8 targets an enemy in mode 2, which handleTargetKey checks
                        // before opening the bag.
                        beginTargeting(2, true);
                    }
                }
                return;
            }
            case -2:
            case 56:
            {
                // Down rotates the order left so the next command moves into the highlighted
                // position 1. For example 1, 0, 2, 3, 4, 5, 8, 9 becomes 0, 2, 3, 4, 5, 8, 9, 1,
                // which highlights 2. Up rotates the other way.
                int first = commandOrder[0];
                for (int i = 0; i < commandOrder.length - 1; i++)
                {
                    commandOrder[i] = commandOrder[i + 1];
                }
                commandOrder[commandOrder.length - 1] = first;
                return;
            }
            case -1:
            case 50:
            {
                int last = commandOrder[commandOrder.length - 1];
                for (int i = commandOrder.length - 1; i > 0; i--)
                {
                    commandOrder[i] = commandOrder[i - 1];
                }
                commandOrder[0] = last;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Resets the data before entering the target selection state.
     */
    private void beginTargeting(final int ag, final boolean rightSide)
    {
        // Enters target selection after pushing the current state. Mode 0 is a normal attack, 1 a
        // single-target skill and 2 the mode of command 8. The cursor starts on the first
        // non-empty slot with hp above 0 on the chosen side, and at least one such unit must
        // exist.
        game.rightSide = rightSide;
        game.targetMode = ag;
        String str = GameScreen.gameState + "@0";
        GameScreen.stateStack.addElement(str);
        GameScreen.gameState = 88;
        game.targetIndex = 0;
        if (game.rightSide)
        {
            while ((game.enemyUnits[game.targetIndex] == null)
                    || (game.enemyUnits[game.targetIndex].hp <= 0))
            {
                game.targetIndex++;
            }
            return;
        }
        while ((game.playerUnits[game.targetIndex] == null)
                || (game.playerUnits[game.targetIndex].hp <= 0))
        {
            game.targetIndex++;
        }
    }

    /**
     * Advances the light effect that sweeps over the enemies.
     */
    final void updateLightEffect()
    {
        // Each tick runs the player units' frame advance and steps the sweep animation. At
        // effectTick 30 the units are snapped to their last frames; effectTick keeps counting
        // until the sweep ends.
        advanceAnimation();
        if (effectTick == 30)
        {
            for (int i = 0; i < game.playerUnits.length; i++)
            {
                if (game.playerUnits[i] != null)
                {
                    int frames = Monster.getSprite(game.playerUnits[i].kindId, game).cells[game.playerUnits[i].animRow].length;
                    game.playerUnits[i].animFrame = frames - 1;
                }
            }
        }
        // Each full cycle of row 0 moves the sweep 40 px right. On a 240 px canvas it starts at
        // 120 and ends after the cycle that takes it to 280.
        if (effectFrame < this.lightEffect.cells[0].length - 1)
        {
            effectFrame++;
        }
        else
        {
            effectFrame = 0;
            effectX += 40;
        }
        // The sweep ends only at the start of a cycle past the right edge. Enemy states are
        // restored first, then the animation is released, the pushed state popped and the battle
        // closed.
        if (effectX > canvas.getWidth() && effectFrame == 0)
        {
            // Restore enemy status
            for (byte idx = 0; idx < game.enemyUnits.length; idx++)
            {
                if (game.enemyUnits[idx] != null)
                {
                    game.enemyUnits[idx].actionState = savedStates[idx];
                }
            }
            savedStates = null;
            Animation.release(lightEffect);
            lightEffect = null;
            effectTick = 0;
            GameScreen.popState();
            game.finishBattle();
        }
    }

    final void drawLightEffect(Graphics g)
    {
        drawBattle(g);
        // The sweep is drawn twice, 40 px apart vertically, from the middle of the canvas down.
        for (byte idx = 0; idx < 2; idx++)
        {
            Animation.draw(lightEffect, g, effectX, canvas.getHeight() / 2 + idx * 40, 0, effectFrame, false);
        }
    }

    /**
     * Key handling during target selection.
     */
    final void handleTargetKey(final int op)
    {
        // The target cursor moves over the side chosen by beginTargeting. Back only pops the
        // state, returning to the menu that started targeting.
        Monster[] lib;
        if (game.rightSide)
        {
            lib = game.enemyUnits;
        }
        else
        {
            lib = game.playerUnits;
        }
        switch (op)
        {
            case -7:
                GameScreen.popState();
                return;
            case -6:
            case -5:
            case 53:
                game.target = lib[game.targetIndex];
                switch (game.targetMode)
                {
                    case 0:
                    {
                        GameScreen.popState();
                        game.attackMenuOpen = false;
                        // Style 0 starts a key sequence instead of attacking at once. The arrays
                        // of six are created once and reused with fresh random digits. drawBattle
                        // queues the attack when the result display ends. Other styles attack
                        // immediately.
                        if (this.attackStyle == 0)
                        {
                            // Start a new key sequence attack
                            this.quickTimePhase = 0;
                            this.resultX = 0;
                            this.barX = (canvas.getWidth() - game.barImage.getWidth()) / 2 + 5;
                            this.resultTimer = 0;
                            this.nextStrikeIndex = -1;
                            if (this.sequence == null)
                            {
                                this.sequence = new int[6];
                                this.matched = new int[6];
                            }
                            for (int i = 0; i < this.sequence.length; i++)
                            {
                                this.sequence[i] = GfxUtil.randomBelow(GameScreen.random, 4);
                                this.matched[i] = 0;
                            }
                            this.inKeySequence = true;
                            barX = (canvas.getWidth() - game.barImage.getWidth()) / 2 + 5;
                            return;
                        }
                        attack(0, game.rightSide);
                        return;
                    }
                    case 1:
                    {
                        // A single-target skill is queued only if its cost fits the attacker's mp.
                        // Then both target selection and the skill list are popped. Otherwise only
                        // the target state is popped, returning to the skill list with a message.
                        int coast = ItemHelper.getMagicCost(game.attacker.skills[game.selectedIndex][0], game);
                        if (coast <= game.attacker.mp)
                        {
                            this.attack(game.targetMode, game.rightSide);
                            GameScreen.popState();
                            GameScreen.popState();
                            return;
                        }
                        GameScreen.popState();
                        GameScreen.queueMessage("法力不够!", null);
                        return;
                    }
                    case 2:
                    {
                        // kindIds 30 to 36 are refused, and so is any kindId of 37 or more except
                        // 45 and 46. The target's hp must also be below 30% of maxHp: for maxHp
                        // 200 the limit is 200 * 3 / 10 = 60, so hp 59 passes.
                        if (game.target.kindId >= 30 && game.target.kindId <= 36)
                        {
                            GameScreen.queueMessage("剧情角色无法诱惑！", null);
                            return;
                        }
                        if (game.target.kindId >= 37 && game.target.kindId != 45 && game.target.kindId != 46)
                        {
                            GameScreen.queueMessage("无法诱惑该生物！", null);
                            return;
                        }
                        if (game.target.hp >= game.target.maxHp * 3 / 10)
                        {
                            GameScreen.queueMessage("体力高于30%无法诱惑", null);
                            return;
                        }
                        // The bag opens with entry 3 selected. Its mode switches to 1 only if that
                        // entry's item id has a non-empty group.
                        game.openBag();
                        game.bagView.itemCursor = 3;
                        int shopId = game.bagView.itemIds[game.bagView.itemCursor];
                        Vector shopInfo = GameScreen.getGroup(shopId);
                        if ((shopInfo != null) && (shopInfo.size() > 0))
                        {
                            game.bagView.mode = 1;
                            game.bagView.cursor = 0;
                        }
                        return;
                    }
                    default:
                        return;
                }
            case -2:
            case 56:
                // Up and down wrap over the side and skip empty or defeated slots, so at least one
                // unit with hp above 0 must remain.
                game.targetIndex++;
                if (game.targetIndex >= GameScreen.slotsPerSide)
                {
                    game.targetIndex = 0;
                }
                while ((lib[game.targetIndex] == null)
                        || (lib[game.targetIndex].hp <= 0))
                {
                    game.targetIndex++;
                    if (game.targetIndex >= GameScreen.slotsPerSide)
                    {
                        game.targetIndex = 0;
                    }
                }
                return;
            case -1:
            case 50:
                game.targetIndex--;
                if (game.targetIndex < 0)
                {
                    game.targetIndex = GameScreen.slotsPerSide - 1;
                }
                while ((lib[game.targetIndex] == null)
                        || (lib[game.targetIndex].hp <= 0))
                {
                    game.targetIndex--;
                    if (game.targetIndex < 0)
                    {
                        game.targetIndex = GameScreen.slotsPerSide - 1;
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Queues the chosen command of the current attacker.
     * @param type 0 = normal attack, 1 = skill on one target
     * @param npcAttack true if the target is on the enemy side
     */
    private void attack(final int type, final boolean npcAttack)
    {
        // Fills the pending command, which accumulates fields across calls: type 0 records the
        // target's enemy slot, and type 1 also records the skill index and side. The actor is
        // marked as acted and the command appended, and a fresh Choice takes its place.
        // startPlayerTurn moves the cursor on, and the command is turned into actions at once.
        if (type == 0)
        {
            game.pendingCommand.targetIndex = GameScreen.indexOfUnit(game.target, false);
        }
        else if (type == 1)
        {
            game.pendingCommand.skillIndex = game.selectedIndex;
            game.pendingCommand.rightSide = npcAttack;
            if (npcAttack)
            {
                game.pendingCommand.targetIndex = GameScreen.indexOfUnit(game.target, false);
            }
            else
            {
                game.pendingCommand.targetIndex = GameScreen.indexOfUnit(game.target, true);
            }
        }
        game.pendingCommand.areaSkill = false;
        game.pendingCommand.type = type;
        game.pendingCommand.actor = game.attacker;
        game.attacker.acted = true;
        game.target = null;

        game.commandQueue.addElement(game.pendingCommand);
        game.pendingCommand = new Choice();

        startPlayerTurn();

        processCommandQueue();
    }

    /**
     * Turns the first queued player command into battle actions.
     */
    private void processCommandQueue()
    {
        // Takes the oldest command and rolls its outcome now, queueing actions that update plays
        // later. An area skill hits every present unit of the chosen side. A normal attack or
        // single-target skill falls back to the first present unit if its slot was emptied.
        // Commands of any other type are dropped.
        if (game.commandQueue.size() <= 0)
        {
            return;
        }
        Choice w = (Choice) game.commandQueue.elementAt(0);
        game.commandQueue.removeElementAt(0);

        if (w.areaSkill)
        {
            game.affectedUnits = collectUnits(w.rightSide);
            game.rightSide = w.rightSide;
            game.attacker = w.actor;
        }
        else
        {
            if (w.type == 0)
            {
                game.attacker = w.actor;
                if (game.enemyUnits[w.targetIndex] == null)
                {
                    // The target is gone: attack the first remaining enemy
                    for (int j = 0; j < game.enemyUnits.length; j++)
                    {
                        if (game.enemyUnits[j] != null)
                        {
                            w.targetIndex = j;
                            break;
                        }
                    }
                }
                game.target = game.enemyUnits[w.targetIndex];
                this.setTurnPhase(2);

                // The target's stats are read before any action is played, so later actions in the
                // queue do not change this roll.
                final int targetHp = game.target.hp;
                final int targetDefense = game.target.defense;
                final int targetLuck = game.target.luck;
                final int targetAgility = game.target.agility;
                int[] state = rollHit(game.attacker.attack, game.attacker.agility, game.attacker.luck, Monster.getUseWid(game.attacker.kindId),
                        targetDefense, targetAgility, targetLuck, Monster.getUseWid(game.target.kindId));
                // The target's skills 49 and 50 can cancel a physical hit with chances of 20% and
                // 70%. Either sets the damage to 1 and clears the critical flag; both can fire on
                // the same hit.
                if (Monster.hasSkill(game.target, 49) && GfxUtil.randomBelow(GameScreen.random, 100) < 20)
                {
                    state[1] = 0;
                    state[0] = 1;
                    game.addText(game.getUnitName(game.target) + "使用 虚实术 无视物理攻击");
                }
                if (Monster.hasSkill(game.target, 50) && GfxUtil.randomBelow(GameScreen.random, 100) < 70)
                {
                    state[1] = 0;
                    state[0] = 1;
                    GameScreen.queueMessage(game.getUnitName(game.target) + "使用 幻体术 无视物理攻击", null);
                }
                SpriteDef action = new SpriteDef();
                action.kind = 1;
                action.mirrored = (state[1] != 0);
                action.side = -1;
                action.position = attackStyle;
                // count stores the negative damage, which the action applies when it is played.
                action.count = -1 * state[0];
                action.skillId = -1;
                action.skillLevel = -1;
                action.actor = game.attacker;
                game.actionQueue.addElement(action);
                // The damage is credited to the attacker's damage log entry through
                // creditedAmount.
                addPendingDamage(game.attacker, GameScreen.creditedAmount(game.attacker, state[0], game.target));
                // A removal is queued right after the attack when the damage will defeat the
                // target. For example, 50 hp and 60 damage gives -10, so the enemy leaves after
                // the blow.
                if (targetHp + action.count <= 0)
                {
                    queueUnitAction(1, game.target);
                }
                return;
            }
            if (w.type != 1)
            {
                return;
            }
            game.attacker = w.actor;
            game.rightSide = w.rightSide;
            // A single-target skill uses a one-element affected list, so queueAttack below handles
            // both skill kinds alike.
            game.affectedUnits = new Monster[1];
            if (w.rightSide)
            {
                if (game.enemyUnits[w.targetIndex] == null)
                {
                    for (int j = 0; j < game.enemyUnits.length; j++)
                    {
                        if (game.enemyUnits[j] != null)
                        {
                            w.targetIndex = j;
                            break;
                        }
                    }
                }
                game.target = game.enemyUnits[w.targetIndex];
                game.affectedUnits[0] = game.enemyUnits[w.targetIndex];
            }
            else
            {
                if (game.playerUnits[w.targetIndex] == null)
                {
                    for (int j = 0; j < game.playerUnits.length; j++)
                    {
                        if (game.playerUnits[j] != null)
                        {
                            w.targetIndex = j;
                            break;
                        }
                    }
                }
                game.target = game.playerUnits[w.targetIndex];
                game.affectedUnits[0] = game.playerUnits[w.targetIndex];
            }
        }
        // Skill id and level come from the actor's skill table row. The mp cost is paid when the
        // skill is queued, not when it is played, and floors at 0.
        queueAttack(w.actor.skills[w.skillIndex][0], w.actor.skills[w.skillIndex][1], w.actor, game.affectedUnits);
        int need = ItemHelper.getMagicCost(w.actor.skills[w.skillIndex][0], game);
        reduceEnergy(w.actor, need);
        setTurnPhase(2);
    }

    /**
     * @return 1 if the first element is strong against the second, -1 if weak, else 0
     */
    private static int directionBonus(final int attackerWid, final int defencerWid)
    {
        // Elements form a cycle 1 > 3 > 4 > 2 > 1. The result is 1 when the first element beats
        // the second, -1 when it loses, and 0 otherwise, including equal elements and any values
        // outside 1 to 4.
        if ((attackerWid == 1) && (defencerWid == 3))
        {
            return 1;
        }
        if ((attackerWid == 3) && (defencerWid == 1))
        {
            return -1;
        }
        if ((attackerWid == 3) && (defencerWid == 4))
        {
            return 1;
        }
        if ((attackerWid == 4) && (defencerWid == 3))
        {
            return -1;
        }
        if ((attackerWid == 4) && (defencerWid == 2))
        {
            return 1;
        }
        if ((attackerWid == 2) && (defencerWid == 4))
        {
            return -1;
        }
        if ((attackerWid == 2) && (defencerWid == 1))
        {
            return 1;
        }
        if ((attackerWid == 1) && (defencerWid == 2))
        {
            return -1;
        }
        return 0;
    }

    /**
     * Damage of a skill.
     * @param buff defence of the target
     * @param weak element of the target
     * @param wide skill id
     * @param rank_2 skill level
     */
    private int calcDamage(final int physicalAttack, final int magicAttack, final int sourceAWid, final int buff, final int weak, final int wide, final int rank_2)
    {
        // The target's element is passed first, so a target strong against the attacker gets a
        // third more defence and a weak one a third less; defence 60 becomes 80 or 40. Skills 24,
        // 25, 47 and 48 use physical attack, all others magic.
        final int posCorrection = directionBonus(weak, sourceAWid);
        int corrBuff = buff;
        if (posCorrection == 1)
        {
            corrBuff = buff + buff / 3;
        }
        else if (posCorrection == -1)
        {
            corrBuff = buff - buff / 3;
        }

        int result;
        if ((wide != 24) && (wide != 25) && (wide != 47) && (wide != 48))
        {
            result = magicAttack - corrBuff;
        }
        else
        {
            result = physicalAttack - corrBuff;
        }

        // A low base becomes a flat random value. Otherwise up to a third is added at random. Then
        // the skill's attack value times its level scales the result: base 100 with attack value 5
        // at level 2 gives 100 + 100 / 10 * 10 / 10 = 110.
        if (result < 40)
        {
            result = 30 + GfxUtil.randomBelow(GameScreen.random, 30);
        }
        else
        {
            result += GfxUtil.randomBelow(GameScreen.random, result / 3);
        }
        int value2 = ItemHelper.getAttack(wide, game) * rank_2;
        return result + result / 10 * value2 / 10;
    }

    /**
     * Result of a normal attack.
     * @return [0] damage, [1] 1 for a critical hit
     */
    private int[] rollHit(
            final int sourceAtk,
            final int sourceAgility,
            final int sourceLuck,
            final int sourceWid,
            final int targetDef,
            final int targetAgility,
            final int targetLuck,
            final int targetWid)
    {
        // Returns [damage, critical]. A hit can be dodged, floored or doubled, but never both
        // floored and critical.
        int[] result = new int[2];
        // Dodge chance grows with the agility difference, at most 50%
        int diff = targetAgility - sourceAgility;
        // Only a faster target can dodge. The chance is the agility difference in percent, capped
        // at 50. A dodge does a random 0 to 14 damage half the time and 0 otherwise, never
        // critical.
        int dodge = diff;
        if (diff > 0)
        {
            if (diff >= 50)
            {
                dodge = 50;
            }
            if (GfxUtil.randomBelow(GameScreen.random, 100) <= dodge)
            {
                if (GfxUtil.randomBelow(GameScreen.random, 2) == 0)
                {
                    result[0] = GfxUtil.randomBelow(GameScreen.random, 15);
                }
                else
                {
                    result[0] = 0;
                }
                return result;
            }
        }
        // Defence is adjusted by element the same way as in calcDamage. A base below 20 gives a
        // random floor value of at least 20 and skips the critical roll.
        final int corr = directionBonus(targetWid, sourceWid);
        int corrDef = targetDef;
        if (corr == 1)
        {
            corrDef = targetDef + targetDef / 3;
        }
        else if (corr == -1)
        {
            corrDef = targetDef - targetDef / 3;
        }
        int base = sourceAtk - corrDef;
        if (base < 20)
        {
            result[0] = 20 + GfxUtil.randomBelow(GameScreen.random, 20);
            return result;
        }
        // Up to a third of the base is added at random. For attack 120 against defence 60 the base
        // is 60, and a roll of 10 makes 70, doubled to 140 on a critical.
        int damage = base + GfxUtil.randomBelow(GameScreen.random, base / 3);
        int luckDiff = sourceLuck - targetLuck;
        // The critical chance is the luck difference in percent, clamped to 10 to 60.
        int accuracy = luckDiff;
        if (luckDiff < 10)
        {
            accuracy = 10;
        }
        else if (luckDiff > 60)
        {
            accuracy = 60;
        }
        if (GfxUtil.randomBelow(GameScreen.random, 100) <= accuracy)
        {
            // Critical hit
            damage <<= 1;
            result[1] = 1;
        }
        result[0] = damage;
        return result;
    }

    /**
     * Queues the removal of a defeated unit together with its replacement from the reserve.
     * @param queuePos -1 for the player side, otherwise the enemy side
     * @return true if a replacement was found
     */
    private boolean queueUnitAction(final int queuePos, final Monster owner)
    {
        // The leave action is queued even when no reserve unit is free; the replacement field
        // stays empty in that case. Any value other than -1 uses the enemy side. The callers
        // ignore the returned flag.
        SpriteDef action = new SpriteDef();
        if (queuePos == -1)
        {
            final Monster replacement = GameScreen.findFreeUnit(game.playerReserve, game.playerUnits, game.actionQueue);
            action.kind = 7;
            action.side = queuePos;
            action.skillId = -1;
            action.skillLevel = -1;
            action.actor = owner;
            game.actionQueue.addElement(action);
            if (replacement != null)
            {
                action.replacement = replacement;
                return true;
            }
            return false;
        }
        final Monster replacement = GameScreen.findFreeUnit(game.enemyReserve, game.enemyUnits, game.actionQueue);
        action.kind = 7;
        action.side = queuePos;
        action.skillId = -1;
        action.skillLevel = -1;
        action.actor = owner;
        game.actionQueue.addElement(action);
        if (replacement != null)
        {
            action.replacement = replacement;
            return true;
        }
        return false;
    }

    /**
     * Confirm keys only clear the canvas's lastKey; all other keys are ignored.
     */
    final void handleConfirmKey(int op)
    {
        switch (op)
        {
            case -6:
            case -5:
            case 53:
                canvas.lastKey = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Adds damage done by a reserve unit to its entry in the damage log.
     */
    private void addPendingDamage(final Monster unit, final int amount)
    {
        // Damage is logged per reserve position. A unit not in the player reserve gets index -1
        // from indexOf, so every enemy's damage adds up in one entry with key -1.
        int size = game.damageLog.size();
        int index = game.playerReserve.indexOf(unit);
        for (int i = 0; i < size; i++)
        {
            int[] entry = (int[]) game.damageLog.elementAt(i);
            if (entry[0] == index)
            {
                entry[1] += amount;
                return;
            }
        }
        int[] entry = new int[2];
        entry[0] = index;
        entry[1] = amount;
        game.damageLog.addElement(entry);
    }

    /**
     * @return the non-empty slots of the enemy side (true) or the player side (false)
     */
    private Monster[] collectUnits(final boolean enemySide)
    {
        // Returns only the present units, in slot order. Index i of the result is therefore not
        // slot i whenever a slot before it is empty.
        Monster[] source = enemySide ? game.enemyUnits : game.playerUnits;
        Vector vector = new Vector();
        for (int i = 0; i < source.length; i++)
        {
            if (source[i] != null)
            {
                vector.addElement(source[i]);
            }
        }
        int size = vector.size();
        Monster[] units = new Monster[size];
        for (int i = 0; i < size; i++)
        {
            units[i] = (Monster) vector.elementAt(i);
        }
        vector.removeAllElements();
        return units;
    }

    /**
     * Marks living units as acted so the turn skips them. Dead units keep their flag.
     */
    static void setUnitsWaiting(final Monster[] units)
    {
        for (int i = 0; i < units.length; i++)
        {
            if ((units[i] != null) && units[i].alive)
            {
                units[i].acted = true;
            }
        }
    }

    /**
     * Clears the acted flag of living units for a new round. Dead units keep their flag.
     */
    static void setUnitsReady(final Monster[] units)
    {
        for (int i = 0; i < units.length; i++)
        {
            if ((units[i] != null) && units[i].alive)
            {
                units[i].acted = false;
            }
        }
    }

    /**
     * Key handling in the reserve unit list.
     */
    final public void handleReserveKey(final int op)
    {
        // An empty reserve ignores every key, back included.
        final int size = game.playerReserve.size();
        if (size <= 0)
        {
            return;
        }
        switch (op)
        {
            case -7:
                GameScreen.popState();
                return;
            case -6:
            case -5:
            case 53:
            {
                // Confirm pushes the list state and opens the option dialog (state 18) with its
                // cursor on the first entry. A unit that isReady accepts gets the send-in option
                // as well.
                String str = GameScreen.gameState + "@0";
                GameScreen.stateStack.addElement(str);
                GameScreen.gameState = 18;
                GameScreen.reserveCursor = 0;
                if (game.isReady((Monster) game.playerReserve.elementAt(game.selectedIndex)))
                {
                    // The unit can be sent into battle
                    game.menuOptions = new String[3];
                    game.menuOptions[0] = "更换出战";
                    game.menuOptions[1] = "状态属性";
                    game.menuOptions[2] = "取消";
                    return;
                }
                game.menuOptions = new String[2];
                game.menuOptions[0] = "状态属性";
                game.menuOptions[1] = "取消";
                break;
            }
            case -2:
            case 56:
                game.selectedIndex++;
                if (game.selectedIndex >= size)
                {
                    game.selectedIndex = 0;
                }
                break;
            case -1:
            case 50:
                game.selectedIndex--;
                if (game.selectedIndex < 0)
                {
                    game.selectedIndex = size - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key handling in the option dialog of a reserve unit.
     */
    final void handleReserveMenuKey(final int op)
    {
        // Back closes the dialog. Confirm acts on the option under GameScreen.reserveCursor, and
        // up and down wrap that cursor over the options.
        switch (op)
        {
            case -7:
                GameScreen.popState();
                game.menuOptions = null;
                break;
            case -6:
            case -5:
            case 53:
            {
                final String s = game.menuOptions[GameScreen.reserveCursor];
                if (s.equals("更换出战"))
                {
                    // Sending a unit in pops both the dialog and the list, back to the battle
                    // state. It moves the battle to action playback and queues a leave action for
                    // the current attacker. playerReplacement matches the action's replacement, so
                    // the attacker leaves even while alive and the chosen unit takes its slot.
                    GameScreen.popState();
                    GameScreen.popState();
                    setTurnPhase(2);
                    game.menuOptions = null;
                    SpriteDef acq = new SpriteDef();
                    acq.kind = 7;
                    acq.side = -1;
                    acq.skillId = -1;
                    acq.skillLevel = -1;
                    game.playerReplacement = (Monster) game.playerReserve.elementAt(game.selectedIndex);
                    acq.actor = game.attacker;
                    acq.replacement = game.playerReplacement;
                    game.actionQueue.addElement(acq);
                    break;
                }
                if (s.equals("状态属性"))
                {
                    Monster state = (Monster) game.playerReserve.elementAt(game.selectedIndex);
                    game.showUnitStatus(state);
                    break;
                }
                if (s.equals("取消"))
                {
                    GameScreen.popState();
                    game.menuOptions = null;
                }
                return;
            }
            case -2:
            case 56:
                if (++GameScreen.reserveCursor >= game.menuOptions.length)
                {
                    GameScreen.reserveCursor = 0;
                }
                break;
            case -1:
            case 50:
                if (--GameScreen.reserveCursor < 0)
                {
                    GameScreen.reserveCursor = game.menuOptions.length - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues a skill of the source on all given units.
     */
    private void queueAttack(final int num, final int pos, final Monster source, final Monster[] units)
    {
        // The skill action goes on the queue before the loop. Any removals the loop queues
        // therefore play after the skill.
        final int sourceAttack = source.attack;
        final int sourceMagic = source.magicAttack;
        int count = units.length;
        int[] changes = new int[count];
        StatusEffect[] parts = new StatusEffect[count];
        SpriteDef action = new SpriteDef();
        action.kind = 6;
        action.side = -1;
        action.indices = changes;
        action.skillId = num;
        action.skillLevel = pos;
        action.actor = source;
        // changes and parts are filled afterwards in the order of units. The action keeps the same
        // arrays, so they are complete before update plays it.
        game.actionQueue.addElement(action);
        for (int i = 0; i < count; i++)
        {
            final Monster enemy = units[i];
            final int hp = enemy.hp;
            final int defense = enemy.defense;
            int modifyHp = 0;
            // The effect type decides what the skill does: 0 deals calcDamage, 1 heals, and 2 to
            // 10 and 15 to 25 try a status effect. Any other type leaves a default effect and a
            // change of 0.
            final int corr = ItemHelper.getEffectType(num, game);
            final StatusEffect effect = new StatusEffect();
            switch (corr)
            {
                case 0:
                {
                    modifyHp = calcDamage(sourceAttack, sourceMagic, Monster.getUseWid(source.kindId), defense, Monster.getUseWid(enemy.kindId), num, pos);
                    effect.type = corr;
                    effect.amount = modifyHp * -1;
                    effect.hpDelta = modifyHp * -1;
                    if (hp + effect.amount <= 0)
                    {
                        queueUnitAction(1, enemy);
                    }
                    break;
                }
                case 1:
                    // The heal is a share of maxHp. For maxHp 300, attack value 5 and level 2: 30
                    // * 5 / 10 * 2 = 30.
                    modifyHp = enemy.maxHp / 10 * ItemHelper.getAttack(num, game) / 10 * pos;
                    effect.type = corr;
                    effect.amount = modifyHp;
                    effect.hpDelta = modifyHp;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                {
                    effect.type = corr;
                    effect.turns = ItemHelper.getTurns(num, game);
                    effect.amount = ItemHelper.getAmount(num, game);
                    final int value = ItemHelper.getChance(num, game);
                    // A status lands when a roll is at most its chance, and only if the unit can
                    // receive that status. It deals damage only when it lands and the skill has a
                    // positive attack value.
                    if (GfxUtil.randomBelow(GameScreen.random, 100) <= value)
                    {
                        effect.applied = true;
                    }
                    else
                    {
                        effect.applied = false;
                    }
                    if (effect.applied && !Monster.canReceiveStatus(enemy, corr))
                    {
                        effect.applied = false;
                    }
                    // Some status skills also do damage
                    if (effect.applied && ItemHelper.getAttack(num, game) > 0)
                    {
                        modifyHp = -calcDamage(sourceAttack, sourceMagic, Monster.getUseWid(source.kindId), defense, Monster.getUseWid(enemy.kindId), num, pos);
                        effect.hpDelta = modifyHp;
                        if (hp + modifyHp <= 0)
                        {
                            queueUnitAction(1, enemy);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Each unit's change is credited to the source's damage log, including 0 and heals.
            addPendingDamage(source, GameScreen.creditedAmount(source, modifyHp, enemy));
            changes[i] = modifyHp;
            parts[i] = effect;
        }
        action.parts = parts;
        action.indices = changes;
    }

    private static void reduceEnergy(final Monster state, final int cost)
    {
        state.mp -= cost;
        if (state.mp < 0)
        {
            state.mp = 0;
        }
    }

    /**
     * An area skill goes through the same queue as other commands, but needs no target. Only the
     * skill list is popped, whether or not the mp suffices.
     */
    private void tryUseSkill(final boolean rightSide)
    {
        int cost = ItemHelper.getMagicCost(game.attacker.skills[game.selectedIndex][0], game);
        if (cost <= game.attacker.mp)
        {
            game.pendingCommand.rightSide = rightSide;
            game.pendingCommand.areaSkill = true;
            game.pendingCommand.actor = game.attacker;
            game.attacker.acted = true;
            game.pendingCommand.skillIndex = game.selectedIndex;
            game.target = null;
            game.commandQueue.addElement(game.pendingCommand);
            game.pendingCommand = new Choice();
            startPlayerTurn();
            processCommandQueue();
            GameScreen.popState();
            return;
        }
        GameScreen.popState();
        GameScreen.queueMessage("法力不够!", null);
    }

    /**
     * Key handling in the skill list.
     */
    final void handleSkillKey(final int op)
    {
        // The key only works for a unit with skills. Left and right page through the description
        // lines, which must have been filled by then, since entering the list and moving between
        // skills sets them to null.
        final int size = GameScreen.countSkills(game.attacker);
        if (size <= 0)
        {
            return;
        }
        switch (op)
        {
            case -7:
                GameScreen.popState();
                return;
            case -6:
            case -5:
            case 53:
            {
                // Skills 49 to 58 are passive
                if (game.attacker.skills[game.selectedIndex][0] >= 49 && game.attacker.skills[game.selectedIndex][0] <= 58)
                {
                    GameScreen.queueMessage(ItemHelper.getName(game.attacker.skills[game.selectedIndex][0], game) + "是被动技能，无法直接使用！", null);
                    return;
                }
                // Use type 0 targets one enemy, 1 all enemies, 2 one player unit and 3 all player
                // units.
                final int flag = ItemHelper.getUseType(game.attacker.skills[game.selectedIndex][0], game);
                switch (flag)
                {
                    case 0:
                        beginTargeting(1, true);
                        return;
                    case 1:
                        tryUseSkill(true);
                        return;
                    case 2:
                        beginTargeting(1, false);
                        return;
                    case 3:
                        tryUseSkill(false);
                        return;
                    default:
                        return;
                }
            }
            case -4:
            case 54:
                if (++MainMenuScreen.scrollOffset >= MainMenuScreen.scrollLines.length)
                {
                    MainMenuScreen.scrollOffset = 0;
                }
                break;
            case -3:
            case 52:
                if (--MainMenuScreen.scrollOffset < 0)
                {
                    MainMenuScreen.scrollOffset = MainMenuScreen.scrollLines.length - 1;
                }
                break;
            case -2:
            case 56:
                // Moving to another skill clears the description lines so they are built again for
                // it.
                game.selectedIndex++;
                MainMenuScreen.scrollLines = null;
                if (game.selectedIndex >= size)
                {
                    game.selectedIndex = 0;
                }
                break;
            case -1:
            case 50:
                game.selectedIndex--;
                MainMenuScreen.scrollLines = null;
                if (game.selectedIndex < 0)
                {
                    game.selectedIndex = size - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the living unit with the lowest hp, keeping the earlier slot on ties, or null if
     * none is alive.
     */
    private Monster pickWeakest(final Monster[] lib)
    {
        Monster min = null;
        for (int i = 0; i < lib.length; i++)
        {
            if ((lib[i] != null) && lib[i].alive)
            {
                if (min == null)
                {
                    min = lib[i];
                }
                else
                {
                    min = ((min.hp <= lib[i].hp) ? min : lib[i]);
                }
            }
        }
        return min;
    }

    /**
     * Ends the current round when all units have acted, otherwise lets the next enemy act.
     * @return false when a player unit is to act next
     */
    private boolean runEnemyTurn()
    {
        // Returns true while the enemy side holds the turn. When the player's units have all
        // acted, the turn passes to the enemy: flags on both sides are reset, player buffs and
        // status effects are counted down, and true is returned with nothing queued. The next call
        // then picks an enemy action. While a player unit can still act, false is returned.
        if (game.playerTurn)
        {
            if (allActed(game.playerUnits))
            {
                game.playerTurn = false;
                setUnitsReady(game.playerUnits);
                setUnitsReady(game.enemyUnits);
                for (int i = 0; i < game.playerUnits.length; i++)
                {
                    if (game.playerUnits[i] != null)
                    {
                        if (game.playerUnits[i].buff != null)
                        {
                            game.playerUnits[i].buff.turns--;
                            if (game.playerUnits[i].buff.turns <= 0)
                            {
                                game.playerUnits[i].buff = null;
                                Monster.applyPassives(game.playerUnits[i]);
                            }
                        }
                        if (game.playerUnits[i].statusEffect != null)
                        {
                            game.playerUnits[i].statusEffect.turns--;
                            applyStatusEffect(game.playerUnits[i], game.playerUnits[i].statusEffect);
                            if (game.playerUnits[i].statusEffect.turns <= 0)
                            {
                                game.playerUnits[i].statusEffect = null;
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // Once every enemy has acted, flags are reset and enemy effects counted down. If a player
        // unit can act, the player gets the turn and false is returned. Otherwise the enemies keep
        // it, and the next call starts a new enemy round.
        if (allActed(game.enemyUnits))
        {
            setUnitsReady(game.playerUnits);
            setUnitsReady(game.enemyUnits);
            for (int i = 0; i < game.enemyUnits.length; i++)
            {
                if (game.enemyUnits[i] != null)
                {
                    if (game.enemyUnits[i].buff != null)
                    {
                        game.enemyUnits[i].buff.turns--;
                        if (game.enemyUnits[i].buff.turns <= 0)
                        {
                            game.enemyUnits[i].buff = null;
                            Monster.applyPassives(game.enemyUnits[i]);
                        }
                    }
                    if (game.enemyUnits[i].statusEffect != null)
                    {
                        game.enemyUnits[i].statusEffect.turns--;
                        applyStatusEffect(game.enemyUnits[i], game.enemyUnits[i].statusEffect);
                        if (game.enemyUnits[i].statusEffect.turns <= 0)
                        {
                            game.enemyUnits[i].statusEffect = null;
                        }
                    }
                }
            }
            if (!allActed(game.playerUnits))
            {
                game.playerTurn = true;
                return false;
            }
            game.playerTurn = false;
            return true;
        }

        // Choose the player unit to be attacked: a random living one or the weakest
        Monster m = null;
        // The unit to hit is a random living player unit or the weakest one, with even odds. The
        // random pick loops until it finds a living unit. In the enemy turn, game.attacker holds
        // this player unit and game.target the acting enemy, keeping player units in attacker as
        // in the player's turn.
        if (GfxUtil.randomBelow(GameScreen.random, 2) != 0)
        {
            while ((m == null) || !m.alive)
            {
                m = game.playerUnits[GfxUtil.randomBelow(GameScreen.random, game.playerUnits.length)];
            }
        }
        else
        {
            m = pickWeakest(game.playerUnits);
        }
        game.attacker = m;

        // Choose the acting enemy
        Monster[] lib = game.enemyUnits;
        // The actor is the first enemy that has not acted, can act, is not in state 3 and has hp
        // above 0. If there is none, the first present enemy acts.
        int free = -1;
        if (!allActed(lib))
        {
            for (int i = 0; i < lib.length; i++)
            {
                if ((lib[i] != null) && !lib[i].acted && canAct(lib[i])
                        && lib[i].actionState != 3 && lib[i].hp > 0)
                {
                    free = i;
                    break;
                }
            }
        }
        int actorIndex = free;
        if (free == -1)
        {
            for (int i = 0; i < lib.length; i++)
            {
                if (lib[i] != null)
                {
                    actorIndex = i;
                    break;
                }
            }
        }
        game.target = lib[actorIndex];

        final int defense = game.attacker.defense;
        final int agility = GameScreen.instance.attacker.agility;
        final int luck = game.attacker.luck;
        final int wid = Monster.getUseWid(game.attacker.kindId);
        final int enemyAttack = game.target.attack;
        final int enemyAgility = game.target.agility;
        final int enemyLuck = game.target.luck;
        final int enemyMagic = game.target.magicAttack;

        SpriteDef action = new SpriteDef();
        int damage = 0;
        // The normal attack chance leans toward attack over magic: 50 + (attack - magic) / 5,
        // clamped to 20 to 75. Attack 120 and magic 60 give 62, used when a roll from 1 upward is
        // below 62. Enemies without skills always attack normally.
        int chance = 50 + (enemyAttack - enemyMagic) / 5;
        if (chance < 20)
        {
            chance = 20;
        }
        else if (chance > 75)
        {
            chance = 75;
        }
        boolean normal = GfxUtil.randomBelow(GameScreen.random, 100) + 1 < chance;
        if (game.target.skillCount <= 0)
        {
            normal = true;
        }
        // The skill is picked at random. A passive one, ids 49 to 58, falls back to a normal
        // attack.
        int pos = 0;
        if (!normal)
        {
            if (game.target.skillCount > 0)
            {
                pos = GfxUtil.randomBelow(GameScreen.random, game.target.skillCount);
                if (game.target.skills[pos][0] >= 49 && game.target.skills[pos][0] <= 58)
                {
                    normal = true;
                }
            }
            else
            {
                normal = true;
            }
        }
        if (normal)
        {
            // The stats are swapped compared with the player's attack: the acting enemy rolls
            // against the chosen player unit. The player's skills 49 and 50 can cancel the hit in
            // the same way.
            int[] result = rollHit(enemyAttack, enemyAgility, enemyLuck, Monster.getUseWid(game.target.kindId), defense, agility, luck, Monster.getUseWid(game.attacker.kindId));
            if (Monster.hasSkill(game.attacker, 49) && GfxUtil.randomBelow(GameScreen.random, 100) < 20)
            {
                result[1] = 0;
                result[0] = 1;
                game.addText(game.getUnitName(game.attacker) + "使用 虚实术 无视物理攻击");
            }
            if (Monster.hasSkill(game.attacker, 50) && GfxUtil.randomBelow(GameScreen.random, 100) < 70)
            {
                result[1] = 0;
                result[0] = 1;
                GameScreen.queueMessage(game.getUnitName(game.attacker) + "使用 幻体术 无视物理攻击", null);
            }
            // The attack style is a random 0 or 1. Style 0 also sets comboEarned with even odds,
            // while style 1 leaves it as it was.
            final int act_2 = GfxUtil.randomBelow(GameScreen.random, 2);
            if (act_2 == 0)
            {
                comboEarned = GfxUtil.randomBelow(GameScreen.random, 100) < 50;
            }
            action.mirrored = (result[1] != 0);
            action.kind = 1;
            action.position = (byte) act_2;
            action.side = 1;
            action.count = result[0] * -1;
            action.skillId = -1;
            action.skillLevel = -1;
            action.actor = game.target;
            game.actionQueue.addElement(action);
        }
        else
        {
            final int skillId = game.target.skills[pos][0];
            final int types = ItemHelper.getUseType(skillId, game);
            final int type = ItemHelper.getEffectType(skillId, game);
            // The skill's effect type and use type choose the branch. Combinations not handled
            // below queue nothing, although the action object is still checked for removals
            // afterwards.
            switch (type)
            {
                case 0:
                    switch (types)
                    {
                        case 0:
                        {
                            // Damage on one player unit
                            int c = calcDamage(enemyAttack, enemyMagic, Monster.getUseWid(game.target.kindId), defense, wid,
                                    game.target.skills[pos][0], game.target.skills[pos][1]);
                            // Single-target damage hits the chosen player unit with its defence
                            // and element. The damage is stored both in count and as the only
                            // index.
                            game.affectedUnits = new Monster[1];
                            game.affectedUnits[0] = game.attacker;
                            action.kind = 6;
                            action.side = 1;
                            action.count = c;
                            action.indices = new int[] { c * -1 };
                            StatusEffect effect = new StatusEffect();
                            effect.hpDelta = c * -1;
                            effect.amount = c * -1;
                            effect.type = type;
                            action.parts = new StatusEffect[] { effect };
                            action.skillId = game.target.skills[pos][0];
                            action.skillLevel = game.target.skills[pos][1];
                            action.actor = game.target;
                            game.actionQueue.addElement(action);
                            break;
                        }
                        case 1:
                        {
                            // Damage on all player units
                            game.affectedUnits = collectUnits(false);
                            // Area damage is rolled separately for each present player unit,
                            // against that unit's own defence and element.
                            int[] indices = new int[game.affectedUnits.length];
                            StatusEffect[] effects = new StatusEffect[game.affectedUnits.length];
                            for (int i = 0; i < game.affectedUnits.length; i++)
                            {
                                int c = calcDamage(enemyAttack, enemyMagic, Monster.getUseWid(game.target.kindId), game.affectedUnits[i].defense,
                                        Monster.getUseWid(game.affectedUnits[i].kindId), game.target.skills[pos][0], game.target.skills[pos][1]);
                                indices[i] = c * -1;
                                StatusEffect effect = new StatusEffect();
                                effect.type = type;
                                effect.hpDelta = c * -1;
                                effect.amount = c * -1;
                                effects[i] = effect;
                            }
                            action.kind = 6;
                            action.side = 1;
                            action.indices = indices;
                            action.parts = effects;
                            action.skillId = game.target.skills[pos][0];
                            action.skillLevel = game.target.skills[pos][1];
                            action.actor = game.target;
                            game.actionQueue.addElement(action);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (types)
                    {
                        case 2:
                        {
                            // Heal the weakest enemy
                            game.affectedUnits = new Monster[1];
                            // The heal targets the enemy with the lowest hp, scaled from its maxHp
                            // like the player's heal skills, but using the skill's amount rather
                            // than its attack value.
                            game.affectedUnits[0] = pickWeakest(game.enemyUnits);
                            StatusEffect effect = new StatusEffect();
                            effect.amount = game.affectedUnits[0].maxHp / 10 * ItemHelper.getAmount(game.target.skills[pos][0], game) / 10
                                    * game.target.skills[pos][1];
                            effect.hpDelta = effect.amount;
                            effect.type = type;
                            action.indices = new int[] { effect.amount };
                            action.parts = new StatusEffect[] { effect };
                            action.kind = 6;
                            action.side = 1;
                            action.skillId = game.target.skills[pos][0];
                            action.skillLevel = game.target.skills[pos][1];
                            action.actor = game.target;
                            game.actionQueue.addElement(action);
                            break;
                        }
                        case 3:
                        {
                            // Heal all enemies
                            game.affectedUnits = collectUnits(true);
                            int[] indices = new int[game.affectedUnits.length];
                            StatusEffect[] effects = new StatusEffect[game.affectedUnits.length];
                            for (int i = 0; i < game.affectedUnits.length; i++)
                            {
                                indices[i] = 0;
                                StatusEffect effect = new StatusEffect();
                                effect.type = type;
                                effect.amount = game.affectedUnits[i].maxHp / 10 * ItemHelper.getAmount(game.target.skills[pos][0], game) / 10
                                        * game.target.skills[pos][1];
                                effect.hpDelta = effect.amount;
                                effects[i] = effect;
                                effects[i].amount = 100;
                            }
                            action.kind = 6;
                            action.side = 1;
                            action.indices = indices;
                            action.parts = effects;
                            action.skillId = game.target.skills[pos][0];
                            action.skillLevel = game.target.skills[pos][1];
                            action.actor = game.target;
                            game.actionQueue.addElement(action);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    switch (types)
                    {
                        case 0:
                        {
                            // Status skill on one player unit
                            game.affectedUnits = new Monster[1];
                            // A status skill deals damage only if its attack value is positive;
                            // otherwise damage stays 0. Landing uses the same chance and receive
                            // check as the player's status skills.
                            game.affectedUnits[0] = game.attacker;
                            action.kind = 6;
                            action.side = 1;
                            if (ItemHelper.getAttack(game.target.skills[pos][0], game) > 0)
                            {
                                damage = calcDamage(enemyAttack, enemyMagic, Monster.getUseWid(game.target.kindId), defense, wid,
                                        game.target.skills[pos][0], game.target.skills[pos][1]);
                            }
                            action.count = damage * -1;
                            action.indices = new int[] { damage * -1 };
                            StatusEffect token = new StatusEffect();
                            token.hpDelta = action.count;
                            token.amount = ItemHelper.getAmount(game.target.skills[pos][0], game);
                            token.type = type;
                            token.turns = ItemHelper.getTurns(game.target.skills[pos][0], game);
                            int rate = ItemHelper.getChance(game.target.skills[pos][0], game);
                            if (GfxUtil.randomBelow(GameScreen.random, 100) <= rate)
                            {
                                token.applied = true;
                            }
                            else
                            {
                                token.applied = false;
                            }
                            if (token.applied && !Monster.canReceiveStatus(game.affectedUnits[0], type))
                            {
                                token.applied = false;
                            }
                            action.parts = new StatusEffect[] { token };
                            action.skillId = game.target.skills[pos][0];
                            action.skillLevel = game.target.skills[pos][1];
                            action.actor = game.target;
                            game.actionQueue.addElement(action);
                            break;
                        }
                        case 1:
                        {
                            // Status skill on all player units
                            game.affectedUnits = collectUnits(false);
                            // Each present player unit rolls its own damage and landing chance.
                            int[] indices = new int[game.affectedUnits.length];
                            StatusEffect[] effects = new StatusEffect[game.affectedUnits.length];
                            for (int i = 0; i < game.affectedUnits.length; i++)
                            {
                                if (ItemHelper.getAttack(game.target.skills[pos][0], game) > 0)
                                {
                                    damage = calcDamage(enemyAttack, enemyMagic, Monster.getUseWid(game.target.kindId), game.affectedUnits[i].defense,
                                            Monster.getUseWid(game.affectedUnits[i].kindId), game.target.skills[pos][0], game.target.skills[pos][1]);
                                }
                                indices[i] = damage * -1;
                                StatusEffect effect = new StatusEffect();
                                effect.hpDelta = damage * -1;
                                effect.amount = ItemHelper.getAmount(game.target.skills[pos][0], game);
                                effect.type = type;
                                effect.turns = ItemHelper.getTurns(game.target.skills[pos][0], game);
                                int rate = ItemHelper.getChance(game.target.skills[pos][0], game);
                                if (GfxUtil.randomBelow(GameScreen.random, 100) <= rate)
                                {
                                    effect.applied = true;
                                }
                                else
                                {
                                    effect.applied = false;
                                }
                                if (effect.applied && !Monster.canReceiveStatus(game.affectedUnits[i], type))
                                {
                                    effect.applied = false;
                                }
                                effects[i] = effect;
                            }
                            action.kind = 6;
                            action.side = 1;
                            action.indices = indices;
                            action.parts = effects;
                            action.skillId = game.target.skills[pos][0];
                            action.skillLevel = game.target.skills[pos][1];
                            action.actor = game.target;
                            game.actionQueue.addElement(action);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Queue the removal of player units that will be defeated
        SpriteDef last = action;
        // A normal attack has no indices, so the chosen unit's hp plus count is checked once.
        // Skill actions check each affected unit's hp plus its change, and queue a removal for
        // every unit brought to 0 or below. Heals have positive changes and queue none.
        int lengthY = 1;
        if (last.indices != null && last.indices.length > 0)
        {
            lengthY = last.indices.length;
        }
        for (int i = 0; i < lengthY; i++)
        {
            if (last.indices == null)
            {
                final int hp = game.attacker.hp + last.count;
                last = null;
                if (hp <= 0)
                {
                    queueUnitAction(-1, game.attacker);
                }
            }
            else
            {
                final int hp = game.affectedUnits[i].hp + last.indices[i];
                if (hp <= 0)
                {
                    queueUnitAction(-1, game.affectedUnits[i]);
                }
            }
        }
        return true;
    }

    /**
     * Called after turns has been counted down. Sleep and freeze only log while more than one turn
     * remains. Poison and burn remove maxHp / 10 * amount / 10 but never take hp below 1: maxHp
     * 250 with amount 4 costs 10. Recovery adds the same share up to maxHp. Other types do
     * nothing.
     */
    private void applyStatusEffect(Monster unit, StatusEffect status)
    {
        switch (status.type)
        {
            case 2: // sleep
                if (status.turns > 1)
                {
                    game.addText(game.getUnitName(unit) + "继续睡眠中");
                    return;
                }
                break;
            case 3: // poison
            {
                int amount = unit.maxHp / 10 * status.amount / 10;
                unit.hp -= amount;
                if (unit.hp <= 0)
                {
                    // cannot be killed by poison
                    unit.hp = 1;
                }
                game.addText(game.getUnitName(unit) + "中毒中，受到伤害" + amount);
                return;
            }
            case 4: // freeze
                if (status.turns > 1)
                {
                    game.addText(game.getUnitName(unit) + "继续冰冻中");
                }
                break;
            case 5: // burn
            {
                int amount = unit.maxHp / 10 * status.amount / 10;
                if (unit.hp > 0)
                {
                    unit.hp -= amount;
                    // cannot be killed by burn
                    if (unit.hp <= 0)
                    {
                        unit.hp = 1;
                    }
                }
                game.addText(game.getUnitName(unit) + "燃烧中，受到伤害" + amount);
                return;
            }
            case 6: // recover
            {
                int amount = unit.maxHp / 10 * status.amount / 10;
                unit.hp += amount;
                if (unit.hp > unit.maxHp)
                {
                    unit.hp = unit.maxHp;
                }
                game.addText(game.getUnitName(unit) + "恢复体力" + amount);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the list of reserve units.
     */
    final void drawReserveList(Graphics g)
    {
        // The reserve list sits in an 80 px box and shows as many rows as fit. Units that isReady
        // rejects are drawn grey.
        int oldClr = g.getColor();
        g.setColor(255, 255, 255);
        int size = game.playerReserve.size();
        int boxW = canvas.getWidth() - 20;
        int boxX = (canvas.getWidth() - boxW) / 2;
        int boxY = (canvas.getHeight() - 80) / 2;
        GameScreen.drawFramedBox(g, boxX, boxY, boxW, 80, true);
        if (size > 0)
        {
            int height = GameCanvas.font.getHeight();
            int rows = 80 / height;
            int first;
            int last;
            // Past the first page, the window keeps the selection on its bottom row. With 5 rows
            // and selectedIndex 7 it shows entries 3 to 7. Arrows appear when entries are hidden
            // above or below the window.
            if (game.selectedIndex < rows)
            {
                first = 0;
                last = rows < size ? rows : size;
            }
            else
            {
                first = game.selectedIndex - (rows - 1);
                last = first + rows < size ? first + rows : size;
            }
            int rowY = boxY + 3;
            for (int i = first; i < last; i++)
            {
                Monster unit = (Monster) game.playerReserve.elementAt(i);
                if (game.selectedIndex == i)
                {
                    g.drawImage(GameScreen.cursorImage, boxX + GameScreen.animTick / 6 % 2 * 3, rowY + (height - GameScreen.cursorImage.getHeight()) / 2, 0);
                }
                String s = game.getUnitName(unit) + " LV:" + unit.level;
                if (game.isReady(unit))
                {
                    g.setColor(255, 255, 255);
                }
                else
                {
                    g.setColor(200, 200, 200);
                }
                g.drawString(s, boxX + 18, rowY, 0);
                rowY += height;
            }
            if (first > 0)
            {
                GfxUtil.drawTiledFrame(GameScreen.display, g, GameScreen.arrowImage, canvas.getWidth() - 14 >> 1, boxY - 6 - (GameScreen.animTick / 6 % 2 << 1), 14, 8, 0);
            }
            if (last < size)
            {
                GfxUtil.drawTiledFrame(GameScreen.display, g, GameScreen.arrowImage, canvas.getWidth() - 14 >> 1, boxY + 80 - (GameScreen.animTick / 6 % 2 << 1), 14, 8, 1);
            }
        }
        else
        {
            String s = "无";
            g.drawString(s, boxX + (boxW - GameCanvas.font.stringWidth(s) >> 1), boxY + 20, 0);
        }
        g.setColor(oldClr);
        GameScreen.drawSoftKeys(g, true, true);
    }

    /**
     * Draws the option dialog of a reserve unit.
     */
    final void drawReserveMenu(Graphics g)
    {
        // The dialog's width comes from the send-in option's text plus 40 px. Its height is one
        // font line per option plus 10 px, and it is centred on the canvas.
        int height = GameCanvas.font.getHeight();
        int width = GameCanvas.font.stringWidth("更换出战") + 40;
        int boxH = height * game.menuOptions.length + 10;
        int x = canvas.getWidth() - width >> 1;
        int y = canvas.getHeight() - boxH >> 1;
        EquipmentShopMenu.drawOptionList(g, game.menuOptions, x, y, width, boxH, GameScreen.reserveCursor);
        GameScreen.drawSoftKeys(g, true, true);
    }
}
