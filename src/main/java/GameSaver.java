/*
 * Saves the game to the device's record store as one packed record, and reads it back in sections.
 * Saving builds a list of separate byte blocks: the game-state block, a count block plus one block
 * per entry for each task list, for each item bucket, for the party and benched unit lists and for
 * the army walkers. It then joins them into one array in which each block follows its own int
 * length. Loading reads the same length-prefixed blocks from the shared statsReader, so the load
 * methods must be called in the order the blocks were written. A save also rewrites a separate
 * score store holding four per-tier unit counts gathered while units are written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Holds the buffers and counters shared between one save or load pass and the public save and load
 * methods.
 */
public final class GameSaver {
      /**
       * Number of item-bucket sections that follow the task lists, read from the game-state block
       * by loadState, since writeGameState stores GameScreen.itemBuckets.length there.
       */
      int bucketCount = 0;
      GameScreen game;
      GameCanvas profile;
      /**
       * These stream fields are not assigned here; statsReader must already point at the start of
       * the packed save data before loadState, the first section, is read.
       */
      ByteArrayInputStream statsStream = null;
      DataInputStream statsReader = null;
      /**
       * Byte blocks collected during one saveGame call in write order; every write helper appends
       * to it, so it must be created before any of them runs.
       */
      private Vector records = null;
      /**
       * Set from saveGame's argument so the write helpers tick the progress bar only when asked;
       * the load methods always tick it.
       */
      private boolean showProgress = false;

      /**
       * Reads the first section, the game-state block, and restores globals and GameScreen fields
       * in exactly the order writeGameState wrote them; any read error is printed and leaves the
       * remaining fields unchanged.
       */
      final void loadState() {
            try {
                  // Each section starts with its byte length, so the whole block is read into
                  // memory and parsed from its own stream.
                  int blockLength = this.statsReader.readInt();
                  byte[] block = new byte[blockLength];
                  // These progress ticks only move the loading bar forward and do not affect what
                  // is read.
                  GameScreen.advanceProgress(3, false);
                  this.statsReader.read(block);
                  GameScreen.advanceProgress(1, false);
                  ByteArrayInputStream blockStream = new ByteArrayInputStream(block);
                  DataInputStream in = new DataInputStream(blockStream);
                  GameScreen.advanceProgress(3, false);
                  // Exactly four slot ints are read, whatever the length of the array that was
                  // saved.
                  int index = 4;
                  GameScreen.slots = new int[index];

                  for(index = 0; index < 4; ++index) {
                        GameScreen.slots[index] = in.readInt();
                  }

                  // The open-point flags are sized from WorldMap.points, so the number of points
                  // must be the same as when the game was saved, or every later field shifts.
                  GameScreen.openPoints = new boolean[WorldMap.points.length];

                  for(index = 0; index < GameScreen.openPoints.length; ++index) {
                        GameScreen.openPoints[index] = in.readBoolean();
                  }

                  GameScreen.battlesWon = in.readInt();
                  GameScreen.gameStarted = in.readBoolean();
                  GameScreen.animSpeed = in.readInt();
                  GameScreen.expMultiplier = in.readInt();
                  GameScreen.speedScale = in.readInt();
                  GameScreen.funds = in.readLong();
                  GameScreen.reputation = in.readInt();
                  GameScreen.score = in.readInt();
                  // These three flags belong to the game instance rather than to the static
                  // GameScreen state.
                  this.game.hasSaveData = in.readBoolean();
                  this.game.canRecover = in.readBoolean();
                  this.game.optionFlag = in.readBoolean();

                  // monstersSeen is not reallocated, so its existing length decides how many flags
                  // are read.
                  for(index = 0; index < GameScreen.monstersSeen.length; ++index) {
                        GameScreen.monstersSeen[index] = in.readBoolean();
                  }

                  GameScreen.loaded = in.readBoolean();
                  this.game.cityOwnerId = in.readInt();
                  // Tells the caller how many item-bucket sections to read after the three task
                  // lists.
                  this.bucketCount = in.readInt();
                  GameScreen.advanceProgress(3, false);
                  // The stored position is the tile-snapped one written by writeGameState, so the
                  // player comes back at the tile origin.
                  this.game.worldPoint = in.readInt();
                  this.game.playerX = in.readInt();
                  this.game.playerY = in.readInt();
                  // offsets within the tile are stored but not restored
                  in.readInt();
                  in.readInt();
                  GameScreen.advanceProgress(3, false);
                  // Facing is needed before the followers are rebuilt, because each follower
                  // copies it.
                  this.game.player.facing = in.readInt();
                  // Only follower ids are stored; each follower is recreated at the player's
                  // restored position and facing, not where it was.
                  int spriteCount = in.readInt();

                  for(int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
                        int spriteId = in.readInt();
                        this.game.addFollower(spriteId, this.game.playerX, this.game.playerY, this.game.player.facing, 0);
                  }

                  // pathGrid keeps its current length, which must match the saved grid cell for
                  // cell.
                  for(int cell = 0; cell < this.game.pathGrid.length; ++cell) {
                        this.game.pathGrid[cell] = in.readInt();
                  }

                  GameScreen.advanceProgress(3, false);
                  // doneBlocks, deletedEventIds and the later role and chest strings are stored
                  // whole with writeUTF.
                  this.game.doneBlocks = in.readUTF();
                  this.game.deletedEventIds = in.readUTF();
                  // The saved title count drives the loop, and each title index must exist in
                  // titles and storyTexts.
                  int entryCount = in.readInt();

                  int entry;
                  for(int titleIndex = 0; titleIndex < entryCount; ++titleIndex) {
                        this.game.titles[titleIndex] = in.readUTF();

                        // storyTexts rows are read in groups of four, and only the fourth value of
                        // each group (index 3) is saved. For example, a row of length 8 restores
                        // indexes 3 and 7.
                        for(entry = 0; entry < this.game.storyTexts[titleIndex].length / 4; ++entry) {
                              this.game.storyTexts[titleIndex][entry * 4 + 3] = in.readUTF();
                        }
                  }

                  // Chat log lines are appended to chatLog, not replacing it, so entries already
                  // in the log stay in front.
                  entryCount = in.readInt();

                  String line;
                  String pointIndex;
                  for(entry = 0; entry < entryCount; ++entry) {
                        line = in.readUTF();
                        this.game.chatLog.addElement(line);
                        // Each line has the form index*list. For example, "12*3,4" calls
                        // setPointList(12, "3,4"). A line without "*" gives -1 here, so substring
                        // throws and the rest of the block is abandoned.
                        int separator = line.indexOf("*", 0);
                        pointIndex = line.substring(0, separator);
                        String pointList = line.substring(separator + 1, line.length());
                        int parsedIndex = Integer.parseInt(pointIndex);
                        GameScreen.setPointList(parsedIndex, pointList);
                  }

                  this.game.removedRoles = in.readUTF();
                  GameScreen.advanceProgress(3, false);
                  this.game.openedChests = in.readUTF();
                  GameScreen.advanceProgress(3, false);
                  // A count of zero leaves pendingArgs as it was; only a nonzero count replaces
                  // the array.
                  entryCount = in.readInt();
                  if (entryCount != 0) {
                        this.game.pendingArgs = new int[entryCount];

                        for(int argIndex = 0; argIndex < entryCount; ++argIndex) {
                              entry = in.readInt();
                              this.game.pendingArgs[argIndex] = entry;
                        }
                  }

                  // Closing only releases the in-memory block; the shared statsReader stays open
                  // for the next section.
                  blockStream.close();
                  in.close();
            } catch (Exception e) {
                  e.printStackTrace();
            }
      }

