/*
 * Drives the player entity one game tick at a time. update() snapshots facing, then calls
 * updateMode(), which dispatches on mode to a handler; handlers read keys and either set nextState
 * directly or call changeState(), which resets per-mode defaults. update() then applies the state,
 * probes terrain according to the moveFlags bits, moves by velocity in 1/256-pixel units (x >> 8
 * is pixels), resolves contact with other entities and centres the camera. All fields here are
 * static, so every Player instance shares them. rightTarget, leftTarget and climbTarget are nulled
 * at the end of each update(), so other code must set them again before the next tick.
 */
import javax.microedition.lcdui.Graphics;

public final class Player extends Entity {
    /**
     * Last entity spawned by handleSpawnEffect(); it is overwritten on each spawn.
     */
    public static Entity effect;
    /**
     * Copied into counter by reset(); counter is what takeHit() subtracts damage from.
     */
    public static int initialCounter;
    /**
     * Per-tick behaviour bits read by update(): 1 blocks horizontal movement when wallAhead, 2
     * does the same for wallBehind, 4 enables hazard and fall checks, 8 enables entity contact,
     * and 16 moves raw without nudge(). Bits 1, 2, 4 and 32 (mask 0x27) make update() probe
     * terrain.
     */
    public static int moveFlags;
    /**
     * Entity the player stands on or pushes. It persists across ticks until the bounds checked at
     * the end of update() stop intersecting.
     */
    public static Entity platform;
    /**
     * Candidate entities for tryHitObstacle() and checkObstacleCollision(); right is tested before
     * left.
     */
    public static Entity rightTarget;
    public static Entity leftTarget;
    /**
     * Incremented each time a type 37 entity not in state 8 is struck from below.
     */
    public static int blockHits;

    /**
     * Spent by key 0x400 to enter mode 52; pressing the key with none left still consumes the
     * input for that tick.
     */
    public static int bombCount;
    public static int shieldCount;

    /**
     * Velocity handed to the player when the jump wind-up (mode 51, state 5) ends in handleJump().
     */
    public static int jumpSpeedX;
    public static int jumpSpeedY;

    /**
     * Its low byte feeds the camera height in applyPosition(); changeState() resets it to 1289,
     * whose low byte is 9.
     */
    public static int spriteInfo;
    /**
     * Marks airborne play. changeState() clears it, so cases that need it set it again, and
     * takeHit() restores it around its own changeState() call.
     */
    public static boolean offGround;
    /**
     * Counted down once per unfrozen update(). While positive, hits from other entities and spike
     * damage are ignored, and render() blinks.
     */
    public static int invulnTimer;
    public static int previousState;
    public static int drawOffset;
    public static Entity climbTarget;

    /**
     * Restores counter first, then base and physics reset; changeState(0) sets nextState to 1,
     * which setState() applies before the camera is placed.
     */
    public final void reset() {
        this.counter = initialCounter;
        climbTarget = null;
        drawOffset = 0;

        super.reset();

        resetPhysics();

        changeState(0);
        setState(this.nextState);
        applyPosition();
    }

    /**
     * Runs the per-mode logic; several modes return early so the quicksand push at the end is
     * skipped.
     */
    public final void updateMode() {
        // Ticks spent in the current mode; changeState() zeroes it, so handlers compare it against
        // small counts such as 3, 7 or 10.
        this.timer++;

		switch ( this.mode ) {
		case 0:
			handleIdle();
			break;
		case 2:
			handleRun();
			break;
		case 3:
			// A true result means the reaction already changed mode or velocity this tick, so
			// airborne handling is skipped.
			if ( handleCollisionReaction()) {
				break;
			}

			handleAirborne();
			break;
		case 4:
			Game.probeTerrain( 0 );
			// In state 11 the player stays while key 2 is held. On release the terrain is probed
			// again, and the mode is left only if there is no wall above.
			if ( this.state == 11 ) {
				this.moveFlags |= 4;
				if ( !Game.isKeyHeld( 2 ) ) {
					Game.probeTerrain( 0 );

					if ( !Entity.wallAbove ) {
						changeState( 0 );
					}
				} else if ( Game.isKeyPressed( facingBit( false ) ) ) {
					reverse();
				}
			}
			break;
		case 5:
			// Unlike case 3, this returns outright, so the quicksand push below is skipped on a
			// reaction tick.
			if ( handleCollisionReaction() ) {
				return;
			}
			// Key 4 pairs with leftward speed and key 8 with rightward speed. The horizontal speed
			// is set to 6 pixels per tick, turning around first if the key behind the player is
			// held.
			if ( Game.isKeyHeld( 4 ) || Game.isKeyPressed( 4 ) )
			{
				if ( Game.isKeyHeld( facingBit( false ) ) ) {
					clearFlags( 0x42000000 );
					reverse();
				}
				this.velX = -0x600;
			} else if ( Game.isKeyHeld( 8 ) || Game.isKeyPressed( 8 ) )
			{
				if ( Game.isKeyHeld( facingBit( false ) ) ) {
					clearFlags( 0x42000000 );
					reverse();
				}
				this.velX = 0x600;
			}
			break;
		case 7:
			if ( this.state == 63 )
			{
				// The position is saved before probing and written back when a wall is ahead or
				// above, then state 64 is queued.
				int xt = this.x;
				int yt = this.y;

				Game.probeTerrain(0);
				if (Entity.wallAhead || Entity.wallAbove) {
					this.x = xt;
					this.y = yt;

					this.nextState = 64;

					setFlags(0x40008000);

					break;
				}

				tryHitObstacle( -1);
				Entity entHit;

				// The collider is searched 16 pixels behind or ahead depending on the facing flag
				// and is snapped to the player with setPosition.
				if( (entHit = findCollider(hasFlag(0x80000001) ? -16 : 16)) != null) {
					entHit.x = entHit.setPosition(this);
				}
					
				// Once flag 0x48000000 is set, the mode returns to idle and jumps to the queued
				// state.
				if (hasFlag(0x48000000)) {
					changeState( 0 );
					jumpTo(this.nextState, (short) 0x2016, (short) 0xffffffff);
				}
			}
			else if( this.state == 64 && hasFlag(0x48000000))
			{
				changeState( 6 );
			}

			break;
		case 10:
			handleClimb();
			break;
		case 15:
			handleSpell();
			break;
		case 16:
			handleRecovery();
			break;
		case 18:
			handleLanding();
			break;
		case 21:
			// Pressing or holding forward leaves for mode 2 and returns, so the quicksand push is
			// skipped for that tick.
			if( Game.isKeyPressed(facingBit(true)) || Game.isKeyHeld(facingBit(true)) ) {
				changeState( 2 );
				return;
			}

			handleIdle();

			if( hasFlag(0x48000000) ) {
				changeState( 0 );
			}
			break;
		case 50:
			handleWalk();
			break;
		case 51:
			if( handleCollisionReaction() ) {
				break;
			}
			handleJump();
			break;
		case 52:
			handleSpawnEffect();
			break;
		case 53:
			// Pushing continues only while forward is held and a platform is still linked;
			// otherwise the player returns to idle.
			if( Game.isKeyHeld( facingBit( true ) ) && platform != null) {
				break;
			}

			changeState( 0 );
			break;
		case 54:
			updateVelocity();
			break;
		default:
			break;
		}

        // Quicksand pushes the player 1 pixel down and slows forward speed by 1 per tick to a
        // floor of 2 pixels per tick.
        if( Entity.onQuicksand ) {
            this.y += 0x100;

            // Worked example facing right: velX 0x500 becomes 0x400, while 0x280 clamps to 0x200.
            // Backward or zero speed is left alone.
            if( this.velX * facingSign() > 0 ) {
                this.velX = this.velX * facingSign() > 0x200 ? this.velX - 0x100 * facingSign(): 0x200 * facingSign();
            }
        }
	}

