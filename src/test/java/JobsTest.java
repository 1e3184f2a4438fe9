/*
 * Plays the game on Phone's emulated device and checks each behaviour after a set number of ticks.
 * The test feeds keys through the canvas's key handlers and steps Game.tick directly, with no game
 * thread. Positions are read in 8.8 fixed point, so pixel p is compared as p << 8. Each test
 * starts from a freshly loaded game. Some tests start a new game partway through and then read
 * Game.player rather than the cached field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** One test a job of shared/JOBS.md (job 1 is StartTest), played by keys through Game's tick. */
public class JobsTest
{
	/**
	 * This is the player of the game loaded in start. Calling Phone.start or Phone.drop again
	 * makes a new Player, and this field then points at the old one.
	 */
	private Player player;

	@Before
	public void start() throws Exception
	{
		Phone.start();
		player = Game.player;
	}

	@Test
	public void drawingDecodesBothSheetsAndMirrors() throws Exception
	{
		// The image is 240x320: the 208-pixel play area plus the 112-pixel status strip.
		Image screen = Image.createImage( 240, 320 );
		Graphics g = screen.getGraphics();
		GameCanvas.graphics = g;
		Game.draw( g );
		// The player's feet are at (40, 169) on screen, drawn 3 pixels lower; body and eye come from
		// the run-length sheet, the eye in front.
		assertEquals( 0xFF3333CC, Phone.pixel( screen, 36, 146 ) );
		assertEquals( 0xFFFFFFFF, Phone.pixel( screen, 42, 146 ) );
		// The block above comes from the raw sheet: a dark border round orange.
		assertEquals( 0xFF663311, Phone.pixel( screen, 96, 98 ) );
		assertEquals( 0xFFFF8800, Phone.pixel( screen, 99, 98 ) );

		// Facing left mirrors the sprite, so the body colour and the eye colour swap pixels.
		player.reverse();
		Game.draw( g );
		assertEquals( 0xFFFFFFFF, Phone.pixel( screen, 36, 146 ) );
		assertEquals( 0xFF3333CC, Phone.pixel( screen, 42, 146 ) );

		// Parts partly off the screen are cut to it.
		Phone.at( 3, 208 );
		Game.draw( g );
		assertEquals( 0xFF3333CC, Phone.pixel( screen, 5, 146 ) );
	}

	@Test
	public void walkRunTurnAndSkid() throws Exception
	{
		Phone.hold( Canvas.RIGHT, 12 );
		assertEquals( 2, player.mode );
		assertEquals( 0x400, player.velX );
		int runX = player.x;
		Phone.tick( 1 );
		assertEquals( 18, player.mode );
		assertTrue( player.x > runX );
		// Nine ticks after the key is let go, mode and velX are both back to 0.
		Phone.tick( 8 );
		assertEquals( 0, player.mode );
		assertEquals( 0, player.velX );

		Phone.tap( Canvas.LEFT, 1 );
		assertEquals( -1, player.facingSign() );
		Phone.hold( Canvas.LEFT, 4 );
		assertEquals( -0x200, player.velX );

		// The camera centres on the player: 600 - 120 = 480. Because this value is not clamped,
		// the level must be at least 720 pixels wide.
		Phone.at( 600, 208 );
		Phone.tick( 1 );
		assertEquals( 600 - 120, Game.cameraX );
	}

	@Test
	public void jumpsLandSteerAndLedgesFall() throws Exception
	{
		Phone.tap( Canvas.UP, 6 );
		assertEquals( 51, player.mode );
		assertTrue( player.y < 180 << 8 );
		Phone.tick( 12 );
		// After 18 ticks the feet are back at 208 and x is still 40, so the jump went straight up.
		assertEquals( 208 << 8, player.y );
		assertEquals( 40 << 8, player.x );

		Phone.tap( Canvas.KEY_NUM1, 4 );
		assertEquals( -1, player.facingSign() );
		assertTrue( player.x < 40 << 8 );
		Phone.hold( Canvas.RIGHT, 3 );
		assertTrue( player.velX >= 0x600 );
		Phone.tick( 20 );
		assertEquals( 208 << 8, player.y );

		Phone.at( 1440, 176 );
		// holdUntil gives up after 100 ticks, so the mode check also catches a run that never
		// reached mode 5.
		Phone.holdUntil( Canvas.RIGHT, 5 );
		assertEquals( 5, player.mode );
		assertEquals( 12, player.state );
	}

	@Test
	public void crouchStandsOnlyWhereNoCeilingIsAbove() throws Exception
	{
		Phone.at( 1270, 208 );
		Phone.hold( Canvas.DOWN, 20 );
		assertEquals( 11, player.state );
		Phone.tick( 10 );
		assertEquals( 4, player.mode );
		Phone.tick( 100 );
		assertEquals( 0, player.mode );
		assertTrue( player.x > 1360 << 8 );
	}

