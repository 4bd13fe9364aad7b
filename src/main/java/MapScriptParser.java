import java.util.Vector;

public final class MapScriptParser
{
 /**
  * Shared game state that every parse step reads and writes: the task lists, the object lists
  * (actors, areas, transfers, chests, mapSprites), hiddenList and per-map flags. The parser keeps
  * no state of its own besides this reference.
  */
 private GameScreen game;

 public MapScriptParser(GameScreen game)
 {
  this.game = game;
 }

 /**
  * Reads the script at /maps/<mapId>rs and applies it; a null or empty text leaves the game
  * untouched. For mapId 7 the path is /maps/7rs. loadSsMapScript and loadEsMapScript repeat this
  * read-then-apply sequence with only the suffix changed, so a change here has to be repeated
  * there.
  */
 final void loadRsMapScript(int mapId)
 {
  String script = null;
  if ((script = GameScreen.display.readText("/maps/" + mapId + "rs")) != null
      && !script.equals(""))
  {
   // The script text is applied in one pass; dropping the only local reference before System.gc()
   // lets that request reclaim the string.
   this.applyMapScript(script);
   script = null;
   System.gc();
  }   
  else
  {
   script = null;
   System.gc();
  }
 }

 private void applyMapScript(String script)
 {
  int maxCount;
  int count ;
  int index;
  String buff = null;
  String tempStr;
  int eId;

  // The @name value runs from the '=' after the marker to the next CRLF, so the script must use
  // CRLF line endings here or substring throws.
  if ((eId =
  script.indexOf("@name", 0)) != -1)
  {
	  index = script.indexOf("=", eId);
	  count = script.indexOf("\r\n", index);
	  game.levelName = script.substring(index + 1, count);  
  }
  
  // Presence of the marker alone switches the flag on; this method never clears either flag, so an
  // absent marker leaves whatever value the game already holds.
  if ((eId =
   script.indexOf("@noAttack", 0)) != -1)
  {
   game.noEncounters = true;
  }
  if ((eId =
   script.indexOf("@shadowScreen", 0)) != -1)
  {
   game.shadowScreen = true;
  }

  // All encounter settings sit on one line: the text after the first '|' following the marker, up
  // to the CRLF, for example '@appearEnemy|@maxCount=3|@mID=...|@level=2,5'. @maxCount and @mID
  // must both be present and each value must be followed by '|'; only @level may run to the end of
  // the line.
  if ((eId =
	script.indexOf("@appearEnemy", 0)) != -1)
  {
  	index = 0;
	
	count = script.indexOf("|", eId);
    buff = script.substring(count + 1, script.indexOf("\r\n", count)).trim();
	
	// Two lookups, first the key and then its '=', leave eId on the '='; the number is read up to
	// the next '|'. For '@maxCount=3|' maxEnemies becomes 3.
	eId = buff.indexOf("@maxCount=", index);
	eId = buff.indexOf("=", eId);
    maxCount = buff.indexOf("|", eId);
	count = Integer.parseInt(buff.substring(eId + 1, maxCount));
	game.maxEnemies = count;

	eId = buff.indexOf("@mID=", index);
	eId = buff.indexOf("=", eId);
    maxCount = buff.indexOf("|", eId);
	// @mID holds comma-separated enemy entries, each turned into an IntBlock by parseEnemyEntry.
	// For 'A,B,C' the loop adds A and B and the block after it adds C, keeping script order in
	// encounterKinds; entries therefore cannot contain commas.
	tempStr = buff.substring(eId + 1, maxCount);
	index = 0;
	maxCount = tempStr.indexOf(",", index);
    while (maxCount != -1)
    {
	 IntBlock cond = parseEnemyEntry(tempStr.substring(index, maxCount));
     game.encounterKinds.addElement(cond);
     index = maxCount + 1;
     maxCount = tempStr.indexOf(",", index);
    }
    // maxCount is always -1 once the loop has ended, so this block always runs and adds the piece
    // after the last comma, or the whole value when there is no comma.
    if (maxCount == -1)
    {
	 IntBlock cond = parseEnemyEntry(tempStr.substring(index, tempStr.length()));
     game.encounterKinds.addElement(cond);
    }

	// @level is a comma list: every value before the last is written to minEnemyLevel in turn, so
	// the one just before the last comma wins, and the last value goes to maxEnemyLevel.
	// '@level=3,7' gives min 3 and max 7; '@level=5' sets only max to 5 and leaves minEnemyLevel
	// as it was.
	eId = buff.indexOf("@level", 0);
	eId = buff.indexOf("=", eId);
    maxCount = buff.indexOf("|", eId);
	// Without a trailing '|' the value reaches the end of buff, which was already cut at the CRLF.
	if(maxCount == -1)
	  maxCount = buff.length();
	tempStr = buff.substring(eId + 1, maxCount);
	index = 0;
	maxCount = tempStr.indexOf(",", index);
    while (maxCount != -1)
    {
	 String part = tempStr.substring(index, maxCount);
	 index = maxCount + 1;
     maxCount = tempStr.indexOf(",", index);

     game.minEnemyLevel = Integer.parseInt(part);
    }
    if (maxCount == -1)
    {
	 game.maxEnemyLevel = Integer.parseInt(tempStr.substring(index, tempStr.length()));
    }
  }
  
  // The @attackPath= value up to the CRLF becomes game.backgroundPath.
  if ((eId =
   script.indexOf("@attackPath=", 0)) != -1)
  {
   index = script.indexOf("=", eId);
   count = script.indexOf("\r\n", index);
   game.backgroundPath = script.substring(index + 1, count);
  }
  // The common phase applies whatever the task states are and runs before any task-specific block,
  // so objects it creates are already in the game lists when later blocks' events look up owners
  // by id.
  if ((eId =
   script.indexOf("@phaseAllStart", 0)) != -1)
  {
   index = script.indexOf("\r\n", eId);
   buff = script.substring(index + 1, script.indexOf("@phaseEnd", index));
   this.applyObjectScript(buff.trim());
  }
  // Every known task id found in none of the active, done or abandoned lists selects its
  // '@phase<id>UnGetStart' block; for id 4 the marker is '@phase4UnGetStart'.
  int[] tempIds = Task.taskIds();
  for (int tempIndex = 0; tempIndex < tempIds.length; tempIndex++)
  {
   if (!hasTask(tempIds[tempIndex]) &&
       (eId =
	script.indexOf("@phase" + tempIds[tempIndex] + "UnGetStart", 0)) != -1)
   {
    index = script.indexOf("\r\n", eId);
    buff =
	 script.substring(index + 1, script.indexOf("@phaseEnd", index));
    this.applyObjectScript(buff.trim());
   }
  }
  // Each active task picks one block by status: done and allFinished gives 'AllFinish', done alone
  // 'Finish', otherwise 'UnFinish'. A done, all-finished task 4 looks for '@phase4AllFinishStart'.
  // Tasks are visited from the last list element to the first, which sets the order in which their
  // objects are appended.
  if ((count = game.activeTasks.size()) > 0)
  {
   Task temp = null;
   for (int tempIndex = count - 1; tempIndex >= 0; tempIndex--)
   {
    temp = (Task) game.activeTasks.elementAt(tempIndex);
	String status;
	if (temp.done && temp.allFinished)
	 status = "AllFinish";
	else if (temp.done)
	 status = "Finish";
	else
	 status = "UnFinish";
	if ((eId =
	 script.indexOf("@phase" + temp.id + status + "Start", 0)) != -1)
	{
	 index = script.indexOf("\r\n", eId);
	 buff =
	 script.substring(index + 1, script.indexOf("@phaseEnd", index));
	 this.applyObjectScript(buff.trim());
	}
   }
  }
  tempStr = null;
  Task tempTask = null;
  int tempIndex;
  // Done tasks use the same status rule and, when both done and allFinished, also run
  // '@phase<id>FinishAndAllFinishStart' right after their status block.
  for (tempIndex = (count = game.doneTasks.size()) - 1; tempIndex >= 0;
	tempIndex--)
  {
   tempTask = (Task) game.doneTasks.elementAt(tempIndex);
   String status;
   if (tempTask.done && tempTask.allFinished)
    status = "AllFinish";
   else if (tempTask.done)
    status = "Finish";
   else
    status = "UnFinish";
   if ((eId =
    script.indexOf("@phase" + tempTask.id + status + "Start", 0)) != -1)
   {
    index = script.indexOf("\r\n", eId);
    buff =
	 script.substring(index + 1, script.indexOf("@phaseEnd", index));
    this.applyObjectScript(buff.trim());
   }
   if (tempTask.done && tempTask.allFinished)
   {
    if ((eId =
	 script.indexOf("@phase" + tempTask.id + "FinishAndAllFinish" + "Start"
	 , 0)) != -1)
    {
     index = script.indexOf("\r\n", eId);
     buff =
	 script.substring(index + 1, script.indexOf("@phaseEnd", index));
     this.applyObjectScript(buff.trim());
    }
   }
  }
  // Abandoned tasks follow exactly the same two-step lookup as done tasks.
  for (tempIndex = (count = game.abandonedTasks.size()) - 1; tempIndex >= 0;
	tempIndex--)
  {
   tempTask = (Task) game.abandonedTasks.elementAt(tempIndex);
   String status;
   if (tempTask.done && tempTask.allFinished)
    status = "AllFinish";
   else if (tempTask.done)
    status = "Finish";
   else
    status = "UnFinish";
   if ((eId =
    script.indexOf("@phase" + tempTask.id + status + "Start", 0)) != -1)
   {
    index = script.indexOf("\r\n", eId);
    buff =
	 script.substring(index + 1, script.indexOf("@phaseEnd", index));
    this.applyObjectScript(buff.trim());
   }
   if (tempTask.done && tempTask.allFinished)
   {
    if ((eId =
	 script.indexOf("@phase" + tempTask.id + "FinishAndAllFinish" + "Start"
	 , 0)) != -1)
    {
     index = script.indexOf("\r\n", eId);
     buff =
	 script.substring(index + 1, script.indexOf("@phaseEnd", index));
     this.applyObjectScript(buff.trim());
    }
   }
  }
  tempStr = null;
  tempTask = null;
 }
 
  /**
   * Same read-and-apply as loadRsMapScript for the /maps/<mapId>ss resource.
   */
  final void loadSsMapScript(int mapId)
 {
  String script = null;
  if ((script = GameScreen.display.readText("/maps/" + mapId + "ss")) != null
      && !script.equals(""))
  {
   this.applyMapScript(script);
   script = null;
   System.gc();
  }   
  else
  {
   script = null;
   System.gc();
  }
 }
 
