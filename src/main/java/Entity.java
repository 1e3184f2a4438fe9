import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * An object of the world: position and motion in 8.8 fixed point, an animation over its sprite's
 * groups, two flag words and per-entity variables. The terrain flags are set by
 * Game.probeTerrain.
 */
public class Entity
{
	/**
	 * Scratch rectangles shared across the program: clearance and findCollider overwrite tmpRectC,
	 * findCollider and setPosition tmpRectB, Game.findTargets all three. Hold none of them across
	 * those calls.
	 */
	public static int[]		tmpRectA = new int[ 4 ];
	public static int[]		tmpRectB = new int[ 4 ];
	public static int[]		tmpRectC = new int[ 4 ];

	/** Ground is under the feet. */
	public static boolean	onGround;
	/** Solid just above the head. */
	public static boolean	wallAbove;
	/** Solid just in front. */
	public static boolean	wallAhead;
	/** Solid just behind. */
	public static boolean	wallBehind;
	/** The body is in a deadly tile. */
	public static boolean	inDeadly;
	/** Spikes underfoot. */
	public static boolean	onSpikes;
	/** Quicksand underfoot. */
	public static boolean	onQuicksand;
	/** Ice underfoot. */
	public static boolean	onIce;
	/** No ground under the front bottom corner. */
	public static boolean	edgeAhead;
	/** No ground under the back bottom corner. */
	public static boolean	edgeBehind;
	public static boolean	onPlatform;
	public static boolean	falling;
	public static boolean	groundCheck;

	public int				x;
	public int				y;
	public int				velX;
	public int				velY;
	public int				accelX;
	public int				accelY;
	public int				type;
	public int				mode;
	public int				state;
	public int				nextState;
	public int				frame;
	public int				timer;
	public int				counter;
	public int				lifetime;
	public boolean			visible = true;
	public int				spriteIndex;
	/** Index of the level shape this entity stands for, -1 none. */
	public int				shapeIndex = -1;

	public int				startX;
	public int				startY;
	/** Ticks spent on the current animation frame. */
	public int				frameTime;
	/** Set when the entity leaves the world; Game drops it at the end of the tick. */
	public boolean			removed;

	// Flag words picked by the top bits of a flag: 0x80000000 the first, 0x40000000 the second.
	private int				flagsA;
	private int				flagsB;
	private Hashtable		vars = new Hashtable();

	public final boolean hasFlag( int f )
	{
		// A negative f (top bit set) selects flagsA, otherwise flagsB; the mask drops the two
		// selector bits. Example: 0x80000001 tests bit 0 of flagsA, 0x48000000 tests bit
		// 0x08000000 of flagsB.
		return ( ( f < 0 ? flagsA : flagsB ) & f & 0x3FFFFFFF ) != 0;
	}

	public final void setFlags( int f )
	{
		if( f < 0 )
			flagsA |= f & 0x3FFFFFFF;
		else
			flagsB |= f & 0x3FFFFFFF;
	}

	public final void clearFlags( int f )
	{
		if( f < 0 )
			flagsA &= ~( f & 0x3FFFFFFF );
		else
			flagsB &= ~( f & 0x3FFFFFFF );
	}

	public final void reverse()
	{
		// Bit 0 of flagsA is the bit 0x80000001 tests; set means facing left.
		flagsA ^= 1;
	}

	public final int facingSign()
	{
		return hasFlag( 0x80000001 ) ? -1 : 1;
	}

	public final void faceTowards( Entity e )
	{
		// Turns only when e is strictly on the side this one faces away from; an equal x keeps the
		// facing.
		if( e.x != x && ( e.x < x ) != hasFlag( 0x80000001 ) )
		{
			reverse();
		}
	}

	/**
	 * Starts state s from frame 0; a motion block of the sprite's extraData for s sets the speeds,
	 * velX taken for facing right.
	 */
	public final void setState( int s )
	{
		state = s;
		frame = 0;
		frameTime = 0;
		// Clears the end-of-animation bit that animate sets, so the new state starts unfinished.
		clearFlags( 0x48000000 );

		short[] motion = Game.spriteSets[ spriteIndex ].extraData;
		// Records of four shorts: state, velX, velY, accelY. The first match wins; with none the
		// speeds stay as they were.
		for( int i = 0; i < motion.length; i += 4 )
		{
			if( motion[ i ] == s )
			{
				// velX takes the current facing, so turn before setState, as spawn does.
				velX = motion[ i + 1 ] * facingSign();
				velY = motion[ i + 2 ];
				accelY = motion[ i + 3 ];
				accelX = 0;
				return;
			}
		}
	}