	@Test
	public void spellHitsTheEnemyInReach() throws Exception
	{
		// The enemy is found before the hit. Its reference stays readable after tick drops it from
		// the list, which the indexOf result of -1 shows.
		Entity enemy = Phone.find( 1 );
		Phone.at( 630, 208 );
		Phone.tick( 1 );
		Phone.tap( Canvas.FIRE, 12 );
		assertTrue( enemy.counter <= 0 );
		assertEquals( -1, Game.entities.indexOf( enemy ) );
		assertEquals( 18, Phone.find( 43 ).state );
		assertEquals( 0, player.mode );
	}

	@Test
	public void bombsAreThrownWhileLeft() throws Exception
	{
		Phone.tap( Canvas.KEY_STAR, 5 );
		assertEquals( 2, Player.bombCount );
		Entity bomb = Phone.find( 25 );
		assertTrue( bomb.velX > 0 && bomb.velY < 0 );
		Phone.tick( 3 );
		assertTrue( bomb.velY > 0 );

		// With no bombs left, the star key starts nothing and mode stays 0.
		Player.bombCount = 0;
		Phone.tick( 10 );
		Phone.tap( Canvas.KEY_STAR, 1 );
		assertEquals( 0, player.mode );
	}

	@Test
	public void shieldFlightEndsByTheKey() throws Exception
	{
		Phone.tap( Canvas.KEY_POUND, 1 );
		assertEquals( 54, player.mode );
		assertEquals( 0, Player.shieldCount );
		int y = player.y;
		Phone.hold( Canvas.UP, 10 );
		assertTrue( player.y < y );
		Phone.tap( Canvas.KEY_POUND, 1 );
		assertEquals( 5, player.mode );

		Phone.tick( 20 );
		Phone.tap( Canvas.KEY_POUND, 1 );
		assertEquals( 0, player.mode );

		// Flying low into the crate while drifting up leaves the player on it, not in the ground.
		Phone.start();
		// From here on the test uses Game.player, because the cached field belongs to the game
		// before this restart.
		Phone.tap( Canvas.KEY_POUND, 1 );
		Phone.hold( Canvas.UP, 5 );
		Phone.hold( Canvas.RIGHT, 30 );
		assertTrue( Game.player.y <= 208 << 8 );
	}

	@Test
	public void climbHangUpDownAndOff() throws Exception
	{
		Phone.at( 560, 208 );
		Phone.tap( Canvas.UP, 6 );
		assertEquals( 10, player.mode );
		assertEquals( 25, player.state );

		Phone.tap( Canvas.FIRE, 1 );
		assertEquals( 35, player.state );
		Phone.tick( 10 );
		Phone.hold( Canvas.UP, 60 );
		Game.getShapeBounds( 0, Entity.tmpRectA );
		player.copyBounds( 1, Entity.tmpRectB );
		// The top of the body ends up less than 3 pixels above the top of shape 0.
		assertTrue( Entity.tmpRectB[ 1 ] < Entity.tmpRectA[ 1 ] && Entity.tmpRectB[ 1 ] > Entity.tmpRectA[ 1 ] - 3 );

		Phone.tick( 1 );
		Phone.holdUntil( Canvas.DOWN, 5 );
		assertEquals( 5, player.mode );
		Game.getShapeBounds( 0, Entity.tmpRectA );
		player.copyBounds( 1, Entity.tmpRectB );
		// Climbing down leaves the top of the body at or below the bottom of shape 0.
		assertTrue( Entity.tmpRectB[ 1 ] >= Entity.tmpRectA[ 3 ] );

		Phone.tick( 10 );
		Phone.tap( Canvas.UP, 6 );
		Phone.tap( Canvas.KEY_NUM3, 4 );
		assertEquals( 51, player.mode );
		assertEquals( 0xA00, player.velX );
	}

	@Test
	public void enemiesAreStompedOrHurt() throws Exception
	{
		// drop restarts the game and lets the player fall from y 148, 60 pixels above the ground.
		Player player = Phone.drop( 660 );
		Entity enemy = Phone.find( 1 );
		Phone.tick( 8 );
		assertTrue( enemy.counter < 3 );
		assertTrue( player.velY < 0 );
		assertEquals( 3, player.counter );

		player = Phone.drop( 820 );
		Phone.tick( 8 );
		assertEquals( 3, Phone.find( 12 ).counter );

		player = Phone.drop( 740 );
		Phone.tick( 8 );
		assertEquals( 3, Phone.find( 2 ).counter );
		assertEquals( 2, player.counter );
		assertEquals( 16, player.mode );
	}

