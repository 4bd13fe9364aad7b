import java.util.Vector;

public final class Walker extends Actor {
    
	boolean busy = false;
    
    Vector queue = new Vector();
    
    //path to travel
    Vector path = null; 
    
    
    int targetX;
    private int targetY;
    
    private boolean pushing = false;
    //step size, also the distance at which a target counts as reached
    int tolerance = 2;
    int heading2 = -1;
    int idleTicks = 0;
    
    private int pauseTicks = 0;
    
    int turnInterval = 0;
    int turnTimer;
    
    int spare;
    // The map role is removed / turned on in this scene (hasOwned / hasEnabled)
    boolean owned;
    boolean enabled;

    private static int lastX;//check for blocked.. same pos over this variable.
    private static int lastY;
    private static int lastHeading;
    private static boolean allowX = true;//checked.. for blocked.
    private static boolean allowY = true;

	static void freezeAll(Actor[] actors, Region region) {
		
		for(int i = 0; i < actors.length; i++) {
			Walker walker = ((Walker)actors[i]);
			walker.offsetY = 0;
            walker.animFrame = walker.heading;
            walker.heading = 200;

            if (region != null) {
                walker.target = region;
            }
		}
		
	}
    
    static void freeze(Walker noob, Region region) {
        noob.offsetX = -1;
        noob.animFrame = noob.heading;
        noob.heading = 10;
        
        if (region != null) {
            noob.target = region;
        }
    }

    //walker, directions
    static void setHeading(Walker walker, int heading) {
    	walker.heading2 = heading;
        walker.idleTicks = 0;
        
        if (walker.heading2 >= 0 &&	walker.heading2 <= 8) {
        	GameScreen.loadEmoticons();
        }
    }
    
    public Walker(GameScreen world, int x, int y, int start, int tolerance, int width, int height, int stepDistance) {
    	super(world, x, y, width, height, null, stepDistance);
        this.tolerance = tolerance;//distance to hotspot
        heading = start;
        tileX = 0;
        pushing = false;
    }

    static void setWalkFrame(Walker walker) {
    	
        switch (walker.tileX) {
	        //direction
	        case -1: 
	        case 1:
	        	walker.setSequence(7, walker.world.getSprite(walker));
	            break;
	        case 0:
	        	walker.setSequence(4, walker.world.getSprite(walker));
	        	return;
	        case 2:
	        	walker.setSequence(5, walker.world.getSprite(walker));
	        	return;
	        default:
        }
        
    }
    
    static void setStandFrame(Walker walker) {
    	
        switch (walker.tileX) {
	        //direction
	        case -1: 
	        case 1:
	        	walker.setSequence(3, walker.world.getSprite(walker));
	            break;
	        case 0:
	        	walker.setSequence(0, walker.world.getSprite(walker));
	        	return;
	        case 2:
	        	walker.setSequence(1, walker.world.getSprite(walker));
	        	return;
	        default:
        }
    }
    
    static void advanceFrame(Walker walker) {
    	
    	//we change the cell index 
	    if (walker.stepIndex < walker.world.getSprite(walker).cells.length) {
	    	//the frame cycles within the current cell
	    	walker.waitTicks = GameScreen.animTick / 2 % walker.world.getSprite(walker).cells[walker.stepIndex].length;
	        
	    } else {
	        walker.stepIndex = 0;
	        walker.waitTicks = 0;
	    }
    }

