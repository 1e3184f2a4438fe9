/*
 * Loads the game's resources, runs the game loop and turns device keys into Game's key bits. init
 * must run first: load fills Game.spriteSets and Game.spriteTypes, which Game.loadLevel and
 * Entity.spawn then read. After that a thread ticks Game about every 50 ms and repaints. Ticks,
 * paints and key events all lock the canvas, so key bits only change between ticks.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: reads the resources, runs the game thread (one Game tick every 50 ms),
 * paints the play area and the status strip below it, and feeds the keys to Game.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/** The Graphics being painted. */
	public static Graphics			graphics;
	public static Image[]			images;
	public static SpriteDecoder[]	decoders;

	/** The resource being loaded. */
	static DataInputStream			in;

	public GameCanvas()
	{
		setFullScreenMode( true );
	}

	/**
	 * All the read helpers use the stream opened last, so two resources can't be read at the same
	 * time; a missing resource fails only at its first read.
	 */
	public static void open( String name )
	{
		in = new DataInputStream( GameCanvas.class.getResourceAsStream( name ) );
	}

	public static byte readByte() throws IOException
	{
		return in.readByte();
	}

	public static short readShort() throws IOException
	{
		return in.readShort();
	}

	public static int readInt() throws IOException
	{
		return in.readInt();
	}

	public static void readBytes( byte[] b ) throws IOException
	{
		in.readFully( b );
	}

	/**
	 * Reads /data.bin (layout in README.md): the decoders, the sprites and the sprite of each
	 * entity type.
	 */
	public static void load() throws Exception
	{
		open( "/data.bin" );
		// Each count is one signed byte, so a section holds at most 127 entries.
		decoders = new SpriteDecoder[ readByte() ];
		images = new Image[ decoders.length ];
		for( int i = 0; i < decoders.length; i++ )
		{
			decoders[ i ] = new SpriteDecoder();
			decoders[ i ].load();
		}

		Game.spriteSets = new Sprite[ readByte() ];
		for( int i = 0; i < Game.spriteSets.length; i++ )
		{
			Game.spriteSets[ i ] = new Sprite();
			Game.spriteSets[ i ].load();
		}

		Game.spriteTypes = new byte[ readByte() ];
		readBytes( Game.spriteTypes );
	}

	public final void init()
	{
		try
		{
			load();
			// This must come after load, since the level reads the sprite of each entity type.
			Game.loadLevel();
		}
		catch( Exception e )
		{
			throw new RuntimeException( e.toString() );
		}
		// The thread starts only once both files have loaded.
		new Thread( this ).start();
	}

	public final void run()
	{
		try
		{
			while( true )
			{
				long start = System.currentTimeMillis();
				// This is the monitor that paint and the key handlers also lock, so they never see
				// a half-run tick.
				synchronized( this )
				{
					Game.tick();
				}
				// The status strip is repainted only when it is marked dirty; otherwise the
				// repaint covers only the 240x208 play area.
				if( Game.hudDirty )
				{
					repaint();
				}
				else
				{
					repaint( 0, 0, 240, 208 );
				}
				// This waits for paint to finish before the sleep is measured.
				serviceRepaints();
				// For example, a tick and paint taking 30 ms leave a 20 ms sleep; taking 60 ms
				// leaves 1 ms.
				Thread.sleep( Math.max( 1, 50 - ( System.currentTimeMillis() - start ) ) );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	protected synchronized void paint( Graphics g )
	{
		// This is decided before Game.draw, which replaces the clip with the play area.
		boolean strip = Game.hudDirty || g.getClipY() + g.getClipHeight() > 208;
		graphics = g;
		Game.draw( g );

		if( strip )
		{
			g.setClip( 0, 208, 240, 112 );
			g.setColor( 0 );
			g.fillRect( 0, 208, 240, 112 );
			g.setColor( 0xFFFFFF );
			g.drawString( "Counter " + Game.player.counter + "   Bombs " + Player.bombCount, 8, 216, Graphics.TOP | Graphics.LEFT );
			g.drawString( "Shields " + Player.shieldCount + "   Blocks " + Player.blockHits, 8, 236, Graphics.TOP | Graphics.LEFT );
			Game.hudDirty = false;
		}
	}

	protected synchronized void keyPressed( int keyCode )
	{
		// Keys with no mapping give 0 and change nothing.
		int bits = keyBits( keyCode );
		Game.keysHeld |= bits;
		Game.keysPressed |= bits;
	}

	protected synchronized void keyReleased( int keyCode )
	{
		Game.keysHeld &= ~keyBits( keyCode );
	}

	/** Game's key bits: arrows 1, 2, 4, 8; keys 1 and 3 0x20, 0x40; * 0x400; # 0x800; FIRE 0x4000. */
	private int keyBits( int keyCode )
	{
		// The number keys are checked first, so they keep their own bits whatever game action the
		// device gives them.
		switch( keyCode )
		{
		case KEY_NUM1:
			return 0x20;
		case KEY_NUM3:
			return 0x40;
		case KEY_STAR:
			return 0x400;
		case KEY_POUND:
			return 0x800;
		default:
			break;
		}
		switch( getGameAction( keyCode ) )
		{
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 0x4000;
		default:
			return 0;
		}
	}
}