	/**
	 * Every state switch first resets offGround, timer and moveFlags to defaults and keeps the old
	 * mode in previousState; each case then adjusts these.
	 */
	public final void changeState( int newState )
	{
		// offGround is read before being cleared so cases 15 and 52 can pick ground or air
		// variants.
		boolean g = this.offGround;
		// previousState keeps the mode being left; case 51 uses it to decide whether a jump needs
		// a wind-up.
		this.offGround = false;
		this.previousState = this.mode;
		this.mode = newState;
		this.timer = 0;
		this.moveFlags = 8;
		this.setFlags( 0x44000000 );
		this.spriteInfo = 1289;
		switch ( newState ) {
		case 0:
			// Entering idle marks the HUD for redraw.
			Game.hudDirty = true;
			this.clearFlags( 0x44000000 );
			this.nextState = 1;
			this.moveFlags |= 6;
			return;
		case 2:
			this.nextState = 4;
			this.clearFlags( 0x44000000 );
			this.moveFlags |= 5;
			return;
		case 3:
			// Stores the current y in whole pixels in var 0x2002.
			this.setVar( (short) 0x2002, this.y >> 8 );

			if( this.hasFlag( 0x40001000 ) ) {
				this.offGround = true;
				this.setFlags( 0x41000000 );
				this.clearFlags( 0x40001000 );
				return;
			}

			this.clearFlags( 0x41000000 );
			this.setFlags( 0x40000400 );
			this.nextState = 5;
			return;
		case 4:
			this.nextState = 11;
			return;
		case 5:
			this.offGround = true;
			this.moveFlags |= 8;
			this.nextState = 12;
			if( this.velX == 0 )
				this.clearFlags( 0x40000400 );
			else
				this.setFlags( 0x40000400 );
			// Var 0x2002 becomes the pixel y plus var 0x201f. For example, y = 0x6400 (100 px)
			// with var 0x201f = 12 stores 112.
			this.setVar( (short) 0x2002, ( this.y >> 8 ) + this.getVar( (short) 0x201f ) );
			return;
		case 7:
			// This case ends with break rather than return, but nothing follows the switch, so
			// both exits behave the same.
			this.invulnTimer = 25;
			this.moveFlags = 0;
			this.nextState = this.getVar( (short) 0x2001 );
			this.setFlags( 0x42000000 );
			this.setState( this.nextState );
			
			if( this.nextState == 64 ) {
				this.setFlags( 0x40008000 );
				return;
			}
			break;
		case 10:
			// climbTarget is dereferenced here, so it must be set before mode 10 is entered. The
			// top of its shape becomes var 0x200b and a minimum for y.
			Game.getShapeBounds( climbTarget.shapeIndex, Entity.tmpRectA );
			this.setVar( (short) 0x200b, Entity.tmpRectA[ 1 ] );

			if( this.y < Entity.tmpRectA[ 1 ] << 8 ) {
				this.y = Entity.tmpRectA[ 1 ] << 8;
			}

            this.offGround = true;
            this.moveFlags = 0;
            // All motion stops so the player hangs from the shape; nextState is then state 25, the
            // hanging state handled by handleClimb().
            this.velX = this.velY = this.accelY = 0;
            
            this.jumpTo( 25, (short) 0xFFFFFFFF, (short) 0x201d );

            this.nextState = 25;
            return;
		case 11:
			this.setVar( (short) 0x2002, y >> 8 );
			this.offGround = true;
			this.nextState = 72;
			// This sets a bit above the low byte, so the camera offset computed from the low byte
			// in applyPosition() is unaffected.
			this.spriteInfo |= 0x2000000;
			return;
		case 13:
			this.nextState = 77;
			return;
		case 15:
			if( g )
				this.moveFlags |= 1;
			else
				this.moveFlags |= 5;
			// With spellIndex 2, a ground cast queues state 16 and an airborne cast queues state
			// 37. The airborne cast also hides the player and disables groundCheck.
			this.nextState = ( g ? 35: 14 ) + Game.spellIndex;
			this.visible = Entity.groundCheck = !g;
			return;
		case 16:
			this.moveFlags |= 2;
			this.invulnTimer = 25;
			return;
		case 18:
			// Ice leads to state 29, which handleLanding() runs without reading input; other
			// ground leads to state 13.
			this.nextState = Entity.onIce ? 29: 13;
			this.moveFlags |= 4;
			this.clearFlags( 0x40000200 );
			return;
		case 19:
			this.spriteInfo = 1549;
			this.offGround = true;

			this.jumpTo( 73, (short) 0x2016, (short) 0xffffffff );
			return;
		case 20:
			this.clearFlags( 0x44000000 );
			this.moveFlags |= 2;
			this.nextState = 85;
			return;
		case 21:
			// Zeroes the low 8 bits, snapping y to a whole pixel; bits above 23 are cleared as
			// well.
			this.y &= 0xffff00;
			
			spawnOffset( 43, 19, this.hasFlag(0x80000001), 0, 0 );
			
			if( this.hasFlag( 0x40100000 ) )
			{
				this.nextState = 121;
				this.clearFlags( 0x40100000 );
			}
			else
				this.nextState = 10;
			return;
		case 33:
			// Vars 0x200b and 0x200c hold pixel bounds. With left = 10, x = 0x900 is moved to
			// 0xB00, one pixel inside the bound.
			int left = this.getVar( (short) 0x200b ) << 8;
			int right = this.getVar( (short) 0x200c ) << 8;
			
			// keep the player inside the stored horizontal bounds
			if ( this.x <= left ) {
				this.x = left + 0x100;
			} else if ( this.x >= right )
			{
				this.x = right - 0x100;
			}
			
			this.moveFlags |= 1;
			this.nextState = 112;
			this.setState( this.nextState );
			this.clearFlags( 0x44000000 );
			this.spriteInfo = 1538;
			return;
		case 38:
			moveFlags = 0;
			break;
		case 50:
			this.nextState = 3;
			this.clearFlags( 0x44000000 );
			this.moveFlags |= 5;
			return;
		case 51:
			int vx = this.velX;

			// Jumps from run, walk or landing skip the wind-up and start at state 6 with velY
			// -0xf00. From landing, velX becomes (sign * 6) << 8, that is ±0x600; otherwise the
			// current velX is kept. Every other mode goes through wind-up state 5.
			if( (this.previousState == 2 || this.previousState == 50 || this.previousState == 18) ) {
				this.nextState = 6;
				this.setState( this.nextState );

				this.moveFlags |= 1;
				this.timer = 0;
				this.offGround = true;
				this.velY = -0xf00;
				this.velX = vx;
				
				if( this.previousState == 18 )
					this.velX = this.facingSign() * 6 << 8;
			} else
				this.nextState = 5;
			return;
		case 52:
			// g is the offGround value captured before it was cleared, so an airborne bomb uses
			// state 41 and a grounded one uses state 26.
			if( !g ) {
				this.nextState = 26;
				return;
			}
			this.nextState = 41;
			return;
		case 53:
            this.nextState = 27;
            this.clearFlags( 0x44000000 );
            this.moveFlags |= 1;
			return;
		case 54: 
			// Lifts the player 16 pixels (0x1000) when entering mode 54, the mode handled by
			// updateVelocity().
			this.y -= 0x1000;
			this.nextState = 43;
			this.clearFlags( 0x44000000 );
			this.moveFlags |= 32;
			return;
		default:
			break;
		}
	}

