/*
 * Drives a party-member screen whose view is picked by the static mode field: stats (0), skill
 * list (1), equipment list (2), skill description (8) and an equipment option popup (9). render
 * draws the view for the current mode, and onKey moves cursors, switches modes and changes the
 * hero's gear, so both must agree on cursor ranges. For example, equipment cursor 0 is the weapon
 * and 1..equipIds.length are the other rows. The static wrappedLines cache and scrollOffset are
 * shared by views 8 and 9: setting wrappedLines to null makes the next draw rewrap the right
 * description and reset scrolling. Removing or dropping gear needs two select presses, one to
 * raise GameScreen.askYesNo and one that acts once GameScreen.answeredYes is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class EquipmentMenu
{
	/**
	 * Owner screen; supplies the party list, hero selection, menu closing and the data lookups
	 * passed to ItemConfig, ItemHelper and Monster.
	 */
	private GameScreen game;

	// 英雄数据
	Monster hero = null;

	// 0=状态界面, 1=技能界面, 2=装备界面, 8=技能详情, 9=装备选项
	static int mode = 0;

	// 英雄精灵动画
	Animation heroSprite = null;

	// 模式 9 下正在操作的装备物品
	private ItemConfig selectedItem = null;

	// 装备选项菜单
	private String[] options = null;

	// 主光标（选中槽位/技能）
	private int cursor = 0;

	// 选项光标
	private int optionCursor = 0;

	// 缓存的换行文本
	static String[] wrappedLines = null;

	// 滚动偏移
	static int scrollOffset = 0;

	// 详情是否打开（打开时左右键切换界面）
	private boolean inDetail;

	// 当前选中的队友槽位
	int selectedSlot;


	public EquipmentMenu(GameScreen game)
	{
		this.game = game;
	}


	final void updateHeroAnim()
	{
		// Advances one frame every 4 ticks and wraps at the frame count of row 0; for example,
		// animTick 22 with 4 frames gives 22/4 = 5, and 5 % 4 = 1.
		hero.animFrame = ((GameScreen.animTick / 4) % Animation.partCount(heroSprite, 0));
	}


	private void drawSlotTabs(Graphics graphics, int startX, int startY, int panelW, int tabH)
	{
		// Leaves 16 px margins on each side and two 8 px divider gaps, then splits the rest three
		// ways: panelW 176 gives (176-48)/3 = 42.
		int tabW = (panelW - 32 - 16) / 3;

		// Rounds up so the stacked divider image covers 40 px; for example, an image 16 px high
		// gives 40/16 = 2, the remainder 8 adds one, so 3 copies.
		int segCount = 40 / GameScreen.lineImage.getHeight();

		if (40 % GameScreen.lineImage.getHeight() != 0)
			segCount++;

		// The clip limits the tiled divider to an 8x30 strip in the first gap, so the overshoot of
		// the last copy is cut off.
		graphics.setClip(startX + 16 + tabW, startY + 5, 8, 30);

		for (int s = 0; s < segCount; s++)
			graphics.drawImage(GameScreen.lineImage, startX + 16 + tabW - 4, (startY + 5) + (s * GameScreen.lineImage.getHeight()), 0);

		// Second gap, one tab width plus 8 px further right.
		graphics.setClip(startX + 16 + (tabW * 2) + 8, startY + 5, 8, 30);

		for (int s = 0; s < segCount; s++)
			graphics.drawImage(GameScreen.lineImage, (startX + 16 + (tabW * 2)) + 8 - 4, (startY + 5) + (s * GameScreen.lineImage.getHeight()), 0);

		// Restores the full clip before the tab labels are drawn, otherwise they would be cut to
		// the divider strip.
		GfxUtil.resetClip(graphics);

		for (int s = 0; s < 3; s++)
		{
			int tabX = 0;

			switch (s)
			{
				// Tab x positions step by tabW plus the 8 px gap: startX+16, startX+24+tabW and
				// startX+32+2*tabW.
				case 0: tabX = startX + 16;
					break;
				case 1: tabX = (startX + 16 + tabW) + 8;
					break;
				case 2: tabX = (startX + 16 + (tabW * 2)) + 16;
					break;
			}

			// Slots past the last party member show a grey placeholder instead of a name, so a
			// party of one or two still draws three tabs.
			if (s > (game.party.size() - 1))
			{
				GameScreen.drawOutlinedString(graphics, "???",
					tabX + ((tabW - GameCanvas.font.stringWidth("???")) / 2),
					(startY + 9) + 0, 0x666263, 0x3B1119);
			}
			else if (s == selectedSlot)
			{
				// The selected member's name uses the highlight fill; labels are centred in their
				// tab using the font width of the name.
				GameScreen.drawOutlinedString(graphics, Monster.getMonsterName(((Monster)game.party.elementAt(s)).kindId, game),
					tabX + ((tabW - GameCanvas.font.stringWidth(Monster.getMonsterName(((Monster)game.party.elementAt(s)).kindId, game))) / 2),
					(startY + 9) + 0, 0xEFFF00, 0x3B1119);
			}
			else
			{
				GameScreen.drawOutlinedString(graphics, Monster.getMonsterName(((Monster)game.party.elementAt(s)).kindId, game),
					tabX + ((tabW - GameCanvas.font.stringWidth(Monster.getMonsterName(((Monster)game.party.elementAt(s)).kindId, game))) / 2),
					(startY + 9) + 0, 0x666263, 0x3B1119);
			}
		}

		// The tab cursor appears only while party switching is active, which is view 0 outside
		// detail.
		if (mode == 0 && !inDetail)
		{
			int tabX2 = 0;

			switch (selectedSlot)
			{
				case 0: tabX2 = startX + 16;
					break;
				case 1: tabX2 = (startX + 16 + tabW) + 8;
					break;
				case 2: tabX2 = (startX + 16 + (tabW * 2)) + 16;
					break;
			}

			// Places the cursor 20 px left of the tab, plus 7; it bobs 3 px every 6 ticks.
			tabX2 -= 20;

			graphics.drawImage(GameScreen.cursorImage, tabX2 + 7 + (((GameScreen.animTick / 6) % 2) * 3),
				(startY + 9) + ((GameCanvas.font.getHeight() - GameScreen.cursorImage.getHeight()) / 2), 0);
		}
	}


	final void releaseResources()
	{
		// Shared sprites are freed only when every enemy unit entry is null, so a fight still
		// using them keeps its graphics.
		boolean allFree = true;

		if (game.enemyUnits != null)
		{
			for (byte r = 0; r < game.enemyUnits.length; r++)
				if (game.enemyUnits[r] != null)
					allFree = false;
		}

		if (allFree)
		{
			Animation.release(heroSprite);
			heroSprite = null;
			Monster.releaseSprites();
		}

		// hero and the item cache are always dropped; render would fail until hero is assigned
		// again.
		hero = null;
		ItemConfig.releaseCache();
		System.gc();
	}


	static void drawProgressBar(Graphics graphics, int bx, int by, int bw, int bh, int capacity, int type)
	{
		// Shifts the bar right by 3 px so the left end cap, drawn at bx-3, sits just before the
		// bar.
		bx += 3;

		int savedColor = graphics.getColor();

		graphics.setColor(0);
		// Black background over the full capacity width, so the unfilled part stays dark.
		graphics.fillRect(bx, by, capacity, 6);

		if (type == 0)
		{
			graphics.setColor(0xD80000);
			// The fill is capacity*bh/bw and clamps to full when bh exceeds bw; for example,
			// capacity 50, bw 200, bh 80 gives 50*80/200 = 20 px.
			if (bh > bw)
				graphics.fillRect(bx, by, capacity, 6);
			else
				graphics.fillRect(bx, by, (capacity * bh) / bw, 6);

			graphics.setColor(0x880000);
			// Darker lines on the top and bottom rows give the 6 px bar its border.
			graphics.drawLine(bx, by, bx + capacity, by);
			graphics.drawLine(bx, by + 5, bx + capacity, by + 5);
		}
		else
		{
			graphics.setColor(0xA1FF);
			if (bh > bw)
				graphics.fillRect(bx, by, capacity, 6);
			else
				graphics.fillRect(bx, by, (capacity * bh) / bw, 6);

			graphics.setColor(0x5C91);
			graphics.drawLine(bx, by, bx + capacity, by);
			graphics.drawLine(bx, by + 5, bx + capacity, by + 5);
		}

		// Type 0 takes its end caps from iconImage and any other type from bgImage; the left cap
		// uses transform 2 and the right one transform 0.
		if (type == 0)
		{
			GfxUtil.drawImageRegion(graphics, GameScreen.iconImage, 0, 0, GameScreen.iconImage.getWidth(), GameScreen.iconImage.getHeight(), 2, bx - 3, by, 0);
			GfxUtil.drawImageRegion(graphics, GameScreen.iconImage, 0, 0, GameScreen.iconImage.getWidth(), GameScreen.iconImage.getHeight(), 0, bx + capacity, by, 0);
		}
		else
		{
			GfxUtil.drawImageRegion(graphics, GameScreen.bgImage, 0, 0, GameScreen.bgImage.getWidth(), GameScreen.bgImage.getHeight(), 2, bx - 3, by, 0);
			GfxUtil.drawImageRegion(graphics, GameScreen.bgImage, 0, 0, GameScreen.bgImage.getWidth(), GameScreen.bgImage.getHeight(), 0, bx + capacity, by, 0);
		}

		// Puts back the colour the caller had set.
		graphics.setColor(savedColor);
	}


	static int drawSlot(Graphics graphics, int x, int y, int maxVal, int curVal, boolean isHp)
	{
		// Icon frame 5 marks HP and frame 6 marks MP, both from 27x13 tiles of attributeImage.
		GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.attributeImage, x, y, 27, 13, isHp ? 5 : 6);

		// Draws "current separator max" and adds up the width: 30 for the icon, the current
		// value's width, 12 for the separator, then the max width. For example, two 14 px numbers
		// return 30+14+12+14 = 70.
		int numW = GameScreen.drawWideNumber(graphics, curVal, x + 30, y + 2);

		numW += 30;

		GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.digitsImage, x + numW, y + 1, 7, 10, 10);

		numW += 12;

		numW += GameScreen.drawWideNumber(graphics, maxVal, x + numW, y + 2);

		return numW;
	}


	private void drawEquipPanel(Graphics graphics)
	{
		int savedClr = graphics.getColor();

		// Same geometry as the other views: 176 px wide, or 200 px on screens wider than 200,
		// centred, 228 px high.
		int panelW = 176;

		if (((Displayable)GameScreen.display).getWidth() > 200)
			panelW = 200;

		int px = (((Displayable)GameScreen.display).getWidth() - panelW) >> 1;
		int py = (((Displayable)GameScreen.display).getHeight() - 228) >> 1;

		GameScreen.drawFramedBox(graphics, px, py, panelW, 228, true);

		int tabH = 40;
		// The tab strip is drawn over the top 40 px of the panel, and rows start 5 px below it.
		GameScreen.drawFramedBox(graphics, px, py, panelW, tabH, true);
		drawSlotTabs(graphics, px, py, panelW, tabH);

		py += tabH + 5;
		int fontH = GameCanvas.font.getHeight();

		graphics.setColor(255, 255, 255);

		Monster member = hero;

		// Labels are indented 17 px; each value starts 5 px after its label's width.
		px += 17;

		GameScreen.drawOutlinedString(graphics, "\u6b66\u5668:", px, py, 0xFFFFFF, 0x000000);

		px += 5;
		px += GameCanvas.font.stringWidth("\u6b66\u5668:");

		if (member.weapon != null)
		{
			// The item's colour is set first and then read back through getColor as the fill
			// colour of the outlined name.
			int[] rgb = ItemConfig.getColor(member.weapon.itemId, game);
			graphics.setColor(rgb[0], rgb[1], rgb[2]);
			GameScreen.drawOutlinedString(graphics, ItemConfig.getDisplayName(member.weapon, member.weapon.itemId, game), px, py, graphics.getColor(), 0x000000);

			graphics.setColor(255, 255, 255);

			px += 5;
			px += GameCanvas.font.stringWidth(ItemConfig.getDisplayName(member.weapon, member.weapon.itemId, game));

			// The item level follows the name and is centred on the text line, assuming 12 px high
			// digits: (fontH-12)/2.
			GameScreen.drawWideNumber(graphics, member.weapon.level, px, py + ((fontH - 12) / 2));
		}
		else
		{
			GameScreen.drawOutlinedString(graphics, "\u65e0\u88c5\u5907", px, py, 0xFFFFFF, 0x000000);
		}

		// One row per entry in equipIds below the weapon row, so the rows line up with equipment
		// cursor values 1..equipIds.length.
		for (int e = 0; e < member.equipIds.length; e++)
		{
			// x is reset to the panel's left indent on every row, because the previous row pushed
			// it past its name and level.
			px = (((Displayable)GameScreen.display).getWidth() - panelW) >> 1;
			px += 17;

			py += fontH;

			GameScreen.drawOutlinedString(graphics, ItemConfig.getTypeName(member.equipIds[e]) + "\uff1a", px, py, 0xFFFFFF, 0x000000);

			px += 5;
			px += GameCanvas.font.stringWidth(ItemConfig.getTypeName(member.equipIds[e]) + "\uff1a");

			// Maps the row's type to its index in equips; the unequip code in onKey uses the same
			// lookup.
			int s = Monster.findSkillSlot(member, member.equipIds[e]);

			if (member.equips[s] != null)
			{
				int[] rgb = ItemConfig.getColor(member.equips[s].itemId, game);

				graphics.setColor(rgb[0], rgb[1], rgb[2]);

				GameScreen.drawOutlinedString(graphics, ItemConfig.getDisplayName(member.equips[s], member.equips[s].itemId, game), px, py, graphics.getColor(), 0x000000);

				graphics.setColor(255, 255, 255);

				px += 5;
				px += GameCanvas.font.stringWidth(ItemConfig.getDisplayName(member.equips[s], member.equips[s].itemId, game));

				GameScreen.drawWideNumber(graphics, member.equips[s].level, px, py + ((fontH - 12) / 2));
			}
			else
			{
				GameScreen.drawOutlinedString(graphics, "\u65e0\u88c5\u5907", px, py, 0xFFFFFF, 0x333333);
			}
		}

		// The row cursor sits at the panel's left edge, cursor*fontH below the first row, and
		// shifts 1 px every 3 ticks.
		graphics.drawImage(GameScreen.cursorImage,
			((((Displayable)GameScreen.display).getWidth() - panelW) / 2) + ((GameScreen.animTick / 3) % 2),
			((((Displayable)GameScreen.display).getHeight() - 228) / 2) + tabH + 5 + (cursor * fontH),
			0);

		// 左切换箭头
		GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.scrollArrowImage, 0 + ((GameScreen.animTick / 3) % 2),
			(((Displayable)GameScreen.display).getHeight() - 14) >> 1, 18, 13, 0);
		// 右切换箭头
		graphics.drawRegion(GameScreen.scrollArrowImage, 0, 0, GameScreen.scrollArrowImage.getWidth(), GameScreen.scrollArrowImage.getHeight(),
			2, ((Displayable)GameScreen.display).getWidth() - 16 - ((GameScreen.animTick / 3) % 2),
			(((Displayable)GameScreen.display).getHeight() - 14) >> 1, 0);

		// Both soft-key labels are drawn last so they sit on top of the panel.
		GameScreen.drawSoftKeys(graphics, true, true);

		graphics.setColor(savedClr);
	}


	final void render(Graphics graphics)
	{
		switch (mode)
		{
			case 0:
			{
				// 主面板
				Graphics gg = graphics;
				EquipmentMenu gm = this;
				int panelW = 176;
				if (((Displayable)GameScreen.display).getWidth() > 200)
					panelW = 200;

				int px = (((Displayable)GameScreen.display).getWidth() - panelW) >> 1;
				int py = (((Displayable)GameScreen.display).getHeight() - 228) >> 1;

				GameScreen.drawFramedBox(gg, px, py, panelW, 228, true);

				// The hero animates only in detail state; otherwise it is held on frame 0 of its
				// row.
				if (gm.inDetail)
					Animation.draw(gm.heroSprite, gg, px + 40, py + 100, gm.hero.animRow, gm.hero.animFrame, false);
				else
					Animation.draw(gm.heroSprite, gg, px + 40, py + 100, gm.hero.animRow, 0, false);

				GameScreen.drawOutlinedString(gg, Monster.getMonsterName(gm.hero.kindId, gm.game), px + 20, py + 110, 0xF66B11, 0x333333);

				int tabH = 40;
				GameScreen.drawFramedBox(gg, px, py, panelW, tabH, true);
				gm.drawSlotTabs(gg, px, py, panelW, tabH);

				// Attribute rows start 75 px in, and 21 px further on the wider 200 px panel.
				int labelX = px + 75;
				if (((Displayable)GameScreen.display).getWidth() > 200)
					labelX += 21;

				int rowY = py + tabH + 5;

				// Each attribute row is compared with its base value: a negative difference draws
				// the down icon and the absolute amount, a positive one the up icon, and zero
				// draws nothing. For example, attack 35 against orgAtt 30 shows up 5.
				int endX = drawAttrRow(gg, labelX + 3, rowY, gm.hero.attack, 0x01);
				int diff;

				if ((diff = gm.hero.attack - gm.hero.orgAtt) < 0)
				{
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.statDownImage, labelX + 6 + endX, rowY, 7, 9, (GameScreen.animTick / 3) % 2);
					GameScreen.drawWideNumber(gg, Math.abs(diff), labelX + 6 + endX + 8, rowY + 3);
				}
				else if (diff > 0)
				{
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.statUpImage, labelX + 6 + endX, rowY, 7, 9, (GameScreen.animTick / 3) % 2);
					GameScreen.drawWideNumber(gg, Math.abs(diff), labelX + 6 + endX + 8, rowY + 3);
				}

				int accY = rowY + 18;
				// The attrId codes 1, 5, 2, 6 and 7 choose icon rows 0, 1, 3, 2 and 4 in
				// drawAttrRow; the rows are 18 px apart.
				endX = drawAttrRow(gg, labelX + 3, accY, gm.hero.magicAttack, 0x05);

				if ((diff = gm.hero.magicAttack - gm.hero.orgMagicAttack) < 0)
				{
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.statDownImage, labelX + 6 + endX, accY, 7, 9, (GameScreen.animTick / 3) % 2);
					GameScreen.drawWideNumber(gg, Math.abs(diff), labelX + 6 + endX + 8, accY + 3);
				}
				else if (diff > 0)
				{
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.statUpImage, labelX + 6 + endX, accY, 7, 9, (GameScreen.animTick / 3) % 2);
					GameScreen.drawWideNumber(gg, Math.abs(diff), labelX + 6 + endX + 8, accY + 3);
				}

				int speedY = accY + 18;
				endX = drawAttrRow(gg, labelX + 3, speedY, gm.hero.agility, 0x02);

				if ((diff = gm.hero.agility - gm.hero.orgAgi) < 0)
				{
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.statDownImage, labelX + 6 + endX, speedY, 7, 9, (GameScreen.animTick / 3) % 2);
					GameScreen.drawWideNumber(gg, Math.abs(diff), labelX + 6 + endX + 8, speedY + 3);
				}
				else if (diff > 0)
				{
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.statUpImage, labelX + 6 + endX, speedY, 7, 9, (GameScreen.animTick / 3) % 2);
					GameScreen.drawWideNumber(gg, Math.abs(diff), labelX + 6 + endX + 8, speedY + 3);
				}

				int mpY = speedY + 18;
				endX = drawAttrRow(gg, labelX + 3, mpY, gm.hero.luck, 0x06);

				if ((diff = gm.hero.luck - gm.hero.orgLuck) < 0)
				{
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.statDownImage, labelX + 6 + endX, mpY, 7, 9, (GameScreen.animTick / 3) % 2);
					GameScreen.drawWideNumber(gg, Math.abs(diff), labelX + 6 + endX + 8, mpY + 3);
				}
				else if (diff > 0)
				{
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.statUpImage, labelX + 6 + endX, mpY, 7, 9, (GameScreen.animTick / 3) % 2);
					GameScreen.drawWideNumber(gg, Math.abs(diff), labelX + 6 + endX + 8, mpY + 3);
				}

				int defY = mpY + 18;
				endX = drawAttrRow(gg, labelX + 3, defY, gm.hero.defense, 0x07);

				if ((diff = gm.hero.defense - gm.hero.orgDef) < 0)
				{
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.statDownImage, labelX + 6 + endX, defY, 7, 9, (GameScreen.animTick / 3) % 2);
					GameScreen.drawWideNumber(gg, Math.abs(diff), labelX + 6 + endX + 8, defY + 3);
				}
				else if (diff > 0)
				{
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.statUpImage, labelX + 6 + endX, defY, 7, 9, (GameScreen.animTick / 3) % 2);
					GameScreen.drawWideNumber(gg, Math.abs(diff), labelX + 6 + endX + 8, defY + 3);
				}

				// The bottom block is anchored to the panel's bottom: 228-(72+28) puts infoY 128
				// px below the panel top, with further rows 18 px apart.
				int infoY = (py + 228) - ((4 * 18) + 28);
				drawSlot(gg, px + 15, infoY + 6, gm.hero.hpCap, gm.hero.hp, true);
				drawSlot(gg, px + 15, infoY + 18 + 6, gm.hero.maxMp, gm.hero.mp, false);

				GameScreen.drawFraction(gg, px + 15, infoY + 36 + 6, gm.hero.exp, gm.hero.experienceNeed);

				// Level and reputation use icon frames 8 and 9, with their numbers 30 px to the
				// right of the icon.
				GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.attributeImage, px + 15, infoY + 54 + 6, 27, 13, 8);
				gg.setColor(0x092548);
				GameScreen.drawWideNumber(gg, Math.abs(gm.hero.level), px + 45, infoY + 54 + 8);

				GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.attributeImage, px + 15, infoY + 54 + 24, 27, 13, 9);
				GameScreen.drawWideNumber(gg, Math.abs(GameScreen.reputation), px + 45, infoY + 54 + 25);

				// The view-switch arrows are shown only in detail, when left/right switch views
				// instead of party members.
				if (mode == 0 && gm.inDetail)
				{
					// 左切换箭头
					GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.scrollArrowImage, 0 + ((GameScreen.animTick / 3) % 2),
						(((Displayable)GameScreen.display).getHeight() - 14) >> 1, 18, 13, 0);
					// 右切换箭头
					gg.drawRegion(GameScreen.scrollArrowImage, 0, 0, GameScreen.scrollArrowImage.getWidth(), GameScreen.scrollArrowImage.getHeight(),
						2, ((Displayable)GameScreen.display).getWidth() - 16 - ((GameScreen.animTick / 3) % 2),
						(((Displayable)GameScreen.display).getHeight() - 14) >> 1, 0);
				}

				GameScreen.drawSoftKeys(gg, true, true);
				break;
			}

			case 1:
			{
				// 技能面板
				Graphics gg = graphics;
				EquipmentMenu gm = this;

				int savedColor = gg.getColor();
				int panelW = 176;

				if (((Displayable)GameScreen.display).getWidth() > 200)
					panelW = 200;

				int px = (((Displayable)GameScreen.display).getWidth() - panelW) >> 1;
				int py = (((Displayable)GameScreen.display).getHeight() - 228) >> 1;

				GameScreen.drawFramedBox(gg, px, py, panelW, 228, true);

				int tabH = 40;
				GameScreen.drawFramedBox(gg, px, py, panelW, tabH, true);
				gm.drawSlotTabs(gg, px, py, panelW, tabH);

				gg.setColor(0xFFFFFF);

				// The skill count bounds both the visible window here and the cursor wrap in
				// onKey.
				int total = GameScreen.countSkills(gm.hero);
				int screenW = ((Displayable)GameScreen.display).getWidth();
				int fontH = GameCanvas.font.getHeight();
				// py now marks the bottom of the tab strip, which is where the list area and its
				// arrows are measured from.
				py += tabH;

				if (total > 0)
				{
					// The list area is 188 px tall; for example, fontH 16 fits 188/16 = 11 rows.
					int visible = (188) / fontH;
					int start, end_;

					// The window starts at 0 until the cursor passes the last visible row, then
					// keeps the cursor on the bottom row. For example, cursor 13 with 11 visible
					// gives start 3 and end 14, cut down to the skill count.
					if (gm.cursor < visible)
					{
						start = 0;
						end_ = start + visible;
						if (end_ >= total) end_ = total;
					}
					else
					{
						end_ = gm.cursor - (visible - 1);
						start = end_;
						end_ += visible;
						if (end_ >= total) end_ = total;
					}

					int itemY = py + 3;

					for (int s = start; s < end_; s++)
					{
						int skillId = gm.hero.skills[s][0];

						if (gm.cursor == s)
							gg.drawImage(GameScreen.cursorImage, px + (((GameScreen.animTick / 6) % 2) * 3), itemY + ((fontH - GameScreen.cursorImage.getHeight()) / 2), 0);

						// Each line shows the skill name and its magic cost, centred on the whole
						// screen width rather than the panel.
						String sName = ItemHelper.getName(skillId, gm.game) + " \u6d88\u8017 " + ItemHelper.getMagicCost(gm.hero.skills[s][0], gm.game);

						GameScreen.drawOutlinedString(gg, sName, (((Displayable)GameScreen.display).getWidth() - GameCanvas.font.stringWidth(sName)) >> 1, itemY, 0xFFFFFF, 0x333333);

						itemY += fontH;
					}

					// The up arrow appears when rows are hidden above, and the down arrow when
					// rows are hidden below; both bob 2 px every 6 ticks.
					if (start > 0)
						GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.arrowImage, (((Displayable)GameScreen.display).getWidth() - 14) >> 1,
							py - 6 - ((((GameScreen.animTick / 6) % 2) << 1)), 14, 8, 0);

					if (end_ < total)
						GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.arrowImage, (((Displayable)GameScreen.display).getWidth() - 14) >> 1,
							py + 188 - ((((GameScreen.animTick / 6) % 2) << 1)), 14, 8, 1);
				}
				else
				{
					String sName = "\u65e0\u6280\u80fd";
					// With no skills a plain drawString is used, and select in onKey closes the
					// menu.
					gg.drawString(sName, (((Displayable)GameScreen.display).getWidth() - GameCanvas.font.stringWidth(sName)) >> 1, py + 20, 0);
				}

				// 左切换箭头
				GfxUtil.drawTiledFrame(GameScreen.display, gg, GameScreen.scrollArrowImage, 0 + ((GameScreen.animTick / 3) % 2),
				(((Displayable)GameScreen.display).getHeight() - 14) >> 1, 18, 13, 0);
				// 右切换箭头
				gg.drawRegion(GameScreen.scrollArrowImage, 0, 0, GameScreen.scrollArrowImage.getWidth(), GameScreen.scrollArrowImage.getHeight(),
					2, ((Displayable)GameScreen.display).getWidth() - 16 - ((GameScreen.animTick / 3) % 2),
					(((Displayable)GameScreen.display).getHeight() - 14) >> 1, 0);

				GameScreen.drawSoftKeys(gg, true, true);

				gg.setColor(savedColor);
				break;
			}

			case 2:
			{
				// 装备面板
				drawEquipPanel(graphics);
				break;
			}

			case 8:
			{
				// 技能详情
				drawSkillPanel(graphics);
				break;
			}

			case 9:
			{
				// 装备选项与物品说明
				drawHelpPanel(graphics);
				break;
			}

		}

	}


	private void drawSkillPanel(Graphics graphics)
	{
		int fontH = GameCanvas.font.getHeight();
		int panelW = ((Displayable)GameScreen.display).getWidth() - 10;
		// Room for exactly three lines plus 16 px padding, so visibleLines below is always 3 and
		// leftover is 0.
		int panelH = fontH * 3 + 16;
		int px = (((Displayable)GameScreen.display).getWidth() - panelW) >> 1;
		int py = (((Displayable)GameScreen.display).getHeight() - panelH) >> 1;

		GameScreen.drawFramedBox(graphics, px, py, panelW, panelH, true);

		int savedColor = graphics.getColor();
		graphics.setColor(0x092548);

		// Wraps only on the first frame after wrappedLines was nulled, using the skill under
		// cursor; the result is reused until onKey clears it again.
		if (wrappedLines == null)
		{
			wrappedLines = GfxUtil.wrapTextAlt(ItemHelper.getDescription(hero.skills[cursor][0], game), ((Displayable)GameScreen.display).getWidth() - 30);
			scrollOffset = 0;
		}

		// The left arrow appears only when there are earlier lines, and the right arrow only when
		// scrollOffset is before the last line.
		if (scrollOffset > 0)
		{
			GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.scrollArrowImage, px + (((GameScreen.animTick / 4) % 2) << 1) - 5,
				py + ((panelH - GameScreen.scrollArrowImage.getHeight()) >> 1), 18, 13, 0);
		}

		if (scrollOffset < wrappedLines.length - 1)
			graphics.drawRegion(GameScreen.scrollArrowImage, 0, 0, GameScreen.scrollArrowImage.getWidth(), GameScreen.scrollArrowImage.getHeight(), 2,
				((Displayable)GameScreen.display).getWidth() - 17 - ((GameScreen.animTick / 4) % 2 << 1),
				py + ((panelH - GameScreen.scrollArrowImage.getHeight()) >> 1), 0);

		int visibleLines = (panelH - 16) / fontH;
		int leftover = (panelH - 16) - (visibleLines * fontH);
		int lineY = py + 3;

		graphics.setColor(0xFFFFFF);

		// Draws up to three lines from scrollOffset and skips positions past the end of the text,
		// so the last line can scroll to the top.
		for (int s = 0; s < visibleLines; s++)
			if (scrollOffset + s < wrappedLines.length)
				GfxUtil.drawColoredText(graphics, wrappedLines[scrollOffset + s], px + 5 + 10, lineY + 8 + (s * fontH) + (leftover / 2));

		graphics.setColor(savedColor);
		GameScreen.drawSoftKeys(graphics, true, true);
	}


	private void drawHelpPanel(Graphics graphics)
	{
		int fontH = GameCanvas.font.getHeight();
		// The width comes from the first option's text plus 20 px padding on each side.
		int panelW = GameCanvas.font.stringWidth(options[0]) + ((15 + 5) << 1);
		int panelH = fontH * options.length + 20;
		int px = (((Displayable)GameScreen.display).getWidth() - panelW) >> 1;
		// The option list is centred in the screen area above the 60 px description box at the
		// bottom.
		int py = ((((Displayable)GameScreen.display).getHeight() - 60) - panelH) >> 1;

		EquipmentShopMenu.drawOptionList(graphics, options, px, py, panelW, panelH, optionCursor);

		int segY = ((Displayable)GameScreen.display).getHeight() - 60;
		GameScreen.drawFramedBox(graphics, 0, segY, ((Displayable)GameScreen.display).getWidth(), 60, true);

		// The description of selectedItem is wrapped once per popup opening; reset clears the
		// cache when the popup closes.
		if (wrappedLines == null)
		{
			wrappedLines = GfxUtil.wrapTextAlt(ItemConfig.getDescription(selectedItem, selectedItem.itemId, game), ((Displayable)GameScreen.display).getWidth() - 30);
			scrollOffset = 0;
		}

		// 左滚动箭头
		if (scrollOffset > 0)
		{
			GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.scrollArrowImage, 5 + (((GameScreen.animTick / 4) % 2) << 1),
				segY + ((60 - GameScreen.scrollArrowImage.getHeight()) >> 1), 18, 13, 0);
		}

		// 右滚动箭头
		if (scrollOffset < wrappedLines.length - 1)
			graphics.drawRegion(GameScreen.scrollArrowImage, 0, 0, GameScreen.scrollArrowImage.getWidth(), GameScreen.scrollArrowImage.getHeight(), 2,
				((Displayable)GameScreen.display).getWidth() - 3 - ((GameScreen.animTick / 4) % 2 << 1),
				segY + ((60 - GameScreen.scrollArrowImage.getHeight()) >> 1), 0);

		// Text fits 40 px of the 60 px box; for example, fontH 16 gives 2 lines and a leftover of
		// 8, which adds 4 px to centre them.
		int visibleLines = 40 / fontH;
		int leftover = 40 - (visibleLines * fontH);
		int lineY = segY;

		graphics.setColor(0x092548);

		for (int s = 0; s < visibleLines; s++)
			if (scrollOffset + s < wrappedLines.length)
				GfxUtil.drawColoredText(graphics, wrappedLines[scrollOffset + s], 10 + 10, lineY + 10 + (s * fontH) + (leftover / 2));
	}


	private static int drawAttrRow(Graphics graphics, int x, int y, int val, int attrId)
	{
		// Maps attribute codes to rows of attributeImage: 1→0, 2→3, 4→8, 5→1, 6→2, 7→4 and 10→7.
		// Any other code falls back to row 0.
		int iconRow = 0;

		switch (attrId)
		{
			case 0x01: iconRow = 1 - 1;
				break;
			case 0x02: iconRow = 2 + 1;
				break;
			case 0x04: iconRow = 6 + 2;
				break;
			case 0x05: iconRow = 3 - 2;
				break;
			case 0x06: iconRow = 3 - 1;
				break;
			case 0x07: iconRow = 5 - 1;
				break;
			case 0x0A: iconRow = 8 - 1;
				break;
		}

		GfxUtil.drawTiledFrame(GameScreen.display, graphics, GameScreen.attributeImage, x, y, 27, 13, iconRow);

		// Returns the icon's 30 px plus the number width, so callers can place the change marker
		// right after the value.
		int numW = 30 + GameScreen.drawWideNumber(graphics, val, x + 30, y + 3);
		return numW;
	}


	final void onKey(int keyCode)
	{
		switch (mode)
		{
			case 0:
			{
				// 主界面
				int key = keyCode;
				EquipmentMenu gm = this;

				switch (key)
				{
					case 54:
					case -4:
					{
						// Keys 54 and 52 are the digit codes for 6 and 4. In detail they step
						// through views 0→1→2→0 and reset cursor; otherwise they step through
						// party members and tell the game which hero to show.
						if (gm.inDetail)
						{
							mode++;
							if (mode >= 3) mode = 0;
							gm.cursor = 0;
						}
						else
						{
							gm.selectedSlot++;
							// Wraps over the real party size, so a party of two cycles 0, 1, 0.
							if (gm.selectedSlot >= gm.game.party.size())
								gm.selectedSlot = 0;

							gm.game.selectHero(gm.selectedSlot);
						}

						return;
					}

					case 52:
					case -3:
					{
						if (gm.inDetail)
						{
							mode--;
							if (mode < 0) mode = 2;
							gm.cursor = 0;
						}
						else
						{
							gm.selectedSlot--;

							if (gm.selectedSlot < 0)
								gm.selectedSlot = gm.game.party.size() - 1;

							gm.game.selectHero(gm.selectedSlot);
						}

						return;
					}

					case -7:
					{
						// Closes the menu only from the plain stats view; in detail it just leaves
						// detail.
						if (mode == 0 && !gm.inDetail)
							gm.game.closeMenu();
						else
						{
							mode = 0;
							gm.inDetail = false;
						}

						return;
					}

					case -6:
					case -5:
					case 53:
					{
						// Select toggles between party switching and view switching.
						gm.inDetail = !gm.inDetail;
						return;
					}

					case -1:
					case 50:
					{
						if (gm.inDetail)
							gm.inDetail = false;
						return;
					}

					case 56:
					case -2:
					{
						return;
					}

				}

				break;
			}
			case 1:
			{
				// 技能界面
				int key = keyCode;
				EquipmentMenu gm = this;

				// Counted on every key press, so the wrap bounds follow the hero's current skill
				// list.
				int skCount = GameScreen.countSkills(hero);

				switch (key)
				{
					case -7:
					{
						mode = 0;
						gm.inDetail = false;
						return;
					}

					case -3:
					case 52:
					{
						// Left/right switch views here without the detail check, because inDetail
						// is still true from view 0.
						mode--;
						if (mode < 0) mode = 2;
						gm.cursor = 0;
						return;
					}

					case -4:
					case 54:
					{
						mode++;
						if (mode >= 3) mode = 0;
						gm.cursor = 0;
						return;
					}

					case -2:
					case 56:
					{
						// With no skills the cursor stays at 0, which avoids a modulo by zero.
						if (skCount != 0)
						{
							gm.cursor++;
							if (gm.cursor >= skCount)
								gm.cursor = 0;
						}
						break;
					}

					case -1:
					case 50:
					{
						if (skCount != 0)
						{
							gm.cursor--;

							if (gm.cursor < 0)
								gm.cursor = skCount - 1;
						}
						break;
					}

					case -6:
					case -5:
					case 53:
					{
						if (skCount > 0)
						{
							// Clearing the cache makes drawSkillPanel wrap the selected skill's
							// description on its next frame.
							mode = 8;
							wrappedLines = null;
						}
						else
						{
							gm.game.closeMenu();
						}

						return;
					}

				}

				break;
			}
			case 2:
			{
				// 装备界面
				int key = keyCode;
				EquipmentMenu gm = this;

				switch (key)
				{
					case -7:
					{
						mode = 0;
						gm.inDetail = false;
						return;
					}

					case -4:
					case 54:
					{
						mode++;
						if (mode >= 3) mode = 0;
						gm.cursor = 0;
						return;
					}

					case -3:
					case 52:
					{
						mode--;
						if (mode < 0) mode = 2;
						gm.cursor = 0;
						return;
					}

					case -2:
					case 56:
					{
						gm.cursor++;
						// Valid rows are 0..equipIds.length: the weapon plus one row per equipment
						// type.
						if (gm.cursor >= (gm.hero.equipIds.length + 1))
							gm.cursor = 0;
						break;
					}

					case -1:
					case 50:
					{
						gm.cursor--;

						if (gm.cursor < 0)
							gm.cursor = gm.hero.equipIds.length;

						break;
					}

					case -6:
					case -5:
					case 53:
					{
						// 选中装备 - 弹出选项
						gm.optionCursor = 0;
						ItemConfig item = null;

						// Cursor 0 reads the weapon, and cursor n reads equips[n-1]; an empty slot
						// opens nothing.
						switch (gm.cursor)
						{
							case 0: item = gm.hero.weapon;
								break;
							default: item = gm.hero.equips[gm.cursor - 1];
								break;
						}

						if (item != null)
						{
							gm.selectedItem = item;
							Vector vv = new Vector();
							vv.addElement("\u5378\u4e0b\u88c5\u5907");

							// The second option is offered only when the item's type entry is
							// flagged discardable.
							if (ItemConfig.itemTypes[ItemConfig.getTypeIndex(item.itemId, gm.game)].discardable)
								vv.addElement("\u4e22\u5f03\u88c5\u5907");

							// The Vector is copied into a fixed array sized to the entries added.
							gm.options = new String[vv.size()];
							vv.copyInto(gm.options);
							vv.removeAllElements();

							mode = 9;
						}

						return;
					}

				}

				break;
			}
			case 8:
			{
				// 技能详情
				int key = keyCode;

				switch (key)
				{
					case -6:
					case -5:
					case 53:
					case -7:
					{
						// Any of these keys returns to the skill list and drops the wrap cache, so
						// the next detail view rewraps.
						mode = 1;
						wrappedLines = null;
						break;
					}

					case -3:
					case 52:
					{
						// Scrolling wraps around: for example, with 5 lines, left from 0 goes to
						// 4, and right from 4 goes to 0.
						scrollOffset--;
						if (scrollOffset < 0)
						{
							scrollOffset = wrappedLines.length - 1;
							return;
						}
						break;
					}

					case -4:
					case 54:
					{
						scrollOffset++;
						if (scrollOffset >= wrappedLines.length)
						{
							scrollOffset = 0;
							return;
						}
						break;
					}

				}

				break;
			}
			case 9:
			{
				// 装备选项
				int key = keyCode;
				EquipmentMenu gm = this;

				switch (key)
				{
					case -7:
					  {
						 // Closing the popup goes back to the equipment list through reset.
						 gm.reset();
						 return;
					  }

					case -6:
					case -5:
					case 53:
					  {
						 EquipmentMenu gg = gm;
						 String dd;

						 if ((dd = gm.options[gg.optionCursor]).equals("\u8fd4\u56de"))
						 {
							gm.reset();
							return;
						 }
						else if (dd.equals("\u5378\u4e0b\u88c5\u5907"))
						{
							// The first press only asks the question and returns. A later press
							// with answeredYes set does the work, and clearing the flag first
							// makes one "yes" count for one action.
							if (GameScreen.answeredYes)
							{
							   GameScreen.answeredYes = false;
							   int s = ItemConfig.getTypeIndex(gg.selectedItem.itemId, gg.game);

							   // A weapon clears the weapon field; other gear is mapped from its
							   // type index to its equips slot, as drawEquipPanel does.
							   if (ItemConfig.isWeapon(gg.selectedItem.itemId, gg.game))
									gg.hero.weapon = null;
							   else
							   {
									s = Monster.findSkillSlot(gg.hero, s);
									gg.hero.equips[s] = null;
							   }

							   // Recomputes the hero's stats now that the item is gone, so the
							   // stats view shows the new values.
							   Monster.applyPassives(gg.hero);

							   // This branch returns the item to the group Vector for its type;
							   // the other removal branch below leaves it out of every group.
							   Vector vv = GameScreen.getGroup(ItemConfig.getTypeIndex(gg.selectedItem.itemId, gm.game));
							   vv.addElement(gg.selectedItem);
							   gm.reset();
							   GameScreen.queueMessage("\u5df2\u7ecf\u5378\u4e0b\u653e\u56de\u884c\u56ca", null);
							}
							else
							{
							   GameScreen.askYesNo("\u662f\u5426\u786e\u5b9a\u5378\u4e0b " + ItemConfig.getDisplayName(gg.selectedItem, gg.selectedItem.itemId, gg.game) + " ?");
							}

							return;
						 }
						else if (dd.equals("\u4e22\u5f03\u88c5\u5907"))
						{
							if (GameScreen.answeredYes)
							{
							   GameScreen.answeredYes = false;
							   int s = ItemConfig.getTypeIndex(gg.selectedItem.itemId, gg.game);

							   if (ItemConfig.isWeapon(gg.selectedItem.itemId, gg.game))
									gg.hero.weapon = null;
							   else
							   {
									s = Monster.findSkillSlot(gg.hero, s);
									gg.hero.equips[s] = null;
							   }

							   Monster.applyPassives(gg.hero);

							   // reset runs before the message is queued, so the list view is back
							   // when the message shows.
							   gm.reset();
							   GameScreen.queueMessage("\u5df2\u7ecf\u4e22\u5f03", null);
							}
							else
							{
							   GameScreen.askYesNo("\u662f\u5426\u786e\u5b9a\u4e22\u5f03 " + ItemConfig.getDisplayName(gg.selectedItem, gg.selectedItem.itemId, gg.game) + " ?");
							}
						}

						break;
					  }

					case -1:
					case 50:
					  {
						 gm.optionCursor--;
						 // Up and down wrap the option cursor within the options array.
						 if (gm.optionCursor < 0)
						 {
							gm.optionCursor = gm.options.length - 1;
							return;
						 }
						break;
					  }

					case -4:
					case 54:
					  {
						 // Left and right scroll the item description in the bottom box, wrapping
						 // like the skill view.
						 scrollOffset++;
						 if (scrollOffset >= wrappedLines.length)
						 {
							scrollOffset = 0;
							return;
						 }
						break;
					  }

					case -2:
					case 56:
					  {
						 gm.optionCursor++;
						 if (gm.optionCursor >= gm.options.length)
						 {
							gm.optionCursor = 0;
							return;
						 }
						break;
					  }

					case -3:
					case 52:
					  {
						 scrollOffset--;
						 if (scrollOffset < 0)
						 {
							scrollOffset = wrappedLines.length - 1;
							return;
						 }
						break;
					  }

				}

				break;
			}

		}

	}


	private void reset()
	{
		// Clears the popup state and the wrap cache and returns to the equipment list;
		// optionCursor is left alone because opening the popup sets it to 0.
		selectedItem = null;
		options = null;
		wrappedLines = null;
		mode = 2;
	}

}