      /**
       * Reads one unit-list section: a count block followed by that many unit blocks. It returns
       * the units parsed so far if a read fails, so a broken section yields a shorter list.
       */
      final Vector loadUnits() {
            Vector units = new Vector();

            try {
                  // The count sits in its own length-prefixed block, matching the separate header
                  // record writeUnits emits.
                  int length = this.statsReader.readInt();
                  byte[] data = new byte[length];
                  this.statsReader.read(data);
                  ByteArrayInputStream headerStream = new ByteArrayInputStream(data);
                  DataInputStream header = new DataInputStream(headerStream);
                  int unitCount = header.readInt();
                  headerStream.close();
                  header.close();

                  // Each unit is a separate length-prefixed block, so one unit's layout cannot
                  // shift the reads of the next one.
                  for(int i = 0; i < unitCount; ++i) {
                        GameScreen.advanceProgress(1, false);
                        length = this.statsReader.readInt();
                        data = new byte[length];
                        this.statsReader.read(data);
                        Monster unit = parseUnit(data);
                        units.addElement(unit);
                  }

                  return units;
            } catch (Exception e) {
                  return units;
            }
      }

      /**
       * Rebuilds one Monster from a unit block, reading fields in writeUnit's order, and returns
       * null if the block is short or malformed.
       */
      private Monster parseUnit(byte[] data) {
            try {
                  ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                  DataInputStream in = new DataInputStream(byteStream);
                  // The unit is built with a fixed argument of 5, and every stat is then
                  // overwritten from the block.
                  Monster unit = new Monster(this.game, 5);
                  unit.name = in.readUTF();
                  unit.state2 = in.readBoolean();
                  unit.level = in.readInt();
                  unit.isPlayer = in.readBoolean();
                  unit.kindId = in.readInt();
                  unit.hp = in.readInt();
                  unit.maxHp = in.readInt();
                  unit.hpCap = in.readInt();
                  unit.attack = in.readInt();
                  unit.orgAtt = in.readInt();
                  unit.defense = in.readInt();
                  unit.orgDef = in.readInt();
                  unit.agility = in.readInt();
                  unit.orgAgi = in.readInt();
                  unit.luck = in.readInt();
                  unit.orgLuck = in.readInt();
                  unit.magicAttack = in.readInt();
                  unit.orgMagicAttack = in.readInt();
                  unit.mp = in.readInt();
                  unit.maxMp = in.readInt();
                  unit.orgMaxMp = in.readInt();
                  unit.exp = in.readInt();
                  unit.experienceNeed = in.readInt();
                  unit.alive = in.readBoolean();
                  unit.round = in.readInt();
                  unit.skillCount = in.readInt();
                  unit.nextRound2 = in.readInt();
                  unit.x = in.readInt();
                  unit.action = in.readInt();
                  unit.dodge = in.readInt();
                  unit.crt = in.readInt();
                  // Skills are always a 4 by 3 grid of ints, matching the twelve values writeUnit
                  // writes.
                  int[][] slots = new int[4][3];

                  int row;
                  int column;
                  for(row = 0; row < 4; ++row) {
                        for(column = 0; column < 3; ++column) {
                              slots[row][column] = in.readInt();
                        }
                  }

                  unit.skills = slots;
                  // Exactly two modelling flags are read, so the saved modelling array must have
                  // been that length.
                  boolean[] resist = new boolean[2];

                  for(column = 0; column < resist.length; ++column) {
                        resist[column] = in.readBoolean();
                  }

                  unit.modelling = resist;
                  // A marker of -1 means no weapon; writeUnit writes 1 for a weapon, and any value
                  // other than -1 is treated as present.
                  column = in.readInt();
                  int itemId = 0;
                  int itemLevel = 0;
                  ItemConfig item;
                  // Extras are saved by id only and rebuilt through createItem, so any per-extra
                  // state other than the id comes from createItem defaults.
                  if (column != -1) {
                        itemId = in.readInt();
                        itemLevel = in.readInt();
                        int extraCount = in.readInt();
                        item = new ItemConfig(this.game, itemId, itemLevel);

                        for(int extraIndex = 0; extraIndex < extraCount; ++extraIndex) {
                              row = in.readInt();
                              ItemConfig extra = this.game.createItem(row);
                              item.extras.addElement(extra);
                        }

                        unit.weapon = item;
                  }

                  // The equipment slots follow the weapon, one marker each, and the count comes
                  // from the new unit's equips length, which must match the save.
                  for(row = 0; row < unit.equips.length; ++row) {
                        column = in.readInt();
                        if (column != -1) {
                              itemId = in.readInt();
                              itemLevel = in.readInt();
                              int extraCount = in.readInt();
                              item = new ItemConfig(this.game, itemId, itemLevel);

                              for(int extraIndex = 0; extraIndex < extraCount; ++extraIndex) {
                                    int extraId = in.readInt();
                                    ItemConfig extra = this.game.createItem(extraId);
                                    item.extras.addElement(extra);
                              }

                              unit.equips[row] = item;
                        }
                  }

                  byteStream.close();
                  in.close();
                  return unit;
            } catch (Exception e) {
                  return null;
            }
      }

