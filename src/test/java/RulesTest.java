/*
 * Checks the game's rules on a level that Phone.start() sets up again before each test, mostly
 * through Game.player. The sprite tests write a stream into the shared bytes buffer through out.
 * Then draw hands everything written so far to a new SpriteDecoder through the static
 * GameCanvas.in and reads back the 2x2 result. The terrain and target tests place a body with the
 * Phone helpers and run one step. They then read the static results that step leaves on Entity and
 * Player, so each assert must follow the call that fills them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: sprite formats, flags, boxes, tile collision and targets. */
public class RulesTest
{
	/**
	 * Expected ARGB results: the palette's 4444 entries 0xF00F and 0xFF00 widen to BLUE and RED,
	 * and WHITE is the backdrop that shows through index 0.
	 */
	private static final int	BLUE = 0xFF0000FF;
	private static final int	RED = 0xFFFF0000;
	private static final int	WHITE = 0xFFFFFFFF;

	/**
	 * Shared by palette and draw. Each test starts with an empty buffer, so a test that writes a
	 * second stream must reset it first.
	 */
	private ByteArrayOutputStream	bytes = new ByteArrayOutputStream();
	private DataOutputStream		out = new DataOutputStream( bytes );
	private Player					player;

	@Before
	public void start() throws Exception
	{
		Phone.start();
		player = Game.player;
	}

	/** Header rest: data size, one palette of transparent, blue, red, and the indices. */
	private void palette( byte[] indices ) throws Exception
	{
		out.writeInt( indices.length );
		out.writeByte( 1 );
		out.writeByte( 3 );
		out.writeShort( 0 );
		out.writeShort( 0xF00F );
		out.writeShort( 0xFF00 );
		out.write( indices );
	}