	public final void update() {
		this.visible = this.velY >= 0;
		Entity.falling = this.velY > 0;

		// While the boss entity's var 0x400a is 0 or 3, or the screen scrolls with direction 1 or
		// -1, the whole tick is frozen: there is no movement, no invulnerability countdown and no
		// camera update.
		if( Game.bossIndex >= 0 && ( Game.bossEntity.getVar( (short) 0x400a ) == 0 || Game.bossEntity.getVar( (short) 0x400a ) == 3 )
				|| Game.scrolling && ( Game.scrollDirection == 1 || Game.scrollDirection == -1 ) ) {
			return;
		}

		if( Game.stageClear && this.state != 30 ) {
			this.setState( 30 );
		}
		
        if ( this.invulnTimer > 0 ) {
			this.invulnTimer--;
		}

		// Facing is captured before updateMode() so the check below can detect a turn made during
		// it.
		final boolean flipped = this.hasFlag(0x80000001);
		this.nextState = this.state;

		this.updateMode();

		// State is reapplied when the target state changed, or when facing flipped during updateMode
		// and that no longer matches the 0x40040000 flag, so the sprite matches the new direction.
		if( this.nextState != this.state || ( flipped ^ this.hasFlag(0x80000001) ) != this.hasFlag(0x40040000) ) {
			this.setState( this.nextState );
		}

		// Set when the wall check enabled by moveFlags bit 1 or 2 finds a wall; the horizontal
		// part of the nudge is then dropped.
		boolean wl = false;

		if( ( this.moveFlags & 0x27 ) != 0 ) {
			Game.probeTerrain( 0 );
		
			if( ( this.moveFlags & 1 ) != 0 && Entity.wallAhead ) {
				wl = true;
			}

			if( ( this.moveFlags & 2 ) != 0 && Entity.wallBehind ) {
				wl = true;
			}

			if( ( this.moveFlags & 4 ) != 0 ) {
				// A deadly tile deals all remaining counter as self-damage, which takeHit()
				// accepts even while invulnerable, then forces state 22.
				if( Entity.inDeadly ) {
					this.takeHit(this, this.counter);

					this.setState( 22 );
				} else if( Entity.onSpikes && this.invulnTimer <= 0) {
					this.takeHit(this, 1);
				} else {
					// With no ground and no platform underneath, the player drops into fall mode 5
					// with state 12.
					if( !Entity.onGround && !Entity.onPlatform ) {
						this.changeState( 5 );
						this.setState( 12 );
					}
				}
			}
		}

		if( this.velX != 0 || this.velY != 0 ) {
			// nudge() is used unless bit 16 is set, in which case velocity is added to the
			// position directly.
			if( ( this.moveFlags & 16 ) == 0 ) {
				this.nudge( wl ?
				  0: this.velX, this.velY );
			} else {
				this.x += this.velX;
				this.y += this.velY;
			}
		}

		if( ( this.moveFlags & 8 ) != 0 ) {
			// The contact probe uses -2 in mode 5 and 2 in every other mode.
			Entity entHit = this.findCollider( this.mode == 5 ? -2 : 2 );

			if( entHit != null ) {
				// For type 36, standing level with it while walking or running forward starts
				// pushing (mode 53). A linked platform in mode 1 takes 99 damage. While pushing,
				// the entity is kept 0x1600 (22 pixels) in front of the player.
				if( entHit.type == 36) {
					if( this.velY == 0 && this.y == entHit.y ) {
						if( Game.isKeyHeld( facingBit( true ) ) && ( this.mode == 50 || this.mode == 2 ) ) {
							this.changeState( 53 );
							platform = entHit;
							
							if(platform.mode == 1)
								platform.takeHit(this, 99);
						}

						if( this.mode == 53 ) {
							entHit.x = this.x + ( this.hasFlag(0x80000001) ? -0x1600 : 0x1600 );
						}
					} 
					else if( this.velY > 0 ) {
						platform = entHit;
						this.accelY = 0;
						this.velY = 0;

						platform.copyBounds( 1, Entity.tmpRectA );

						this.y = ( Entity.tmpRectA[ 1 ] + 1 ) << 8;
						Entity.onPlatform = true;
						this.changeState( 0 );
					} else if( this.velY < 0 && this.y > entHit.y ) {
						this.y = entHit.y + ( ( entHit.getVar( (short) 0x201f ) - entHit.getVar( (short) 0x201f ) ) << 8 )
							- ( this.getVar( (short) 0x201d ) << 8 );
						
						this.velY = -this.velY;

						this.nudge( this.velX, this.velY );
					}
				} 
				else if( entHit.type == 35 || 
					entHit.type == 15 && (entHit.state == 9 || entHit.state == 10) ) { // platform
					// While level with it, the player is aligned to a platform it is not yet
					// linked to; landing from above links it and returns to idle.
					if( this.velY == 0 && platform != entHit ) {
						this.x = this.setPosition( entHit );
					}

					if( this.velY > 0 ) {
						platform = entHit;
						
						this.accelY = 0; this.velY = 0;
						platform.copyBounds( 1, Entity.tmpRectA );
						this.y = ( Entity.tmpRectA[ 1 ] + 1 ) << 8;

						Entity.onPlatform = true;
						this.changeState( 0 );
					}
				}
				else if(
						entHit.type == 16 ||
						entHit.type == 42 ||
						entHit.type == 40 ||
						entHit.type == 41 ||
						entHit.type == 9 ||
						( this.velY > 0 && this.y < entHit.y && entHit.type == 37 )
					) { 
					// The entity's vertical midpoint is (var 0x201d + var 0x201f) << 7, which
					// halves the pixel sum and converts it to 1/256 units. The player only lands
					// when still above that point. Landing with a counter of 0 queues state 22
					// through mode 16.
					if( this.velY > 0 && this.y < entHit.y + ( (entHit.getVar( (short) 0x201d ) + entHit.getVar( (short) 0x201f ) ) << 7 )) {
						platform = entHit;

						this.accelY = 0; this.velY = 0;
						platform.copyBounds( 1, Entity.tmpRectA );

						this.y = ( Entity.tmpRectA[ 1 ] + 1 ) << 8;

						Entity.onPlatform = true;

						if( this.counter > 0 ) {
							this.changeState( 0 );
						} else {
							this.nextState = 22;
							this.changeState( 16 );
						}
					}
				} else if( this.velY < 0 && entHit.type == 37 ) {
					this.y = entHit.y + ( ( entHit.getVar( (short) 0x201f ) - entHit.getVar( (short) 0x201f )) << 8 ) - ( this.getVar( (short) 0x201d ) << 8 );
					this.velY = -this.velY;

					// A type 37 entity in state 8 moves to state 9. Otherwise its counter drops,
					// for example from 3 to 2, giving state 10; at 0 it gives state 11. An effect
					// is spawned 32 pixels (0x2000) above it.
					if( entHit.state == 8 ) {
						entHit.setState( 9 );
					} else {
						blockHits++;
						entHit.setState( --entHit.counter > 0 ? 10 : 11 );
						entHit.setVar((short) 0x400a, entHit.counter);
						entHit.spawnOffset( 43, 4, false, 0, -0x2000 );
					}
				} else if( this.velY > 0 && entHit.type == 38 ) {
					// Landing on type 38 launches the player upward with velY -0x2800 and a heavy
					// gravity of 0x800.
					entHit.setState( 2 );
					this.velY = -0x2800;
					this.accelY = 0x800;
				} else if( entHit.type == 39 ) {
					// can only be hit from below
					if( this.velY > 0 && this.y <= entHit.y ) {
						entHit.setState( 1 );

						this.velY = -0x2800;
						this.accelY = 0x800;
						this.mode = 51;
						this.nextState = 6;
						this.clearFlags( 0x42000000 );
					}
				} else if( this.velY == 0 && entHit.type != 37 ) {
					this.x = this.setPosition( entHit );
				}

				// Contact cases may have queued a new state after the earlier setState(), so it is
				// applied again here.
				if( this.nextState != this.state ) {
					this.setState( this.nextState );
				}
			}

			// The platform link is kept only while the bounds still overlap; once they separate,
			// platform becomes null and onPlatform false.
			Entity.onPlatform = platform != null;

			if( Entity.onPlatform )
			{
			 	this.copyBounds( 1, Entity.tmpRectA );
				platform.copyBounds(1, Entity.tmpRectB);
				Entity.onPlatform = Game.intersects(Entity.tmpRectA, Entity.tmpRectB);
				if( !Entity.onPlatform )
					platform = null;
			}
		}

		// Acceleration is added after moving, so this tick's movement used last tick's velocity.
		this.velX += this.accelX;
		this.velY += this.accelY;

		this.applyPosition();
        // The targets must be found again by other code before the next update.
        rightTarget = leftTarget = null;
        climbTarget = null;
	}

