/**
 * One world-map point, filled by WorldMap.loadPoints, with its scene target and arrival facing.
 */
public final class MapPoint {
  String name;
  
  int x;
  
  int y;
  
  int mapId;
  
  int dir;
  
  int sceneX;
  
  int sceneY;
}
