/*
 * Drives an Actor through a state machine that updateState advances one tick at a time. Its states
 * are idle (0), back-and-forth patrol (1), walking to a target directly or along waypoints (2 and
 * 3), a timed pause (4), emoticon playback (10), turning in place (11) and a timed freeze (200).
 * The static helpers store the current state in savedState, switch state and may attach a Region.
 * When a timed state or a state-3 walk ends, the saved state returns and the Region is passed to
 * GameScreen.releaseTask, followed by world.updateActions. All movement goes through tryMove.
 * Blocked-move tracking lives in static fields, so every Walker shares it.
 */
import java.util.Vector;

public final class Walker extends Actor {
    
	/**
	 * Cleared when a walk in state 2 or 3 reaches its target.
	 */
	boolean busy = false;
    
    Vector queue = new Vector();
    
    //path to travel
    Vector path = null; 
    
    
    int targetX;
    private int targetY;
    
    private boolean panCamera = false;
    //step size, also the distance at which a target counts as reached
    int tolerance = 2;
    /**
     * Emoticon cell, or -1 for none. While it is non-negative, updateState counts emoteTicks.
     */
    int emote = -1;
    int emoteTicks = 0;
    
    private int pauseTicks = 0;
    
    /**
     * Ticks between direction reversals in state 1. It must be non-zero before that state runs,
     * because it is used as a divisor.
     */
    int turnInterval = 0;
    /**
     * Tick counter for state 1. It wraps back to 0 at 1000.
     */
    int turnTimer;
    
    int spare;
    // The map role is removed / turned on in this scene (isRoleRemoved / hasEnabled)
    boolean removed;
    boolean enabled;

    private static int lastX;//check for blocked.. same pos over this variable.
    private static int lastY;
    private static int lastFacing;
    private static boolean allowX = true;//checked.. for blocked.
    private static boolean allowY = true;

	/**
	 * Puts each actor into state 200 with its tick count reset and its current state saved. Every
	 * element must be a Walker, because each one is cast without a check. A null region leaves
	 * each actor's existing target untouched.
	 */
	static void freezeAll(Actor[] actors, Region region) {
		
		for(int i = 0; i < actors.length; i++) {
			Walker walker = ((Walker)actors[i]);
			walker.freezeTicks = 0;
            walker.savedState = walker.state;
            walker.state = 200;

            if (region != null) {
                walker.target = region;
            }
		}
		
	}
    
    /**
     * Starts emoticon playback (state 10). emoteFrame starts at -1, so the first increment in
     * updateState shows frame 0.
     */
    static void freeze(Walker walker, Region region) {
        walker.emoteFrame = -1;
        walker.savedState = walker.state;
        walker.state = 10;
        
        if (region != null) {
            walker.target = region;
        }
    }

    //walker, emoticon cell
    static void setEmote(Walker walker, int emote) {
    	walker.emote = emote;
        walker.emoteTicks = 0;
        
        // Cells 0 to 8 need the emoticon sheet, so it is loaded here. Other values only set the
        // cell and reset the counter.
        if (walker.emote >= 0 &&	walker.emote <= 8) {
        	GameScreen.loadEmoticons();
        }
    }
    
    /**
     * Starts in the given state, facing 0 (negative Y). tolerance sets the step size and the
     * arrival distance until setTarget replaces it with 4.
     */
    public Walker(GameScreen world, int x, int y, int start, int tolerance, int objId, int id, int stepDistance) {
    	super(world, x, y, objId, id, null, stepDistance);
        this.tolerance = tolerance;//distance to hotspot
        state = start;
        facing = 0;
        panCamera = false;
    }