	@Test
	public void objectsArePushedStoodOnBumpedAndBounce() throws Exception
	{
		Entity crate = Phone.find( 36 );
		Phone.at( 150, 208 );
		Phone.hold( Canvas.RIGHT, 20 );
		assertEquals( 53, player.mode );
		// 0x1600 puts the crate's x 22 pixels ahead of the player's.
		assertEquals( player.x + 0x1600, crate.x );

		Phone.start();
		// Index 3 depends on the entity order in level.bin, where index 0 is always the player.
		Entity breakable = ( Entity )Game.entities.elementAt( 3 );
		assertEquals( 1, breakable.mode );
		Phone.at( 290, 208 );
		Phone.hold( Canvas.RIGHT, 10 );
		assertEquals( -1, Game.entities.indexOf( breakable ) );

		Player player = Phone.drop( 420 );
		Phone.tick( 12 );
		// The feet come to rest at pixel 161 on top of the object, not at ground level 208.
		assertEquals( 161 << 8, player.y );
		player = Phone.drop( 480 );
		Phone.tick( 12 );
		assertEquals( 177 << 8, player.y );

		Phone.start();
		Phone.at( 104, 208 );
		Phone.tap( Canvas.UP, 5 );
		Entity block = Phone.find( 37 );
		assertEquals( 1, Player.blockHits );
		assertEquals( 2, block.counter );
		assertEquals( 10, block.state );
		assertEquals( 4, Phone.find( 43 ).state );

		player = Phone.drop( 900 );
		Phone.tick( 6 );
		// -0x1000 is 16 pixels per tick upward.
		assertTrue( player.velY < -0x1000 );
		assertEquals( 2, Phone.find( 38 ).state );
		player = Phone.drop( 960 );
		Phone.tick( 6 );
		assertTrue( player.velY < -0x1000 );
		assertEquals( 51, player.mode );
		// Falling from the bounce, gravity is held at 3 pixels per tick per tick.
		Phone.tick( 7 );
		assertEquals( 768, player.accelY );
	}

	@Test
	public void terrainHurtsSinksAndSlides() throws Exception
	{
		Phone.at( 1010, 208 );
		Phone.hold( Canvas.RIGHT, 10 );
		assertEquals( 2, player.counter );
		assertEquals( 16, player.mode );
		assertTrue( Player.invulnTimer > 0 );

		Phone.start();
		Player player = Phone.at( 1080, 208 );
		Phone.hold( Canvas.RIGHT, 12 );
		// The feet sink below ground level 208, and the speed stays at 0x200, two pixels per tick.
		assertTrue( player.y > 208 << 8 );
		assertEquals( 0x200, player.velX );
		Phone.start();
		player = Phone.at( 1150, 208 );
		Phone.hold( Canvas.LEFT, 12 );
		assertEquals( -0x200, player.velX );

		Phone.start();
		player = Phone.at( 1150, 208 );
		Phone.tap( Canvas.KEY_NUM3, 20 );
		assertEquals( 29, player.state );
		assertTrue( player.velX > 0 );
		// The slide stops at the low ceiling's wall.
		Phone.tick( 20 );
		// 1280 << 8 is the pixel limit the slide must not pass.
		assertTrue( player.x < 1280 << 8 );

		Phone.start();
		player = Phone.at( 1490, 208 );
		Phone.hold( Canvas.RIGHT, 6 );
		assertEquals( 22, player.state );
		assertEquals( 0, player.counter );
	}

	@Test
	public void defeatRestartsTheLevel() throws Exception
	{
		Player player = Phone.drop( 740 );
		player.counter = 1;
		Phone.tick( 8 );
		assertEquals( 0, player.counter );
		assertEquals( 22, player.state );
		Phone.tick( 32 );
		// The restart runs Game.loadLevel, which builds a new Player and reloads the counters of
		// every entity.
		assertNotSame( player, Game.player );
		assertEquals( 40 << 8, Game.player.x );
		assertEquals( 3, Game.player.counter );
		assertEquals( 3, Phone.find( 2 ).counter );
	}

	@Test
	public void statusStripIsRedrawnWhenDirty() throws Exception
	{
		Image screen = Image.createImage( 240, 320 );
		Graphics g = screen.getGraphics();
		// The new Image's clip covers the whole screen, so the strip is drawn and the dirty flag
		// is cleared.
		Phone.canvas.paint( g );
		assertFalse( Game.hudDirty );
		int[] before = new int[ 240 * 112 ];
		screen.getRGB( before, 0, 240, 0, 208, 240, 112 );

		Phone.tap( Canvas.KEY_STAR, 12 );
		assertTrue( Game.hudDirty );
		// With the clip limited to the play area, the strip changes only because hudDirty forces
		// it.
		g.setClip( 0, 0, 240, 208 );
		Phone.canvas.paint( g );
		int[] after = new int[ 240 * 112 ];
		screen.getRGB( after, 0, 240, 0, 208, 240, 112 );
		assertFalse( Arrays.equals( before, after ) );
		assertFalse( Game.hudDirty );
	}
}