	/** Loads the decoder written so far and draws its frame on a white 2x2 image. */
	private int[] draw( int frame, int transform )
	{
		// Must be set before load, which takes its input from this static stream.
		GameCanvas.in = new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );
		SpriteDecoder decoder = new SpriteDecoder();
		decoder.load();
		Image image = Image.createImage( 2, 2 );
		// Anchor 20 is Graphics.TOP | LEFT (16 + 4), so the frame lands at the image's top-left
		// corner.
		decoder.drawFrame( image.getGraphics(), frame, 0, 0, transform, 20 );
		int[] argb = new int[ 4 ];
		// Scanlength 2 gives row-major order: top-left, top-right, bottom-left, bottom-right.
		image.getRGB( argb, 0, 2, 0, 0, 2, 2 );
		return argb;
	}

	@Test
	public void decoderReadsRawAndRunLengthFramesAndMirrors() throws Exception
	{
		out.writeInt( 0x400 );
		out.writeByte( 2 );
		out.writeByte( 2 );
		out.writeShort( 2 );
		palette( new byte[] { 2, 2, 2, 2, 1, 2, 0, 2 } );
		// Frame 1 is the second four indices, 1, 2, 0, 2: blue, red, transparent (so white), red.
		// Transform 2 swaps each row's pixels and transform 1 swaps the rows.
		assertArrayEquals( new int[] { BLUE, RED, WHITE, RED }, draw( 1, 0 ) );
		assertArrayEquals( new int[] { RED, BLUE, RED, WHITE }, draw( 1, 2 ) );
		assertArrayEquals( new int[] { WHITE, RED, BLUE, RED }, draw( 1, 1 ) );

		// Frame 0 is 2x1, frame 1 a run of three blue and one red; its start comes from the length
		// of frame 0, stored in a byte, or in a short with 0x200000.
		for( int flags = 0x80000; flags <= 0x280000; flags += 0x200000 )
		{
			// Without the reset the second pass would decode the first pass's stream as well.
			bytes.reset();
			out.writeInt( flags );
			out.writeByte( 4 );
			palette( new byte[] { 0x12, 0x21, 0x02 } );
			out.writeShort( 2 );
			out.write( new byte[] { 2, 1, 2, 2 } );
			if( flags == 0x80000 )
			{
				out.write( new byte[] { 1, 2 } );
			}
			else
			{
				out.writeShort( 1 );
				out.writeShort( 2 );
			}
			assertArrayEquals( new int[] { BLUE, BLUE, BLUE, RED }, draw( 1, 0 ) );
		}
	}

	@Test
	public void flagWordsAndAnimationEnds() throws Exception
	{
		// Both bits of 0x40000001 are set by these two calls, yet the query fails, so the values
		// are kept apart by their top bits rather than ORed into one word.
		player.setFlags( 0x80000001 );
		player.setFlags( 0x44000000 );
		assertFalse( player.hasFlag( 0x40000001 ) );
		player.clearFlags( 0x80000001 );
		assertFalse( player.hasFlag( 0x80000001 ) );
		assertTrue( player.hasFlag( 0x44000000 ) );

		// State 14 plays 3 then 6 ticks once and holds its last frame.
		player.setState( 14 );
		// Ten ticks: three on frame 0, six on frame 1, and a tenth that finds the end and holds
		// frame 1.
		for( int i = 0; i < 10; i++ )
		{
			player.animate();
		}
		assertEquals( 1, player.frame );
		assertTrue( player.hasFlag( 0x48000000 ) );
		// Entering the state again clears the end flag 0x48000000.
		player.setState( 14 );
		assertFalse( player.hasFlag( 0x48000000 ) );

		// State 2 loops over two frames of 8 ticks.
		player.clearFlags( 0x44000000 );
		player.setState( 2 );
		// Sixteen ticks are two full frames, so the animation wraps back to frame 0 and raises the
		// end flag at the wrap.
		for( int i = 0; i < 16; i++ )
		{
			player.animate();
		}
		assertEquals( 0, player.frame );
		assertTrue( player.hasFlag( 0x48000000 ) );
	}

	@Test
	public void boxesMirrorAndMeasuresKeepTheirPlace() throws Exception
	{
		player.setState( 14 );
		player.frame = 1;
		player.copyBounds( 2, Entity.tmpRectA );
		// Boxes are left, top, right, bottom in pixels. Reversed, the box reflects about x 40: 80
		// - 84 = -4 and 80 - 44 = 36.
		assertArrayEquals( new int[] { 44, 184, 84, 200 }, Entity.tmpRectA );
		player.reverse();
		player.copyBounds( 2, Entity.tmpRectA );
		assertArrayEquals( new int[] { -4, 184, 36, 200 }, Entity.tmpRectA );
		Entity.tmpRectB = new int[] { 36, 0, 36, 300 };
		// B's left edge equals A's right edge at 36, and touching does not count as overlap.
		assertFalse( Game.intersects( Entity.tmpRectA, Entity.tmpRectB ) );

		// Crouching with the head kept in place lifts the feet by the 12 pixels the body loses.
		player.setState( 1 );
		assertEquals( -28, player.getVar( 0x201D ) );
		player.jumpTo( 11, -1, 0x201D );
		// Positions are 8.8 fixed point, hence the shift by 8, and x is left as it was.
		assertEquals( 196 << 8, player.y );
		assertEquals( 40 << 8, player.x );
	}

	@Test
	public void nudgeStopsFlushAtTiles() throws Exception
	{
		Phone.at( 1390, 208 ).velX = 0x123;
		player.nudge( 0x1000, 0 );
		// Sixteen pixels from 1390 would reach 1406, but the move stops flush at 1401 and, unlike
		// a vertical stop, keeps velX.
		assertEquals( 1401 << 8, player.x );
		assertEquals( 0x123, player.velX );

		Phone.at( 40, 190 ).velY = 0x1400;
		player.nudge( 0, 0x1400 );
		// 0x1400 is 20 pixels: 190 + 20 = 210 is cut to 208, and velY is zeroed.
		assertEquals( 208 << 8, player.y );
		assertEquals( 0, player.velY );

		player.setState( 11 );
		Phone.at( 1300, 208 ).velY = -0x800;
		// In state 11 an 8-pixel rise from 208 is blocked at once, as the wallAbove probe in the
		// terrain test also shows.
		player.nudge( 0, -0x800 );
		assertEquals( 208 << 8, player.y );
		assertEquals( 0, player.velY );

		// Quicksand stops a fall from above, but not a body already sinking in it.
		Phone.at( 1100, 200 );
		// 200 + 16 = 216 stops at 208 on the quicksand's top. From 210, four more pixels reach
		// 214.
		player.nudge( 0, 0x1000 );
		assertEquals( 208 << 8, player.y );
		Phone.at( 1100, 210 );
		player.nudge( 0, 0x400 );
		assertEquals( 214 << 8, player.y );
	}

	private void probe( int x, int y )
	{
		Phone.at( x, y );
		// Fills the static Entity terrain flags for the body just placed.
		Game.probeTerrain( 0 );
	}

	@Test
	public void probeTerrainReadsTheTilesAroundTheBody() throws Exception
	{
		probe( 40, 208 );
		assertTrue( Entity.onGround );
		assertFalse( Entity.wallAbove || Entity.wallAhead || Entity.wallBehind || Entity.inDeadly );
		// One pixel above the ground surface no longer counts as standing.
		probe( 40, 207 );
		assertFalse( Entity.onGround );

		probe( 1401, 208 );
		assertTrue( Entity.wallAhead && !Entity.wallBehind );
		// Reversing swaps which side counts as ahead and which as behind.
		player.reverse();
		probe( 1401, 208 );
		assertTrue( !Entity.wallAhead && Entity.wallBehind );
		player.reverse();

		probe( 1452, 176 );
		assertTrue( Entity.edgeAhead && !Entity.edgeBehind );
		player.reverse();
		probe( 1452, 176 );
		assertTrue( !Entity.edgeAhead && Entity.edgeBehind );

		probe( 1030, 208 );
		assertTrue( Entity.onSpikes && !Entity.onQuicksand && !Entity.onIce );
		probe( 1110, 208 );
		// Quicksand also counts as ground.
		assertTrue( Entity.onQuicksand && Entity.onGround );
		probe( 1200, 208 );
		assertTrue( Entity.onIce );
		probe( 1504, 220 );
		assertTrue( Entity.inDeadly && !Entity.onGround );

		player.setState( 11 );
		probe( 1300, 208 );
		assertTrue( Entity.wallAbove );
	}

	@Test
	public void targetsAreTheNearestLivingOnEachSide() throws Exception
	{
		Entity enemy = Phone.find( 1 );
		Phone.at( 700, 208 );
		Phone.tick( 1 );
		assertSame( Phone.find( 2 ), Player.rightTarget );
		assertSame( enemy, Player.leftTarget );

		// A zero counter takes the enemy out of the living, so the next tick finds no left target.
		enemy.counter = 0;
		Phone.tick( 1 );
		assertNull( Player.leftTarget );
		assertNull( Player.climbTarget );
	}
}
