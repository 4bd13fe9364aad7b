/**
 * A randomly placed swaying element whose constructor sets every starting value.
 */
public final class Spawner {
  int frame;
  
  int x;
  
  int y;
  
  boolean swayingLeft;
  
  int swayRange;
  
  int sway;
  
  public Spawner() {
    this.frame = GfxUtil.randomBelow(GameScreen.random, 2);
    this.x = GfxUtil.randomBelow(GameScreen.random, GameScreen.display.getWidth());
    // Starts below the bottom edge: screen height plus a random offset bounded by the screen
    // width.
    this.y = GfxUtil.randomBelow(GameScreen.random, GameScreen.display.getWidth()) 
      + GameScreen.display.getHeight();
    // The range is 10 plus a draw bounded by 10; the direction comes from a draw under 50 out of
    // 100.
    this.swayRange = GfxUtil.randomBelow(GameScreen.random, 10) + 10;
    if (GfxUtil.randomBelow(GameScreen.random, 100) < 50)
      this.swayingLeft = true; 
    else
      this.swayingLeft = false; 
    this.sway = 0;
  }
}