    public final void applyPosition() {
        int offset = 0;

        // Worked example with spriteInfo 1289 (low byte 9), screenMode other than 6 and drawOffset
        // 0: the camera y target is (y >> 8) - (9 - 4) * 13 = (y >> 8) - 65. drawOffset's upper
        // bits shift the x target, and it is zeroed so it applies to one call only.
        if(Game.screenMode == 6) {
            offset = 4;
        }

        offset += drawOffset & 0xff;

        Game.updateCamera((x >> 8) - (drawOffset >> 8), (y >> 8) - ((spriteInfo & 0xff) - 4 + offset) * 13);

        drawOffset = 0;
    }

	public final void handleIdle() {
		Game.probeTerrain( 0 );
	
		// After 10 idle ticks the idle animation advances unless standing on quicksand.
		if( this.timer > 10 && !Entity.onQuicksand) {
			this.nextState = 2;
		}

		// Input is checked in priority order and most matches return. The plain jump on key 1 does
		// not return, so a later bomb, spell or shield press on the same tick can replace it.
		if( Game.isKeyPressed( 2 ) ) {
			this.changeState( 4 );
			return;
		}

		if( Game.isKeyPressed( facingBit(true) ) || Game.isKeyHeld( facingBit(true) ) )
		{
			this.changeState( 50 );
			return;
		}
		if( Game.isKeyPressed(facingBit(false) ) )
		{
			this.reverse();

			this.moveFlags |= 1;
			return;
		}
		if( Game.isKeyPressed( inputMask(true) ) )
		{
			// (sign * 6) << 8 gives ±0x600, 6 pixels per tick; the vertical launch is -0x1200.
			this.jumpSpeedX = this.facingSign() * 6 << 8;
			this.jumpSpeedY = -0x1200;
			this.changeState( 51 );

			this.moveFlags |= 1;
			return;
		}
		if( Game.isKeyPressed( inputMask(false) ) )
		{
			this.reverse();
			
			this.jumpSpeedX = this.facingSign() * 6 << 8;
			this.jumpSpeedY = -0x1200;
			this.changeState( 51 );

			this.moveFlags |= 1;
			return;
		}
		if( Game.isKeyPressed( 1 ) || Game.isKeyHeld( 1 ) )
		{
			this.jumpSpeedX = 0;
			this.jumpSpeedY = -0xf00;
			this.changeState( 51 );
		}
		
		if( Game.isKeyPressed( 0x4000 ) ) {
			this.changeState( 15 );
			return;
		}
		if( Game.isKeyPressed( 0x400 ) )
		{
			// A bomb press with bombCount 0 still returns, so the shield check below does not run
			// that tick.
			if ( bombCount > 0 ) {
				bombCount--;
				this.changeState( 52 );
			}
			return;
		}
		if ( Game.isKeyPressed( 0x800 ) && shieldCount > 0 ) {
			this.changeState( 54 );
			shieldCount--;
		}
	}

