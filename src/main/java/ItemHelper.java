import javax.microedition.lcdui.Graphics;

public final class ItemHelper {
  GameScreen game = null;
  
  int id;
  
  int count = 0;
  
  Alignment sprite;
  
  BattleState[] effects = null;
  
  int frame;
  
  int state;
  
  int zoom = 1;
  
  Monster[] rows = null;
  
  static int getHealth(int item, GameScreen g) { return (new MagicLoader(g)).getUseType(item); }
  
  static int getMana(int item, GameScreen g) { return (new MagicLoader(g)).getChance(item); }
  
  static String getName(int item, GameScreen g) { return (new MagicLoader(g)).describe(item); }
  
  static String getDescription(int item, GameScreen g) {
    return (new MagicLoader(g)).getName(item);
  }
  
  public ItemHelper(GameScreen g, int item, int pagesize) {
    this.game = g;
    this.id = item;
    this.zoom = pagesize;
  }
  
  static int getAttack(int item, GameScreen g) { return (new MagicLoader(g)).getMagicCost(item); }
  
  static int getDefense(int item, GameScreen g) { return (new MagicLoader(g)).getMApp(item); }
  
  final void drawEffects(Graphics p) {
    if (this.state != 1)
      return; 
    for (int i = 0; i < this.effects.length; i++) {
      if (!this.effects[i].locked && this.effects[i].mode <= 0)
        
        Animation.draw(this.sprite.animation, p, this.effects[i].cooldown, this.effects[i].count, 0, this.effects[i].damage, 
            GfxUtil.isNone(this.frame)); 
    } 
  }
  
  static MagicEntry findRecord(int item) {
    for (int i = 0; i < MagicLoader.magics.length; i++) {
      if (MagicLoader.magics[i].id == item)
        return MagicLoader.magics[i]; 
    } 
    return null;
  }

  final void dispose() {
    for (int i = 0; i < this.effects.length; i++) {
      this.effects[i] = null;
    }
    this.effects = null;
    if (this.sprite.animation != null) {
      Animation.release(this.sprite.animation);
    }
    this.sprite = null;
  }
  
  static int getSpeed(int item, GameScreen g) { return (new MagicLoader(g)).getExtra(item); }
  
  static int getLuck(int item, GameScreen g) { return (new MagicLoader(g)).getAttack(item); }
  
  static int getRank(int item, GameScreen g) { return (new MagicLoader(g)).getValue(item); }
}
