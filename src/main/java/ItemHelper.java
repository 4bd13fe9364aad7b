/*
 * Wraps one skill for battle. Static helpers forward a skill id to MagicLoader for cost, chance,
 * turns, attack, amount, name and description. An instance holds the skill's id, level, sprite,
 * particle groups, direction and phase, and draws the groups.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemHelper {
  GameScreen gameScreen = null;
  
  int id;
  
  int tick = 0;
  
  Alignment battleSprite;
  
  BattleState[] particleGroups = null;
  
  int direction;
  
  int phase;
  
  int skillLevel = 1;
  
  Monster[] targets = null;
  
  static int getUseType(int skillId, GameScreen g) { return MagicLoader.getUseType(skillId); }
  
  static int getChance(int skillId, GameScreen g) { return MagicLoader.getChance(skillId); }
  
  static String getDescription(int skillId, GameScreen g) { return (new MagicLoader(g)).describe(skillId); }
  
  static String getName(int skillId, GameScreen g) {
    return MagicLoader.getName(skillId);
  }
  
  public ItemHelper(GameScreen g, int skillId, int skillLevel) {
    this.gameScreen = g;
    this.id = skillId;
    this.skillLevel = skillLevel;
  }
  
  static int getMagicCost(int skillId, GameScreen g) { return MagicLoader.getMagicCost(skillId); }
  
  static int getEffectType(int skillId, GameScreen g) { return MagicLoader.getMApp(skillId); }
  
  /**
   * Draws only in phase 1, and then only groups that are unlocked and have mode 0 or below; the
   * flip flag comes from direction.
   */
  final void drawEffects(Graphics p) {
    if (this.phase != 1)
      return; 
    for (int i = 0; i < this.particleGroups.length; i++) {
      if (!this.particleGroups[i].locked && this.particleGroups[i].mode <= 0)
        
        Animation.draw(this.battleSprite.animation, p, this.particleGroups[i].cooldown, this.particleGroups[i].count, 0, this.particleGroups[i].frame, 
            GfxUtil.isNone(this.direction)); 
    } 
  }
  
  /**
   * Linear search by id: the first match wins, and null means no record.
   */
  static MagicEntry findRecord(int item) {
    for (int i = 0; i < MagicLoader.magics.length; i++) {
      if (MagicLoader.magics[i].id == item)
        return MagicLoader.magics[i]; 
    } 
    return null;
  }

  /**
   * Dereferences particleGroups and battleSprite, so both must be set; after this, drawEffects
   * must not run in phase 1 until they are rebuilt.
   */
  final void disposeData() {
    for (int i = 0; i < this.particleGroups.length; i++) {
      this.particleGroups[i] = null;
    }
    this.particleGroups = null;
    if (this.battleSprite.animation != null) {
      Animation.release(this.battleSprite.animation);
    }
    this.battleSprite = null;
  }
  
  static int getTurns(int skillId, GameScreen g) { return MagicLoader.getTurns(skillId); }
  
  static int getAttack(int skillId, GameScreen g) { return MagicLoader.getAttack(skillId); }
  
  static int getAmount(int skillId, GameScreen g) { return MagicLoader.getValue(skillId); }
}