    static void updateState(Walker walker) {
    	advanceFrame(walker);
        
        
        if (walker.heading2 >= 0) {
        	walker.idleTicks++;
            
            if (walker.idleTicks > 3 && walker.idleTicks > 1000) {
               walker.idleTicks = 4;
            }
        }
        
        switch (walker.heading) {
	        
	    	case 0: {
	            return; //standing & idle, no state to handle
	    	}
	        case 4: {
	            if (walker.pauseTicks > 0) {
	                walker.pauseTicks--;
	                return;
	            } else {
	                walker.heading = walker.animFrame;
	                
	                if (walker.target != null) {
	                    GameScreen.releaseTask(walker.target);
	                    walker.target = null;
	                    walker.world.updateActions();
	                }
	            }
	            return;
	        }
	        case 10: {
	        	if (GameScreen.animTick % 2 == 0) {
		            walker.offsetX++;
		            Animation anim = walker.world.getAnimation();
		            
		            if (walker.offsetX > Animation.partCount(anim, 0)) {
		                walker.heading = walker.animFrame;
		                
		                if (walker.heading == 10) {
		                    walker.heading = 0;
		                }
		                
		                //releases the pooled animation.
		                if (walker.world.bq != null) {
		                    Animation.release(walker.world.bq);
		                }
		                
		                walker.world.bq = null;
		                
		                //release current action
		                if (walker.target != null) {
		                	((CommandEvent)walker.target).p = false;
		                    GameScreen.releaseTask(walker.target);
		                    walker.target = null;
		                    walker.world.updateActions();
		                }
		            }
		        }
		        return;
	        } 
	        case 11: {
	            if (GameScreen.animTick % 5 == 0) {
	            	switch (walker.tileX) {
	            		
		                case -1:
		                    walker.tileX = 0;
		                    setStandFrame(walker);
		                    break;
		                case 0:
		                    walker.tileX = 1;
		                    setStandFrame(walker);
		                    return;
		                case 1:
		                    walker.tileX = 2;
		                    setStandFrame(walker);
		                    return;
		                case 2:
		                    walker.tileX = -1;
		                    setStandFrame(walker);
		                    return;
		                default:
	            	}
	            }
	            return;
	        }
	        case 200: {
	            if (GameScreen.animTick % 2 == 0) {
	                walker.offsetY++;
	                
	                if (walker.offsetY > 10) {
	                	//return to normal heading state
	                    walker.heading = walker.animFrame;
	                    walker.offsetY = 0;
	                    walker.posX = -1;
	                    walker.posY = -1;
	                    
	                    //end of freeze... release 
	                    if (walker.target != null) {
	                        GameScreen.releaseTask(walker.target);
	                        walker.target = null;
	                        walker.world.updateActions();
	                    }
	                }
	            }
	            return;
	        }
	        case 1: {
	            if (walker.world.gameState != 3 && walker.world.gameState != 12) {
	                walker.turnTimer++;
	                
	                if (walker.turnTimer == 1000) {
	                    walker.turnTimer = 0;
	                }
	                
	                if (walker.turnTimer / walker.turnInterval == 0) {
	                    setStandFrame(walker);
	                    return;
	                }
	                
	                if (walker.turnTimer % walker.turnInterval == 0) {
	                    if (walker.tileX == -1) {
	                        walker.tileX = 1;
	                    } else if (walker.tileX == 1) {
	                        walker.tileX = -1;
	                    } else if (walker.tileX == 0) {
	                        walker.tileX = 2;
	                    } else if (walker.tileX == 2) {
	                        walker.tileX = 0;
	                    }
	                }
	                setWalkFrame(walker);
	                tryMove(walker, 1);
	                return;
	            } else {
	                return;
	            }
	        }
	        case 3:
	        case 2: {
	        	Walker walker2 = walker;
	            if (walker.posX == walker2.targetX && walker2.posY == walker2.targetY) {//if you are right at the destination already
	            	allowY = true;
	            	allowX = true;
	            	
	                if (walker2.path != null && walker2.path.size() > 0) {
	                	
	                    walker2.path.elementAt(walker2.path.size() - 1);
	                    walker2.path.removeElementAt(walker2.path.size() - 1);
	                    return;
	                }
	                
	                walker2.pushing = false;
	                walker2.busy = false;
	                setStandFrame(walker2);
	                
	                if (walker2.heading == 3) {
	                    walker2.heading = walker2.animFrame;
	                    
	                    if (walker2.heading == 10) {
	                        walker2.heading = 0;
	                    }
	                    GameScreen.releaseTask(walker2.target);
	                    walker2.target = null;
	                    walker2.world.updateActions();
	                    break;
	                } else {
	                    walker2.heading = walker2.animFrame;
	                }
	                return;
	            }
	            
	            //there's more..
	            if (walker2.path.size() > 0) {
	                if (Math.abs(walker2.targetX - walker2.posX) >= walker2.tolerance ||
	                		Math.abs(walker2.targetY - walker2.posY) >= walker2.tolerance)
	                		
	                {
	                
	                //path entries are "x&y" tile coordinates
	                String s3 = (String)walker2.path.elementAt(0);
	                int index = s3.indexOf("&");
	                
	                int defaultX = Integer.parseInt(s3.substring(0, index)) * TileMap.tileWidth;
	                int defaultY = Integer.parseInt(s3.substring(index + 1, s3.length())) * TileMap.tileHeight;
	                
	                if (walker2.posX > defaultX && allowX) {
	                    walker2.tileX = -1;
	                } else if (walker2.posX < defaultX && allowX) {
	                    walker2.tileX = 1;
	                } else if (walker2.posY > defaultY && allowY) {//seems that the 0 is up, 2 is down.
	                    walker2.tileX = 0;
	                } else if (walker2.posY < defaultY && allowY) {
	                    walker2.tileX = 2;
	                }
	                
	                //remember the position to see whether the move succeeded
	                lastX = walker2.posX;
	                lastY = walker2.posY;
	                
	                
	                
	                tryMove(walker2, walker2.tolerance);
	                
	                if (lastX == walker2.posX && lastY == walker2.posY) {
	                	//blocked if the position is equal to the one recorded before the move.
	                    if (walker2.tileX == -1 || walker2.tileX == 1) {
	                        allowX = false;
	                    } else {
	                        allowY = false;
	                    }
	                    
	                    walker2.tileX = lastHeading;
	                    setWalkFrame(walker2);
	                } else if (walker2.tileX == -1 || walker2.tileX == 1) {
	                    allowX = true;
	                } else {
	                    allowY = true;
	                }
	                
	                if (walker2.posX == defaultX) {
	                    allowX = false;
	                }
	                if (walker2.posY == defaultY) {
	                    allowY = false;
	                }
	                
	                //snap to the waypoint when within tolerance
	                if (Math.abs(defaultX - walker2.posX) < walker2.tolerance) {
	                    walker2.posX = defaultX;
	                }
	                
	                if (Math.abs(defaultY - walker2.posY) < walker2.tolerance) {
	                    walker2.posY = defaultY;
	                }
	                
	                if ((walker2.posX == defaultX && walker2.posY == defaultY) || (!allowX && !allowY)) {
	                	
	                	//waypoint reached or both axes blocked: go on to the next point.
	                    walker2.path.removeElementAt(0);
	                    
	                    allowX = true;
	                    allowY = true;
	                }
	                }
	            } 
	            
	            //no waypoints: head straight for the target
	            else {
	                if (Math.abs(walker2.targetX - walker2.posX) >= walker2.tolerance ||
	                		Math.abs(walker2.targetY - walker2.posY) >= walker2.tolerance)
	                {
	                
	                if (walker2.posX > walker2.targetX) {
	                    walker2.tileX = -1;
	                } else if (walker2.posX < walker2.targetX) {
	                    walker2.tileX = 1;
	                } else if (walker2.posY > walker2.targetY) {
	                    walker2.tileX = 0;
	                } else if (walker2.posY < walker2.targetY) {
	                    walker2.tileX = 2;
	                }
	                
	                tryMove(walker2, walker2.tolerance);
	                }
	            }
	            
	            //remember the heading for the blocked check
	            lastHeading = walker2.tileX;
	            
	            //snap to the target when within tolerance
	            if (Math.abs(walker2.targetX - walker2.posX) < walker2.tolerance) {
	                walker2.posX = walker2.targetX;
	            }
	            
	            if (Math.abs(walker2.targetY - walker2.posY) < walker2.tolerance) {
	                walker2.posY = walker2.targetY;
	            }
	            
	            break;
	        }
	        default: {
	            break;
	        }
        }
    }
    