	/**
	 * One tick of the animation: each group entry holds the frame id in bits 6-15 and its ticks in
	 * bits 0-5. Past the last frame 0x48000000 is set, and the animation loops unless 0x44000000
	 * holds it on the last frame.
	 */
	public final void animate()
	{
		short[] group = Game.spriteSets[ spriteIndex ].groups[ state ];
		// A frame of 0 ticks still shows for one tick, like a frame of 1.
		if( ++frameTime >= ( group[ frame ] & 0x3F ) )
		{
			frameTime = 0;
			if( frame + 1 < group.length )
			{
				frame++;
			}
			else
			{
				setFlags( 0x48000000 );
				if( !hasFlag( 0x44000000 ) )
				{
					frame = 0;
				}
			}
		}
	}

	private int frameId()
	{
		// Example: entry 0x0143 is frame id 5, shown for 3 ticks.
		return Game.spriteSets[ spriteIndex ].groups[ state ][ frame ] >> 6 & 0x3FF;
	}

	/**
	 * Body box (k = 1) or attack box (k = 2) of the current frame in world pixels, as left, top,
	 * right, bottom, mirrored when facing left.
	 */
	public final void copyBounds( int k, int[] rect )
	{
		Sprite s = Game.spriteSets[ spriteIndex ];
		// Two bytes per frame id, body box then attack box, each read as 0-255; a box is four
		// shorts in boxData, hence the shift by 2.
		int b = ( s.indexData[ frameId() * 2 + k - 1 ] & 0xFF ) << 2;
		int px = x >> 8;

		if( hasFlag( 0x80000001 ) )
		{
			// Mirroring about x swaps the edges: offsets -4 and 6 give px - 4 to px + 6 facing
			// right, px - 6 to px + 4 facing left.
			rect[ 0 ] = px - s.boxData[ b + 2 ];
			rect[ 2 ] = px - s.boxData[ b ];
		}
		else
		{
			rect[ 0 ] = px + s.boxData[ b ];
			rect[ 2 ] = px + s.boxData[ b + 2 ];
		}
		rect[ 1 ] = ( y >> 8 ) + s.boxData[ b + 1 ];
		rect[ 3 ] = ( y >> 8 ) + s.boxData[ b + 3 ];
	}

	/**
	 * 0x2014-0x2017 read the current frame's anchor bytes, 0x201C-0x201F its body box (left, top,
	 * right, bottom, pixels from x, y); other ids are stored per entity.
	 */
	public final int getVar( int id )
	{
		Sprite s = Game.spriteSets[ spriteIndex ];
		if( id >= 0x2014 && id <= 0x2017 )
		{
			return s.anchorData[ frameId() * 4 + id - 0x2014 ];
		}
		if( id >= 0x201C && id <= 0x201F )
		{
			return s.boxData[ ( s.indexData[ frameId() * 2 ] & 0xFF ) * 4 + id - 0x201C ];
		}
		Integer v = ( Integer )vars.get( new Integer( id ) );
		return v == null ? 0 : v.intValue();
	}

	public final void setVar( int id, int value )
	{
		vars.put( new Integer( id ), new Integer( value ) );
	}

	/**
	 * Sets state s, moving x and y so that the measures xVar and yVar keep their world place; -1
	 * leaves that axis.
	 */
	public final void jumpTo( int s, int xVar, int yVar )
	{
		// Read before setState, since both measures depend on the current frame.
		int oldX = getVar( xVar );
		int oldY = getVar( yVar );

		setState( s );

		if( xVar != -1 )
		{
			// Measures are offsets in the unmirrored frame, so facing left negates the shift.
			// Example: a measure going from 10 to 4 facing right moves x 6 pixels, 0x600.
			x += ( oldX - getVar( xVar ) ) * facingSign() << 8;
		}
		if( yVar != -1 )
		{
			y += ( oldY - getVar( yVar ) ) << 8;
		}
	}

	/**
	 * Moves by dx, then dy, stopping flush at solid tiles; a stop on floor or ceiling zeroes velY.
	 */
	public final void nudge( int dx, int dy )
	{
		// Whole pixels crossed, not dx >> 8: x 0x1F0 plus dx 0x20 crosses one pixel.
		int steps = ( ( x + dx ) >> 8 ) - ( x >> 8 );
		int free = clearance( steps, true );
		// A stop drops the sub-pixel fraction and leaves velX as it is.
		x = free == steps ? x + dx : ( ( x >> 8 ) + free ) << 8;

		steps = ( ( y + dy ) >> 8 ) - ( y >> 8 );
		free = clearance( steps, false );
		if( free == steps )
		{
			y += dy;
		}
		else
		{
			y = ( ( y >> 8 ) + free ) << 8;
			velY = 0;
		}
	}