	public final void handleWalk() {
		Game.probeTerrain( 0 );
		this.moveFlags |= 1;

		// After more than 7 walking ticks the mode moves to run (mode 2). The jump check below
		// still runs after any change made here. After a change to idle, previousState becomes 0
		// and the jump gets a wind-up; after a change to run, or with no change, the jump starts
		// at once.
		if( !Game.isKeyHeld( facingBit(true) ) ) {
			this.changeState( 0 );
		} else if( this.timer > 7 ) {
			this.changeState( 2 );
		}

		if( Game.isKeyPressed( inputMask(true) | 0x1 )) {
			this.clearFlags( 0x40001000 );
			this.changeState( 51 );
			return;
		}
	}

	public final void handleRun() {
		Game.probeTerrain( 0 );
		this.moveFlags |= 5;
		
		// Releasing forward while running goes to mode 18. Its state 13 or 29 lets the player
		// stop, or turn if backward is held.
		if( !Game.isKeyHeld( facingBit(true) ) ) {
			this.changeState( 18 );
		} else if( Game.isKeyPressed( 2 ) ) {
			this.changeState( 4 );
		}

		if( Game.isKeyPressed( inputMask(true) | 0x1 ) )
		{
			// This sets the flag that changeState(3) later tests to choose its airborne branch.
			this.setFlags(0x40001000);
			this.changeState( 51 );
			
			this.moveFlags |= 1;
			return;
		}
	}

    public final void handleClimb() {
        switch(this.state) {
            // In state 23 the player moves down while key 2 is held; losing the climb target drops
            // the player into a fall.
            case 23:
                if(!Game.isKeyHeld(2))
                    this.nextState = 25;
                if(abortIfNoTarget()) {
                    return;
                }

                break;
            case 24:
                if(!Game.isKeyHeld(1)) {
                    this.nextState = 25;
                    return;
                }

                // In state 24 the player moves up. Vertical speed is zeroed once the player's top
                // bound rises above the shape's top.
                Game.getShapeBounds(climbTarget.shapeIndex, Entity.tmpRectA);
                this.copyBounds(1, Entity.tmpRectB);

                if(Entity.tmpRectB[1] < Entity.tmpRectA[1]) {
                    this.velY = 0;
                }
                break;
            case 25:
                this.moveFlags = 8;

                if( Game.isKeyPressed( inputMask(false) ) )
                {
                    this.reverse();

                    // Leaping off a hang gives 10 pixels per tick sideways and -0x900 vertically.
                    // previousState is 10 here, so changeState(51) queues wind-up state 5, which
                    // jumpTo() then enters.
                    this.jumpSpeedX = this.facingSign() * 10 << 8;
                    this.jumpSpeedY = -0x900;
                    this.changeState( 51 );

                    this.moveFlags |= 1;
        
                    this.jumpTo( this.nextState, (short) 0xFFFFFFFF, (short) 0x201d );
                    return;
                }

                if( Game.isKeyPressed( inputMask(true) ) ) {
                    this.jumpSpeedX = this.facingSign() * 10 << 8;
                    this.jumpSpeedY = -0x900;
                    this.changeState( 51 );

                    this.moveFlags |= 1;
        
                    this.jumpTo( this.nextState, (short) 0xFFFFFFFF, (short) 0x201d );
                    return;
                } 

				if ( Game.isKeyPressed( 1 ) ) {
					this.nextState = 24;
					this.clearFlags( 0x44000000 );
					return;
				}

				if ( Game.isKeyPressed( 2 ) ) {
					if ( abortIfNoTarget()) {
						return;
					}
					
					this.nextState = 23;
					
					this.clearFlags( 0x44000000 );
					return;
				}
				
				if( Game.isKeyPressed( facingBit(false) ) ) {
					this.reverse();
                    return;
				}
        
                if( Game.isKeyPressed( 0x4000 ) )
                {
                    // A spell from the hang uses the airborne range 35 + spellIndex, handled by
                    // the 35 to 40 cases below.
                    this.nextState = 35 + Game.spellIndex;
                    return;
                }
                break;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                // These attack states strike with random damage, then return to hanging state 25
                // once flag 0x48000000 is set.
                tryHitObstacle( -1);

                if( this.hasFlag(0x48000000) ) {
                    this.nextState = 25;
                    return;
                }

                break;
            default:
                break;
        }
    }

	public final boolean abortIfNoTarget() {
		if ( climbTarget == null ) {
			// Falls with mode 5 and state 12 and returns true, so the caller stops handling the
			// climb.
			this.changeState( 5 );
			this.jumpTo( 12, (short) 8214, (short) 8221 );

			return true;
		}

		return false;
	}

    public final void handleSpell() {
		this.moveFlags |= 1;
		// A successful hit sets flag 0x40080000, which is cleared when the spell ends and the
		// player returns to idle.
		if(this.tryHitObstacle(-1)) {
			this.setFlags(0x40080000);
		}

		// Spell states from 35 up are the off-ground casts, which hide the player and ignore
		// movement input.
		if( this.state >= 35 ) {
			Entity.groundCheck = false;
			this.visible = false;
        } else {
			if( Game.isKeyPressed( inputMask(true) ) ) {
				this.jumpSpeedX = this.facingSign() * 6 << 8;
				this.jumpSpeedY = -0x1200;
				this.changeState( 51 );

				this.moveFlags |= 1;
				return;
			}
			if( Game.isKeyPressed( inputMask(false) ) ) {
				this.reverse();
            
				this.jumpSpeedX = this.facingSign() * 6 << 8;
				this.jumpSpeedY = -0x1200;
				this.changeState( 51 );

				this.moveFlags |= 1;
				return;
			}
			if( Game.isKeyPressed( 0x2 ) ) {
				this.changeState( 4 );
				return;
			}
		}

        if( this.hasFlag(0x48000000) ) {
			this.changeState( 0 );
			this.clearFlags( 0x40080000 );
        }
    }