      /**
       * Rebuilds one item group from its block (id, level, slot limit, extra count, extra ids),
       * returning null on a malformed block.
       */
      private ItemConfig parseItem(byte[] data) {
            try {
                  ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                  DataInputStream in = new DataInputStream(byteStream);
                  int itemId = in.readInt();
                  int level = in.readInt();
                  int slotLimit = in.readInt();
                  int extraCount = in.readInt();
                  ItemConfig group = new ItemConfig(this.game, itemId, level);
                  // A fresh extras list is assigned before filling, so only the saved extras end
                  // up on the group.
                  group.extras = new Vector();

                  for(int i = 0; i < extraCount; ++i) {
                        int extraId = in.readInt();
                        ItemConfig extra = this.game.createItem(extraId);
                        group.extras.addElement(extra);
                  }

                  // Level and slotLimit are set after construction, so the saved values win over
                  // whatever the constructor set.
                  group.level = level;
                  group.slotLimit = slotLimit;
                  byteStream.close();
                  in.close();
                  return group;
            } catch (Exception e) {
                  return null;
            }
      }

      /**
       * Reads one item-bucket section, laid out like loadUnits' section. On a read error the
       * groups parsed so far are returned.
       */
      final Vector loadItems() {
            Vector groups = new Vector();

            try {
                  int length = this.statsReader.readInt();
                  byte[] data = new byte[length];
                  this.statsReader.read(data);
                  ByteArrayInputStream headerStream = new ByteArrayInputStream(data);
                  DataInputStream header = new DataInputStream(headerStream);
                  int groupCount = header.readInt();
                  headerStream.close();
                  header.close();

                  // For example, a header count of 3 consumes three more length-prefixed blocks
                  // from statsReader.
                  for(int i = 0; i < groupCount; ++i) {
                        GameScreen.advanceProgress(1, false);
                        length = this.statsReader.readInt();
                        data = new byte[length];
                        this.statsReader.read(data);
                        ItemConfig group = this.parseItem(data);
                        groups.addElement(group);
                  }

                  return groups;
            } catch (Exception e) {
                  return groups;
            }
      }