	/**
	 * How many of n pixels the body box can move along one axis before a tile stops it; quicksand
	 * stops it only when entered from above.
	 */
	private int clearance( int n, boolean horizontal )
	{
		int[] r = tmpRectC;
		copyBounds( 1, r );
		int step = n < 0 ? -1 : 1;
		for( int k = 0; k != n; k += step )
		{
			boolean blocked;
			if( horizontal )
			{
				int col = step > 0 ? r[ 2 ] + k : r[ 0 ] + k - 1;
				blocked = Game.anyTile( col, r[ 1 ], col + 1, r[ 3 ], Game.SOLID );
			}
			else
			{
				int row = step > 0 ? r[ 3 ] + k : r[ 1 ] + k - 1;
				// Quicksand counts only when moving down onto the top pixel row of a tile;
				// sideways, upward or inside a tile it never blocks.
				blocked = Game.anyTile( r[ 0 ], row, r[ 2 ], row + 1, step > 0 && ( row & 15 ) == 0 ? Game.FLOOR : Game.SOLID );
			}
			if( blocked )
			{
				return k;
			}
		}
		return n;
	}

	/**
	 * The first other entity whose body box meets this one's moved dx pixels sideways.
	 */
	public final Entity findCollider( int dx )
	{
		copyBounds( 1, tmpRectB );
		tmpRectB[ 0 ] += dx;
		tmpRectB[ 2 ] += dx;

		for( int i = 0; i < Game.entities.size(); i++ )
		{
			Entity e = ( Entity )Game.entities.elementAt( i );
			// Removed entities are skipped, though they stay in the list until the tick ends.
			if( e != this && !e.removed )
			{
				e.copyBounds( 1, tmpRectC );
				if( Game.intersects( tmpRectB, tmpRectC ) )
				{
					return e;
				}
			}
		}
		return null;
	}

	/**
	 * The x that puts this body box just beside e's, on the side it is on now.
	 */
	public final int setPosition( Entity e )
	{
		copyBounds( 1, tmpRectB );
		e.copyBounds( 1, tmpRectC );
		// Only returns the x; this.x is unchanged. Example: right edge 100, e's left edge 110,
		// this left of e: x grows by 10 pixels.
		return x + ( ( x < e.x ? tmpRectC[ 0 ] - tmpRectB[ 2 ] : tmpRectC[ 2 ] - tmpRectB[ 0 ] ) << 8 );
	}

	public boolean takeHit( Entity e, int damage )
	{
		counter -= damage;
		if( counter <= 0 )
		{
			removed = true;
		}
		return damage > 0;
	}

	public void reset()
	{
		// Speeds, counter and vars are kept; resetPhysics clears the speeds.
		x = startX;
		y = startY;
		flagsA = flagsB = 0;
		state = frame = frameTime = 0;
	}

	public final void resetPhysics()
	{
		velX = velY = accelX = accelY = 0;
	}

	/**
	 * A new entity in the world with the sprite of its type; its lifetime is one play of the
	 * animation.
	 */
	public static Entity spawn( int type, int state, int x, int y, boolean faceLeft )
	{
		Entity e = new Entity();
		e.type = type;
		e.spriteIndex = Game.spriteTypes[ type ];
		e.x = e.startX = x;
		e.y = e.startY = y;
		if( faceLeft )
		{
			e.reverse();
		}
		e.setState( state );

		short[] group = Game.spriteSets[ e.spriteIndex ].groups[ state ];
		// The lifetime is the sum of the frame ticks, so update removes the entity after one play;
		// Game.loadLevel sets it to 0 for level entities, which then last.
		for( int i = 0; i < group.length; i++ )
		{
			e.lifetime += group[ i ] & 0x3F;
		}
		Game.entities.addElement( e );
		return e;
	}

	public final Entity spawnOffset( int type, int state, boolean faceLeft, int dx, int dy )
	{
		return spawn( type, state, x + dx, y + dy, faceLeft );
	}

	/**
	 * Moves by velocity and adds acceleration; a lifetime counts down to removal, and so does
	 * leaving the level.
	 */
	public void update()
	{
		// Position moves by the old velocity before the acceleration is added.
		x += velX;
		y += velY;
		velX += accelX;
		velY += accelY;

		// A lifetime of 0 never counts down. x >> 12 turns 8.8 fixed point into 16-pixel tiles.
		if( lifetime > 0 && --lifetime == 0 || x < 0 || y < 0 || ( x >> 12 ) >= Game.levelWidth || ( y >> 12 ) >= Game.levelHeight )
		{
			removed = true;
		}
	}

	public void render( Graphics g )
	{
		Game.spriteSets[ spriteIndex ].drawClipped( frameId(), ( x >> 8 ) - Game.cameraX, ( y >> 8 ) - Game.cameraY, hasFlag( 0x80000001 ) );
	}
}