    /*
     * Stores the given tile points as "x&y" strings, in reverse order.
     */
    public static void setPath(Walker walker, int[][] srcPath) {
        if (srcPath == null) {
        	return;
        }
        
        final int len = srcPath.length;
        
        if (walker.path == null) {
            walker.path = new Vector();
        } else {
            walker.path.removeAllElements();
        }
        
        for (int i = len - 1; i >= 0; i--) {
        	walker.path.addElement(String.valueOf(srcPath[i][0]) + "&" + srcPath[i][1]);
        }
    }
   
    static void pause(Walker walker, int ticks, Region region) {
        if (walker.heading != 4) {
        	walker.animFrame = walker.heading;
        }
        
        walker.pauseTicks = ticks;
        walker.heading = 4;
        
        if (region != null) {
            walker.target = region;
        }
    }

    static void setTarget(Walker walker, int x, int y, Region region, boolean setIndex) {
        if (walker.heading != 3 && walker.heading != 2) {
            walker.animFrame = walker.heading;
        }
        
        walker.pushing = setIndex;
        walker.targetX = x;
        walker.targetY = y;
        walker.heading = 3;
        walker.tolerance = 4;
        walker.target = region;
    }

    private static boolean tryMove(Walker walker, int amount) {
        if (walker.world.enemy == walker) {
            setStandFrame(walker);
            return true;
        }
        
        boolean canMove = true;
        setWalkFrame(walker);
        
        switch (walker.tileX) {
        	//negative X
	        case -1: {
	            if (walker.world.tryMoveSprite(-1, amount, walker.posX, walker.posY, walker) == 0 && walker.world.isInsideMap(walker.posX - amount, walker.posY)) {
	            	walker.posX -= amount;
	                
	                if (walker.pushing) {
	                    //scroll the view along with the walker
	                    walker.world.panLeft(amount);
	                }
	                break;
	            }
	            canMove = false;
	            break;
	        }
	        
	        //negative Y
	        case 0: {
	            if (walker.world.tryMoveSprite(0, amount, walker.posX, walker.posY, walker) == 0 && walker.world.isInsideMap(walker.posX, walker.posY - amount)) {
	                walker.posY -= amount;
	                
	                if (walker.pushing) {
	                    walker.world.panUp(amount);
	                }
	                break;
	            }
	            
	            canMove = false;
	            break;
	        }
	        //positive X
	        case 1: { 
	            if (walker.world.tryMoveSprite(1, amount, walker.posX, walker.posY, walker) == 0 && walker.world.isInsideMap(walker.posX + amount, walker.posY)) {
	                walker.posX += amount;
	                
	                if (walker.pushing) {
	                    walker.world.panRight(amount);
	                }
	                break;
	            }
	            canMove = false;
	            break;
	        }
	        //positive Y
	        case 2: {
	            if (walker.world.tryMoveSprite(2, amount, walker.posX, walker.posY, walker) == 0 && walker.world.isInsideMap(walker.posX, walker.posY + amount)) {
	                walker.posY += amount;
	                
	                if (walker.pushing) {
	                    walker.world.panDown(amount);
	                }
	                break;
	            }
	            
	            canMove = false;
	            break;
	        }
	        default: {
	            break;
	        }   
        }
        
        return canMove;
    }



}