      /**
       * Reads one task-list section and appends each task to the list the flags select: abandoned
       * wins over active, and with both false the tasks go to doneTasks. Errors are swallowed, so
       * a failed section leaves the lists partly filled.
       */
      final void loadTasks(boolean active, boolean abandoned) {
            try {
                  int length = this.statsReader.readInt();
                  byte[] data = new byte[length];
                  this.statsReader.read(data);
                  ByteArrayInputStream headerStream = new ByteArrayInputStream(data);
                  DataInputStream header = new DataInputStream(headerStream);
                  int taskCount = header.readInt();
                  headerStream.close();
                  header.close();

                  for(int i = 0; i < taskCount; ++i) {
                        GameScreen.advanceProgress(1, false);
                        length = this.statsReader.readInt();
                        data = new byte[length];
                        this.statsReader.read(data);
                        Task task = this.parseTask(data);
                        // The flags must match those writeTasks used for this section, or tasks
                        // land in the wrong list.
                        if (abandoned) {
                              this.game.abandonedTasks.addElement(task);
                        } else if (active) {
                              this.game.activeTasks.addElement(task);
                        } else {
                              this.game.doneTasks.addElement(task);
                        }
                  }

            } catch (Exception e) {
            }
      }

      /**
       * Rebuilds a Task from its id and two flags, returning null if the block is malformed.
       */
      private Task parseTask(byte[] data) {
            try {
                  ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                  DataInputStream in = new DataInputStream(byteStream);
                  int id = in.readInt();
                  boolean done = in.readBoolean();
                  boolean active = in.readBoolean();
                  Task task = new Task(this.game, id);
                  task.done = done;
                  // The second flag is the one writeTasks wrote from allFinished, so it goes back
                  // to allFinished.
                  task.allFinished = active;
                  byteStream.close();
                  in.close();
                  return task;
            } catch (Exception e) {
                  return null;
            }
      }

      /**
       * Keeps the game screen whose state is saved and loaded, and the canvas whose tier counters
       * writeUnit fills during a save.
       */
      public GameSaver(GameScreen game, GameCanvas profile) {
            this.game = game;
            this.profile = profile;
      }

      /**
       * Appends one item group's block to records. Extras are stored by id only, and on a write
       * error nothing is appended.
       */
      private void writeItem(ItemConfig group) {
            try {
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(byteStream);
                  out.writeInt(group.itemId);
                  out.writeInt(group.level);
                  out.writeInt(group.slotLimit);
                  // The extra count comes before the ids so parseItem knows how many ids follow.
                  int extraCount = group.extras.size();
                  out.writeInt(extraCount);

                  for(int i = 0; i < extraCount; ++i) {
                        ItemConfig extra = (ItemConfig)group.extras.elementAt(i);
                        out.writeInt(extra.itemId);
                  }

                  out.flush();
                  byte[] bytes = byteStream.toByteArray();
                  byteStream.close();
                  out.close();
                  this.records.addElement(bytes);
            } catch (Exception e) {
            }
      }

      /**
       * Writes a unit-list section: a count block, then one block per unit. A null list is stored
       * as a count of 0, so loading reads it as an empty section.
       */
      private void writeUnits(Vector units) {
            try {
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(byteStream);
                  if (units == null) {
                        out.writeInt(0);
                        byte[] bytes = byteStream.toByteArray();
                        this.records.addElement(bytes);
                        byteStream.close();
                        out.close();
                  } else {
                        int unitCount = units.size();
                        out.writeInt(unitCount);
                        // The count block is added before any unit blocks, which is the order
                        // loadUnits expects.
                        byte[] bytes = byteStream.toByteArray();
                        this.records.addElement(bytes);
                        byteStream.close();
                        out.close();

                        for(int i = 0; i < unitCount; ++i) {
                              if (this.showProgress) {
                                    GameScreen.advanceProgress(1, false);
                              }

                              Monster unit = (Monster)units.elementAt(i);
                              this.writeUnit(unit);
                        }

                  }
            } catch (Exception e) {
            }
      }

