/*
 * Starts the MIDlet on a prepared device and checks that a second startApp keeps the same canvas
 * and a level of twelve entities. It also checks that the player's timer advances by itself while
 * the test sleeps, and that painting gives set colours at two points and white text pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: the MIDlet starts the game once, and its loop ticks. */
public class StartTest
{
	@Test
	public void startShowsTheLevelAndTicks() throws Exception
	{
		Phone.device();
		CMidlet midlet = new CMidlet();
		midlet.startApp();
		GameCanvas canvas = CMidlet.canvas;
		midlet.startApp();
		assertSame( canvas, CMidlet.canvas );
		assertEquals( 12, Game.entities.size() );

		int timer = Game.player.timer;
		Thread.sleep( 500 );
		assertTrue( Game.player.timer > timer + 3 );

		Image screen = Image.createImage( 240, 320 );
		canvas.paint( screen.getGraphics() );
		assertEquals( 0xFF3333CC, Phone.pixel( screen, 36, 146 ) );
		assertEquals( 0xFF000000, Phone.pixel( screen, 230, 300 ) );
		boolean text = false;
		for( int x = 8; x < 60; x++ )
		{
			text |= Phone.pixel( screen, x, 222 ) == 0xFFFFFFFF;
		}
		assertTrue( text );
	}
}
