import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The tests' phone: MicroEmulator's device without a window (images, fonts and key codes work,
 * repaints go nowhere), and the game loaded on it as GameCanvas loads it.
 */
final class Phone implements EmulatorContext, DisplayComponent
{
	/**
	 * Built once and reused by every test.
	 */
	static GameCanvas			canvas;

	private final DeviceDisplay	display = new J2SEDeviceDisplay( this );
	private final InputMethod	input = new J2SEInputMethod();

	static void device()
	{
		// The device must be set before any Canvas is built.
		J2SEDevice device = new J2SEDevice();
		device.init( new Phone() );
		DeviceFactory.setDevice( device );
	}

	/** A fresh game: data and level loaded, the player at its start. */
	static void start() throws Exception
	{
		// Device and canvas only once; data and level reload every time.
		if( canvas == null )
		{
			device();
			canvas = new GameCanvas();
		}
		GameCanvas.load();
		Game.loadLevel();
		// loadLevel leaves the keys alone, so those of an earlier test are cleared here.
		Game.keysHeld = Game.keysPressed = 0;
	}

	/**
	 * Only Game.tick: no paint, no sleep.
	 */
	static void tick( int n ) throws Exception
	{
		while( n-- > 0 )
		{
			Game.tick();
		}
	}

	/** The key code of a game action (Canvas.UP, FIRE...) or a key code itself. */
	static int code( int key )
	{
		// Game actions (UP 1 to FIRE 8) are below KEY_POUND (35); key codes are 35 or more.
		return key < Canvas.KEY_POUND ? canvas.getKeyCode( key ) : key;
	}

	/** Holds the key for n ticks, then lets go. */
	static void hold( int key, int n ) throws Exception
	{
		canvas.keyPressed( code( key ) );
		tick( n );
		canvas.keyReleased( code( key ) );
	}

	/** A short press, then n ticks. */
	static void tap( int key, int n ) throws Exception
	{
		// Released before ticking: keysPressed is still set for the first tick, keysHeld is not.
		canvas.keyPressed( code( key ) );
		canvas.keyReleased( code( key ) );
		tick( n );
	}

	/** Puts the player's feet at the pixel (x, y). */
	static Player at( int x, int y )
	{
		// Position only; speeds, mode and camera change at the next tick.
		Game.player.x = x << 8;
		Game.player.y = y << 8;
		return Game.player;
	}

	/** A fresh game with the player let go 60 pixels above the ground at x. */
	static Player drop( int x ) throws Exception
	{
		start();
		// 148 is 60 pixels above the ground at 208.
		return at( x, 148 );
	}

	/** Ticks while the key is held, until the player's mode is m (at most 100 ticks). */
	static void holdUntil( int key, int m ) throws Exception
	{
		canvas.keyPressed( code( key ) );
		// Gives up after 100 ticks if the mode never comes, leaving the test's assertion to fail.
		for( int i = 0; i < 100 && Game.player.mode != m; i++ )
		{
			Game.tick();
		}
		canvas.keyReleased( code( key ) );
	}

	/** The first entity of the type, null when there is none. */
	static Entity find( int type )
	{
		// From 1, skipping the player.
		for( int i = 1; i < Game.entities.size(); i++ )
		{
			Entity e = ( Entity )Game.entities.elementAt( i );
			if( e.type == type )
			{
				return e;
			}
		}
		return null;
	}

	static int pixel( Image image, int x, int y )
	{
		int[] argb = new int[ 1 ];
		image.getRGB( argb, 0, 1, x, y, 1, 1 );
		return argb[ 0 ];
	}

	public DisplayComponent getDisplayComponent()
	{
		return this;
	}

	public InputMethod getDeviceInputMethod()
	{
		return input;
	}

	public DeviceDisplay getDeviceDisplay()
	{
		return display;
	}

	public FontManager getDeviceFontManager()
	{
		return new J2SEFontManager();
	}

	public InputStream getResourceAsStream( String name )
	{
		return Phone.class.getResourceAsStream( name );
	}

	public boolean platformRequest( String url )
	{
		return false;
	}

	public void addDisplayRepaintListener( DisplayRepaintListener l )
	{
	}

	public void removeDisplayRepaintListener( DisplayRepaintListener l )
	{
	}

	public MutableImage getDisplayImage()
	{
		// No display image; repaints go nowhere.
		return null;
	}

	public void repaintRequest( int x, int y, int width, int height )
	{
	}
}
