/*
 * Shows a scrollable overworld map of named points, which the player either browses with a cursor
 * or walks across to travel to a scene. show builds the single shared instance, saves the player's
 * facing and sets game state 72. The cursor curX/curY drives the rest: centerOn turns it into a
 * clamped scroll offset, findPointAt turns it into selectedPoint, and draw places markers, labels
 * and the player relative to that offset. Leaving goes through exit or the travel branch of onKey,
 * and both release the instance and restore the saved facing and returnState.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMap {
  /**
   * Loaded once by loadPoints; its indexes match GameScreen.openPoints and selectedPoint.
   */
  static MapPoint[] points;

  static WorldMap	instance;

  private static GameScreen game;

  private Image	mapImage;

  private Image	pointImage;

  private Image	pointImageGray;

  private Animation	arrow;

  private int	startX = 0;

  private int	startY = 0;

  private int	cooldown = 0;

  private boolean	dirty = false;

  private int[][]	tiles = null;

  private int	xpos = 0;

  private int	ypos = 0;

  /**
   * Index of the point under the cursor, or -1 when the cursor is over none.
   */
  private static int	selectedPoint = 0;

  /**
   * 0 browses with an arrow cursor and exits on most keys; 1 walks the player, counts steps and
   * allows travel.
   */
  private static int	mode = 0;

  /**
   * -1 means inactive; otherwise update counts it down and exits at 0.
   */
  private int	pauseTimer = -1;

  private static int	returnState = -1;

  private int	halfViewW;

  private int	halfViewH;

  private int	curX;

  private int	curY;

  /**
   * Auto-walk destination for update; -1 on an axis means no target, and while either is set most
   * keys are ignored.
   */
  private int	targetX = -1;

  private int	targetY = -1;

  private int	moveStep = 4;

  /**
   * Facing saved by show and restored on leaving, because walking on the map changes it.
   */
  private static int	savedFacing;

  private static int	MAP_W = 240;

  private static int	MAP_H = 320;

  private static int	viewW;

  private static int	viewH;

  static void loadPoints(GameCanvas canvas) {
    String data = canvas.readText("/option/bigWorldMap.txt");
    int start = data.indexOf("@count=", 0);
    int end = data.indexOf("=", start);
    int lineEnd = data.indexOf("\r\n", end);

    points = new MapPoint[Integer.parseInt(data.substring(end + 1, lineEnd))];
    String temp;
    for (int i = 0; i < points.length; i++) {
      start = data.indexOf("@id=", data.indexOf("@world|", lineEnd));
      end = data.indexOf("=", start);
      // the id is parsed but not kept
      Integer.parseInt(data.substring(end + 1, data.indexOf("|", end)));
      start = data.indexOf("@x=", end);
      end = data.indexOf("=", start);
      int x = Integer.parseInt(data.substring(end + 1, data.indexOf("|", end)));
      start = data.indexOf("@y=", end);
      end = data.indexOf("=", start);
      int y = Integer.parseInt(data.substring(end + 1, data.indexOf("|", end)));
      start = data.indexOf("@name=", end);
      end = data.indexOf("=", start);
      String name = data.substring(end + 1, data.indexOf("|", end));
      start = data.indexOf("@sID=", end);
      end = data.indexOf("=", start);
      temp = data.substring(end + 1, data.indexOf("|", end));
      int mapId = Integer.parseInt(temp);
      start = data.indexOf("@dx=", end);
      end = data.indexOf("=", start);
      int sceneX = Integer.parseInt(data.substring(end + 1, data.indexOf("|", end)));
      start = data.indexOf("@dy=", end);
      end = data.indexOf("=", start);
      int sceneY = Integer.parseInt(data.substring(end + 1, data.indexOf("|", end)));
      start = data.indexOf("@dir=", end);
      end = data.indexOf("=", start);
      lineEnd = data.indexOf("\r\n", end);
      temp = data.substring(end + 1, lineEnd);
      // Unknown dir words fall back to 0, the same as up.
      int facing = 0;
      if (temp.equals("up")) {
        facing = 0;
      } else if (temp.equals("left")) {
        facing = -1;
      } else if (temp.equals("right")) {
        facing = 1;
      } else if (temp.equals("down")) {
        facing = 2;
      }
      points[i] = new MapPoint();
      points[i].name = name;
      points[i].x = x;
      points[i].y = y;
      points[i].mapId = mapId;
      points[i].sceneX = sceneX;
      points[i].sceneY = sceneY;
      points[i].dir = facing;
    }
  }

  /**
   * Tests a 16 by 16 box starting 8 pixels left of the cursor against each point's 10 by 10 box;
   * the first overlap in array order wins.
   */
  private static void findPointAt(int px, int py) {
    selectedPoint = -1;
    for (int i = 0; i < points.length; i++) {
      if (GameScreen.overlaps(px - 8, py, 16, 16, points[i].x, points[i].y, 10, 10)) {
        selectedPoint = i;
        break;
      }
    }
  }

  /**
   * Step is 6, or 1 when walking, and the view is capped at 240 by 320; the cursor and start mark
   * go on the point. pointIdx must be valid and points already loaded.
   */
  private void open(int pointIdx) {
    this.cooldown = 0;
    this.moveStep = 6;
    if (mode == 1) {
      this.moveStep = 1;
    }
    if (((Displayable) GameScreen.display).getWidth() > 240) {
      viewW = 240;
    } else {
      viewW = ((Displayable) GameScreen.display).getWidth();
    }
    if (((Displayable) GameScreen.display).getHeight() > 320) {
      viewH = 320;
    } else {
      viewH = ((Displayable) GameScreen.display).getHeight();
    }
    selectedPoint = pointIdx;
    this.halfViewW = viewW / 2;
    this.halfViewH = viewH / 2;
    this.curX = points[selectedPoint].x;
    this.curY = points[selectedPoint].y;
    centerOn(this.curX, this.curY);
    this.startX = this.curX;
    this.startY = this.curY;
    this.dirty = false;
    findPointAt(this.curX, this.curY);
  }

  private WorldMap(GameScreen g, int pointIdx, int spriteID, int mapMode, int dy, int returnTo) {
    returnState = returnTo;
    game = g;
    this.pointImage = GfxUtil.loadImageIfNull(this.pointImage, "/mappoint.png");
    this.pointImageGray = GfxUtil.loadImageIfNull(this.pointImageGray, "/mappointhui.png");
    this.arrow = new Animation("/jian.ani");
    mode = mapMode;
    this.moveStep = 6;
    this.pauseTimer = -1;
    // Provisional offsets only; open replaces both through centerOn.
    this.xpos = viewW - MAP_W >> 1;
    this.ypos = viewH - MAP_H >> 1;
    selectedPoint = pointIdx;
    open(pointIdx);
  }

  /**
   * Offsets are stored as zero or negative and clamped so the map never scrolls past its edges.
   * Example with viewW 176: px 100 gives 12, so xpos is -12; px 200 gives 112, past 64, so -64; px
   * 50 gives a negative value, so 0.
   */
  private void centerOn(int px, int py) {
    int w = viewW;
    int h = viewH;

    this.xpos = px - this.halfViewW;
    if (this.xpos <= 0) {
      this.xpos = 0;
    } else if (this.xpos >= MAP_W - w) {
      this.xpos = -1 * (MAP_W - w);
    } else {
      this.xpos = -this.xpos;
    }

    this.ypos = py - this.halfViewH;
    if (this.ypos <= 0) {
      this.ypos = 0;
    } else if (this.ypos >= MAP_H - h) {
      this.ypos = -(MAP_H - h);
    } else {
      this.ypos = -this.ypos;
    }
  }

  private static void drawPlayer(Graphics p, int x, int y) {
    Actor actor = game.player;
    Animation walk = game.getSprite(actor);
    Animation.draw(walk, p, x, y, game.player.id, game.player.hitHeight,
        GfxUtil.isNone(game.player.facing));
  }

  final void draw(Graphics p) {
    int oldColor = p.getColor();
    int offsetX = 0;
    int offsetY = 0;

    p.setColor(0, 0, 0);
    p.fillRect(0, 0, ((Displayable) GameScreen.display).getWidth(), ((Displayable) GameScreen.display).getHeight());

    // On screens larger than the view, the view is centred inside a border.
    if (((Displayable) GameScreen.display).getWidth() > 240) {
      offsetX = (((Displayable) GameScreen.display).getWidth() - viewW) / 2;
    }
    if (((Displayable) GameScreen.display).getHeight() > 320) {
      offsetY = (((Displayable) GameScreen.display).getHeight() - viewH) / 2;
    }

    if (this.mapImage == null) {
      this.mapImage = GfxUtil.loadImageIfNull(this.mapImage, "/bigmap.png");
    }
    p.drawImage(
        this.mapImage,
        this.xpos + offsetX,
        this.ypos + offsetY,
        0);

    for (int i = 0; i < points.length; i++) {
      int px = points[i].x;
      int py = points[i].y;
      // Subtracting the scroll distance gives view coordinates; markers up to 10 pixels past the
      // right or bottom edge still draw.
      px -= Math.abs(this.xpos);
      py -= Math.abs(this.ypos);
      if (px < 0 || px >= viewW + 10 || py < 0 || py >= viewH + 10) {
        continue;
      }

      // Centres the label under the marker, but never left of x 0.
      int labelX = px + offsetX - (GameCanvas.font.stringWidth(points[i].name) >> 1) + 5;
      if (labelX < 0) {
        labelX = 0;
      }

      if (GameScreen.openPoints[i]) {
        // The selected open point blinks: it is drawn while animTick/3 is even, so three ticks on
        // and three off.
        if (selectedPoint != i || GameScreen.animTick / 3 % 2 == 0) {
          p.drawImage(this.pointImage, px + offsetX, py + offsetY, 0);
        }
        GameScreen.drawOutlinedString(
            p,
            points[i].name,
            labelX,
            py + offsetY + 15,
            16777215,
            16712708);
      } else {
        p.drawImage(this.pointImageGray, px + offsetX, py + offsetY, 0);
        GameScreen.drawOutlinedString(
            p,
            points[i].name,
            labelX,
            py + offsetY + 15,
            16777215,
            8947848);
      }
    }

    // Browse mode keeps the player at the start point and centres the arrow on the cursor by half
    // its cell width, advancing a frame every 6 ticks; walk mode draws the player at the cursor.
    if (mode == 0) {
      drawPlayer(
          p,
          this.startX - Math.abs(this.xpos) + 5 + offsetX,
          this.startY - Math.abs(this.ypos) + offsetY + 10);
      Animation.draw(
          this.arrow,
          p,
          this.curX - Math.abs(this.xpos) + offsetX - Animation.cellSize(this.arrow, 0, 0)[0] / 2,
          this.curY - Math.abs(this.ypos) + 5 + offsetY,
          0,
          GameScreen.animTick / 6 % Animation.partCount(this.arrow, 0),
          false);
    } else {
      drawPlayer(
          p,
          this.curX - Math.abs(this.xpos) + offsetX,
          this.curY - Math.abs(this.ypos) + offsetY + 10);
    }

    if (mode == 1 && selectedPoint != -1) {
      int[] dims = Animation.cellSize(game.arrowAnim, 0, 0);
      int arrowX = ((Displayable) GameScreen.display).getWidth() - dims[0] >> 1;
      int arrowY = ((Displayable) GameScreen.display).getHeight() - 2;
      Animation.draw(
          game.arrowAnim,
          p,
          arrowX,
          arrowY,
          0,
          GameScreen.animTick / 4 % Animation.partCount(game.arrowAnim, 0),
          false);
    }

    p.setColor(oldColor);
    GameScreen.drawSoftKeys(p, true, true);
  }

  final void onKey(int key) {
    // During auto-walk only key -6 passes; a running pause timer blocks every key.
    if (key != -6 && (this.targetX != -1 || this.targetY != -1)) {
      return;
    }

    if (this.pauseTimer != -1) {
      return;
    }

    switch (key) {
      case -7:
        if (mode == 0) {
          exit();
        }
        break;
      // Direction keys move the cursor by moveStep, clamp it to the map, rescroll and reselect,
      // then return so keyReleased is skipped; in walk mode each press also turns the player and
      // counts a step.
      case 56:
      case -2:
        if (mode == 1) {
          game.player.facing = 2;
          Walker.setWalkFrame(game.player);
          game.worldMapSteps++;
        }
        this.curY += this.moveStep;
        if (this.curY > MAP_H) {
          this.curY = MAP_H;
        }
        centerOn(this.curX, this.curY);
        findPointAt(this.curX, this.curY);
        return;
      case 50:
      case -1:
        if (mode == 1) {
          game.player.facing = 0;
          Walker.setWalkFrame(game.player);
          game.worldMapSteps++;
        }
        this.curY -= this.moveStep;
        if (this.curY < 0) {
          this.curY = 0;
        }
        centerOn(this.curX, this.curY);
        findPointAt(this.curX, this.curY);
        return;
      case 52:
      case -3:
        if (mode == 1) {
          game.player.facing = -1;
          Walker.setWalkFrame(game.player);
          game.worldMapSteps++;
        }
        this.curX -= this.moveStep;
        if (this.curX < 0) {
          this.curX = 0;
        }
        centerOn(this.curX, this.curY);
        findPointAt(this.curX, this.curY);
        return;
      case 54:
      case -4:
        if (mode == 1) {
          game.player.facing = 1;
          Walker.setWalkFrame(game.player);
          game.worldMapSteps++;
        }
        this.curX += this.moveStep;
        if (this.curX > MAP_W) {
          this.curX = MAP_W;
        }
        centerOn(this.curX, this.curY);
        findPointAt(this.curX, this.curY);
        return;
      // Travel needs an open point and two presses: the first asks for confirmation, and once
      // GameScreen.answeredYes is true a later press clears it, so the next trip asks again. That
      // press then closes the map and enters the point's scene at tile-snapped coordinates.
      case 53:
      case -5:
      case -6:
        if (mode == 1) {
          if (selectedPoint != -1) {
            if (!GameScreen.openPoints[selectedPoint]) {
              String msg = new StringBuffer(String.valueOf(points[selectedPoint].name))
                  .append("暂时不能进入！")
                  .toString();
              GameScreen.queueMessage(msg, null);
            } else if (!GameScreen.answeredYes) {
              GameScreen.askYesNo(
                  new StringBuffer("是否前往 ").append(points[selectedPoint].name).append(" ?").toString());
            } else {
              GameScreen.answeredYes = false;

              game.worldPoint = selectedPoint;
              instance.release();
              instance = null;
              game.player.facing = savedFacing;
              Walker.setWalkFrame(game.player);
              GameScreen.gameState = returnState;
              game.noEncounters = false;
              game.worldPoint = selectedPoint;
              int tx = GameScreen.snapToTileWidth(points[selectedPoint].sceneX);
              int ty = GameScreen.snapToTileHeight(points[selectedPoint].sceneY);
              game.enterScene(points[selectedPoint].mapId, tx, ty, points[selectedPoint].dir);
              // Moves the player actor to game.playerX/playerY as they stand after enterScene.
              game.player.posX = game.playerX;
              game.player.posY = game.playerY;
              GameScreen.setStateIdle();
              game.addText(game.levelName);
            }
          }
        } else {
          exit();
        }
        break;
      case 48:
        GameScreen.pushState();
        break;
      // Any other key closes browse mode and is not forwarded.
      default:
        if (mode == 0) {
          exit();
        }
        return;
    }

    // Only -7, the select keys and 48 get here and are passed on.
    game.keyReleased(key);
  }

  final void update() {
    Walker.advanceFrame(game.player);

    if (this.pauseTimer != -1) {
      this.pauseTimer--;
      if (this.pauseTimer == 0) {
        exit();
      }
    }

    // Each update steps the cursor by moveStep toward each set target, facing the way it moves,
    // then snaps onto the target and clears it once reached or passed. Example: curX 10, targetX
    // 14, step 6 gives 16, which snaps to 14.
    if (this.targetX != -1 || this.targetY != -1) {
      Walker.setWalkFrame(game.player);
      if (this.targetX != -1) {
        if (this.curX < this.targetX) {
          this.curX += this.moveStep;
          game.player.facing = 1;
          if (this.curX >= this.targetX) {
            this.curX = this.targetX;
            this.targetX = -1;
          }
        } else if (this.curX >= this.targetX) {
          this.curX -= this.moveStep;
          game.player.facing = -1;
          if (this.curX <= this.targetX) {
            this.curX = this.targetX;
            this.targetX = -1;
          }
        }
      }

      if (this.targetY != -1) {
        if (this.curY < this.targetY) {
          this.curY += this.moveStep;
          game.player.facing = 2;
          if (this.curY >= this.targetY) {
            this.curY = this.targetY;
            this.targetY = -1;
          }
        } else if (this.curY >= this.targetY) {
          this.curY -= this.moveStep;
          game.player.facing = 0;
          if (this.curY <= this.targetY) {
            this.curY = this.targetY;
            this.targetY = -1;
          }
        }
      }

      game.worldMapSteps++;
      centerOn(this.curX, this.curY);
    }

    game.tickTexts();
  }

  /**
   * Needs a live instance; it also recentres the game view and stands the player before restoring
   * returnState.
   */
  private static void exit() {
    instance.release();
    instance = null;
    game.recenterView();
    game.player.facing = savedFacing;
    Walker.setStandFrame(game.player);
    GameScreen.gameState = returnState;
  }

  /**
   * Also clears the static instance, so the next show builds a new map.
   */
  final void release() {
    this.pointImage = null;
    this.mapImage = null;
    this.pointImageGray = null;
    if (this.arrow != null) {
      Animation.release(this.arrow);
    }
    this.arrow = null;
    instance = null;
  }

  /**
   * Clears both caches and builds an instance only if none exists; savedFacing is read through the
   * static game that the constructor set.
   */
  static void show(GameScreen g, int pointIdx, int spriteID, int mapMode, int dy, int returnTo) {
    g.clearCache(true);
    GameScreen.clearCache();
    if (instance == null) {
      instance = new WorldMap(g, pointIdx, spriteID, mapMode, -1, returnTo);
    }
    savedFacing = game.player.facing;
    GameScreen.gameState = 72;
  }
}