	public final boolean tryHitObstacle(int forceDmg) {
		int damage;
        if(forceDmg < 0) {
            // A negative argument means Game.random(2, 9) decides the damage.
            damage = Game.random(2, 9);
        } else {
            damage = forceDmg;
        }

		// Attack bounds (set 2) are tested against the target's body bounds (set 1). Only the
		// first intersecting target, right before left, is hit per call.
		this.copyBounds(2, Entity.tmpRectA);
        Entity entHit = null;

        if(rightTarget != null) {
            rightTarget.copyBounds(1, Entity.tmpRectB);

            if(Game.intersects(Entity.tmpRectA, Entity.tmpRectB)) {
                entHit = rightTarget;
				// (a + b) << 7 is the midpoint of two pixel edges in 1/256 units. For example,
				// edges 100 and 96 give 98 pixels, that is 0x6200.
				Entity spawned = Entity.spawn( 43, 18, ( Entity.tmpRectA[ 2 ] + Entity.tmpRectB[ 0 ] ) << 7, ( Entity.tmpRectA[ 1 ] + Entity.tmpRectA[ 3 ] ) << 7,
				 true );
				 spawned.lifetime = 99;

                return entHit.takeHit(this, damage);
            }
        }

        if(leftTarget != null) {
            leftTarget.copyBounds(1, Entity.tmpRectB);

            if(Game.intersects(Entity.tmpRectA, Entity.tmpRectB)) {
                entHit = leftTarget;
				Entity spawned = Entity.spawn( 43, 18, ( Entity.tmpRectA[ 0 ] + Entity.tmpRectB[ 2 ] ) << 7, ( Entity.tmpRectA[ 1 ] + Entity.tmpRectA[ 3 ] ) << 7, 
				false );
				spawned.lifetime = 99;
                return entHit.takeHit(this, damage);
            }
        }

		return false;
	}

    public final boolean checkObstacleCollision() {
        this.copyBounds(1, Entity.tmpRectA);
        // The player's bottom is extended by this tick's vertical travel in pixels, so a stomp is
        // found before the boxes overlap.
        Entity.tmpRectA[3] += this.velY >> 8;

        if(rightTarget != null) {
            // A type 12 target ends the whole check with false, and the left target is not
            // examined.
            if(rightTarget.type == 12) {
                return false;
            }
            
            rightTarget.copyBounds(1, Entity.tmpRectB);
            rightTarget.copyBounds(2, Entity.tmpRectC);

            // When body bounds start lower than attack bounds, the attack bounds replace them and
            // touching them hurts the player instead of the target.
            boolean spiky = Entity.tmpRectB[1] > Entity.tmpRectC[1];

            if(spiky) {
                System.arraycopy(Entity.tmpRectC, 0, Entity.tmpRectB, 0, 4);
            }
            
            if(Game.intersects(Entity.tmpRectA, Entity.tmpRectB)) {
                // A stomp needs downward motion and the player's y above the target's vertical
                // midpoint. It spawns an effect, deals random damage and returns true, which
                // handleCollisionReaction() turns into a bounce.
                if(this.velY > 0 && this.y < (Entity.tmpRectB[1] + Entity.tmpRectB[3]) << 7) {
                    if(spiky) {
                        this.takeHit(rightTarget, 1);
                        return false;
                    } else {
						Entity spawned = Entity.spawn(43, 18, (Entity.tmpRectA[0] + Entity.tmpRectA[2]) << 7, (Entity.tmpRectA[3] + Entity.tmpRectB[1]) << 7, false);
						spawned.lifetime = 99;
                        rightTarget.takeHit(this, Game.random(2, 9));
                        return true;
                    }
                }
            }
        }

        if(leftTarget != null) {
            if(leftTarget.type == 12) {
                return false;
            }

            leftTarget.copyBounds(1, Entity.tmpRectB);
            leftTarget.copyBounds(2, Entity.tmpRectC);

            boolean spiky = Entity.tmpRectB[1] > Entity.tmpRectC[1];

            if(spiky) {
                System.arraycopy(Entity.tmpRectC, 0, Entity.tmpRectB, 0, 4);
            }

            if(Game.intersects(Entity.tmpRectA, Entity.tmpRectB)) {
                if(this.velY > 0 && this.y < (Entity.tmpRectB[1] + Entity.tmpRectB[3]) << 7) {
                    if(spiky) {
                        this.takeHit(leftTarget, 1);
                        return false;
                    } else {
						Entity spawned = Entity.spawn(43, 18, (Entity.tmpRectA[0] + Entity.tmpRectA[2]) << 7, (Entity.tmpRectA[3] + Entity.tmpRectB[1]) << 7, false);
						spawned.lifetime = 99;
                        leftTarget.takeHit(this, Game.random(2, 9));
                    
                        return true;
                    }
                }
            }
        }

		return false;
	}

	public final void updateVelocity() {
		Game.probeTerrain( 0 );

		if( Game.isKeyPressed( 0x0800 ) ) {
			this.changeState( 0 );
            return;
		}

		// Mode 54 lasts 300 ticks, then falls into mode 5. Key 0x800 ends it early and returns to
		// idle.
		if( this.timer < 300 ) {
            if( Game.isKeyHeld( 4 ) ) {
				if( Game.isKeyHeld( facingBit(false) ) ) {
					this.reverse();
					this.clearFlags( 0x42000000 );
				}
				this.accelX = -0x80;
            } else if( Game.isKeyHeld( 8 ) ) {
				if( Game.isKeyHeld( facingBit(false) ) ) {
					this.reverse();
					this.clearFlags( 0x42000000 );
				}
				this.accelX = 0x80;
			} else if( this.velX < -0x100 || this.velX > 0x100 ) {
				this.accelX = -this.velX >> 3;
			}

			// Both axes are clamped to ±0x800, 8 pixels per tick.
			if( this.velX > 0x800 ) {
				this.velX = 0x800;
			}
			if( this.velX < -0x800 ) {
				this.velX = -0x800;
			}

            if( Game.isKeyHeld( 1 ) ) {
                this.accelY = -0x80;
            } else if( Game.isKeyHeld( 2 ) ) {
                this.accelY = 0x80;
            } else if( this.velY < -0x200 || this.velY > 0x200 ) {
                this.accelY = -this.velY >> 3;
            } else {
				// With no vertical key and slow vertical speed, a gentle downward drift of 0x80
				// applies.
				this.accelY = 0x80;
			}

			if( this.velY > 0x800 ) {
				this.velY = 0x800;
			}
			if( this.velY < -0x800 ) {
				this.velY = -0x800;
			}

			if( Entity.wallAbove && this.velY < 0 ) {
				this.velY = 0;
			}
		} else {
			this.changeState( 5 );
		}
	}
	
