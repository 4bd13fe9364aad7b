import javax.microedition.lcdui.Graphics;

public final class ItemHelper {
  GameScreen gameScreen = null;
  
  int id;
  
  int count = 0;
  
  Alignment battleSprite;
  
  BattleState[] particleGroups = null;
  
  int action;
  
  int orientation;
  
  int targetCount = 1;
  
  Monster[] rows = null;
  
  static int getHealth(int item, GameScreen g) { return (new MagicLoader(g)).getUseType(item); }
  
  static int getMana(int item, GameScreen g) { return (new MagicLoader(g)).getChance(item); }
  
  static String getName(int item, GameScreen g) { return (new MagicLoader(g)).describe(item); }
  
  static String getDescription(int item, GameScreen g) {
    return (new MagicLoader(g)).getName(item);
  }
  
  public ItemHelper(GameScreen g, int item, int pagesize) {
    this.gameScreen = g;
    this.id = item;
    this.targetCount = pagesize;
  }
  
  static int getAttack(int item, GameScreen g) { return (new MagicLoader(g)).getMagicCost(item); }
  
  static int getDefense(int item, GameScreen g) { return (new MagicLoader(g)).getMApp(item); }
  
  final void drawEffects(Graphics p) {
    if (this.orientation != 1)
      return; 
    for (int i = 0; i < this.particleGroups.length; i++) {
      if (!this.particleGroups[i].locked && this.particleGroups[i].mode <= 0)
        
        Animation.draw(this.battleSprite.animation, p, this.particleGroups[i].cooldown, this.particleGroups[i].count, 0, this.particleGroups[i].frame, 
            GfxUtil.isNone(this.action)); 
    } 
  }
  
  static MagicEntry findRecord(int item) {
    for (int i = 0; i < MagicLoader.magics.length; i++) {
      if (MagicLoader.magics[i].id == item)
        return MagicLoader.magics[i]; 
    } 
    return null;
  }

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
  
  static int getSpeed(int item, GameScreen g) { return (new MagicLoader(g)).getExtra(item); }
  
  static int getLuck(int item, GameScreen g) { return (new MagicLoader(g)).getAttack(item); }
  
  static int getRank(int item, GameScreen g) { return (new MagicLoader(g)).getValue(item); }
}
