import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The world: the level's tiles and shapes, its entities (the player first), the key state, the
 * camera, and the tick that runs them all.
 */
public final class Game
{
	/** Tile kinds of /level.bin: each tile is 16x16 pixels. */
	public static final int		EMPTY = 0;
	public static final int		SPIKES = 2;
	public static final int		DEADLY = 3;
	public static final int		QUICKSAND = 4;
	public static final int		ICE = 5;
	/** Bit sets of tile kinds: what stops a body, and what it can stand on. */
	public static final int		SOLID = 1 << 1 | 1 << SPIKES | 1 << ICE;
	/**
	 * Quicksand can be stood on but never stops a body sideways or from below.
	 */
	public static final int		FLOOR = SOLID | 1 << QUICKSAND;

	/**
	 * One colour per tile kind 0-5, indexed by kind in draw.
	 */
	private static final int[]	TILE_COLOURS = { 0, 0x806040, 0xC0C0C0, 0x800000, 0xD0B060, 0xA0E0FF };

	public static Sprite[]		spriteSets;
	/** The sprite set of each entity type. */
	public static byte[]		spriteTypes;
	/**
	 * The player is always element 0: loops that skip it start at 1, and tick never removes it.
	 */
	public static Vector		entities = new Vector();
	public static Player		player;

	public static int			levelWidth;
	public static int			levelHeight;
	public static byte[]		tiles;
	public static short[]		shapes;

	public static int			cameraX;
	public static int			cameraY;
	public static int			keysHeld;
	public static int			keysPressed;
	public static boolean		hudDirty;
	public static int			gameState;

	public static int			spellIndex;
	public static int			screenMode;
	public static int			bossIndex = -1;
	public static Entity		bossEntity;
	public static boolean		scrolling;
	public static int			scrollDirection;
	public static boolean		stageClear;

	private static Random		random = new Random();
	private static int[]		box = new int[ 4 ];

	public static boolean isKeyHeld( int mask )
	{
		return ( keysHeld & mask ) != 0;
	}

	public static boolean isKeyPressed( int mask )
	{
		return ( keysPressed & mask ) != 0;
	}

	/** A value from a up to b - 1. */
	public static int random( int a, int b )
	{
		// b must exceed a; Random.nextInt throws for a bound of 0 or less.
		return a + random.nextInt( b - a );
	}

	/** Two [left, top, right, bottom] rectangles overlap; an empty one meets nothing. */
	public static boolean intersects( int[] a, int[] b )
	{
		// Only a zero width marks a rectangle as empty.
		return a[ 0 ] != a[ 2 ] && b[ 0 ] != b[ 2 ]
			&& a[ 0 ] < b[ 2 ] && b[ 0 ] < a[ 2 ] && a[ 1 ] < b[ 3 ] && b[ 1 ] < a[ 3 ];
	}

	/** Centres the 240x208 view on the point, kept inside the level. */
	public static void updateCamera( int px, int py )
	{
		// min before max, so a level smaller than the view pins the camera at 0. Example: px 600
		// in a wide level gives 480.
		cameraX = Math.max( 0, Math.min( px - 120, ( levelWidth << 4 ) - 240 ) );
		cameraY = Math.max( 0, Math.min( py - 104, ( levelHeight << 4 ) - 208 ) );
	}

	public static int tileAt( int col, int row )
	{
		if( col < 0 || row < 0 || col >= levelWidth || row >= levelHeight )
		{
			// Outside the level reads as kind 1, which is in SOLID, so the border acts as wall,
			// floor and ceiling.
			return 1;
		}
		return tiles[ row * levelWidth + col ];
	}