	public final void handleSpawnEffect() {
		// timer is zeroed by changeState() and incremented at the top of updateMode(), so this
		// spawn happens on the fourth tick of mode 52.
		if( this.timer == 4 ) {
			this.copyBounds( 2, Entity.tmpRectC );

			// The spawned entity starts at the top of the attack bounds (set 2), on its right
			// edge, and is thrown forward at 6 pixels per tick with an upward arc.
			effect = Entity.spawn( 25, 1, Entity.tmpRectC[ 2 ] << 8, Entity.tmpRectC[ 1 ] << 8, true );

			if( this.facingSign() == 1 ) {
				effect.velX = 0x600;
			} else {
				effect.velX = -0x600;
			}

			effect.velY = -0xa00;
			effect.accelY = 0x400;
		}

		if( this.hasFlag(0x48000000) )
			this.changeState( 0 );
	}

    public final void handleJump() {
        switch(this.state) {
            case 5:
                Game.probeTerrain(0);

                // Wind-up ends once flag 0x48000000 is set. The stored jump speeds are applied,
                // and the player is lifted one pixel and marked offGround.
                if(this.hasFlag(0x48000000)) {
                    this.nextState = 6;
                    this.setState(this.nextState);

                    this.velX = jumpSpeedX;
                    this.velY = jumpSpeedY;

                    this.moveFlags |= 1;
					this.timer = 0;
					this.offGround = true;
					this.y -= 0x100;
					return;
                }

                break;
            case 6:
                Game.probeTerrain(0);

                if(!this.handleCollisionReaction()) {
                    if(this.velY > 0) {
                        // While falling, gravity rises by 256 per tick up to 768.
                        this.accelY = this.accelY >= 768 ? 768: this.accelY + 256;
                    }

                    if(this.velY <= 0) {
                        // During the first three rising ticks, holding key 1 adds 512 of extra
                        // lift; otherwise half the gravity is added. For example, accelY 0x200
                        // adds 0x100.
                        if(this.timer < 3) {
                            if(Game.isKeyHeld(1))
                                this.velY -= 512;
                            else
                                this.velY += this.accelY >> 1;
                        }
                    }
                }

				// Air control sets at least 6 pixels per tick in the pressed direction, then adds
				// 0x100 per tick up to 8. The keys for a direction are 4 or 0x20 and 8 or 0x40.
				if( this.offGround && ( Game.isKeyHeld( 4 ) || Game.isKeyPressed( 4 ) || Game.isKeyPressed( 0x20 ) || Game.isKeyHeld( 0x20 ) ) )
				{
					if( Game.isKeyHeld( facingBit(false) ) ) {
						this.clearFlags( 0x42000000 );
						this.reverse();
					}
					if( this.velX > -0x600 )
						this.velX = -0x600;
					else if( this.velX > -0x800 )
						this.velX += -0x100;
				}
				else if( this.offGround && ( Game.isKeyHeld( 8 ) || Game.isKeyPressed( 8 ) || Game.isKeyPressed( 0x40 ) || Game.isKeyHeld( 0x40 ) ) )
				{
					if( Game.isKeyHeld( facingBit(false) ) ) {
						this.clearFlags( 0x42000000 );
						this.reverse();
					}
					if( this.velX < 0x600 ) {
						this.velX = 0x600;
					}
					else if( this.velX < 0x800 ) {
						this.velX += 0x100;
					}
				}

                if(Game.isKeyPressed(0x400))
                {
					if ( bombCount > 0 ) {
						bombCount--;
						this.changeState( 52 );
					}
					return;
                }

                if(Game.isKeyPressed(0x4000)) {
                    this.changeState( 15 );
                    return;
                }

                // Touching ground mid-jump goes to mode 21 unless a stomp bounce is pending.
                if(this.offGround && Entity.onGround && !this.hasFlag(0x40010000)) {
                    this.changeState( 21 );
                }
                break;
            default:
                break;
        }
    }

    public final void handleAirborne() {
        switch(this.state) {
            case 5:
                Game.probeTerrain(0);

                // After wind-up in mode 3, the player enters state 7 and is marked offGround.
                // States 7 to 9 only run the collision reaction.
                if(this.hasFlag(0x48000000)) {
                    this.nextState = 7;
                    this.moveFlags |= 1;
					this.timer = 0;
					this.offGround = true;
                }
                break;
            case 7:
            case 8:
            case 9:
                this.offGround = true;
                this.handleCollisionReaction();
                break;
            default:
                break;
        }

        if(Game.isKeyPressed(0x400))
        {
			if ( bombCount > 0 ) {
				bombCount--;
				this.changeState( 52 );
			}
            return;
        }

        if(Game.isKeyPressed(0x4000)) {
            this.changeState( 15 );
            return;
        }
    }

    public final void handleLanding() {
        Game.probeTerrain(0);

        this.moveFlags |= 1;
        if(this.state == 13 || this.state == 29) {
            // Horizontal speed stops at an edge ahead when there is no edge behind.
            if(this.velX != 0 && Entity.edgeAhead && !Entity.edgeBehind) {
                this.velX = 0;
            }

            // Ice landing (state 29) ignores input and only slides until its animation flag ends
            // it.
            if(this.state != 29) {
				if( Game.isKeyPressed(inputMask(true) | 0x1 )) {
					this.setFlags(0x40001000);
					this.changeState( 51 );

					this.moveFlags |= 1;
					return;
				}

				if( Game.isKeyPressed( 2) ) {
					this.changeState( 4 );
					return;
				}

                if(Game.isKeyPressed(0x4000)) {
                    this.changeState( 15 );
                } else if(this.hasFlag(0x48000000) && Game.isKeyHeld(this.facingBit(false))) {
                    // Holding backward as the landing finishes sets flag 0x40000200. At tick 3, or
                    // when flag 0x48000000 is set, that flag turns the player and starts a walk.
                    this.setFlags(0x40000200);
                }
            }

            // changeState(0) does not clear flag 0x40000200, so the turn check below still works
            // after returning to idle.
            if(this.hasFlag(0x48000000)) {
                this.changeState( 0 );
            }

            if(this.timer == 3 || this.hasFlag(0x48000000)) {
                if(this.hasFlag(0x40000200)) {
                    this.reverse();
                    this.changeState( 50 );
                }
            }
        }
    }

