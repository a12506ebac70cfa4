/*
 * Player character on a tile map. handleInput turns held and pressed actions into a pending
 * direction, menu calls or a fire flag. act then runs update (apply the move, resolve wall
 * collisions, clear the move), checks the timer range and scans the nearby cells for items and
 * NPCs. Movement is in map pixels on 16-pixel tiles, checked against board.walls. Rendering
 * projects the position onto the screen, builds six sprite ids from side, facing and pose, and
 * draws them in drawOrder. The class also cycles equipment frames and clamps stat, level and
 * counter arithmetic.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
  /**
   * drawActor reads these state values to pick the animation rate; setState resets tick whenever
   * the value changes.
   */
  private static final byte STATE_IDLE = 0, STATE_MOVING = 1, STATE_TOUCHING = 2;
  /**
   * Direction codes stored in pendingMove, where -1 means no move this frame.
   */
  private static final byte DIR_UP = 0, DIR_DOWN = 1, DIR_LEFT = 2, DIR_RIGHT = 3, DIR_UPRIGHT = 4, DIR_DOWNRIGHT = 5, DIR_UPLEFT = 6, DIR_DOWNLEFT = 7;
  /**
   * Row indexes into game.tileState used by the next/prev equipment cycling methods.
   */
  private static final byte HEAD = 0, ACCESSORY = 1, EFFECT = 2;
  
  // states
  public int state, tick, pendingMove;
  /**
   * Facing flags, each 0 or 1. Together they select a sprite block in setPose and the horizontal
   * offset in drawSprites: up is (1,0), down (0,1), left (0,0) and right (1,1).
   */
  public int dirX, dirY;
  /**
   * While nonzero, sprite 433 is drawn above the actor and act skips both interaction scans.
   */
  public byte showNotice;
  
  // visual
  public int screenPos[];
  private Game game;
  private ResourceManager engine;
  private byte frameTable[][][];
  private short spriteIds[], spriteOffsets[];
  /**
   * Draw order of the six sprite slots: slots 3, 2, 1 and 0 first, then 4 and 5, so later slots
   * paint over earlier ones.
   */
  private byte drawOrder[] = new byte[ 6 ];
  /**
   * pose and poseAlt index rows of frameTable and game.tileState; effectFrame is passed straight
   * to the effect layer.
   */
  public int pose, poseAlt, effectFrame; 
  
  // gameplay
  public byte[] itemFlags;
  
	public short values[], levels[];
  public byte counters[];

  // position
  public int[] targetPos, position;
  
	public Actor() {

    drawOrder[ 0 ] = 3;
    drawOrder[ 1 ] = 2;
    drawOrder[ 2 ] = 1;
    drawOrder[ 3 ] = 0;
    drawOrder[ 4 ] = 4;
    drawOrder[ 5 ] = 5;
    
		// The game is fetched statically, so it must already exist before any Actor is built.
		game = GameCanvasScreen.getGame();
		engine = game.engine;
		showNotice = 0;
		initFrameTables();
		targetPos = game.newIntArray( 2 );
		position = game.newIntArray( 2 );
		screenPos = game.newIntArray( 2 );
		state = STATE_IDLE;
    dirX = dirY = 1;
		pendingMove = -1;
		spriteIds = game.newShortArray( 6 );
		spriteOffsets = game.newShortArray( 6 );
		// state is already STATE_IDLE here, so setState leaves tick unchanged and reset only
		// clears pendingMove.
		reset();
	}

  // frame tables indexed by [layout][0 = pose, 1 = poseAlt][selection]
  private void initFrameTables() {
    // The first index is Game.selectedSide, so only sides 0 and 1 are valid. Row lengths limit
    // piece: 8 for pose on either side, 7 (side 0) or 6 (side 1) for poseAlt.
    frameTable = new byte[ 2 ][ 2 ][];
    
    frameTable[ 0 ][ 0 ] = new byte[]{ 0, 1, 2, 3, 4, 5, 0, 6 };
    frameTable[ 0 ][ 1 ] = new byte[]{ 0, 1, 2, 3, 4, 5, 6 };
    
    frameTable[ 1 ][ 0 ] = new byte[]{ 0, 1, 2, 0, 3, 4, 5, 0 };
    frameTable[ 1 ][ 1 ] = new byte[]{ 1, 0, 0, 0, 2, 3 };
  }

  /**
   * Each direction accepts two held action codes, except the four straight directions. An
   * unmatched action leaves pendingMove untouched, and update clears it at the end of the frame.
   */
  public final void handleInput() {
    // held keys select the movement direction
    switch( game.heldAction ) {
    case 3:
    case 12:
      pendingMove = DIR_UPLEFT;
      break;
    case 4:
    case 18:
      pendingMove = DIR_DOWNRIGHT;
      break;
    case 5:
    case 14:
      pendingMove = DIR_DOWNLEFT;
      break;
    case 6:
    case 16:
      pendingMove = DIR_UPRIGHT;
      break;
    case 11:
      pendingMove = DIR_LEFT;
      break;
    case 13:
      pendingMove = DIR_UP;
      break;
    case 17:
      pendingMove = DIR_DOWN;
      break;
    case 19:
      pendingMove = DIR_RIGHT;
      break;
    }
    
    // pressedAction is handled separately, so the same frame can set a direction and also open a
    // menu or raise firePressed.
    switch( game.pressedAction ) {
    case 1:
      game.board.openStatusMenu();
      break;
    case 2:
    case 20:
      game.board.openPauseMenu();
      break;
    case 7:
    case 15:
      game.board.firePressed = 1;
      break;
    }
  }
  
  /**
   * update runs first so the neighbour scans use this frame's position. A true result from
   * handleOffscreen ends the frame early.
   */
  public final void act(){
    
    update();
    
    if( handleOffscreen() ) return;
    
    // showNotice is checked again before the NPC search because tryInteractItem may have set it.
    if( showNotice == 0 ) tryInteractItem();
    if( showNotice == 0 ) tryTalkToNpc();
  }
  
  private boolean handleOffscreen(){
    // timer outside 28..91 triggers a transition and skips both interaction checks for this
    // frame.
    if(game.timer < 92 && game.timer >= 28 ) return false;
    game.board.startTransition(1);
    return true;
  }
	
  private boolean tryInteractItem(){
		// Cell of the actor is found from the pixel position plus 4; for example, x 20 gives
		// (24)/16 = 1. The loops then cover the 3x3 block of cells around it.
		int startX = (position[0] + 4) / 16, startY = (position[1] + 4) / 16;
		int unit;
		for( int i = startX - 1; i < startX + 2; i++ ) {
			for( int k = startY - 1; k < startY + 2; k++ ) {
				// Bounds are checked before tiles is indexed. Layer 1 holds objects. A cell counts
				// only if its kind is 2 and its first value is below characterCount.
				if( i >= 0 && i <= game.board.mapSize[0] - 1 && 
					k >= 0 && k <= game.board.mapSize[1] - 1 &&
					game.board.tileMap.tiles[ 1 ][ i ][ k ] != null && 
					( ( Cell ) game.board.tileMap.tiles[ 1 ][ i ][ k ] ).getKind() == 2 && //item
						(unit = ( ( Item ) game.board.tileMap.tiles[ 1 ][ i ][ k ] ).first) < game.characterCount ) {
              
          // Interaction fires only while firePressed is exactly 1; any other value sets showNotice
          // instead, which stops both this and the NPC check until showNotice is cleared elsewhere.
          if( game.board.firePressed == 1 ) {
            // Facing is computed in tile coordinates, from the actor's cell toward the item cell.
            faceTarget( startX, startY, i, k );
            game.board.selectUnit( unit );
            return true;
          } else {
            showNotice = 1;
            return false;
          }
				}
			}
		}
		return false;
	}
	
	private boolean tryTalkToNpc() {
    // Scans the same 3x3 block as tryInteractItem but looks for kind 3 cells. It runs only when no
    // item set showNotice first.
    int startX = (position[0] + 4) / 16, startY = (position[1] + 4) / 16;
		for( int i = startX - 1; i < startX + 2; i++ ) {
			for( int k = startY - 1; k < startY + 2; k++ ) {
				if( i >= 0 && i <= game.board.mapSize[0] - 1 && 
				k >= 0 && k <= game.board.mapSize[1] - 1 &&
				game.board.tileMap.tiles[ 1 ][ i ][ k ] != null && ( ( Cell ) game.board.tileMap.tiles[ 1 ][ i ][ k ] ).getKind() == 3 ) { //npc
					if( game.board.firePressed == 1 ) {
            
            faceTarget( startX, startY, i, k );
            // The NPC cell is cast to MovingUnit and handed over with its coordinates and the
            // actor's new dirX.
            game.board.startWalk( ( ( MovingUnit )game.board.tileMap.tiles[ 1 ][ i ][ k ] ), i, k, dirX );
            return true;
					} else {
						showNotice = 1;
						return false;
					}
				}
			}
		}
		return false;
	}
	
  /**
   * tick counts frames since the last state change. Clearing pendingMove makes a direction last
   * only for the frame in which handleInput set it.
   */
  public final void update() {
    tick++;
    applyMove();
    resolveCollisions();
    pendingMove = -1;
  }
  
  /**
   * Straight moves step 5 pixels. Diagonal moves step 3 per axis (up-right, down-left) or 4 per
   * axis (down-right, up-left). Each diagonal first probes both walls it faces: if both are
   * blocked, the target stays unchanged although the state is MOVING; if one is blocked, the actor
   * slides 5 pixels along the free axis.
   */
  public final void applyMove() {
    if( pendingMove != -1 ) {
      setState( STATE_MOVING );
      switch( pendingMove ) {
      case DIR_UP:
        targetPos[ 1 ] = position[ 1 ] - 5;
        dirX = 1; dirY = 0; 
        break;
      case DIR_DOWN:
        targetPos[ 1 ] = position[ 1 ] + 5;
        dirX = 0; dirY = 1; 
        break;
      case DIR_LEFT:
        targetPos[ 0 ] = position[ 0 ] - 5;
        dirX = 0; dirY = 0; 
        break;
      case DIR_RIGHT:
        targetPos[ 0 ] = position[ 0 ] + 5;
        dirX = 1; dirY = 1; 
        break;
      case DIR_UPRIGHT: {
        boolean right = isRightBlocked(), up = isUpBlocked();
        
        if( right ) {
          if( up ) break;
          dirX = 1; dirY = 0;
          targetPos[ 1 ] = position[ 1 ] - 5;
          break;
        }
        if( up ) {
          dirX = 1; dirY = 1;
          targetPos[ 0 ] = position[ 0 ] + 5;
          break;
        }
        dirX = 1; dirY = 1;
        targetPos[ 0 ] = position[ 0 ] + 3;
        targetPos[ 1 ] = position[ 1 ] - 3;
        break;
      }
      case DIR_DOWNRIGHT: {
        boolean right = isRightBlocked(), down = isDownBlocked();
        
        if( right ) {
          if( down ) break;
          dirX = 0; dirY = 1;
          targetPos[ 1 ] = position[ 1 ] + 5;
          break;
        }
        if( down ) {
          dirX = 1; dirY = 1;
          targetPos[ 0 ] = position[ 0 ] + 5;
          break;
        }
        // Down-right sets only dirY, so dirX keeps its previous value.
        dirY = 1;
        targetPos[ 0 ] = position[ 0 ] + 4;
        targetPos[ 1 ] = position[ 1 ] + 4;
        break;
      }
      case DIR_UPLEFT: {
        boolean left = isLeftBlocked(), up = isUpBlocked();
        
        if( left ) {
          if( up ) break;
          dirX = 1; dirY = 0;
          targetPos[ 1 ] = position[ 1 ] - 5;
          break;
        }
        if( up ) {
          dirX = 0; dirY = 0;
          targetPos[ 0 ] = position[ 0 ] - 5;
          break;
        }
        // Up-left likewise keeps the previous dirX.
        dirY = 0;
        targetPos[ 0 ] = position[ 0 ] - 4;
        targetPos[ 1 ] = position[ 1 ] - 4;
        break;
      }
      case DIR_DOWNLEFT: {
        boolean left = isLeftBlocked(), down = isDownBlocked();
        
        if( left ) {
          if( down ) break;
          dirX = 0; dirY = 1;
          targetPos[ 1 ] = position[ 1 ] + 5;
          break;
        }
        if( down ) {
          dirX = 0; dirY = 0;
          targetPos[ 0 ] = position[ 0 ] - 5;
          break;
        }
        dirX = 0; dirY = 1;
        targetPos[ 0 ] = position[ 0 ] - 3;
        targetPos[ 1 ] = position[ 1 ] + 3;
        break;
      }
      }
      // keep the target inside the map
      for( int i = 0; i < 2; i++ ) {
        if( targetPos[ i ] < 0 ) targetPos[ i ] = 0;
        if( targetPos[ i ] + 8 > game.board.mapPixelSize[ i ] - 1 )
            targetPos[ i ] = game.board.mapPixelSize[ i ] - 1 - 8;
      }
      // The early return keeps STATE_MOVING, so tick keeps counting across frames of continuous
      // movement.
      return;
    }
    setState( STATE_IDLE );
  }
  
  /**
   * Probes the pixel column just left of the actor, across the tile rows its height covers. For
   * example, at (32, 20) the edge is 31, column 1, rows 1 through 1. A negative edge counts as
   * blocked.
   */
  private boolean isLeftBlocked(){
    int edge = position[ 0 ] - 1;
    if( edge < 0 ) return true;
    int col = edge / 16;
    int startRow = position[ 1 ] / 16;
    int endRow = ( position[ 1 ] + 9 - 1 ) / 16;
    for( int row = startRow; row <= endRow; row++ ) {
      // walls is indexed [row][col]; any nonzero entry counts as a wall.
      if( game.board.walls[ row ][ col ] != 0 ) return true;
    }
    return false;
  }
  
  /**
   * Probes the pixel column 9 to the right of position; an edge past the map width counts as
   * blocked.
   */
  private boolean isRightBlocked(){
    int edge = position[ 0 ] + 9;
    if( edge > game.board.mapPixelSize[ 0 ] - 1 ) return true;
    int col = edge / 16;
    int startRow = position[ 1 ] / 16;
    int endRow = ( position[ 1 ] + 9 - 1 ) / 16;
    for( int row = startRow; row <= endRow; row++ ) {
      if( game.board.walls[ row ][ col ] != 0 ) return true;
    }
    return false;
  }
  
  /**
   * Probes the pixel row just above the actor, across the tile columns spanned by x to x+8.
   */
  private boolean isUpBlocked(){
    int edge = position[ 1 ] - 1;
    if( edge < 0 ) return true;
    int row = ( position[ 1 ] - 1 ) / 16;
    int startCol = position[ 0 ] / 16;
    int endCol = ( position[ 0 ] + 9 - 1 ) / 16;
    for( int col = startCol; col <= endCol; col++ ) {
      if( game.board.walls[ row ][ col ] != 0 ) return true;
    }
    return false;
  }
  
  /**
   * Probes the pixel row 9 below position; an edge past the map height counts as blocked.
   */
  private boolean isDownBlocked(){
    int edge = position[ 1 ] + 9;
    if( edge > game.board.mapPixelSize[ 1 ] - 1 ) return true;
    int row = ( position[ 1 ] + 9 ) / 16;
    int startCol = position[ 0 ] / 16;
    int endCol = ( position[ 0 ] + 9 - 1 ) / 16;
    for( int col = startCol; col <= endCol; col++ ) {
      if( game.board.walls[ row ][ col ] != 0 ) return true;
    }
    return false;
  }
  
	/**
	 * Resolves x first, then y, so the y scan uses the already updated x. A positive move tests
	 * the tile holding target+8 and stops at tileIndex*16 - 9. A negative move tests the tile
	 * holding target and stops at (tileIndex+1)*16. For example, a target x of 40 with a wall in
	 * column (48)/16 = 3 puts the actor at x 39.
	 */
	public final void resolveCollisions() {
    
		int tileIndex = 0, tilePos = 0, startPos = 0, endPos = 0;
    
		for( int i = 0; i < 2; i++ ) {
			boolean collided = false;
			if( targetPos[ i ] != position[ i ] ) {
        
				if( targetPos[ i ] > position[ i ] ) {
          
					if( i == 0 ) {
						tileIndex = ( targetPos[ 0 ] + 8 ) / 16;
						startPos = position[ 1 ] / 16;
						endPos = ( position[ 1 ] + 8 ) / 16;
            
						for( int j = startPos; j <= endPos; j++ ) {
							if( game.board.walls[ j ][ tileIndex ] != 0 ) {
								collided = true;
								tilePos = tileIndex * 16 - 9;
							}
						}
					} else {
						tileIndex = ( targetPos[ 1 ] + 8 ) / 16;
						startPos = position[ 0 ] / 16;
						endPos = ( position[ 0 ] + 8 ) / 16;
            
						for( int j = startPos; j <= endPos; j++ ) {
              
							if( game.board.walls[ tileIndex ][ j ] != 0 ) {
								collided = true;
								tilePos = tileIndex * 16 - 9;
							}
              
						}
					}
				} else {
					if( i == 0 ) {
						tileIndex = targetPos[ 0 ] / 16;
						startPos = position[ 1 ] / 16;
						endPos = ( position[ 1 ] + 8 ) / 16;
            
						for( int j = startPos; j <= endPos; j++ ) {
							if( game.board.walls[ j ][ tileIndex ] != 0 ) {
								collided = true;
								tilePos = ( tileIndex + 1 ) * 16;
							}
						}
					} else {
						tileIndex = targetPos[ 1 ] / 16;
						startPos = position[ 0 ] / 16;
						endPos = ( position[ 0 ] + 8 ) / 16;
            
						for( int j = startPos; j <= endPos; j++ ) {
              
							if( game.board.walls[ tileIndex ][ j ] != 0 ) {
								collided = true;
								tilePos = ( tileIndex + 1 ) * 16;
							}
						}
					}
				}
				// Both branches move position to the target; on a collision the target is first
				// rewritten to the snapped value.
				if( collided ) {
					targetPos[ i ] = tilePos;
					position[ i ] = targetPos[ i ];
				} else {
					position[ i ] = targetPos[ i ];
				}
			}
		}
	}

	/**
	 * Must run before drawActor and getScreenBottom, which read screenPos.
	 */
	public final void advanceScreen() {
		game.projectIso( screenPos, position[ 0 ], position[ 1 ], 1);
    screenPos[ 0 ] += 7;
	}
	
  public final int getScreenBottom() {
		return screenPos[ 1 ] + 9;
	}

	public final void render( Graphics g ) {
		drawActor( g );
	}
  
  // picks the base sprite ids for the layout, then shifts them by facing
  private void setPose( int type, int facingX, int facingY, int head, int acc, int effect ) {
    if( Game.selectedSide == 1 ) {
      spriteIds[ 0 ] = 458;
      spriteIds[ 1 ] = 466;
      spriteIds[ 2 ] = 470;
      spriteIds[ 3 ] = 455;
      spriteIds[ 4 ] = 456;
      spriteIds[ 5 ] = 457;
    } else {
      spriteIds[ 0 ] = 522;
      spriteIds[ 1 ] = 530;
      spriteIds[ 2 ] = 531;
      spriteIds[ 3 ] = 519;
      spriteIds[ 4 ] = 520;
      spriteIds[ 5 ] = 521;
    }
    
    spriteOffsets[ 0 ] = ( short ) type;
    spriteOffsets[ 1 ] = ( short ) type;
    spriteOffsets[ 2 ] = ( short ) type;
    spriteOffsets[ 3 ] = ( short ) type;
    spriteOffsets[ 4 ] = ( short ) type;
    spriteOffsets[ 5 ] = ( short ) type;
    
    // Facing picks a sprite block: facingX == 0 and facingY == 0 each shift every id by one block
    // (13 or 26 in layout 0, 16 or 32 in layout 1).
    if( facingX == 0 ) {
      for (int i = 0 ; i < 6 ; i++) {
        if ( Game.selectedSide == 1 ) {
          spriteIds[ i ] += 16;
        } else {
          spriteIds[ i ] += 13;
        }
      }
    }
    if( facingY == 0 ) {
      for (int i = 0 ; i < 6 ; i++) {
        if ( Game.selectedSide == 1 ) {
          spriteIds[ i ] += 32;
        } else {
          spriteIds[ i ] += 26;
        }
      }
    }
    // pose shifts only slot 0. On side 1, poseAlt values 1 to 3 also shift slot 1.
    spriteIds[ 0 ] += pose;
    if ( Game.selectedSide == 1 ) {
      switch(poseAlt){
      case 1: case 2: case 3: spriteIds[ 1 ] += poseAlt; break;
      }
    }
  }
  
  public final void reset()
	{
		setState( STATE_IDLE );
		pendingMove = -1;
	}
  
  /**
   * tick resets only on a real change, so calling setState again with the current state keeps its
   * animation running.
   */
  public final void setState( int state ) {
    int last = this.state;
		this.state = state;
    if ( last != this.state ) tick = 0;
	}
  
  /**
   * Stores pose and recolors frame (0,0) of the head and arm layers with the frameTable entry for
   * this side and piece.
   */
  public final void setHeadFrame( int piece ) {
    pose = piece;
    int head = 455, arm = 456;
    if(Game.selectedSide == 0 ) {                head=519;arm=520;}

    EventLayer l = ((EventLayer)engine.getResource(head));
    l.recolorFrame( 0, 0, frameTable[Game.selectedSide][0][piece] );
    l = ((EventLayer)engine.getResource(arm));
    l.recolorFrame( 0, 0, frameTable[Game.selectedSide][0][piece] );
  }
  
  /**
   * Recolors all frames of four layers: the left and right limb ids and each of them plus 4.
   */
  public final void setLimbFrames( int piece ) {
    pose = piece;
    int leftl = 576, rightl = 577;
    if(Game.selectedSide == 0 ) {           leftl=584;rightl=585;}
    
    EventLayer l = ((EventLayer)engine.getResource(leftl));
    l.recolorAll( frameTable[Game.selectedSide][0][piece] );
    l = ((EventLayer)engine.getResource(leftl+4));
    l.recolorAll( frameTable[Game.selectedSide][0][piece] );
    
    l = ((EventLayer)engine.getResource(rightl));
    l.recolorAll( frameTable[Game.selectedSide][0][piece] );
    l = ((EventLayer)engine.getResource(rightl+4));
    l.recolorAll( frameTable[Game.selectedSide][0][piece] );
  }
  
  /**
   * piece is bounded by the poseAlt row length of the current side.
   */
  public final void setAccessoryFrame( int piece ) {
    poseAlt = piece;
    int layerId = 466; if(Game.selectedSide == 0 ) layerId = 530;
    EventLayer l = ( ( EventLayer ) engine.getResource( layerId ) );
    l.recolorFrame( 0, 0, frameTable[ Game.selectedSide ][ 1 ][ piece ] );
  }
  
  public final void setAccessoryFrames( int piece ) {
    poseAlt = piece;
    int layerId = 578; if(Game.selectedSide == 0 ) layerId=586;
    EventLayer l = ( ( EventLayer ) engine.getResource( layerId ) );
    l.recolorAll( frameTable[ Game.selectedSide ][ 1 ][ piece ] );
    l = ( ( EventLayer ) engine.getResource( layerId + 4 ) );
    l.recolorAll( frameTable[ Game.selectedSide ][ 1 ][ piece ] );
  }
  
  /**
   * Unlike head and accessory, the effect piece is used directly as the recolor value, without a
   * frameTable lookup.
   */
  public final void setEffectFrame( int piece ) {
    effectFrame = piece;
    int layerId = 470; if(Game.selectedSide == 0 ) layerId=531;
    EventLayer l = ( ( EventLayer ) engine.getResource( layerId ) );
    l.recolorFrame( 0, 0, piece );
  }
  
  public final void setEffectFrames( int piece ) {
    effectFrame = piece;
    int layerId = 579; if(Game.selectedSide == 0 ) layerId=587;
    EventLayer l = ( ( EventLayer ) engine.getResource( layerId ) );
    l.recolorAll( piece );
    l = ( ( EventLayer ) engine.getResource( layerId + 4 ) );
    l.recolorAll( piece );
  }
  
  public final void drawActor( Graphics g ) {
    // Camera-relative screen point, with fixed offsets of 9 and 4 pixels.
    final int x = screenPos[ 0 ] - game.board.cameraOffset[ 0 ] + 9, y = screenPos[ 1 ] - game.board.cameraOffset[ 1 ] + 4;

    int frmTime = 0;
    
    // Idle and touching animate at half rate; for example, tick 7 gives frame time 3.
    switch(state){
    case STATE_IDLE: case STATE_TOUCHING: frmTime = tick>> 1; break;
    case STATE_MOVING: frmTime = tick; break;
    }
    
    drawSprites( g, state, dirX, dirY, pose, poseAlt, effectFrame, x, y, frmTime );
    
		// The notice sprite is drawn 55 pixels above the actor and is animated by the raw tick.
		if( showNotice != 0 ) engine.drawSprite( g, 433, 0, tick, x, y - 55 );
	}
  
  /**
   * x and y arrive as the facing flags, which setPose uses. They are then reused as pixel
   * coordinates: facing x of 1 shifts left by 12 or 14 pixels, and every sprite is lifted by 50 or
   * 53 pixels, depending on side.
   */
  public final void drawSprites( Graphics g, int type, int x, int y, int head, int acc, int effect, final int ox, final int oy, int tick ) {
    setPose(type, x, y, head, acc, effect);
    int littleAdj = x == 1 ? Game.selectedSide == 1 ? -12 : -14 : Game.selectedSide == 1 ? 12 : 14;
    x = ox + littleAdj;
    littleAdj = Game.selectedSide == 1 ? -50 : -53;
    y = oy + littleAdj;

    for ( int i = 0 ; i < 6 ; i++ ) {
      engine.drawSprite( g, spriteIds[ drawOrder[ i ] ], spriteOffsets[ drawOrder[ i ] ], tick, x, y );
    }
  }

	// player accessories
	public final void nextHeadFrame() {
		// Steps forward with wraparound until a tileState[HEAD] entry equals 1. At least one entry
		// must be 1 for the loop to end; if the current entry is the only one, the walk returns to
		// it.
		do {
			pose++;
			if( pose > game.tileState[ HEAD ].length - 1 ) {
				pose = 0;
			} // wrap to first item
		} while( game.tileState[ HEAD ][ pose ] != 1 );
		setHeadFrame( pose );
	}

	/**
	 * Mirrors nextHeadFrame, stepping backward and wrapping to the last index.
	 */
	public final void prevHeadFrame() {
		do {
			pose--;
			if( pose < 0 ) {
				pose = game.tileState[ HEAD ].length - 1;
			} // wrap to last item
		} while( game.tileState[ HEAD ][ pose ] != 1 );
		setHeadFrame( pose );
	}

	/**
	 * Same wraparound search over the ACCESSORY row, then applies the found poseAlt.
	 */
	public final void nextAccessoryFrame() {
		do {
			poseAlt++;
			if( poseAlt > game.tileState[ ACCESSORY ].length - 1 ) {
				poseAlt = 0;
			} // wrap to first item
		} while( game.tileState[ ACCESSORY ][ poseAlt ] != 1 );
		setAccessoryFrame( poseAlt );
	}

	public final void prevAccessoryFrame() {
		do {
			poseAlt--;
			if( poseAlt < 0 ) {
				poseAlt = game.tileState[ ACCESSORY ].length - 1;
			} // wrap to last item
		} while( game.tileState[ ACCESSORY ][ poseAlt ] != 1 );
		setAccessoryFrame( poseAlt );
	}

  /**
   * Same wraparound search over the EFFECT row.
   */
  public final void nextEffectFrame() {
		do {
			effectFrame++;
			if( effectFrame > game.tileState[ EFFECT ].length - 1 ) {
				effectFrame = 0;
			} // wrap to first item
		} while( game.tileState[ EFFECT ][ effectFrame ] != 1 );
		setEffectFrame( effectFrame );
	}

  public final void prevEffectFrame() {
		do {
			effectFrame--;
			if( effectFrame < 0 ) {
				effectFrame = game.tileState[ EFFECT ].length - 1;
			} // wrap to last item
		} while( game.tileState[ EFFECT ][ effectFrame ] != 1 );
		setEffectFrame( effectFrame );
	}
  
  /**
   * Index 0 averages values 0 to 3 and index 1 averages values 4 and 5, both with integer
   * division; for example, 10, 11, 12 and 14 give 47/4 = 11. Any other index returns 0.
   */
  public final int getStat( int idx ) {
    int j = 0;
    switch( idx ) {
    case 0 : for( int h = 0; h < 4; h++ ) j += values[ h ]; j /= 4; break;
    case 1 : for( int h = 0; h < 2; h++ ) j += values[ 4 + h ]; j /= 2; break;
		// Averages every level except the one at index Game.selectedSide; with a single level this
		// divides by zero.
		case 2 : for( int h = 0; h < levels.length; h++ ) { if( h != Game.selectedSide )  j += levels[ h ]; } j /= levels.length - 1;
    }
    return j;
	}
  
  public final void addStat( int i, int amount ) {
    // The compound assignment narrows the sum back to short without a cast.
    values[ i ] += amount;
    
    if( values[ i ] < 0 ) values[ i ] = 0;
    // Stat values are clamped to 0 and to the row Game.selectedSide * 2 + 1 of stageSpawns.
    if( values[ i ] > game.stageSpawns[ Game.selectedSide * 2 + 1 ][ i ] ) values[ i ] = game.stageSpawns[ Game.selectedSide * 2 + 1 ][ i ];
  }
  
  public final void setStat( int i, int amount ) {
    values[ i ] = ( short ) amount;
  }
  
  /**
   * Levels are clamped to the range 0 to 100.
   */
  public final void addLevel( int i, int amount ) {
    levels[ i ] += amount;
    
    if( levels[ i ] < 0 ) levels[ i ] = 0;
    if( levels[ i ] > 100 ) levels[ i ] = 100;
  }
  
  public final void setLevel( int i, int amount ) {
    levels[ i ] = ( short ) amount;
  }
  
  public final void addCounter( int i, int amount ) {
    // The sum is taken as an int, so it is capped before it can wrap the byte.
    int sum = counters[ i ] + amount;
    
    counters[ i ] = ( byte )( sum > 100 ? 100 : sum );
  }
  
  /**
   * Takes tile coordinates. dirX comes from comparing the coordinate differences and dirY from
   * comparing the sums; an equal pair leaves that flag unchanged. For example, from (5,5) to
   * (6,5), aX 1 > aY 0 and bX 11 > bY 10, so the actor faces right (1,1).
   */
  public final void faceTarget( int x1, int y1, int x2, int y2 ) {
    
		final int aX = x2 - y2, aY = x1 - y1, bX = x2 + y2, bY = x1 + y1;

		if( aX > aY ) {
			dirX = 1;
		} else if( aX < aY ) {
			dirX = 0;
		}
    
		if( bX > bY ) {
			dirY = 1;
		} else if( bX < bY ) {
			dirY = 0;
		}
  }
}