	/** A tile of a kind in the bit set lies in the pixel rectangle [l, r) x [t, b). */
	public static boolean anyTile( int l, int t, int r, int b, int kinds )
	{
		// Right and bottom are exclusive, hence the -1: [16, 32) covers tile 1 only.
		for( int row = t >> 4; row <= ( b - 1 ) >> 4; row++ )
		{
			for( int col = l >> 4; col <= ( r - 1 ) >> 4; col++ )
			{
				if( ( kinds >> tileAt( col, row ) & 1 ) != 0 )
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Probes the tiles around entity i's body box and sets Entity's terrain flags. */
	public static void probeTerrain( int i )
	{
		Entity e = ( Entity )entities.elementAt( i );
		e.copyBounds( 1, box );
		int l = box[ 0 ];
		int t = box[ 1 ];
		int r = box[ 2 ];
		int b = box[ 3 ];
		boolean left = e.hasFlag( 0x80000001 );
		// One-pixel columns just outside the box: left of l, or at r since r is exclusive.
		int front = left ? l - 1 : r;
		int back = left ? r : l - 1;

		// The pixel row just below the box.
		Entity.onGround = anyTile( l, b, r, b + 1, FLOOR );
		Entity.wallAbove = anyTile( l, t - 1, r, t, SOLID );
		Entity.wallAhead = anyTile( front, t, front + 1, b, SOLID );
		Entity.wallBehind = anyTile( back, t, back + 1, b, SOLID );
		Entity.inDeadly = anyTile( l, t, r, b, 1 << DEADLY );
		Entity.onSpikes = anyTile( l, b, r, b + 1, 1 << SPIKES );
		Entity.onQuicksand = anyTile( l, b, r, b + 1, 1 << QUICKSAND );
		Entity.onIce = anyTile( l, b, r, b + 1, 1 << ICE );
		// Edge tests look only at the one-pixel column under each bottom corner.
		Entity.edgeAhead = !anyTile( left ? l : r - 1, b, left ? l + 1 : r, b + 1, FLOOR );
		Entity.edgeBehind = !anyTile( left ? r - 1 : l, b, left ? r : l + 1, b + 1, FLOOR );
	}

	/** The level's shape n as a [left, top, right, bottom] rectangle. */
	public static void getShapeBounds( int n, int[] rect )
	{
		for( int i = 0; i < 4; i++ )
		{
			rect[ i ] = shapes[ n * 4 + i ];
		}
	}

	public static void playSound( int id )
	{
		try
		{
			// Note 60 plus 4 per id, 300 ms at volume 80; failures are swallowed so sound never
			// stops the tick.
			Manager.playTone( 60 + id * 4, 300, 80 );
		}
		catch( Exception e )
		{
		}
	}

	/** State 24 restarts the level at the next tick. */
	public static void setGameState( int s )
	{
		gameState = s;
	}

	/** Reads /level.bin (layout in README.md): tiles, the player's start and stock, shapes, entities. */
	public static void loadLevel() throws Exception
	{
		GameCanvas.open( "/level.bin" );
		levelWidth = GameCanvas.readShort();
		levelHeight = GameCanvas.readShort();
		tiles = new byte[ levelWidth * levelHeight ];
		GameCanvas.readBytes( tiles );

		entities.removeAllElements();
		// A new Player on every load, so references to the old one go stale.
		player = new Player();
		player.spriteIndex = spriteTypes[ 0 ];
		player.startX = GameCanvas.readShort() << 8;
		player.startY = GameCanvas.readShort() << 8;
		entities.addElement( player );
		Player.initialCounter = GameCanvas.readByte();
		Player.bombCount = GameCanvas.readByte();
		Player.shieldCount = GameCanvas.readByte();

		shapes = new short[ GameCanvas.readByte() * 4 ];
		for( int i = 0; i < shapes.length; i++ )
		{
			shapes[ i ] = GameCanvas.readShort();
		}

		for( int n = GameCanvas.readByte(); n > 0; n-- )
		{
			int type = GameCanvas.readByte();
			int mode = GameCanvas.readByte();
			int state = GameCanvas.readByte();
			Entity e = Entity.spawn( type, state, GameCanvas.readShort() << 8, GameCanvas.readShort() << 8, false );
			// spawn gave the animation's length; 0 keeps level entities until they are hit or
			// leave the level.
			e.lifetime = 0;
			e.mode = mode;
			e.counter = GameCanvas.readByte();
			e.shapeIndex = GameCanvas.readByte();
			for( int v = GameCanvas.readByte(); v > 0; v-- )
			{
				e.setVar( GameCanvas.readShort(), GameCanvas.readShort() );
			}
		}
		// Moves the player to the start read above; until then x and y are 0.
		player.reset();
	}

	/**
	 * One step of the world: the player, the other entities, every animation, then the pass that
	 * finds the player's targets; removed entities drop and the pressed keys are cleared.
	 */
	public static void tick() throws Exception
	{
		// The reload runs before any update, so this whole tick plays on the fresh level.
		if( gameState == 24 )
		{
			gameState = 0;
			loadLevel();
		}

		player.update();
		for( int i = 1; i < entities.size(); i++ )
		{
			( ( Entity )entities.elementAt( i ) ).update();
		}
		for( int i = 0; i < entities.size(); i++ )
		{
			( ( Entity )entities.elementAt( i ) ).animate();
		}
		// After animate, so the boxes are those of the frames about to be drawn.
		findTargets();

		// Backwards so a removal shifts no unvisited element; stops at 1 to keep the player.
		for( int i = entities.size() - 1; i > 0; i-- )
		{
			if( ( ( Entity )entities.elementAt( i ) ).removed )
			{
				entities.removeElementAt( i );
			}
		}
		// A press counts in exactly one tick.
		keysPressed = 0;
	}

	/**
	 * Player.rightTarget and leftTarget: the nearest entity on each side with counter left and an
	 * attack box, whose body meets the player's body or attack box grown by 32 pixels.
	 * Player.climbTarget: an entity whose shape overlaps the player's body.
	 */
	private static void findTargets()
	{
		// Overwrites all three of Entity's scratch rectangles. Targets from earlier ticks stay
		// when nothing new is found.
		int[] reachA = Entity.tmpRectA;
		int[] reachB = Entity.tmpRectB;
		int[] other = Entity.tmpRectC;
		player.copyBounds( 1, box );
		player.copyBounds( 1, reachA );
		player.copyBounds( 2, reachB );
		grow( reachA );
		grow( reachB );
		int right = Integer.MAX_VALUE;
		int left = Integer.MAX_VALUE;

		for( int i = 1; i < entities.size(); i++ )
		{
			Entity e = ( Entity )entities.elementAt( i );
			if( e.removed )
			{
				continue;
			}
			if( e.shapeIndex >= 0 )
			{
				getShapeBounds( e.shapeIndex, other );
				if( intersects( other, box ) )
				{
					// The last matching entity in list order wins.
					Player.climbTarget = e;
				}
			}

			e.copyBounds( 2, other );
			if( e.counter <= 0 || other[ 0 ] == other[ 2 ] )
			{
				continue;
			}
			e.copyBounds( 1, other );
			if( intersects( reachA, other ) || intersects( reachB, other ) )
			{
				int d = e.x - player.x;
				// A d of 0 counts as right; distances are in 8.8 fixed point.
				if( d >= 0 && d < right )
				{
					right = d;
					Player.rightTarget = e;
				}
				else if( d < 0 && -d < left )
				{
					left = -d;
					Player.leftTarget = e;
				}
			}
		}
	}

	private static void grow( int[] r )
	{
		// A missing box stays empty rather than growing into a 64-pixel square.
		if( r[ 0 ] != r[ 2 ] )
		{
			r[ 0 ] -= 32;
			r[ 1 ] -= 32;
			r[ 2 ] += 32;
			r[ 3 ] += 32;
		}
	}

	/** The play area: tiles as plain squares by kind, then the entities, then the player. */
	public static void draw( Graphics g )
	{
		g.setClip( 0, 0, 240, 208 );
		g.setColor( 0x5070B0 );
		g.fillRect( 0, 0, 240, 208 );

		// Inclusive last pixel, so tiles partly in view at the right and bottom are drawn.
		for( int row = cameraY >> 4; row <= ( cameraY + 207 ) >> 4; row++ )
		{
			for( int col = cameraX >> 4; col <= ( cameraX + 239 ) >> 4; col++ )
			{
				int t = tileAt( col, row );
				if( t != EMPTY )
				{
					g.setColor( TILE_COLOURS[ t ] );
					g.fillRect( ( col << 4 ) - cameraX, ( row << 4 ) - cameraY, 16, 16 );
				}
			}
		}

		for( int i = 1; i < entities.size(); i++ )
		{
			( ( Entity )entities.elementAt( i ) ).render( g );
		}
		player.render( g );
	}
}