 /**
  * Same read-and-apply as loadRsMapScript for the /maps/<mapId>es resource.
  */
 final void loadEsMapScript(int mapId)
 {
  String script = null;
  if ((script = GameScreen.display.readText("/maps/" + mapId + "es")) != null
      && !script.equals(""))
  {
   this.applyMapScript(script);
   script = null;
   System.gc();
  }   
  else
  {
   script = null;
   System.gc();
  }
 }
 
 /**
  * Builds map objects from one phase block in a fixed section order: roles, role events,
  * commitPending when cityOwnerId is 0, second role events, transfers, transfer events, areas,
  * area events, boxes, sprites. Every section is a start/end marker pair scanned repeatedly from
  * the end of the previous pair, and each end marker must exist or substring throws. Event
  * sections follow the objects they refer to because owners are found through findMapObject; an
  * event section placed before its objects would find no owner and its events would be dropped.
  */
 private void applyObjectScript(String script)
 {
  script.indexOf("@unRelive", 0);
  int index;
  int count;
  int pos;
  // Each role body is cut from one character past @roleStart to @roleEnd, and the next search
  // starts at that @roleEnd, so bodies never overlap. A role without @id creates nothing; @objID,
  // @x and @y default to 0.
  for (index = script.indexOf("@roleStart", 0); index != -1;
       index = script.indexOf("@roleStart", count))
  {
   count = script.indexOf("@roleEnd", index);
   String subString = script.substring(index + 1, count);
   int objId = 0;
   int x = 0;
   int y = 0;
   pos = subString.indexOf("@objID", 0);
   if (pos != -1)
   {
    pos = subString.indexOf("=", pos);
    objId = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
   }
   pos = subString.indexOf("@id", 0);
   if (pos != -1)
   {
    pos = subString.indexOf("=", pos);
    int id = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    pos = subString.indexOf("@x", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     x = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    }
    pos = subString.indexOf("@y", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     y = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    }
    // Script coordinates are snapped through GameScreen before the Walker is built; it starts with
    // the game's walkSpeed and is tagged with both objId and id, the latter being what
    // findMapObject matches.
    Walker walker = new Walker(this.game, GameScreen.snapToTileWidth(x),
                               GameScreen.snapToTileHeight(y), 0, this.game.walkSpeed, objId, id, 1);
    // @walk lines carry '@speed=<n>|...=<m>' ending in CRLF: n goes to tolerance, m to
    // turnInterval, and state becomes 1. The interval is read from the first '=' after the '|'
    // that ends the speed, whatever key precedes it.
    pos = subString.indexOf("@walk", 0);
    if (pos != -1)
    {
     int speedPos = subString.indexOf("=", subString.indexOf("@speed", pos));
     int speedEnd = subString.indexOf("|", speedPos);
     walker.tolerance = Integer.parseInt(subString.substring(speedPos + 1, speedEnd));
     int intervalPos = subString.indexOf("=", speedEnd);
     int interval = Integer.parseInt(subString.substring(intervalPos + 1,
                                     subString.indexOf("\r\n", intervalPos)));
     walker.state = 1;
     walker.turnInterval = interval;
    }
    // @dir goes through parseDirection, so up/down/left/right give 0/2/-1/1; an unknown word and a
    // missing key both give 0.
    pos = subString.indexOf("@dir", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     walker.facing = parseDirection(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    }
    else
     walker.facing = 0;
    // The walker is still created when the game lists its objId as removed; it is only marked
    // removed. The enable check also uses the current cityOwnerId.
    if (this.game.isRoleRemoved(walker.objId))
     walker.removed = true;
    if (this.game.hasEnabled(walker.objId, this.game.cityOwnerId))
     walker.enabled = true;
    // The stand frame is set before appending; appendUnit returns a new array that replaces
    // game.actors, which is the array findMapObject searches for category 16.
    Walker.setStandFrame(walker);
    this.game.actors = GameScreen.appendUnit(this.game.actors, walker, true);
   }
  }
  // Role events are attached with category 16, so their @id is resolved against the player (id 1)
  // or game.actors.
  index = script.indexOf("@roleEventStart", 0);
  while (index != -1)
  {
   count = script.indexOf("@roleEventEnd", index);
   this.applyObjectEvents(script.substring(index + 1, count), 16);
   index = script.indexOf("@roleEventStart", count);
  }
  // commitPending runs between the two role-event sections only when cityOwnerId is 0; @roleEvent2
  // blocks are applied after it in either case.
  if (game.cityOwnerId == 0)
   game.commitPending();
  index = script.indexOf("@roleEvent2Start", 0);
  while (index != -1)
  {
   count = script.indexOf("@roleEvent2End", index);
   this.applyObjectEvents(script.substring(index + 1, count), 16);
   index = script.indexOf("@roleEvent2Start", count);
  }
  // Each transfer becomes a 16 by 16 DynamicRegion at the snapped @x/@y with an empty direction
  // string, appended to game.transfers in script order; missing keys default to 0.
  index = script.indexOf("@transferStart", 0);
  while(index != -1)
  {
   count = script.indexOf("@transferEnd", index);
   String subString = script.substring(index + 1, count);
   int objId = 0;
   int id = 0;
   int x = 0;
   int y = 0;
   pos = subString.indexOf("@objID", 0);
   if (pos != -1)
   {
    pos = subString.indexOf("=", pos);
    objId = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
   }
   pos = subString.indexOf("@id", 0);
   if (pos != -1)
   {
    pos = subString.indexOf("=", pos);
    id = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
   }
   pos = subString.indexOf("@x", 0);
   if (pos != -1)
   {
    pos = subString.indexOf("=", pos);
    x = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
   }
   pos = subString.indexOf("@y", 0);
   if (pos != -1)
   {
    pos = subString.indexOf("=", pos);
    y = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
   }
   DynamicRegion ani = new DynamicRegion(this.game, GameScreen.snapToTileWidth(x),
                            GameScreen.snapToTileHeight(y), 16, 16, objId, id, 50, "");
   this.game.transfers.addElement(ani);
   index = script.indexOf("@transferStart", count);
  }
  // Transfer events use category 40 and so resolve their owner among game.transfers.
  index = script.indexOf("@transferEventStart", 0);
  while (index != -1)
  {
   count = script.indexOf("@transferEventEnd", index);
   this.applyObjectEvents(script.substring(index + 1, count), 40);
   index = script.indexOf("@transferEventStart", count);
  }
  // Areas need @id. @width and @height are given in tiles and multiplied by TileMap's tile size,
  // so '@width=3' yields three tile widths in pixels; missing keys default to 0.
  for (index = script.indexOf("@areaStart", 0); index != -1;
       index = script.indexOf("@areaStart", count))
  {
   count = script.indexOf("@areaEnd", index);
   String subString = script.substring(index + 1, count);
   int objId = 0;
   int x = 0;
   int y = 0;
   int width = 0;
   int height = 0;
   pos = subString.indexOf("@objID", 0);
   if (pos != -1)
   {
    pos = subString.indexOf("=", pos);
    objId = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
   }
   pos = subString.indexOf("@id", 0);
   if (pos != -1)
   {
    pos = subString.indexOf("=", pos);
    int id = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    // The key is matched as 'noTaskID' without '@'. When it names a task present in any task list
    // the area is skipped; continue still advances the loop from this area's @areaEnd because
    // count was set first.
    pos = subString.indexOf("noTaskID", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     if (this.hasTask(Integer.parseInt(subString.substring(pos + 1,
                          subString.indexOf("\r\n", pos)))))
      continue;
    }
    pos = subString.indexOf("@x", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     x = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    }
    pos = subString.indexOf("@y", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     y = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    }
    pos = subString.indexOf("@width", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     width = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    }
    pos = subString.indexOf("@height", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     height = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    }

    // The area direction stays a string: up/down/left/right become "0", "2", "-1", "1", any other
    // word is passed through unchanged and a missing @dir gives "".
    String exEOn = "";
    pos = subString.indexOf("@dir", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     exEOn = subString.substring(pos + 1, subString.indexOf("\r\n", pos));
     if(exEOn.equals("up"))
      exEOn = "0";
     else if(exEOn.equals("down"))
      exEOn = "2";
     else if(exEOn.equals("left"))
      exEOn = "-1";
     else if(exEOn.equals("right"))
      exEOn = "1";
    }

    DynamicRegion mark = new DynamicRegion(this.game, GameScreen.snapToTileWidth(x),
						   GameScreen.snapToTileHeight(y),
							width * TileMap.tileWidth, height * TileMap.tileHeight,
							objId, id, 50, exEOn);
    this.game.areas.addElement(mark);
   }
  }
  // Area events use category 50 and resolve owners in game.areas.
  index = script.indexOf("@areaEventStart", 0);
  while (index != -1)
  {
   count = script.indexOf("@areaEventEnd", index);
   this.applyObjectEvents(script.substring(index + 1, count), 50);
   index = script.indexOf("@areaEventStart", count);
  }
  // Box bodies require @boxID, @item, @type, @x and @y, each followed by CRLF; no object is
  // created for a box whose id is already recorded in openedChests.
  index = script.indexOf("@boxStart", 0);
  while (index != -1)
  {
   count = script.indexOf("@boxEnd", index);
   String subString = script.substring(index + 1, count);
   pos = subString.indexOf("=", subString.indexOf("@boxID", 0));
   int boxId = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
   // boxes already opened are listed in openedChests as "*id&"
   if (this.game.openedChests.indexOf("*" + boxId + "&") == -1)
   {
    pos = subString.indexOf("=", subString.indexOf("@item", 0));
    int item = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    pos = subString.indexOf("=", subString.indexOf("@type", 0));
    int type = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    pos = subString.indexOf("=", subString.indexOf("@x", 0));
    int x = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    pos = subString.indexOf("=", subString.indexOf("@y", 0));
    int y = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    // With @level present the fixed @item is replaced by ItemConfig.pickRandomItem for the @itype
    // category and that level, drawn from the shared GameScreen.random; @itype is then required.
    pos = subString.indexOf("@level", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     int level = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
     pos = subString.indexOf("=", subString.indexOf("@itype", 0));
     int itemType = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
     item = ItemConfig.pickRandomItem(itemType, level, GameScreen.random, this.game);
    }
    ItemConfig content = null;
    // A negative item id leaves the chest with null content; otherwise game.createItem builds it.
    if (item >= 0)
     content = this.game.createItem(item);
    // Chests are stored in game.chests and have no event section, so scripts cannot attach routes
    // to them.
    Chest chest = new Chest(this.game, GameScreen.snapToTileWidth(x),
			       GameScreen.snapToTileHeight(y), type, content, -1, boxId);
    this.game.chests.addElement(chest);
   }
   index = script.indexOf("@boxStart", count);
  }
  // Sprites are Walkers like roles but always face 0, read no @walk or @dir and are appended to
  // game.mapSprites with false instead of true. findMapObject never searches mapSprites, so no
  // event can target a sprite.
  index = script.indexOf("@spriteStart", 0);
  while (index != -1)
  {
   count = script.indexOf("@spriteEnd", index);
   String subString = script.substring(index + 1, count);
   int objId = 0;
   int x = 0;
   int y = 0;
   pos = subString.indexOf("@objID", 0);
   if (pos != -1)
   {
    pos = subString.indexOf("=", pos);
    objId = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
   }
   pos = subString.indexOf("@id", 0);
   if (pos != -1)
   {
    pos = subString.indexOf("=", pos);
    int id = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    pos = subString.indexOf("@x", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     x = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    }
    pos = subString.indexOf("@y", 0);
    if (pos != -1)
    {
     pos = subString.indexOf("=", pos);
     y = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("\r\n", pos)));
    }
    Walker ani = new Walker(this.game, GameScreen.snapToTileWidth(x),
                            GameScreen.snapToTileHeight(y), 0, this.game.walkSpeed, objId, id, 1);
    ani.facing = 0;
    this.game.mapSprites = GameScreen.appendUnit(this.game.mapSprites, ani, false);
   }
   index = script.indexOf("@spriteStart", count);
  }
 }

  /**
   * Maps a direction word to the facing code walkers use: up 0, down 2, left -1, right 1; any
   * other text falls back to 0, the same as up. parseDirectionOrNeg keeps the same mapping but
   * falls back to -1.
   */
  private static int parseDirection(String dirStr)
  {
   if (dirStr.equals("up"))
    return 0;
   else if (dirStr.equals("down"))
    return 2;
   else if (dirStr.equals("left"))
    return -1;
   else if (dirStr.equals("right"))
    return 1;
   return 0;
  }
 
  /**
   * Resolves an object id within a category code: 16 returns game.player for id 1 (even if an
   * actor also has id 1) and otherwise searches game.actors; 50 searches game.areas; 40 searches
   * game.transfers. The first match in list order wins, and a missing id, a null or empty actors
   * array or any other category gives null. applyObjectEvents drops the events when this returns
   * null, while createEvent passes a null actor straight into the event it builds.
   */
  final Actor findMapObject(int id, int type)
 {
  if (type == 16)
  {
   if (id == 1)
   {
    return this.game.player;
   }
   else if (this.game.actors != null && this.game.actors.length > 0)
   {
    Actor temp = null;
    for (int i = 0; i < this.game.actors.length; i++)
    {
     temp = this.game.actors[i];
     if (temp.id == id)
     {
      return temp;
     }
    }
    temp = null;
    return null;
   }
   else
    return null;
  }
  else if (type == 50)
  {
   Actor temp = null;
   int count = this.game.areas.size();
   for (int i = 0; i < count; i++)
   {
    temp = (Actor) this.game.areas.elementAt(i);
    if (temp.id == id)
    {
     return temp;
    }
   }
   temp = null;
   return null;
  }
  else if (type == 40)
  {
   Actor temp = null;
   int count = this.game.transfers.size();
   for (int i = 0; i < count; i++)
   {
    temp = (Actor) this.game.transfers.elementAt(i);
    if (temp.id == id)
    {
     return temp;
    }
   }
   temp = null;
   return null;
  }
  return null;
 }

 /**
  * True when the id appears in any of the three task lists, whatever its status. It selects UnGet
  * phases and skips noTaskID areas and noTaskID event texts.
  */
 private boolean hasTask(int val)
 {
  int exX = this.game.activeTasks.size();
  Task temp;
  for (int i = 0; i < exX; i++)
  {
   temp = (Task) this.game.activeTasks.elementAt(i);
   if (temp.id == val)
   {
    temp = null;
    return true;
   }
  }
  exX = this.game.doneTasks.size();
  for (int i = 0; i < exX; i++)
  {
   temp = (Task) this.game.doneTasks.elementAt(i);
   if (temp.id == val)
   {
    temp = null;
    return true;
   }
  }
  exX = this.game.abandonedTasks.size();
  for (int i = 0; i < exX; i++)
  {
   temp = (Task) this.game.abandonedTasks.elementAt(i);
   if (temp.id == val)
   {
    temp = null;
    return true;
   }
  }
  return false;
 }

 private void applyObjectEvents(String raw, int type)
 {
  int unCall;
		
  unCall = raw.indexOf("@id", 0);
  if (unCall != -1)
  {
   unCall = raw.indexOf("=", unCall);
   int exOwner =
	Integer.parseInt(raw.substring(unCall + 1, raw.indexOf("\r\n", unCall)));
   Actor exSign = this.findMapObject(exOwner, type);
   if (exSign == null)
    return;
   unCall = raw.indexOf("noTaskID", 0);
   if (unCall != -1)
   {
    unCall = raw.indexOf("=", unCall);
    int temp = Integer.parseInt(raw.substring(unCall + 1, raw.indexOf("\r\n", unCall)));
    if (this.hasTask(temp))
    {
     return;
    }
   }
   // The loop leaves only through the return taken when no further @beS exists; each round resumes
   // the search after the previous @beE.
   unCall = raw.indexOf("@beS", 0);
   while (true)
   {
    Vector events = null;
    if (unCall == -1)
    {
     exSign.applyEventState(this.game.lookupEventState(exSign.id));
     return;
    }
    int endIndex = raw.indexOf("@beE", unCall);
    String subString = raw.substring(unCall, endIndex);
    // @beid is searched in raw from the block start and read up to the next CRLF.
    int beIdPos = raw.indexOf("=", raw.indexOf("@beid", unCall));
    int beID = Integer.parseInt(raw.substring(beIdPos + 1, raw.indexOf("\r\n", beIdPos)));
    // Blocks already marked done in game state are skipped: events stays null and nothing is added
    // for them.
    if (!this.game.isBlockDone(beID))
    {
     int autoPos = subString.indexOf("@auto", 0);
     int eidPos = subString.indexOf("@eid", 0);
     // header: block id, auto flag, attack flag, image hint
     Vector route = new Vector();
     // For '@beid=5' with @auto present, no @atattack and '@imgHint=2' the header is ["5", "1",
     // "0", "2"]; without @imgHint the fourth entry is "0".
     route.addElement(String.valueOf(beID));
     if (autoPos != -1)
      route.addElement("1");
     else
      route.addElement("0");
     if (subString.indexOf("@atattack", 0) != -1)
      route.addElement("1");
     else
      route.addElement("0");
     int hintPos = subString.indexOf("@imgHint=", 0);
     if (hintPos != -1)
     {
      int hintEnd = subString.indexOf("\r\n", hintPos);
      route.addElement(subString.substring(subString.indexOf("=", hintPos) + 1, hintEnd));
     }
     else
      route.addElement("0");
     int lineEnd;
     // Each @eid line up to its CRLF goes to parseEventList with the route, which appends
     // sequences to it directly; one line may hold several @eid events that then form one
     // sequence.
     for (; eidPos != -1; eidPos = subString.indexOf("@eid", lineEnd))
     {
      lineEnd = subString.indexOf("\r\n", eidPos);
      this.parseEventList(subString.substring(eidPos, lineEnd), route, exSign);
     }
     events = route;
    }
    unCall = raw.indexOf("@beS", endIndex);
    // The route already holds its four header entries here, so the size check passes for every
    // block that was not done.
    if (events != null && events.size() > 0)
    {
     exSign.addRoute(events);
    }
   }
  }
 }

 private void buildTransferEvents(String rawEvent, Actor sign,
				  Vector events)
 {
		int unMid;
		// rawEvent starts at the event name; @mid and @pid end at '|', and @dir, searched after
		// the @pid value, runs to the end of the text.
		unMid = rawEvent.indexOf("=", rawEvent.indexOf("@mid", 0));
		int mid = Integer.parseInt(rawEvent.substring(unMid + 1, rawEvent.indexOf("|", unMid)));
		unMid = rawEvent.indexOf("=", rawEvent.indexOf("@pid", 0));
		int pidEnd = rawEvent.indexOf("|", unMid);
		int pid =
		 Integer.parseInt(rawEvent.substring(unMid + 1, pidEnd));
		unMid = rawEvent.indexOf("=", rawEvent.indexOf("@dir", pidEnd));
		String direction = rawEvent.substring(unMid + 1, rawEvent.length());
		// Unknown direction words give -1 here, the same code as left.
		int dir = parseDirectionOrNeg(direction);
		int sourceX = 0;
		int sourceY = 0;
		int targetX = 0;
		int targetY = 0;
		Actor temp = null;
		// Source is the transfer sharing the sign's id and target the one whose id is pid; if
		// several match, the last in the list wins, and a transfer that is not found leaves its
		// coordinates at 0,0.
		for (int i = 0; i < this.game.transfers.size(); i++)
		{
		 temp = (DynamicRegion) this.game.transfers.elementAt(i);
		 if (temp.id == sign.id)
		 {
		  sourceX = temp.posX;
		  sourceY = temp.posY;
		 }
		 if (temp.id == pid)
		 {
		  targetX = temp.posX;
		  targetY = temp.posY;
		 }
		}
		temp = null;
		// The moved actor is resolved as category 16, so a @mid of 1 moves the player.
		Actor monster = this.findMapObject(mid, 16);
		// Each animation array holds one Entity; source and target pairs use the same two
		// resources and differ only in position, and the first and second resource differ in the
		// second constructor value (1 and 0).
		Entity[] ess=new Entity[1];
		ess[0] = new Entity("/chuansong.ani",1,sourceX, sourceY,0,1);
		Entity[] setE=new Entity[1];
		setE[0] = new Entity("/chuansong2.ani",0,sourceX, sourceY,0,1);
		Entity[] ess2=new Entity[1];
		ess2[0] = new Entity("/chuansong.ani",1,targetX, targetY,0,1);
		Entity[] setE2 =new Entity[1];
		setE2[0] = new Entity("/chuansong2.ani",0, targetX, targetY,0,1);
		Vector play = new Vector();
		// The move targets the snapped source position with the same argument shape NPCMOVE_EVENT
		// uses, both flags false and speed 2.
		play.addElement(new MoveEvent(3,
					GameScreen.snapToTileWidth(sourceX),
					GameScreen.snapToTileHeight(sourceY), monster, false,
					false, 2));
		Vector fence = new Vector();
		fence.addElement
		(
		 new CommandEvent(89,ess));
		Vector giftEffect = new Vector();
		// Visibility 0 matches what SET_MANISCANSEE_EVENT builds for a value other than 'T'; the
		// later 60 event with 1 matches 'T'.
		giftEffect.addElement
		 (new CommandEvent(60,0, monster));
		Vector giftNodes = new Vector();
		giftNodes.addElement
		  (new CommandEvent(89,setE));
		Vector earnings = new Vector();
		earnings.addElement
		 (new QuakeEvent(6, GameScreen.snapToTileWidth(targetX)
                        , GameScreen.snapToTileHeight(targetY)
                       , 4, false));
		Vector recovery = new Vector();
		recovery.addElement
		  (new CommandEvent(89,ess2));
		Vector retreat = new Vector();
		retreat.addElement
		  (new CommandEvent(60,1,
				       monster));
		Vector win = new Vector();
		win.addElement
		 (new CommandEvent(22,dir,
						  GameScreen.snapToTileWidth(targetX),
						  GameScreen.snapToTileHeight(targetY),
					      monster, true));
		Vector enemy = new Vector();
		enemy.addElement
		 (new CommandEvent(89,
				       setE2));
		
		// Append order sets the sequence order and differs from declaration order: the
		// visibility-on step (retreat) follows both target animations (recovery, then enemy), and
		// the final position step comes last.
		events.addElement(play);
		events.addElement(fence);
		events.addElement(giftEffect);
		events.addElement(giftNodes);
		events.addElement(earnings);
		events.addElement(recovery);
		events.addElement(enemy);
		events.addElement(retreat);
		events.addElement(win);

		// The whole route, header strings and earlier sequences included, is also added to
		// game.hiddenList.
		this.game.hiddenList.addElement(events);
		temp = null;
		// The transfer with the sign's id is looked up again; a different object with that id gets
		// the same route, while the sign itself is left for applyObjectEvents.
		int count = this.game.transfers.size();
		for (int i = 0; i < count; i++)
		{
		 Actor candidate = (Actor) this.game.transfers.elementAt(i);
		 if (candidate.id == sign.id)
		 {
		  temp = candidate;
		  break;
		 }
		}
		// the caller adds the route to its own sign
		if (temp != sign)
		 temp.addRoute(events);
 }

 private Region createEvent(String rawEvent, Actor sign, Vector events)
 {
  Region event = null;
  int pos;
  int end;
  String rawName;
  int eidPos = rawEvent.indexOf("=", rawEvent.indexOf("@eid", 0));
  int nameEnd = rawEvent.indexOf("|", eidPos);
  String subString = "";
  // '@eid=MOVIE_ON' has no '|', so name is MOVIE_ON and subString stays empty;
  // '@eid=GOTO_EVENT|@a=3' gives name GOTO_EVENT and subString 'GOTO_EVENT|@a=3'.
  if (nameEnd == -1)
   nameEnd = rawEvent.length();
  else
   subString = rawEvent.substring(eidPos + 1, rawEvent.length());
  String name = rawEvent.substring(eidPos + 1, nameEnd);
  if (name.equals("ADD_MAGIC_EVENT"))
  {
   // @mID must be followed by '|'; @magicID is searched after it and may be the last field.
   pos = subString.indexOf("=", subString.indexOf("@mID", 0));
   int roleId = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@magicID", pos));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int magicId = Integer.parseInt(subString.substring(pos + 1, end));
   event = new CommandEvent(207, roleId, magicId);
  }
  else if (name.equals("DEL_MAGIC_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@mID", 0));
   int roleId = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@magicID", pos));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   // The magic value is kept as raw text in stringParam rather than parsed to an int.
   rawName = subString.substring(pos + 1, end);
   CommandEvent magicEvent = new CommandEvent(208, roleId);
   magicEvent.stringParam = rawName;
   event = magicEvent;
  }
  else if (name.equals("SET_CG_ANI_ACTION_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@seq", 0));
   int seq = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@aID", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int actionId = Integer.parseInt(subString.substring(pos + 1, end));
   event = new CommandEvent(206, seq, actionId);
  }
  else if (name.equals("COMPUTERGRAPHICS_START_EVENT"))
  {
   // @cgCount sets the number of segments. Each segment's fields are found by searches chained
   // from the previous field, so the order @cg, @endX, @endY, @speed, @isF, @path must be kept,
   // and the next segment starts after the previous path. Only the last segment's path runs to the
   // end of the text; earlier paths end at '|'. With '@cgCount=2' two CgSegments are built.
   pos = subString.indexOf("=", subString.indexOf("@cgCount", 0));
   int cgCount = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   CgSegment[] segments = new CgSegment[cgCount];
   for (int i = 0; i < cgCount; i++)
   {
    int cgPos = subString.indexOf("@cg", pos);
    subString.indexOf("|", cgPos);
    int endXPos = subString.indexOf("=", subString.indexOf("@endX", cgPos));
    int endX = Integer.parseInt(subString.substring(endXPos + 1, subString.indexOf("|", endXPos)));
    int endYPos = subString.indexOf("=", subString.indexOf("@endY", endXPos));
    int endY = Integer.parseInt(subString.substring(endYPos + 1, subString.indexOf("|", endYPos)));
    int speedPos = subString.indexOf("=", subString.indexOf("@speed", endYPos));
    int speed = Integer.parseInt(subString.substring(speedPos + 1, subString.indexOf("|", speedPos)));
    int flipPos = subString.indexOf("=", subString.indexOf("@isF", speedPos));
    rawName = subString.substring(flipPos + 1, subString.indexOf("|", flipPos));
    boolean flip = false;
    // @isF is true only for 'T'; any other value leaves it false.
    if (rawName.equals("T"))
     flip = true;
    else if (rawName.equals("F"))
     flip = false;
    pos = subString.indexOf("=", subString.indexOf("@path", flipPos));
    if (i == cgCount - 1)
     end = subString.length();
    else
     end = subString.indexOf("|", pos);
    String path = subString.substring(pos + 1, end);
    segments[i] = new CgSegment(endX, endY, speed, flip, path);
   }
   return new Region(203, segments);
  }
  else if (name.equals("COMPUTERGRAPHICS_END_EVENT"))
  {
   // @isT runs to the end of the text; only 'T' selects the black screen.
   rawName =
    subString.substring(subString.indexOf("=", subString.indexOf("@isT", 0)) + 1, subString.length());
   boolean isBlackScreen;
   if (rawName.equals("T"))
    isBlackScreen = true;
   else
    isBlackScreen = false;
   event = new CommandEvent(204, isBlackScreen);
  }
  else if (name.equals("REMOVEWEAPON_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@mID", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int roleId = Integer.parseInt(subString.substring(pos + 1, end));
   event = new CommandEvent(202, roleId);
  }
  else if (name.equals("SET_MAN_LEVELDOWN"))
  {
   // @monsterID ends at '|'; @levelDown is searched after it and may be last.
   pos = subString.indexOf("=", subString.indexOf("@monsterID", 0));
   int monsterId = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@levelDown", pos));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int levelDown = Integer.parseInt(subString.substring(pos + 1, end));
   event = new Region(201, monsterId, levelDown);
  }
  else if (name.equals("SET_MAN_DISAPPEAR"))
  {
   // @mCount @mID values are read in order, each search continuing after the previous '='. Ids are
   // resolved as category 16 right now, so an id not yet on the map stores null in the array.
   pos = subString.indexOf("=", subString.indexOf("@mCount", 0));
   int manCount = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   Actor[] men = new Actor[manCount];
   for (int i = 0; i < men.length; i++)
   {
    pos = subString.indexOf("=", subString.indexOf("@mID", pos));
    if ((end = subString.indexOf("|", pos)) == -1)
     end = subString.length();
    men[i] = this.findMapObject(Integer.parseInt(subString.substring(pos + 1, end)), 16);
   }
   return new CommandEvent(200, men);
  }
  else if (name.equals("WEATHER_START_EVENT"))
  {
   // The @a= value runs to the end of the text.
   int weather = Integer.parseInt(subString.substring(subString.indexOf("=",
                  subString.indexOf("@a=", 0)) + 1, subString.length()));
   event = new CommandEvent(63, weather);
  }
  else if (name.equals("WEATHER_STOP_EVENT"))
  {
   // Parameterless events map straight to a Region with their code; any fields after the name are
   // ignored.
   event = new Region(64);
  }
  else if (name.equals("MOVIE_ON"))
  {
   event = new Region(1);
  }
  else if (name.equals("MOVIE_OFF"))
  {
   event = new Region(2);
  }
  else if (name.equals("AUTOHINT_EVENT"))
  {
   // The name carries no '=', so the first '=' in subString belongs to the first field, and
   // everything after it, '|' included, is the hint text.
   rawName = subString.substring(subString.indexOf("=", 0) + 1, subString.length());
   event = new Message(5, rawName, null);
  }
  else if (name.equals("EFFECT_POET_EVENT"))
  {
   // Fields must appear as @str, @path, @speed: @str and @path end at '|' and @speed runs to the
   // end.
   pos = subString.indexOf("=", subString.indexOf("@str=", 0));
   end = subString.indexOf("|", pos);
   String text = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@path=", end));
   String path = subString.substring(pos + 1, subString.indexOf("|", pos));
   int speed = Integer.parseInt(subString.substring(subString.indexOf("=",
                subString.indexOf("@speed=", pos)) + 1, subString.length()));
   event = new Message(69, text, path, speed);
  }
  else if (name.equals("SET_MONSTER_ITEM_ARRAY"))
  {
   pos = subString.indexOf("=", subString.indexOf("@mID=", 0));
   // The @item text after the monster id is stored unparsed with the parsed monster id.
   String monsterId = subString.substring(pos + 1, subString.indexOf("|", pos));
   rawName = subString.substring(subString.indexOf("=", subString.indexOf("@item=", pos)) + 1,
                                 subString.length());
   event = new Message(68, Integer.parseInt(monsterId), rawName);
  }
  else if (name.equals("CHANGEHEAD_EVENT"))
  {
   // @mID ends at '|'; @path, searched after it, runs to the end, and the actor is resolved as
   // category 16.
   pos = subString.indexOf("=", subString.indexOf("@mID=", 0));
   String manId = subString.substring(pos + 1, subString.indexOf("|", pos));
   String path = subString.substring(subString.indexOf("=", subString.indexOf("@path=", pos)) + 1,
                                     subString.length());
   event = new Message(67, path, this.findMapObject(Integer.parseInt(manId), 16));
  }
  else if (name.equals("CHANGEMAPMAN_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@mID=", 0));
   int manId = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   // The map-man id is located with the '|@mapManID=' key and runs to the end of the text.
   rawName = subString.substring(subString.indexOf("=", subString.indexOf("|@mapManID=", pos)) + 1,
                                 subString.length());
   event = new CommandEvent(66, Integer.parseInt(rawName), this.findMapObject(manId, 16));
  }
  else if (name.equals("ALBUM_EVENT"))
  {
   rawName = subString.substring(subString.indexOf("=", subString.indexOf("@id=", 0)) + 1,
                                 subString.length());
   event = new CommandEvent(95, Integer.parseInt(rawName));
  }
  else if (name.equals("BAOZHOGN_EVENT"))
  {
   rawName = subString.substring(subString.indexOf("=", subString.indexOf("@path=", 0)) + 1,
                                 subString.length());
   event = new Message(65, rawName, null);
  }
  else if (name.equals("FLASH_SCREEN_EVENT"))
  {
   event = new Region(10);
  }
  else if (name.equals("SHINE_EVENT"))
  {
   // The @mID value runs to the end of the text and is resolved as category 16.
   Actor actor = this.findMapObject(Integer.parseInt(subString.substring(subString.indexOf("=",
                  subString.indexOf("@mID", 0)) + 1, subString.length())), 16);
   event = new CommandEvent(59, 0, actor);
  }
  else if (name.equals("SET_MANISCANSEE_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@mID=", 0));
   Actor actor = this.findMapObject(Integer.parseInt(subString.substring(pos + 1,
                  subString.indexOf("|", pos))), 16);
   rawName = subString.substring(subString.indexOf("=", subString.indexOf("|@is=", pos)) + 1,
                                 subString.length());
   int visible;
   // 'T' makes the actor visible (1); any other value gives 0.
   if (rawName.equals("T"))
    visible = 1;
   else
    visible = 0;
   event = new CommandEvent(60, visible, actor);
  }
  else if (name.equals("DAOGUANG_EVENT"))
  {
   // @aniPath may be the last field; the path is passed as text.
   pos = subString.indexOf("=", subString.indexOf("@aniPath=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(61, subString.substring(pos + 1, end));
  }
  else if (name.equals("EFFECT_EVENT"))
  {
   int effect = Integer.parseInt(subString.substring(subString.indexOf("=",
                 subString.indexOf("@a=", 0)) + 1, subString.length()));
   event = new CommandEvent(62, effect);
  }
  else if (name.equals("SPEAK_EVENT"))
  {
   // An empty @mID keeps the owning sign as speaker, otherwise the id is resolved as category 16.
   // The spoken text is everything after the first '=' following the @mID value, to the end of the
   // fragment, so it may contain '|'. '@isTurn=F' anywhere in the fragment clears turnToPlayer and
   // '@blackScreen' sets blackScreen.
   Actor actor = sign;
   pos = subString.indexOf("=", subString.indexOf("@mID", 0));
   end = subString.indexOf("|", pos);
   rawName = subString.substring(pos + 1, end);
   if (!rawName.trim().equals(""))
    actor = this.findMapObject(Integer.parseInt(rawName), 16);
   String content = subString.substring(subString.indexOf("=", end) + 1, subString.length());
   Message speech = new Message(0, content, actor);
   if (subString.indexOf("@isTurn=F", 0) != -1)
    speech.turnToPlayer = false;
   if (subString.indexOf("@blackScreen", 0) != -1)
    speech.blackScreen = true;
   event = speech;
  }
  else if (name.equals("NPCMOVE_EVENT"))
  {
   // @x, @y, @mID, @isT and @isF must each be followed by '|'; @speed may be last. An empty @mID
   // moves the sign itself, the target is snapped to the tile grid, and the two flags are true
   // only for 'T'.
   pos = subString.indexOf("=", subString.indexOf("@x=", 0));
   int x = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@y=", 0));
   int y = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@mID=", 0));
   rawName = subString.substring(pos + 1, subString.indexOf("|", pos));
   Actor actor = sign;
   if (!rawName.trim().equals(""))
    actor = this.findMapObject(Integer.parseInt(rawName), 16);
   pos = subString.indexOf("=", subString.indexOf("@isT=", 0));
   rawName = subString.substring(pos + 1, subString.indexOf("|", pos));
   boolean isT = false;
   if (rawName.equals("T"))
    isT = true;
   else if (rawName.equals("F"))
    isT = false;
   pos = subString.indexOf("=", subString.indexOf("@isF=", 0));
   rawName = subString.substring(pos + 1, subString.indexOf("|", pos));
   boolean isF = false;
   if (rawName.equals("T"))
    isF = true;
   else if (rawName.equals("F"))
    isF = false;
   pos = subString.indexOf("=", subString.indexOf("@speed=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int speed = Integer.parseInt(subString.substring(pos + 1, end));
   event = new MoveEvent(3, GameScreen.snapToTileWidth(x), GameScreen.snapToTileHeight(y),
                         actor, isT, isF, speed);
  }
  else if (name.equals("STARTQUAKE_EVENT"))
  {
   event = new Region(8);
  }
  else if (name.equals("FocusMoveEvent"))
  {
   // Builds the code 6 QuakeEvent that TRANSFER_EVENT also uses to move the view; @x, @y and
   // @speed must end with '|' and @isT may be last.
   pos = subString.indexOf("=", subString.indexOf("@x=", 0));
   int x = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@y=", 0));
   int y = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@speed=", 0));
   int speed = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@isT=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   rawName = subString.substring(pos + 1, end);
   boolean isT = false;
   if (rawName.equals("T"))
    isT = true;
   else if (rawName.equals("F"))
    isT = false;
   event = new QuakeEvent(6, GameScreen.snapToTileWidth(x), GameScreen.snapToTileHeight(y),
                          speed, isT);
  }
  else if (name.equals("STOPQUAKE_EVENT"))
  {
   event = new Region(9);
  }
  else if (name.equals("RECOVER_MONSTER_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(74, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("REMOVE_MONSTER_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(73, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("RECOVER_MAP_ROLE_EVENT"))
  {
   // Two ints: the role id from @a and the map id from @mapID=, each possibly the last field.
   pos = subString.indexOf("=", subString.indexOf("@a=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int roleId = Integer.parseInt(subString.substring(pos + 1, end));
   pos = subString.indexOf("=", subString.indexOf("@mapID=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int mapId = Integer.parseInt(subString.substring(pos + 1, end));
   event = new CommandEvent(78, roleId, mapId);
  }
  else if (name.equals("RECOVER_ROLL_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(71, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("SET_FLY_EVENT"))
  {
   // Only the exact text 'true' gives 1; anything else, including 'True', gives 0.
   rawName = subString.substring(subString.indexOf("=", subString.indexOf("@a=", 0)) + 1,
                                 subString.length());
   int fly;
   if (rawName.equals("true"))
    fly = 1;
   else
    fly = 0;
   event = new CommandEvent(72, fly);
  }
  else if (name.equals("DEL_MAP_ROLE_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int roleId = Integer.parseInt(subString.substring(pos + 1, end));
   pos = subString.indexOf("=", subString.indexOf("@mapID=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int mapId = Integer.parseInt(subString.substring(pos + 1, end));
   event = new CommandEvent(77, roleId, mapId);
  }
  else if (name.equals("DEL_ROLL_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(70, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("DEL_EVENT_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(11, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("RECOVER_DEL_EVENT_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a=", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(205, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("MOTION_EVENT"))
  {
   Actor actor = sign;
   pos = subString.indexOf("=", subString.indexOf("@mID", 0));
   rawName = subString.substring(pos + 1, subString.indexOf("|", pos));
   if (!rawName.trim().equals(""))
    actor = this.findMapObject(Integer.parseInt(rawName), 16);
   pos = subString.indexOf("=", subString.indexOf("@motionID", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   rawName = subString.substring(pos + 1, end);
   event = new CommandEvent(13, Integer.parseInt(rawName), actor);
  }
  else if (name.equals("SET_SHADOW_SCREEN"))
  {
   // The mapping is the reverse of SET_FLY_EVENT: 'true' gives 0 and any other value 1.
   rawName = subString.substring(subString.indexOf("=", subString.indexOf("@a", 0)) + 1,
                                 subString.length());
   int shadow;
   if (rawName.equals("true"))
    shadow = 0;
   else
    shadow = 1;
   event = new CommandEvent(90, shadow);
  }
  else if (name.equals("MAN_TURN_EVENT"))
  {
   Actor actor = sign;
   pos = subString.indexOf("=", subString.indexOf("@mID", 0));
   rawName = subString.substring(pos + 1, subString.indexOf("|", pos));
   if (!rawName.trim().equals(""))
    actor = this.findMapObject(Integer.parseInt(rawName), 16);
   pos = subString.indexOf("=", subString.indexOf("@dir", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   rawName = subString.substring(pos + 1, end);
   // An unknown word keeps -1, the same code as left.
   int dir = -1;
   if (rawName.equals("up"))
    dir = 0;
   else if (rawName.equals("down"))
    dir = 2;
   else if (rawName.equals("left"))
    dir = -1;
   else if (rawName.equals("right"))
    dir = 1;
   event = new CommandEvent(14, dir, actor);
  }
  else if (name.equals("DEL_BACKMAN_EVENT"))
  {
   // These single-value branches read from the first '@a' key to the end of the text, so that
   // value must be the last field.
   int value = Integer.parseInt(subString.substring(subString.indexOf("=",
                subString.indexOf("@a", 0)) + 1, subString.length()));
   event = new CommandEvent(85, value);
  }
  else if (name.equals("OPEN_MAPPOINT_EVENT"))
  {
   int value = Integer.parseInt(subString.substring(subString.indexOf("=",
                subString.indexOf("@a", 0)) + 1, subString.length()));
   event = new CommandEvent(92, value);
  }
  else if (name.equals("SHOW_MONSTER_EVENT"))
  {
   int value = Integer.parseInt(subString.substring(subString.indexOf("=",
                subString.indexOf("@a", 0)) + 1, subString.length()));
   event = new CommandEvent(93, value);
  }
  else if (name.equals("SAVE_GAME_EVENT"))
  {
   event = new Region(91);
  }
  else if (name.equals("DEL_FOLLOW_NPC"))
  {
   int value = Integer.parseInt(subString.substring(subString.indexOf("=",
                subString.indexOf("@a", 0)) + 1, subString.length()));
   event = new CommandEvent(88, value);
  }
  else if (name.equals("SET_SENCEID"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(94, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("SET_ANI_PLAY_START") || name.equals("SET_ANI_PLAY_END"))
  {
  }
  else if (name.equals("SET_ANI_PLAY"))
  {
   // @aniCount entries are read one after another, each reading @ani, @actID, @x=, @y=, @count=
   // and @speed= with searches chained from the previous field. The last entry's speed runs to the
   // end; the Entity array goes into a code 89 event, the same form TRANSFER_EVENT uses for its
   // animations.
   pos = subString.indexOf("=", subString.indexOf("@aniCount", 0));
   int max = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   Entity[] anis = new Entity[max];
   for (int i = 0; i < max; i++)
   {
    int aniPos = subString.indexOf("=", subString.indexOf("@ani", pos));
    String aniPath = subString.substring(aniPos + 1, subString.indexOf("|", aniPos));
    int actPos = subString.indexOf("=", subString.indexOf("@actID", aniPos));
    String actId = subString.substring(actPos + 1, subString.indexOf("|", actPos));
    int xPos = subString.indexOf("=", subString.indexOf("@x=", actPos));
    String x = subString.substring(xPos + 1, subString.indexOf("|", xPos));
    int yPos = subString.indexOf("=", subString.indexOf("@y=", xPos));
    String y = subString.substring(yPos + 1, subString.indexOf("|", yPos));
    int countPos = subString.indexOf("=", subString.indexOf("@count=", yPos));
    String count = subString.substring(countPos + 1, subString.indexOf("|", countPos));
    pos = subString.indexOf("=", subString.indexOf("@speed=", countPos));
    if (i == max - 1)
     end = subString.length();
    else
     end = subString.indexOf("|", pos);
    // Also covers an earlier entry whose speed has no trailing '|'.
    if (end == -1)
     end = subString.length();
    int speed = Integer.parseInt(subString.substring(pos + 1, end));
    anis[i] = new Entity(aniPath, Integer.parseInt(actId), Integer.parseInt(x),
                         Integer.parseInt(y), Integer.parseInt(count), speed);
   }
   return new CommandEvent(89, anis);
  }
  else if (name.equals("ADD_FOLLOW_NPC"))
  {
   int value = Integer.parseInt(subString.substring(subString.indexOf("=",
                subString.indexOf("@a", 0)) + 1, subString.length()));
   event = new CommandEvent(87, value);
  }
  else if (name.equals("ADD_EXP_EVENT"))
  {
   int value = Integer.parseInt(subString.substring(subString.indexOf("=",
                subString.indexOf("@a", 0)) + 1, subString.length()));
   event = new CommandEvent(86, value);
  }
  else if (name.equals("ADD_BACKMAN_EVENT"))
  {
   int value = Integer.parseInt(subString.substring(subString.indexOf("=",
                subString.indexOf("@a", 0)) + 1, subString.length()));
   event = new CommandEvent(84, value);
  }
  else if (name.equals("MAN_WAITING_EVENT"))
  {
   Actor actor = sign;
   pos = subString.indexOf("=", subString.indexOf("@mID", 0));
   rawName = subString.substring(pos + 1, subString.indexOf("|", pos));
   if (!rawName.trim().equals(""))
    actor = this.findMapObject(Integer.parseInt(rawName), 16);
   pos = subString.indexOf("=", subString.indexOf("@frame", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   rawName = subString.substring(pos + 1, end);
   event = new CommandEvent(15, Integer.parseInt(rawName), actor);
  }
  else if (name.equals("GOTO_ITEMSHOP_EVENT"))
  {
   // The @ID value runs to the end and becomes a type 28 ConfirmEvent, one of the types that make
   // parseEventList insert an extra effect sequence.
   int shopId = Integer.parseInt(subString.substring(subString.indexOf("=",
                 subString.indexOf("@ID", 0)) + 1, subString.length()));
   event = new ConfirmEvent(28, shopId);
  }
  else if (name.equals("STAGECHANGE_EVENT"))
  {
   // Direction defaults to 1 (right) for an unknown word, unlike MAN_TURN_EVENT's -1. @dir and @x
   // must end with '|' while @stage and @y may be last, and the position is snapped before the Box
   // is built.
   pos = subString.indexOf("=", subString.indexOf("@stage", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String stage = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@dir", 0));
   rawName = subString.substring(pos + 1, subString.indexOf("|", pos));
   int dir = 1;
   if (rawName.equals("up"))
    dir = 0;
   else if (rawName.equals("down"))
    dir = 2;
   else if (rawName.equals("left"))
    dir = -1;
   else if (rawName.equals("right"))
    dir = 1;
   pos = subString.indexOf("=", subString.indexOf("@x", 0));
   int x = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@y", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int y = Integer.parseInt(subString.substring(pos + 1, end));
   event = new Box(4, Integer.parseInt(stage), dir, GameScreen.snapToTileWidth(x),
                   GameScreen.snapToTileHeight(y));
  }
  else if (name.equals("GOTO_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(37, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("GOTO_FIGHT_EVENT"))
  {
   // The mere presence of @needHint turns the hint off; @win and @lose are the branch ids passed
   // with the enemy list.
   boolean needHint = true;
   if (subString.indexOf("@needHint", 0) != -1)
    needHint = false;
   pos = subString.indexOf("=", subString.indexOf("@win", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String win = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@lose", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String lose = subString.substring(pos + 1, end);
   int monsterPos = subString.indexOf("@mID", 0);
   Vector enemies = new Vector();
   int next;
   // Each enemy is '@mID=..|@level=..|@magic=..|@attackID=..', and the next @mID search starts
   // after the attack value. '@magic=4&9' gives magics {4, 9}; an empty magic value leaves magics
   // null. Every enemy is created through game.spawnUnit while the script is parsed, not when the
   // event runs.
   for (; monsterPos != -1; monsterPos = subString.indexOf("@mID", next))
   {
    pos = subString.indexOf("=", monsterPos);
    if ((end = subString.indexOf("|", pos)) == -1)
     end = subString.length();
    String monsterId = subString.substring(pos + 1, end);
    pos = subString.indexOf("=", subString.indexOf("@level", end));
    if ((end = subString.indexOf("|", pos)) == -1)
     end = subString.length();
    String level = subString.substring(pos + 1, end);
    pos = subString.indexOf("=", subString.indexOf("|@magic=", end));
    if ((end = subString.indexOf("|", pos)) == -1)
     end = subString.length();
    String magicStr = subString.substring(pos + 1, end);
    int attackPos = subString.indexOf("=", subString.indexOf("|@attackID=", end));
    if ((next = subString.indexOf("|", attackPos)) == -1)
     next = subString.length();
    int[] magics = null;
    if (magicStr != null && !magicStr.equals(""))
    {
     int start = 0;
     Vector parts = new Vector();
     int amp;
     for (; (amp = magicStr.indexOf("&", start)) != -1; start = amp, start++)
     {
      parts.addElement(magicStr.substring(start, amp));
     }
     parts.addElement(magicStr.substring(start, magicStr.length()));
     int size = parts.size();
     magics = new int[size];
     for (int i = 0; i < size; i++)
     {
      magics[i] = Integer.parseInt((String) parts.elementAt(i));
     }
    }
    String attackId = subString.substring(attackPos + 1, next);
    if (attackId != null && !attackId.equals(""))
     Integer.parseInt(attackId);
    int levelValue = Integer.parseInt(level);
    enemies.addElement(this.game.spawnUnit(Integer.parseInt(monsterId), levelValue, magics));
   }
   return new CommandEvent(38, enemies, Integer.parseInt(win), Integer.parseInt(lose), needHint);
  }
  else if (name.equals("IS_HAVE_ENOUGH_SW"))
  {
   // The IS_HAVE_* and IS_ALLLEVEL_FINE branches share one shape: the @a value and the @yes/@no
   // branch ids, each possibly last, go into a CommandEvent whose code selects the check. '@a' is
   // found by plain indexOf, so it matches the first key beginning with '@a'.
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String value = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   event = new CommandEvent(53, Integer.parseInt(value), Integer.parseInt(yes), Integer.parseInt(no));
  }
  else if (name.equals("IS_HAVE_PERCENT_VIEW"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String value = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   event = new CommandEvent(52, Integer.parseInt(value), Integer.parseInt(yes), Integer.parseInt(no));
  }
  else if (name.equals("IS_HAVE_LEVEL_MONSTER"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String value = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   event = new CommandEvent(46, Integer.parseInt(value), Integer.parseInt(yes), Integer.parseInt(no));
  }
  else if (name.equals("IS_HAVE_ENOUGH_MONEY"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String value = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   event = new CommandEvent(47, Integer.parseInt(value), Integer.parseInt(yes), Integer.parseInt(no));
  }
  else if (name.equals("SEND_SMS_EVENT"))
  {
   // @yes and @no are branch ids; the price and hint text complete the code 35 event, whose second
   // argument is always 0.
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   pos = subString.indexOf("@price=", 0);
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   // pos + 7 skips the seven characters of '@price=' (and of '@hints=' below) instead of searching
   // for the '='.
   int priceCosts = Integer.parseInt(subString.substring(pos + 7, end));
   pos = subString.indexOf("@hints=", 0);
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   rawName = subString.substring(pos + 7, end);
   event = new CommandEvent(35, 0, Integer.parseInt(yes), Integer.parseInt(no), priceCosts, rawName);
  }
  else if (name.equals("IS_ALLLEVEL_FINE"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String value = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   event = new CommandEvent(75, Integer.parseInt(value), Integer.parseInt(yes), Integer.parseInt(no));
  }
  else if (name.equals("ADD_SW_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(82, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("IS_HAVE_ENOUGH_MONSTER_COUNT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String value = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   event = new CommandEvent(57, Integer.parseInt(value), Integer.parseInt(yes), Integer.parseInt(no));
  }
  else if (name.equals("DEL_DIF_ITEM"))
  {
   // For '3&2,8&1' the loop stores {3, 2}, the final pair {8, 1} is parsed after it, and the event
   // gets ids {3, 8} and numbers {2, 1}; a pair without '&' makes substring throw.
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   rawName = subString.substring(pos + 1, end);
   // list of "id&count" pairs separated by commas
   int start = 0;
   Vector itemVector = new Vector();
   int comma;
   for (; (comma = rawName.indexOf(",", start)) != -1; start = comma + 1)
   {
    String pair = rawName.substring(start, comma);
    int amp = pair.indexOf("&", 0);
    int itemId = Integer.parseInt(pair.substring(0, amp));
    int itemCount = Integer.parseInt(pair.substring(amp + 1, pair.length()));
    itemVector.addElement(new int[] {itemId, itemCount});
   }
   String pair = rawName.substring(start, rawName.length());
   int amp = pair.indexOf("&", 0);
   int itemId = Integer.parseInt(pair.substring(0, amp));
   int itemCount = Integer.parseInt(pair.substring(amp + 1, pair.length()));
   itemVector.addElement(new int[] {itemId, itemCount});
   int size = itemVector.size();
   int[] ids = new int[size];
   int[] numbers = new int[size];
   for (int i = 0; i < size; i++)
   {
    int[] temp = (int[]) itemVector.elementAt(i);
    ids[i] = temp[0];
    numbers[i] = temp[1];
   }
   return new CommandEvent(80, ids, numbers, 0, 0);
  }
  else if (name.equals("IS_HAVE_DIF_ITEM"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   rawName = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   // Same pair list as DEL_DIF_ITEM, but the parsed @yes and @no branch ids are passed where
   // DEL_DIF_ITEM passes zeros.
   int start = 0;
   Vector dValues = new Vector();
   int comma;
   for (; (comma = rawName.indexOf(",", start)) != -1; start = comma + 1)
   {
    String dValue = rawName.substring(start, comma);
    int amp = dValue.indexOf("&", 0);
    int itemId = Integer.parseInt(dValue.substring(0, amp));
    int itemCount = Integer.parseInt(dValue.substring(amp + 1, dValue.length()));
    dValues.addElement(new int[] {itemId, itemCount});
   }
   String buf = rawName.substring(start, rawName.length());
   int amp = buf.indexOf("&", 0);
   int itemId = Integer.parseInt(buf.substring(0, amp));
   int itemCount = Integer.parseInt(buf.substring(amp + 1, buf.length()));
   dValues.addElement(new int[] {itemId, itemCount});
   int size = dValues.size();
   int[] itemIDs = new int[size];
   int[] itemCounts = new int[size];
   for (int j = 0; j < size; j++)
   {
    int[] dValue = (int[]) dValues.elementAt(j);
    itemIDs[j] = dValue[0];
    itemCounts[j] = dValue[1];
   }
   return new CommandEvent(79, itemIDs, itemCounts, Integer.parseInt(yes), Integer.parseInt(no));
  }
  else if (name.equals("IS_HAVE_COUNT_ITEM"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String itemId = subString.substring(pos + 1, end);
   // @count must be followed by '|'; the item id, count and branch ids are all parsed to ints.
   pos = subString.indexOf("=", subString.indexOf("@count", 0));
   String counts = subString.substring(pos + 1, subString.indexOf("|", pos));
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   event = new CommandEvent(76, Integer.parseInt(itemId), Integer.parseInt(counts),
                            Integer.parseInt(yes), Integer.parseInt(no));
  }
  else if (name.equals("IS_HAVE_ITEM"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String value = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   event = new CommandEvent(54, Integer.parseInt(value), Integer.parseInt(yes), Integer.parseInt(no));
  }
  else if (name.equals("IS_HAVE_MONSTER"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String value = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@yes", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String yes = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@no", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String no = subString.substring(pos + 1, end);
   event = new CommandEvent(42, Integer.parseInt(value), Integer.parseInt(yes), Integer.parseInt(no));
  }
  else if (name.equals("LOSE_ITEM"))
  {
   // Single-int commands: the value after the '=' of '@a' up to '|' or the end is the only
   // argument.
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(55, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("LOSE_MONSTER"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(43, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("REINIT_SENCE_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(41, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("ALL_ALIVE_EVENT"))
  {
   event = new Region(40);
  }
  else if (name.equals("FINISH_TASK_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(44, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("LOSE_MONEY"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(48, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("DEL_ALL_MONSTER_EVENT"))
  {
   event = new Region(49);
  }
  else if (name.equals("GAME_START"))
  {
   event = new Region(51);
  }
  else if (name.equals("INIT_MONSTER_VIEW"))
  {
   event = new Region(50);
  }
  else if (name.equals("DEL_TASK_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(45, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("GOTO_STATE_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(39, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("GET_MONEY_EVENT"))
  {
   // The amount comes from @money and may be the last field.
   pos = subString.indexOf("=", subString.indexOf("@money", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(31, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("GET_MONSTER_EVENT"))
  {
   // Same monster fields as a GOTO_FIGHT entry, except @level is searched from the start of the
   // text; the monster is spawned now and wrapped in a code 36 event.
   pos = subString.indexOf("=", subString.indexOf("@level", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String level = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@mID", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int monsterID = Integer.parseInt(subString.substring(pos + 1, end));
   pos = subString.indexOf("=", subString.indexOf("|@magic=", end));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   String magicStr = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("|@attackID=", end));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int[] magics = null;
   if (magicStr != null && !magicStr.equals(""))
   {
    int start = 0;
    Vector parts = new Vector();
    int amp;
    for (; (amp = magicStr.indexOf("&", start)) != -1; start = amp, start++)
    {
     parts.addElement(magicStr.substring(start, amp));
    }
    parts.addElement(magicStr.substring(start, magicStr.length()));
    int size = parts.size();
    magics = new int[size];
    for (int i = 0; i < size; i++)
    {
     magics[i] = Integer.parseInt((String) parts.elementAt(i));
    }
   }
   String attackId = subString.substring(pos + 1, end);
   if (attackId != null && !attackId.equals(""))
    Integer.parseInt(attackId);
   Monster monster = this.game.spawnUnit(monsterID, Integer.parseInt(level), magics);
   event = new CommandEvent(36, monster);
  }
  else if (name.equals("GET_ITEM_EVENT"))
  {
   // Three forms: @type with @level= picks a random item id at parse time; @type without @level
   // keeps @id0 as the id and stores @id1 and the type in extraParam and itemType; without @type a
   // fixed @itemID and an optional @count= (default 0) are used.
   int typePos = subString.indexOf("@type", 0);
   if (typePos != -1)
   {
    pos = subString.indexOf("=", typePos);
    if ((end = subString.indexOf("|", pos)) == -1)
     end = subString.length();
    int typeIndex = Integer.parseInt(subString.substring(pos + 1, end));
    int levelPos = subString.indexOf("@level=", 0);
    if (levelPos != -1)
    {
     pos = subString.indexOf("=", levelPos);
     if ((end = subString.indexOf("|", pos)) == -1)
      end = subString.length();
     int level = Integer.parseInt(subString.substring(pos + 1, end));
     // The random pick is made once here, so the event carries a fixed item id for as long as the
     // route exists.
     rawName = String.valueOf(ItemConfig.pickRandomItem(typeIndex, level, GameScreen.random, this.game));
     event = new CommandEvent(20, Integer.parseInt(rawName));
    }
    else
    {
     pos = subString.indexOf("=", subString.indexOf("@id0", 0));
     int id0End = subString.indexOf("|", pos);
     int id0 = Integer.parseInt(subString.substring(pos + 1, id0End));
     pos = subString.indexOf("=", subString.indexOf("@id1", id0End));
     if ((end = subString.indexOf("|", pos)) == -1)
      end = subString.length();
     int id1 = Integer.parseInt(subString.substring(pos + 1, end));
     ItemConfig.randomId(typeIndex, id0, id1);
     CommandEvent itemEvent = new CommandEvent(20, id0);
     itemEvent.extraParam = id1;
     itemEvent.itemType = typeIndex;
     event = itemEvent;
    }
   }
   else
   {
    pos = subString.indexOf("=", subString.indexOf("@itemID", 0));
    if ((end = subString.indexOf("|", pos)) == -1)
     end = subString.length();
    rawName = subString.substring(pos + 1, end);
    int count = 0;
    int countPos = subString.indexOf("@count=", 0);
    if (countPos != -1)
    {
     pos = subString.indexOf("=", countPos);
     if ((end = subString.indexOf("|", pos)) == -1)
      end = subString.length();
     count = Integer.parseInt(subString.substring(pos + 1, end));
    }
    event = new CommandEvent(20, Integer.parseInt(rawName), count);
   }
  }
  else if (name.equals("BLACKSCREEN_EVENT"))
  {
   // As with AUTOHINT_EVENT, everything after the first '=' is the text.
   rawName = subString.substring(subString.indexOf("=", 0) + 1, subString.length());
   event = new Message(56, rawName, null);
  }
  else if (name.equals("GET_TASK_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(21, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("SET_MAN_POS_EVENT"))
  {
   // The actor is resolved as category 16, the position is snapped, and an unknown direction gives
   // -1.
   pos = subString.indexOf("=", subString.indexOf("@mID", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   Actor actor = this.findMapObject(Integer.parseInt(subString.substring(pos + 1, end)), 16);
   pos = subString.indexOf("=", subString.indexOf("@x", 0));
   int x = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@y", 0));
   int y = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|", pos)));
   pos = subString.indexOf("=", subString.indexOf("@dir", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int dir = parseDirectionOrNeg(subString.substring(pos + 1, end));
   event = new CommandEvent(22, dir, GameScreen.snapToTileWidth(x),
                            GameScreen.snapToTileHeight(y), actor, true);
  }
  else if (name.equals("MAP_GOTO_EVENT"))
  {
   event = new Region(24);
  }
  else if (name.equals("LOST_ITEM_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@itemID", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(25, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("LOST_ITEM_ALL_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@itemID", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(30, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("ALL_FINISH_TASK_EVENT"))
  {
   pos = subString.indexOf("=", subString.indexOf("@a", 0));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   event = new CommandEvent(26, Integer.parseInt(subString.substring(pos + 1, end)));
  }
  else if (name.equals("LIFE_COME_EVENT"))
  {
   event = new Region(32);
  }
  else if (name.equals("GAME_WIN_EVENT"))
  {
   event = new Region(33);
  }
  else if (name.equals("REGAME_INIT_DATA"))
  {
   event = new Region(58);
  }
  else if (name.equals("GAME_OVER_EVENT"))
  {
   event = new Region(34);
  }
  else if (name.equals("SEL_EVENT"))
  {
   // @mid ends at the next '|@'. An optional @t selects the owner category: 0 or absent searches
   // actors (16), any other value searches areas (50).
   pos = subString.indexOf("=", subString.indexOf("@mid", 0));
   int manId = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|@", pos)));
   int targetPos = subString.indexOf("@t", 0);
   int targetType = 0;
   if (targetPos != -1)
   {
    pos = subString.indexOf("=", targetPos);
    targetType = Integer.parseInt(subString.substring(pos + 1, subString.indexOf("|@", pos)));
   }
   Actor actor;
   if (targetType == 0)
    actor = this.findMapObject(manId, 16);
   else
    actor = this.findMapObject(manId, 50);
   pos = subString.indexOf("=", subString.indexOf("@hint", 0));
   String hint = subString.substring(pos + 1, subString.indexOf("|", pos));
   // Every @sel value up to the next '|@' or the end is a choice, and every @ans value an int
   // answer. '@sel=Yes|@sel=No|@ans=3|@ans=4' gives choices {Yes, No} and answers {3, 4}; a
   // non-numeric answer makes parseInt throw.
   int selPos = subString.indexOf("@sel", 0);
   Vector choices = new Vector();
   for (; selPos != -1; selPos = subString.indexOf("@sel", pos))
   {
    pos = subString.indexOf("=", selPos);
    if ((end = subString.indexOf("|@", pos)) == -1)
     end = subString.length();
    choices.addElement(subString.substring(pos + 1, end));
   }
   String[] branchChoices = new String[choices.size()];
   choices.copyInto(branchChoices);
   int ansPos = subString.indexOf("@ans", 0);
   Vector answers = new Vector();
   for (; ansPos != -1; ansPos = subString.indexOf("@ans", pos))
   {
    pos = subString.indexOf("=", ansPos);
    if ((end = subString.indexOf("|@", pos)) == -1)
     end = subString.length();
    answers.addElement(subString.substring(pos + 1, end));
   }
   int[] answerIds = new int[answers.size()];
   int answerCount = answers.size();
   for (int i = 0; i < answerCount; i++)
   {
    answerIds[i] = Integer.parseInt((String) answers.elementAt(i));
   }
   return new DialogEvent(12, hint, branchChoices, actor, answerIds);
  }
  else if (name.equals("TRANSFER_EVENT"))
  {
   // The transfer writes its sequences straight into the route passed as events and leaves event
   // null, so parseEventList adds nothing more for this fragment.
   buildTransferEvents(subString, sign, events);
  }
  else if (name.equals("PLAY_ANI_FULLSCREEN"))
  {
   // @speed must end with '|'; @dir, searched after it, goes through parseDirection, so unknown
   // text gives 0.
   pos = subString.indexOf("=", subString.indexOf("@speed"));
   end = subString.indexOf("|", pos);
   int speed = Integer.parseInt(subString.substring(pos + 1, end));
   pos = subString.indexOf("=", subString.indexOf("@dir", end));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int direction = parseDirection(subString.substring(pos + 1, end));
   event = new CommandEvent(96, speed, direction);
  }
  else if (name.equals("STOP_ANI_FULLSCREEN"))
  {
   event = new Region(97);
  }
  else if (name.equals("ADD_TENT"))
  {
   // The key is matched as 'mID' without '@'. x and y reach the Box as written, without the tile
   // snapping STAGECHANGE_EVENT applies, and the hint id is set on the Box afterwards.
   pos = subString.indexOf("=", subString.indexOf("mID"));
   end = subString.indexOf("|", pos);
   int tentType = Integer.parseInt(subString.substring(pos + 1, end));
   pos = subString.indexOf("=", subString.indexOf("@x", end));
   end = subString.indexOf("|", pos);
   int x = Integer.parseInt(subString.substring(pos + 1, end));
   pos = subString.indexOf("=", subString.indexOf("@y", end));
   end = subString.indexOf("|", pos);
   int y = Integer.parseInt(subString.substring(pos + 1, end));
   pos = subString.indexOf("=", subString.indexOf("@dir", end));
   end = subString.indexOf("|", pos);
   int direction = parseDirection(subString.substring(pos + 1, end));
   pos = subString.indexOf("=", subString.indexOf("@hintID", end));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int hintId = Integer.parseInt(subString.substring(pos + 1, end));
   Box tent = new Box(98, tentType, direction, x, y);
   tent.hintId = hintId;
   event = tent;
  }
  else if (name.equals("BLACKFLASH_SCREEN"))
  {
   // The @a value runs to the end of the text.
   int value = Integer.parseInt(subString.substring(subString.indexOf("=",
                subString.indexOf("@a")) + 1, subString.length()));
   event = new CommandEvent(100, value);
  }
  else if (name.equals("STOP_BLACKFLASH"))
  {
   event = new Region(101);
  }
  else if (name.equals("GOTO_TENT_ITEM"))
  {
   // @showID is kept as text in the event and @endID, possibly last, goes to extraParam.
   pos = subString.indexOf("=", subString.indexOf("@showID", nameEnd));
   end = subString.indexOf("|", pos);
   rawName = subString.substring(pos + 1, end);
   pos = subString.indexOf("=", subString.indexOf("@endID", end));
   if ((end = subString.indexOf("|", pos)) == -1)
    end = subString.length();
   int endId = Integer.parseInt(subString.substring(pos + 1, end));
   CommandEvent tentEvent = new CommandEvent(99, rawName);
   tentEvent.extraParam = endId;
   event = tentEvent;
  }
  else if (name.equals("GOTO_TENT"))
  {
   event = new Region(103);
  }

  return event;
 }

 /**
  * Wraps either one event (when the array is null) or every element of the array in a new Vector
  * and appends it to sink as one sequence; when event is null the array must be non-null.
  */
 private static void addEventSequence(Region event,
				      Region[] events,
				       Vector sink)
 {
  Vector seq = new Vector();
  if (event != null && events == null)
   seq.addElement(event);
  else
   for (int i = 0; i < events.length; i++)
    seq.addElement(events[i]);
  sink.addElement(seq);
 }

 private void parseEventList(String rawEvents, Vector sink, Actor sign)
 {
  int phaseId = 0;
  int tenantCount = 0;
  Region prev = null;
  phaseId = rawEvents.indexOf("@eid",0);
  Vector events = new Vector();
  while (phaseId != -1)
  {
   // The next '@eid' is searched from one past the current one, so each fragment runs up to the
   // following marker or the line end: '@eid=MOVIE_ON|@eid=STARTQUAKE_EVENT' splits into
   // '@eid=MOVIE_ON|' and '@eid=STARTQUAKE_EVENT'.
   tenantCount = rawEvents.indexOf("@eid", phaseId + 1);
   // sink is passed on so TRANSFER_EVENT can append its own sequences to the route ahead of this
   // line's sequence.
   prev = this.createEvent(rawEvents.substring(phaseId, tenantCount == -1 ? rawEvents.length() : tenantCount), sign, sink);
   if (prev != null)
    events.addElement(prev);
   if (tenantCount == -1)
    break;
   phaseId = tenantCount;
  }
  int totalEvents = events.size();
  boolean needsEffect = false;
  for (int i = 0; i < totalEvents; i++)
  {
   prev = (Region) events.elementAt(i);
   if (prev.type == 4 ||
       prev.type == 24 ||
       prev.type == 28 ||
       prev.type == 38 ||
       prev.type == 69 ||
       prev.type == 90)
   {
    needsEffect = true;
   }
  }
  if (needsEffect)
  {
   Vector fx = new Vector();
   // The effect value comes from GfxUtil.randomBelow with bound 4 on the shared GameScreen.random,
   // so it is drawn once per parsed line.
   fx.addElement(new CommandEvent(62, GfxUtil.randomBelow(GameScreen.random, 4)));
   addEventSequence((Region) fx.elementAt(0), null, sink);
  }
  if (totalEvents == 1)
  {
   addEventSequence((Region) events.elementAt(0), null, sink);
  }
  else if (totalEvents > 1)
  {
   Region[] effects = new Region[totalEvents];
   events.copyInto(effects);
   addEventSequence(null, effects, sink);
  }
  events = null;
  prev = null;
 }

 private static IntBlock parseEnemyEntry(String rawPhase)
  {
   IntBlock pm = new IntBlock();
   int unMid = rawPhase.indexOf("&", 0);
   int nodeCount =
    Integer.parseInt(rawPhase.substring(0, unMid));
   rawPhase.substring(unMid + 1, rawPhase.length());
   int chunkSize =
    Integer.parseInt(rawPhase.substring(unMid + 1, rawPhase.indexOf("#", unMid + 1)));
   int magicPos = rawPhase.indexOf("=",rawPhase.indexOf("@magic=", unMid + 1));
   int magicEnd = rawPhase.indexOf("#", magicPos);
   String magicStr = rawPhase.substring(magicPos + 1, magicEnd);
   int[] roleManIDs = null;
   if (magicStr != null && !magicStr.equals(""))
   {
    int start = 0;
    int amp;
    Vector parts = new Vector();
    // Split at '&': start moves one past each '&', so '5&7' yields '5' in the loop and the tail
    // '7' after it.
    while ((amp = magicStr.indexOf("&", start)) != -1)
    {
     parts.addElement(magicStr.substring(start, amp));
     start = amp;
     start++;
    }
    parts.addElement(magicStr.substring(start, magicStr.length()));
    int size = parts.size();
    roleManIDs = new int[size];
    for (int i = 0; i < size; i++)
     roleManIDs[i] = Integer.parseInt((String) parts.elementAt(i));
   }
   magicStr = null;
   String xMapSubString = rawPhase.substring(rawPhase.indexOf("=", magicEnd + 1) + 1, rawPhase.length());
   int uMapSubStringID;
   if (xMapSubString != null && !xMapSubString.equals(""))
   {
    uMapSubStringID = Integer.parseInt(xMapSubString);
   }
   else
    uMapSubStringID = -1;
   xMapSubString = null;
   pm.monsterId = nodeCount;
   pm.magics = roleManIDs;
   pm.attackId = uMapSubStringID;
   pm.id = chunkSize;
   return pm;
  }

 /**
  * Same mapping as parseDirection, but unknown text gives -1, which cannot be told apart from
  * 'left'; transfer and SET_MAN_POS_EVENT directions go through this version.
  */
 private static int parseDirectionOrNeg(String dirStr)
 {
  int dir = -1;
  if (dirStr.equals("up"))
   dir = 0;
  else if (dirStr.equals("down"))
   dir = 2;
  else if (dirStr.equals("left"))
   dir = -1;
  else if (dirStr.equals("right"))
   dir = 1;
  return dir;
 }
}