      /**
       * Appends one unit's block and also counts the unit into one of the profile's four tier
       * counters, based on Monster.getLevelBracket for its kind.
       */
      private void writeUnit(Monster unit) {
            try {
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(byteStream);
                  out.writeUTF(unit.name);
                  out.writeBoolean(unit.state2);
                  out.writeInt(unit.level);
                  // Brackets 0 to 3 each bump their own counter; any other result is not counted.
                  switch(Monster.getLevelBracket(unit.kindId, this.game)) {
                  case 0:
                        this.profile.tier0Count++;
                        break;
                  case 1:
                        this.profile.tier1Count++;
                        break;
                  case 2:
                        this.profile.tier2Count++;
                        break;
                  case 3:
                        this.profile.tier3Count++;
                  }

                  // The rest follows parseUnit's read order exactly; adding or reordering a field
                  // here needs the same change there.
                  out.writeBoolean(unit.isPlayer);
                  out.writeInt(unit.kindId);
                  out.writeInt(unit.hp);
                  out.writeInt(unit.maxHp);
                  out.writeInt(unit.hpCap);
                  out.writeInt(unit.attack);
                  out.writeInt(unit.orgAtt);
                  out.writeInt(unit.defense);
                  out.writeInt(unit.orgDef);
                  out.writeInt(unit.agility);
                  out.writeInt(unit.orgAgi);
                  out.writeInt(unit.luck);
                  out.writeInt(unit.orgLuck);
                  out.writeInt(unit.magicAttack);
                  out.writeInt(unit.orgMagicAttack);
                  out.writeInt(unit.mp);
                  out.writeInt(unit.maxMp);
                  out.writeInt(unit.orgMaxMp);
                  out.writeInt(unit.exp);
                  out.writeInt(unit.experienceNeed);
                  out.writeBoolean(unit.alive);
                  out.writeInt(unit.round);
                  out.writeInt(unit.skillCount);
                  out.writeInt(unit.nextRound2);
                  out.writeInt(unit.x);
                  out.writeInt(unit.action);
                  out.writeInt(unit.dodge);
                  out.writeInt(unit.crt);

                  int i;
                  int j;
                  // Skills are written as a fixed 4 by 3 grid, matching the array parseUnit
                  // builds.
                  for(i = 0; i < 4; ++i) {
                        for(j = 0; j < 3; ++j) {
                              out.writeInt(unit.skills[i][j]);
                        }
                  }

                  // The count comes from modelling.length, but parseUnit reads back exactly two
                  // flags.
                  for(i = 0; i < unit.modelling.length; ++i) {
                        out.writeBoolean(unit.modelling[i]);
                  }

                  // 1 marks a weapon followed by id, level, extra count and extra ids; -1 marks no
                  // weapon.
                  if (unit.weapon != null) {
                        out.writeInt(1);
                        out.writeInt(unit.weapon.itemId);
                        out.writeInt(unit.weapon.level);
                        j = unit.weapon.extras.size();
                        out.writeInt(j);

                        for(i = 0; i < j; ++i) {
                              out.writeInt(((ItemConfig)unit.weapon.extras.elementAt(i)).itemId);
                        }
                  } else {
                        out.writeInt(-1);
                  }

                  // Each equipment slot gets its own marker, so empty slots keep their positions
                  // on load.
                  for(i = 0; i < unit.equips.length; ++i) {
                        if (unit.equips[i] != null) {
                              out.writeInt(1);
                              out.writeInt(unit.equips[i].itemId);
                              out.writeInt(unit.equips[i].level);
                              j = unit.equips[i].extras.size();
                              out.writeInt(j);

                              for(int extraIndex = 0; extraIndex < j; ++extraIndex) {
                                    out.writeInt(((ItemConfig)unit.equips[i].extras.elementAt(extraIndex)).itemId);
                              }
                        } else {
                              out.writeInt(-1);
                        }
                  }

                  out.flush();
                  byte[] bytes = byteStream.toByteArray();
                  byteStream.close();
                  out.close();
                  this.records.addElement(bytes);
            } catch (Exception e) {
            }
      }

      /**
       * Writes one item-bucket section as a count block followed by one block per group; a null
       * bucket is stored as a count of 0.
       */
      private void writeItems(Vector groups) {
            try {
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(byteStream);
                  // Both branches emit exactly one header block, so loadItems always finds a count
                  // for every bucket.
                  if (groups != null) {
                        int groupCount = groups.size();
                        out.writeInt(groupCount);
                        byte[] bytes = byteStream.toByteArray();
                        this.records.addElement(bytes);
                        byteStream.close();
                        out.close();

                        for(int i = 0; i < groupCount; ++i) {
                              if (this.showProgress) {
                                    GameScreen.advanceProgress(1, false);
                              }

                              ItemConfig group = (ItemConfig)groups.elementAt(i);
                              this.writeItem(group);
                        }

                  } else {
                        out.writeInt(0);
                        byte[] bytes = byteStream.toByteArray();
                        this.records.addElement(bytes);
                        byteStream.close();
                        out.close();
                  }
            } catch (Exception e) {
            }
      }