    /**
     * Picks the walking sequence for the facing. Both horizontal directions share 7, negative Y
     * uses 4 and positive Y uses 5. Any other facing leaves the sequence as it is.
     */
    static void setWalkFrame(Walker walker) {
    	
        switch (walker.facing) {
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
    
    /**
     * Standing counterpart of setWalkFrame: 3 for either horizontal direction, 0 for negative Y
     * and 1 for positive Y.
     */
    static void setStandFrame(Walker walker) {
    	
        switch (walker.facing) {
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
	    	walker.frame = GameScreen.animTick / 2 % walker.world.getSprite(walker).cells[walker.stepIndex].length;
	        
	    } else {
	        // An out-of-range step index is reset, so the walker restarts from the first cell.
	        walker.stepIndex = 0;
	        walker.frame = 0;
	    }
    }

    /**
     * Runs once per tick. It advances the animation frame, counts emote time, then handles the
     * current state. Each branch waits, restores savedState, or moves the walker.
     */
    static void updateState(Walker walker) {
    	advanceFrame(walker);
        
        
        if (walker.emote >= 0) {
        	walker.emoteTicks++;
            
            // Keeps the counter bounded: once it passes 1000 it drops back to 4, which still stays
            // above 3.
            if (walker.emoteTicks > 3 && walker.emoteTicks > 1000) {
               walker.emoteTicks = 4;
            }
        }
        
        switch (walker.state) {
	        
	    	case 0: {
	            return; //standing & idle, no state to handle
	    	}
	        case 4: {
	            // Counts the pause down one tick at a time. At zero the saved state returns and
	            // any attached Region is released.
	            if (walker.pauseTicks > 0) {
	                walker.pauseTicks--;
	                return;
	            } else {
	                walker.state = walker.savedState;
	                
	                if (walker.target != null) {
	                    GameScreen.releaseTask(walker.target);
	                    walker.target = null;
	                    walker.world.updateActions();
	                }
	            }
	            return;
	        }
	        case 10: {
	        	// Frames advance on even ticks only, until emoteFrame exceeds
	        	// Animation.partCount(anim, 0). Any target attached in this state must be a
	        	// CommandEvent, because it is cast without a check when the emote ends.
	        	if (GameScreen.animTick % 2 == 0) {
		            walker.emoteFrame++;
		            Animation anim = walker.world.getEmoticons();
		            
		            if (walker.emoteFrame > Animation.partCount(anim, 0)) {
		                walker.state = walker.savedState;
		                
		                // A saved state of 10 would restart the emote, so it becomes idle (0)
		                // instead.
		                if (walker.state == 10) {
		                    walker.state = 0;
		                }
		                
		                //releases the pooled animation.
		                if (walker.world.emoticons != null) {
		                    Animation.release(walker.world.emoticons);
		                }
		                
		                walker.world.emoticons = null;
		                
		                //release current action
		                if (walker.target != null) {
		                	((CommandEvent)walker.target).playing = false;
		                    GameScreen.releaseTask(walker.target);
		                    walker.target = null;
		                    walker.world.updateActions();
		                }
		            }
		        }
		        return;
	        } 
	        case 11: {
	            // Every fifth tick the facing turns one step through -1, 0, 1, 2 and back to -1,
	            // showing the matching standing frame.
	            if (GameScreen.animTick % 5 == 0) {
	            	switch (walker.facing) {
	            		
		                case -1:
		                    walker.facing = 0;
		                    setStandFrame(walker);
		                    break;
		                case 0:
		                    walker.facing = 1;
		                    setStandFrame(walker);
		                    return;
		                case 1:
		                    walker.facing = 2;
		                    setStandFrame(walker);
		                    return;
		                case 2:
		                    walker.facing = -1;
		                    setStandFrame(walker);
		                    return;
		                default:
	            	}
	            }
	            return;
	        }
	        case 200: {
	            if (GameScreen.animTick % 2 == 0) {
	                walker.freezeTicks++;
	                
	                // The freeze ends after 11 increments, one per even animTick. The saved state
	                // then returns, and the position is set to -1, -1 before the Region is
	                // released.
	                if (walker.freezeTicks > 10) {
	                	//return to the saved state
	                    walker.state = walker.savedState;
	                    walker.freezeTicks = 0;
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
	            // Patrol is skipped while gameState is 3 or 12.
	            if (walker.world.gameState != 3 && walker.world.gameState != 12) {
	                walker.turnTimer++;
	                
	                if (walker.turnTimer == 1000) {
	                    walker.turnTimer = 0;
	                }
	                
	                // Example with turnInterval 50: ticks 1 to 49 give a quotient of 0, so the
	                // walker only stands. From tick 50 on it reverses at each multiple of 50 and
	                // moves one pixel per tick. The wrap at 1000 brings the standing phase back.
	                if (walker.turnTimer / walker.turnInterval == 0) {
	                    setStandFrame(walker);
	                    return;
	                }
	                
	                if (walker.turnTimer % walker.turnInterval == 0) {
	                    if (walker.facing == -1) {
	                        walker.facing = 1;
	                    } else if (walker.facing == 1) {
	                        walker.facing = -1;
	                    } else if (walker.facing == 0) {
	                        walker.facing = 2;
	                    } else if (walker.facing == 2) {
	                        walker.facing = 0;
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
	            // Arrival at the exact target resets both axis flags and, unless waypoints remain,
	            // ends the walk with a standing frame.
	            if (walker.posX == walker2.targetX && walker2.posY == walker2.targetY) {//if you are right at the destination already
	            	allowY = true;
	            	allowX = true;
	            	
	                // Entries still in the path are removed from the end, one per tick, before the
	                // walk can finish.
	                if (walker2.path != null && walker2.path.size() > 0) {
	                	
	                    walker2.path.elementAt(walker2.path.size() - 1);
	                    walker2.path.removeElementAt(walker2.path.size() - 1);
	                    return;
	                }
	                
	                walker2.panCamera = false;
	                walker2.busy = false;
	                setStandFrame(walker2);
	                
	                // A state-3 walk, started by setTarget, releases its Region on arrival and
	                // turns a saved state of 10 into 0. A state-2 walk only restores the saved
	                // state.
	                if (walker2.state == 3) {
	                    walker2.state = walker2.savedState;
	                    
	                    if (walker2.state == 10) {
	                        walker2.state = 0;
	                    }
	                    GameScreen.releaseTask(walker2.target);
	                    walker2.target = null;
	                    walker2.world.updateActions();
	                    break;
	                } else {
	                    walker2.state = walker2.savedState;
	                }
	                return;
	            }
	            
	            //there's more..
	            if (walker2.path.size() > 0) {
	                // Waypoint steps run only while the walker is at least tolerance away from the
	                // final target on some axis.
	                if (Math.abs(walker2.targetX - walker2.posX) >= walker2.tolerance ||
	                		Math.abs(walker2.targetY - walker2.posY) >= walker2.tolerance)
	                		
	                {
	                
	                //path entries are "x&y" tile coordinates
	                String s3 = (String)walker2.path.elementAt(0);
	                int index = s3.indexOf("&");
	                
	                // Tile coordinates become pixels. For example, "3&4" with tiles 16 wide and 16
	                // high gives (48, 64).
	                int defaultX = Integer.parseInt(s3.substring(0, index)) * TileMap.tileWidth;
	                int defaultY = Integer.parseInt(s3.substring(index + 1, s3.length())) * TileMap.tileHeight;
	                
	                // X is tried before Y, and an axis whose flag is off is skipped. If no branch
	                // matches, the facing stays as it was.
	                if (walker2.posX > defaultX && allowX) {
	                    walker2.facing = -1;
	                } else if (walker2.posX < defaultX && allowX) {
	                    walker2.facing = 1;
	                } else if (walker2.posY > defaultY && allowY) {//seems that the 0 is up, 2 is down.
	                    walker2.facing = 0;
	                } else if (walker2.posY < defaultY && allowY) {
	                    walker2.facing = 2;
	                }
	                
	                //remember the position to see whether the move succeeded
	                lastX = walker2.posX;
	                lastY = walker2.posY;
	                
	                
	                
	                tryMove(walker2, walker2.tolerance);
	                
	                // An unchanged position means tryMove was refused. That axis is disabled and
	                // the facing from the previous tick is restored.
	                if (lastX == walker2.posX && lastY == walker2.posY) {
	                	//blocked if the position is equal to the one recorded before the move.
	                    if (walker2.facing == -1 || walker2.facing == 1) {
	                        allowX = false;
	                    } else {
	                        allowY = false;
	                    }
	                    
	                    walker2.facing = lastFacing;
	                    setWalkFrame(walker2);
	                } else if (walker2.facing == -1 || walker2.facing == 1) {
	                    allowX = true;
	                } else {
	                    allowY = true;
	                }
	                
	                // An axis already aligned with the waypoint is disabled, so the other axis
	                // moves on the next tick.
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
	                    
	                    // The flags are shared by all walkers, so they are reset for the next
	                    // waypoint.
	                    allowX = true;
	                    allowY = true;
	                }
	                }
	            } 
	            
	            //no waypoints: head straight for the target
	            else {
	                // Without waypoints the walker heads straight for the target, X before Y, with
	                // no blocked-axis tracking.
	                if (Math.abs(walker2.targetX - walker2.posX) >= walker2.tolerance ||
	                		Math.abs(walker2.targetY - walker2.posY) >= walker2.tolerance)
	                {
	                
	                if (walker2.posX > walker2.targetX) {
	                    walker2.facing = -1;
	                } else if (walker2.posX < walker2.targetX) {
	                    walker2.facing = 1;
	                } else if (walker2.posY > walker2.targetY) {
	                    walker2.facing = 0;
	                } else if (walker2.posY < walker2.targetY) {
	                    walker2.facing = 2;
	                }
	                
	                tryMove(walker2, walker2.tolerance);
	                }
	            }
	            
	            //remember the facing for the blocked check
	            lastFacing = walker2.facing;
	            
	            //snap to the target when within tolerance
	            if (Math.abs(walker2.targetX - walker2.posX) < walker2.tolerance) {
	                // With tolerance 4, posX 98 and targetX 100 differ by 2, so posX snaps to 100
	                // and the arrival check can match on the next tick.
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
        // A null array leaves any existing path unchanged.
        if (srcPath == null) {
        	return;
        }
        
        final int len = srcPath.length;
        
        if (walker.path == null) {
            walker.path = new Vector();
        } else {
            // An existing Vector is reused and emptied.
            walker.path.removeAllElements();
        }
        
        // Reversed copy: {{1,2},{3,4}} becomes ["3&4", "1&2"], so element 0 holds the last source
        // point and is walked toward first.
        for (int i = len - 1; i >= 0; i--) {
        	walker.path.addElement(String.valueOf(srcPath[i][0]) + "&" + srcPath[i][1]);
        }
    }
   
    /**
     * Enters state 4 for the given number of ticks. savedState is kept when the walker is already
     * paused, so the original state comes back. A null region keeps the current target.
     */
    static void pause(Walker walker, int ticks, Region region) {
        if (walker.state != 4) {
        	walker.savedState = walker.state;
        }
        
        walker.pauseTicks = ticks;
        walker.state = 4;
        
        if (region != null) {
            walker.target = region;
        }
    }

    /**
     * Starts a state-3 walk to pixel (x, y). savedState is captured only outside states 2 and 3,
     * so retargeting mid-walk still returns to the state held before the walk. tolerance is forced
     * to 4, and region replaces target even when it is null.
     */
    static void setTarget(Walker walker, int x, int y, Region region, boolean panCamera) {
        if (walker.state != 3 && walker.state != 2) {
            walker.savedState = walker.state;
        }
        
        walker.panCamera = panCamera;
        walker.targetX = x;
        walker.targetY = y;
        walker.state = 3;
        walker.tolerance = 4;
        walker.target = region;
    }

    /**
     * Moves amount pixels in the facing direction when world.tryMoveSprite returns 0 and the
     * destination lies inside the map. When panCamera is set, the view is panned by the same
     * amount. The world's enemy never moves and only shows its standing frame. Returns false when
     * the move is refused; a facing outside -1 to 2 returns true without moving.
     */
    private static boolean tryMove(Walker walker, int amount) {
        if (walker.world.enemy == walker) {
            setStandFrame(walker);
            return true;
        }
        
        boolean canMove = true;
        setWalkFrame(walker);
        
        switch (walker.facing) {
        	//negative X
	        case -1: {
	            if (walker.world.tryMoveSprite(-1, amount, walker.posX, walker.posY, walker) == 0 && walker.world.isInsideMap(walker.posX - amount, walker.posY)) {
	            	walker.posX -= amount;
	                
	                if (walker.panCamera) {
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
	                
	                if (walker.panCamera) {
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
	                
	                if (walker.panCamera) {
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
	                
	                if (walker.panCamera) {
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
        
        // updateState does not use this result; it detects blocking by comparing positions
        // instead.
        return canMove;
    }



}