    public final int facingBit(boolean forward) {
        // Key 4 is the leftward key (see mode 5), so not flipped with forward = true gives 8, and
        // flipped gives 4.
        return ((forward ^ this.hasFlag(0x80000001)) ? 8: 4);
    } 

	public final int inputMask(boolean forward) {
		// Same pairing as facingBit() for the other pair of keys: 64 pairs with key 8 and 32 with
		// key 4 in handleJump().
		return ( ( forward ^ this.hasFlag( 0x80000001 )) ? 64: 32 );
	} 

	public final boolean handleCollisionReaction() {
		this.setFlags( 0x40004000 );
		this.clearFlags( 0x40004000 );
		
		// A stomp sets flag 0x40010000. Velocity is then negated and capped at -0x1400; for
		// example, 0x1800 becomes -0x1400.
		if ( this.checkObstacleCollision() ) {
			this.setFlags( 0x40010000 );
        }
        
        if( this.hasFlag(0x40010000) ) {
            this.velY = -this.velY;

            if( this.velY < -0x1400 ) {
				this.velY = -0x1400;
			}

			this.clearFlags( 0x42000000 );
			this.clearFlags( 0x40010000 );
		} else if(climbTarget != null && climbTarget.state == 1 && (this.previousState != 10|| this.timer > 3) ) 
        {
            this.x = climbTarget.x;
            this.changeState( 10 );
            
            int limit = climbTarget.getVar( (short) 0x4007 ) << 8;

			if( this.y < limit ) {
				this.y = limit;
			}

            return true;
        }

		Game.probeTerrain( 0 );
		// A deadly tile costs all remaining counter at once, which always ends in the defeat state 22.
		if( Entity.inDeadly ) {
			this.takeHit(this, this.counter);
			this.nextState = 22;

			return true;
		} else if( Entity.onSpikes && this.invulnTimer <= 0) {
			this.takeHit(this, 1);
			return true;
		} else if( Entity.wallAhead ) {
			this.velX = 0;
		}

		// Touching ground while marked offGround switches to state 18 or 21 depending on
		// onIce, and the caller must skip its own movement logic for this tick.
		if( this.offGround && Entity.onGround ) {
			// 18 uses the landing handler, and 21 the mode that checks for a forward run before
			// idling.
			this.changeState( Entity.onIce ? 18: 21 );
			return true;
		}

		if( Entity.wallAbove && this.velY < 0 ) {
			this.velY = 0;
		}

		return false;
	}

	public final boolean takeHit(Entity ent, int damage) {
		// A player already at zero is not hit again.
		if(this.counter <= 0)
			return false;

		boolean noFreeze = false; 
		// Self-inflicted hits, such as deadly tiles, bypass invulnerability.
		if( this.invulnTimer > 0 && ent != this )
		{
			return false;
		}

		// In mode 21 or state 165, damage is taken but a surviving player keeps its current state
		// and mode.
		if( this.mode == 21 ) {
			noFreeze = true;
		} else if( this.state == 165 ) {
			noFreeze = true;
		}

		if ( ent != this ) {
			this.faceTowards( ent );
		}

		// A damage of zero or less still turns the player and plays the reaction, but leaves
		// counter and invulnerability untouched; a positive damage removes that many points.
		if(damage > 0) {
			this.invulnTimer = 25;
			this.counter -= damage;

            // Worked example: counter 3 with damage 5 clamps to 0, queues state 22, plays sound 4
            // and jumps to that state.
            if(this.counter < 0) {
                this.counter = 0;
			}
		}

		this.nextState = this.state;
		if(this.counter > 0) {
			if( noFreeze ) {
				if ( damage > 0 ) {
					return true;
				}
				
				return false;
			}

			this.nextState = 21;
        } else {
			this.nextState = 22;
			Game.playSound( 4 );
			this.setFlags( 0x42000000 );
		}

        if( this.counter <= 0 ) {
            this.jumpTo( this.nextState, (short) 0xFFFFFFFF, (short) 0x201f );
		} else {
			this.setState(this.nextState);
		}
		// changeState clears offGround, so it is saved and restored to keep an airborne hit falling
		// and a grounded hit grounded.
		boolean g = this.offGround;
		this.changeState( 16 );
		this.offGround = g;
		Game.hudDirty = true;

		// True only when positive damage was actually taken.
		if ( damage > 0 ) {
			return true;
		}
		
		return false;
	}

	public final void handleRecovery() {
		this.moveFlags |= 2;

		// This is flag 0x48000000, which the rest of the code tests to leave a state.
		final boolean anim = this.hasFlag( 0x48000000 );
		switch ( this.state ) {
		case 21:
			if( anim )
			{
				this.changeState( 0 );
				return;
			}
			break;
		case 117:
			if( this.hasFlag( 0x48000000 ) ) {
				this.changeState( 10 );
				return;
			}

			break;
		default:
			// Any other state is a defeat: horizontal motion stops, and on reaching ground while
			// falling the state becomes 22.
			this.accelX = 0;
			this.velX = 0;
			
			if ( this.velY > 0 ) {
				Game.probeTerrain( 0 );
				if ( Entity.onGround ) {
					this.velY = 0;
					this.accelY = 0;
					this.nextState = 22;
				}
			}

			// At tick 30, with flag 0x48000000 set, the game switches to game state 24.
			if ( anim && this.timer == 30 ) { 
				Game.setGameState( 24 );
			}
			break;
		}
	}

	public final void render(Graphics g) {
		Sprite sprite = Game.spriteSets[this.spriteIndex];
		// Bits 6 to 15 of the group entry hold the frame id.
		int frameId = sprite.groups[this.state][this.frame] >> 6 & 0x3ff;

		final int shift = 768;

		// Drawing is 3 pixels lower (768 / 256) than the logic position; y is restored afterwards.
		this.y += shift;

		// blinking while invulnerable
        if (  this.invulnTimer <= 0 || this.invulnTimer % 2 == 1 ) {
			sprite.drawClipped( frameId, (this.x>>8) - Game.cameraX, (this.y>>8) - Game.cameraY,
			this.hasFlag(0x80000001) );
		}
		this.y -= shift;
	}
}