      /**
       * Writes the whole game as one record in the profile's "Game" store, then rewrites the
       * profile's score store with this save's tier counts. withProgress turns on the progress-bar
       * ticks during the save.
       */
      final void saveGame(boolean withProgress) {
            // no saving while units are deployed or a unit is acting
            if (this.game == null || (this.game.deployed == null || this.game.deployed.size() <= 0) && this.game.target == null) {
                  try {
                        // The tier counters are reset here because writeUnit increments them for
                        // every unit in both the party and the benched list.
                        this.profile.tier0Count = 0;
                        this.profile.tier1Count = 0;
                        this.profile.tier2Count = 0;
                        this.profile.tier3Count = 0;
                        this.showProgress = withProgress;
                        // The store is deleted and recreated so it only ever holds this one
                        // record. The name is the profile id followed by "Game".
                        RecordStore.deleteRecordStore((new StringBuffer(String.valueOf(GameCanvas.profileId))).append("Game").toString());
                        RecordStore store = RecordStore.openRecordStore((new StringBuffer(String.valueOf(GameCanvas.profileId))).append("Game").toString(), true);
                        // A fresh list per save, so blocks from an earlier save never leak in.
                        this.records = new Vector();
                        if (withProgress) {
                              GameScreen.advanceProgress(3, false);
                        }

                        int bucket = 0;
                        // Block order here is the read order: state, then active, done and
                        // abandoned tasks, then each item bucket, party, benched units and armies.
                        this.writeGameState();
                        this.writeTasks(true, false);
                        this.writeTasks(false, false);
                        this.writeTasks(false, true);

                        // One section per bucket; writeGameState already recorded
                        // itemBuckets.length so the loader knows how many to read.
                        for(; bucket < GameScreen.itemBuckets.length; ++bucket) {
                              if (withProgress) {
                                    GameScreen.advanceProgress(3, false);
                              }

                              this.writeItems(GameScreen.itemBuckets[bucket]);
                        }

                        if (withProgress) {
                              GameScreen.advanceProgress(5, false);
                        }

                        // party and benchedUnits use the same section format and are told apart
                        // only by their position in the file.
                        this.writeUnits(this.game.party);
                        if (withProgress) {
                              GameScreen.advanceProgress(5, false);
                        }

                        this.writeUnits(this.game.benchedUnits);
                        this.writeWalkers(this.game.armies);
                        if (withProgress) {
                              GameScreen.advanceProgress(5, false);
                        }

                        // Joins the blocks with an int length before each. For example, blocks of
                        // 10 and 4 bytes give 4+10+4+4 = 22 bytes.
                        int recordCount = this.records.size();
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(byteStream);
                        if (withProgress) {
                              GameScreen.advanceProgress(5, false);
                        }

                        for(int i = 0; i < recordCount; ++i) {
                              byte[] record = (byte[])this.records.elementAt(i);
                              out.writeInt(record.length);
                              out.write(record);
                        }

                        if (withProgress) {
                              GameScreen.advanceProgress(5, false);
                        }

                        // Clearing the list drops the block arrays once they are copied into the
                        // joined stream.
                        this.records.removeAllElements();
                        byte[] saveData = byteStream.toByteArray();
                        if (withProgress) {
                              GameScreen.advanceProgress(5, true);
                        }

                        // The joined data is stored as a single record in the freshly created
                        // store.
                        store.addRecord(saveData, 0, saveData.length);
                        out.close();
                        byteStream.close();
                        store.closeRecordStore();

                        // the first save finds no score store to delete
                        try {
                              RecordStore.deleteRecordStore((new StringBuffer("score")).append(GameCanvas.profileId).toString());
                        } catch (Exception e) {
                        }

                        try {
                              // The score store holds four bytes, one per tier count.
                              // DataOutputStream.write(int) keeps only the low 8 bits, so a count
                              // of 300 is stored as 44.
                              RecordStore scoreStore = RecordStore.openRecordStore((new StringBuffer("score")).append(GameCanvas.profileId).toString(), true);
                              ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
                              DataOutputStream scoreOut = new DataOutputStream(scoreBytes);
                              scoreOut.write(this.profile.tier0Count);
                              scoreOut.write(this.profile.tier1Count);
                              scoreOut.write(this.profile.tier2Count);
                              scoreOut.write(this.profile.tier3Count);
                              byte[] scoreData = scoreBytes.toByteArray();
                              scoreStore.addRecord(scoreData, 0, scoreData.length);
                              scoreOut.close();
                              scoreBytes.close();
                              scoreStore.closeRecordStore();
                        } catch (Exception e) {
                        }
                  } catch (Exception e) {
                        e.printStackTrace();
                  }

            }
      }

      /**
       * Writes one task-list section, chosen by the same flags loadTasks takes: abandoned wins,
       * then active, else done. A null list becomes a count of 0.
       */
      private void writeTasks(boolean active, boolean abandoned) {
            try {
                  int taskCount = 0;
                  Vector tasks = abandoned ? this.game.abandonedTasks : (active ? this.game.activeTasks : this.game.doneTasks);
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(byteStream);
                  if (tasks != null) {
                        taskCount = tasks.size();
                        out.writeInt(taskCount);
                        byte[] header = byteStream.toByteArray();
                        this.records.addElement(header);
                        byteStream.close();
                        out.close();

                        // A task that fails to encode is skipped without a block while the header
                        // still counts it, which shifts every later block read by the loader.
                        for(int i = 0; i < taskCount; ++i) {
                              if (this.showProgress) {
                                    GameScreen.advanceProgress(1, false);
                              }

                              Task task = (Task)tasks.elementAt(i);

                              try {
                                    ByteArrayOutputStream taskBytes = new ByteArrayOutputStream();
                                    DataOutputStream taskOut = new DataOutputStream(taskBytes);
                                    // Each task block is its id followed by the done and
                                    // allFinished flags, the order parseTask reads.
                                    taskOut.writeInt(task.id);
                                    taskOut.writeBoolean(task.done);
                                    taskOut.writeBoolean(task.allFinished);
                                    taskOut.flush();
                                    byte[] record = taskBytes.toByteArray();
                                    taskBytes.close();
                                    taskOut.close();
                                    this.records.addElement(record);
                              } catch (Exception e) {
                              }
                        }

                  } else {
                        out.writeInt(0);
                        byte[] header = byteStream.toByteArray();
                        this.records.addElement(header);
                        byteStream.close();
                        out.close();
                  }
            } catch (Exception e) {
            }
      }

