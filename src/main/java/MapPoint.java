public final class MapPoint {
  String name;
  
  int x;
  
  int y;
  
  int spriteId;
  
  int dir;
  
  int dx;
  
  int dy;
}
