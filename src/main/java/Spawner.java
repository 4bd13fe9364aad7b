import javax.microedition.lcdui.Displayable;

public final class Spawner {
  int startX;
  
  int endX;
  
  int endY;
  
  boolean active;
  
  int spacing;
  
  int timer;
  
  public Spawner() {
    this.startX = GfxUtil.randomBelow(GameScreen.random, 2);
    this.endX = GfxUtil.randomBelow(GameScreen.random, ((Displayable) GameScreen.display).getWidth());
    this.endY = GfxUtil.randomBelow(GameScreen.random, ((Displayable) GameScreen.display).getWidth()) 
      + ((Displayable) GameScreen.display).getHeight();
    this.spacing = GfxUtil.randomBelow(GameScreen.random, 10) + 10;
    if (GfxUtil.randomBelow(GameScreen.random, 100) < 50)
      this.active = true; 
    else
      this.active = false; 
    this.timer = 0;
  }
}