      /**
       * Builds the first block of the save from static GameScreen state and instance fields, in
       * the exact order loadState reads them; errors are printed and nothing is appended.
       */
      private void writeGameState() {
            try {
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(byteStream);
                  if (this.showProgress) {
                        GameScreen.advanceProgress(1, false);
                  }

                  // All slots are written here, while loadState reads back exactly four.
                  for(int i = 0; i < GameScreen.slots.length; ++i) {
                        out.writeInt(GameScreen.slots[i]);
                  }

                  for(int i = 0; i < GameScreen.openPoints.length; ++i) {
                        out.writeBoolean(GameScreen.openPoints[i]);
                  }

                  out.writeInt(GameScreen.battlesWon);
                  out.writeBoolean(GameScreen.gameStarted);
                  out.writeInt(GameScreen.animSpeed);
                  out.writeInt(GameScreen.expMultiplier);
                  out.writeInt(GameScreen.speedScale);
                  out.writeLong(GameScreen.funds);
                  out.writeInt(GameScreen.reputation);
                  out.writeInt(GameScreen.score);
                  out.writeBoolean(this.game.hasSaveData);
                  out.writeBoolean(this.game.canRecover);
                  out.writeBoolean(this.game.optionFlag);

                  int value;
                  for(value = 0; value < GameScreen.monstersSeen.length; ++value) {
                        out.writeBoolean(GameScreen.monstersSeen[value]);
                  }

                  out.writeBoolean(GameScreen.loaded);
                  out.writeInt(this.game.cityOwnerId);
                  // The bucket count is written here so loadState can hand it to the loader as
                  // bucketCount.
                  out.writeInt(GameScreen.itemBuckets.length);
                  if (this.showProgress) {
                        GameScreen.advanceProgress(1, false);
                  }

                  out.writeInt(this.game.worldPoint);
                  // The tile-snapped position is saved for reloading. For example, if
                  // snapToTileWidth maps 53 to 48, 48 is saved here and the offset written below
                  // is 5.
                  value = GameScreen.snapToTileWidth(this.game.playerX);
                  out.writeInt(value);
                  value = GameScreen.snapToTileHeight(this.game.playerY);
                  out.writeInt(value);
                  out.writeInt(this.game.playerX - GameScreen.snapToTileWidth(this.game.playerX));
                  out.writeInt(this.game.playerY - GameScreen.snapToTileHeight(this.game.playerY));
                  if (this.showProgress) {
                        GameScreen.advanceProgress(1, false);
                  }

                  out.writeInt(this.game.player.facing);
                  // Only follower ids are saved; loadState recreates each follower at the player's
                  // position.
                  int walkerCount = this.game.followers.size();
                  out.writeInt(walkerCount);

                  int i;
                  for(i = 0; i < walkerCount; ++i) {
                        Walker walker = (Walker)this.game.followers.elementAt(i);
                        out.writeInt(walker.id);
                  }

                  // Every pathGrid cell is written, and loadState reads back as many cells as its
                  // current grid holds.
                  for(i = 0; i < this.game.pathGrid.length; ++i) {
                        out.writeInt(this.game.pathGrid[i]);
                  }

                  if (this.showProgress) {
                        GameScreen.advanceProgress(1, false);
                  }

                  out.writeUTF(this.game.doneBlocks);
                  out.writeUTF(this.game.deletedEventIds);
                  // The title count precedes the titles so loadState knows how many to read; each
                  // title is followed by the fourth value of every group of four in its storyTexts
                  // row.
                  value = this.game.titles.length;
                  out.writeInt(value);

                  for(i = 0; i < value; ++i) {
                        out.writeUTF(this.game.titles[i]);

                        for(int entry = 0; entry < this.game.storyTexts[i].length / 4; ++entry) {
                              out.writeUTF(this.game.storyTexts[i][entry * 4 + 3]);
                        }
                  }

                  // Chat log entries are saved verbatim; on load each one must have the index*list
                  // form.
                  value = this.game.chatLog.size();
                  out.writeInt(value);

                  for(i = 0; i < value; ++i) {
                        String line = (String)this.game.chatLog.elementAt(i);
                        out.writeUTF(line);
                  }

                  out.writeUTF(this.game.removedRoles);
                  if (this.showProgress) {
                        GameScreen.advanceProgress(1, false);
                  }

                  out.writeUTF(this.game.openedChests);
                  if (this.showProgress) {
                        GameScreen.advanceProgress(1, false);
                  }

                  // A null pendingArgs is saved as a zero count, which on load leaves the field
                  // untouched.
                  if (this.game.pendingArgs != null) {
                        out.writeInt(this.game.pendingArgs.length);

                        for(i = 0; i < this.game.pendingArgs.length; ++i) {
                              out.writeInt(this.game.pendingArgs[i]);
                        }
                  } else {
                        out.writeInt(0);
                  }

                  // The block is built in memory and only added to records once it is complete, so
                  // a failure part-way adds nothing.
                  byte[] bytes = byteStream.toByteArray();
                  byteStream.close();
                  out.close();
                  this.records.addElement(bytes);
            } catch (Exception e) {
                  e.printStackTrace();
            }
      }

      /**
       * Writes the armies section as a count block plus one ten-int block per walker; a null list
       * becomes a count of 0.
       */
      private void writeWalkers(Vector walkers) {
            try {
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(byteStream);
                  if (walkers == null) {
                        out.writeInt(0);
                        byte[] header = byteStream.toByteArray();
                        this.records.addElement(header);
                        byteStream.close();
                        out.close();
                  } else {
                        int walkerCount = walkers.size();
                        out.writeInt(walkerCount);
                        byte[] header = byteStream.toByteArray();
                        this.records.addElement(header);
                        byteStream.close();
                        out.close();

                        // As with tasks, a walker that fails to encode adds no block while the
                        // header still counts it.
                        for(int i = 0; i < walkerCount; ++i) {
                              if (this.showProgress) {
                                    GameScreen.advanceProgress(1, false);
                              }

                              Walker walker = (Walker)walkers.elementAt(i);

                              try {
                                    ByteArrayOutputStream walkerBytes = new ByteArrayOutputStream();
                                    DataOutputStream walkerOut = new DataOutputStream(walkerBytes);
                                    // The ten ints follow the order parseWalker reads them in.
                                    walkerOut.writeInt(walker.id);
                                    walkerOut.writeInt(walker.posX);
                                    walkerOut.writeInt(walker.posY);
                                    walkerOut.writeInt(walker.stepIndex);
                                    walkerOut.writeInt(walker.objId);
                                    walkerOut.writeInt(walker.hitHeight);
                                    walkerOut.writeInt(walker.state);
                                    walkerOut.writeInt(walker.tolerance);
                                    walkerOut.writeInt(walker.spare);
                                    walkerOut.writeInt(walker.targetX);
                                    walkerOut.flush();
                                    byte[] record = walkerBytes.toByteArray();
                                    walkerBytes.close();
                                    walkerOut.close();
                                    this.records.addElement(record);
                              } catch (Exception e) {
                              }
                        }

                  }
            } catch (Exception e) {
            }
      }

      /**
       * Reads the armies section and replaces the current armies with the saved walkers. A zero
       * count keeps the existing armies, and an IO error is printed with the list left
       * part-filled.
       */
      final void loadWalkers() {
            try {
                  int length = this.statsReader.readInt();
                  byte[] data = new byte[length];
                  this.statsReader.read(data);
                  ByteArrayInputStream headerStream = new ByteArrayInputStream(data);
                  DataInputStream header = new DataInputStream(headerStream);
                  int walkerCount = header.readInt();
                  headerStream.close();
                  header.close();
                  // The list is cleared only when the save actually has walkers, so an empty
                  // section leaves the armies as they were.
                  if (walkerCount > 0) {
                        this.game.armies.removeAllElements();
                  }

                  // Each walker block is parsed on its own and added in saved order.
                  for(int i = 0; i < walkerCount; ++i) {
                        GameScreen.advanceProgress(1, false);
                        length = this.statsReader.readInt();
                        data = new byte[length];
                        this.statsReader.read(data);
                        Walker walker = this.parseWalker(data);
                        this.game.armies.addElement(walker);
                  }

            } catch (IOException e) {
                  e.printStackTrace();
            }
      }

      /**
       * Rebuilds a Walker from its ten saved ints, returning null if the block is short.
       */
      private Walker parseWalker(byte[] data) {
            try {
                  ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                  DataInputStream in = new DataInputStream(byteStream);
                  int id = in.readInt();
                  int x = in.readInt();
                  int y = in.readInt();
                  int stepIndex = in.readInt();
                  int objId = in.readInt();
                  // This sixth value is the one writeWalkers wrote from hitHeight.
                  int pauseDelay = in.readInt();
                  int state = in.readInt();
                  int tolerance = in.readInt();
                  int spare = in.readInt();
                  int targetX = in.readInt();
                  byteStream.close();
                  in.close();
                  // The id is passed twice and the sixth saved value goes last. stepIndex, objId,
                  // spare and targetX are set afterward because the constructor does not take
                  // them.
                  Walker walker = new Walker(this.game, x, y, state, tolerance, id, id, pauseDelay);
                  walker.stepIndex = stepIndex;
                  walker.objId = objId;
                  walker.spare = spare;
                  walker.targetX = targetX;
                  return walker;
            } catch (Exception e) {
                  return null;
            }
      }
}
