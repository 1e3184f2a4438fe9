/*
 * Loads a frame layout for one image from the GameCanvas read stream and draws a frame as a list
 * of positioned, optionally flipped sub-images through that image's SpriteDecoder. A frame is a
 * run of four-byte records in entries, located with startIndex and entryCounts. drawClipped draws
 * to GameCanvas.graphics and uses the shared dirty rectangle once as the clip, while drawAt draws
 * to a caller's Graphics. load must run first, after GameCanvas.images and decoders hold this
 * sprite's image id.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * The shared dirty rectangle uses MIN_VALUE and MAX_VALUE to mean unbounded; drawClipped
	 * clamps it, so an unbounded side becomes 0, 240 or 208.
	 */
	public static int		dirtyLeft = Integer.MIN_VALUE;
	public static int		dirtyTop = Integer.MIN_VALUE;
	public static int		dirtyRight = Integer.MAX_VALUE;
	public static int		dirtyBottom = Integer.MAX_VALUE;
    public static boolean   dirty = false;

	/**
	 * Stays -1 until load reads the index used for GameCanvas.images and decoders.
	 */
	public int  	        imageId = -1;

    public SpriteDecoder    renderer;
	public Image	        image;

	/**
	 * Four bytes per sub-image; bytes 2 and 3 are the width and height used for flip anchoring and
	 * culling.
	 */
	public byte[]		    frameInfo;
	public byte[]		    indexData;

    /**
     * Four bytes per record: sub-image index, transform bits, signed x offset, signed y offset.
     */
    public byte[]           entries;
	public byte[]	        entryCounts;
	/**
	 * Counts records, not bytes; the draw methods shift it left by 2 to get a byte offset.
	 */
	public short[]	        startIndex;

    public byte[]           anchorData;
    public byte[]           boxData;

	public byte[]           groupSizes;
	public short[][]        groups;
	public byte[]	        groupFlags;

	public short[]	        extraData;
    
	public final void drawClipped(int frameIndex, int x, int y, boolean isFlipped)
	{
		int cX;
		int cY;
		int cX2;
		int cY2;

		// A pending dirty rectangle clips only this one draw; resetting it and clearing the flag
		// makes later calls clip to the full 240x320 screen.
		if( dirty )
		{
			cX = ( 0 > Sprite.dirtyLeft   ? 0   : Sprite.dirtyLeft   );
			cY = ( 0 > Sprite.dirtyTop    ? 0   : Sprite.dirtyTop    );
			cX2 = ( 240 < Sprite.dirtyRight  ? 240 : Sprite.dirtyRight  );
			cY2 = ( 208 < Sprite.dirtyBottom ? 208 : Sprite.dirtyBottom );

            Sprite.dirtyLeft =   Integer.MIN_VALUE;
            Sprite.dirtyTop =    Integer.MIN_VALUE;
			Sprite.dirtyRight =  Integer.MAX_VALUE;
			Sprite.dirtyBottom = Integer.MAX_VALUE;

			{
				GameCanvas.graphics.setClip(cX, cY, cX2 - cX, cY2 - cY);
				GameCanvas.graphics.clipRect(cX, cY, cX2 - cX, cY2 - cY);
			}
			dirty = false;
		}
		else
		{
			GameCanvas.graphics.setClip( 0, 0, 240, 320 );
		}

		int w;
		int h;

		byte[] frames = entries;
		// Example: startIndex 5 and count 3 give bytes 20 to 32, so records sit at 20, 24 and 28.
		final int loopstart = ( startIndex[ frameIndex ] & 0xFFFF ) << 2;
		int loopEnd   = loopstart + ( ( entryCounts[ frameIndex ] & 0xFF ) << 2 );

		for( int i = loopstart; i < loopEnd; i += 4 )
		{
			// frameIndex is reused as the byte offset of the sub-image in frameInfo; shifting
			// right by 2 gives the index again for drawFrame.
			frameIndex = ( ( frames[ i ] & 0xFF ) << 2 );
			int transform = frames[ i + 1 ];
			w = frameInfo[ frameIndex + 2 ]     & 0xFF;		
			h = frameInfo[ frameIndex + 3 ]     & 0xFF;     

			int tX = x;
			int tY = y;
			// Mirroring negates the x offset and toggles the horizontal flip bit.
			if( isFlipped )
			{
				tX -= frames[ i + 2 ];
				transform ^= 0x02;
			}
			else
			{
				tX += frames[ i + 2 ];
			}
			
			tY += frames[ i + 3 ];

			// A flipped part is anchored at its far edge: offset 10 and width 16, mirrored, give
			// tX = x - 26, covering x - 26 to x - 10.
			if( ( transform & 0x02 ) != 0 )
			{
				tX -= w;
			}
			if( ( transform & 0x01 ) != 0 )
			{
				tY -= h;
			}

			// Parts that lie fully outside the 240x320 screen are skipped.
			if( tX + w > 0 && tX < 240 && tY + h > 0 && tY < 320 )
			{
				renderer.drawFrame( GameCanvas.graphics, frameIndex >> 2, tX, tY, transform, Graphics.TOP | Graphics.LEFT );
			}
 		}
    }	

    public final void drawAt( Graphics g, int frameIndex, int x, int y, boolean isFlipped )
	{
		int w;
		int h;

		byte[] frames = entries;
		final int loopstart = ( startIndex[ frameIndex ] & 0xFFFF ) << 2;
		int loopEnd   = loopstart + ( ( entryCounts[ frameIndex ] & 0xFF ) << 2 );

		for( int i = loopstart; i < loopEnd; i += 4 )
		{
			frameIndex = ( ( frames[ i ] & 0xFF ) << 2 );

			int transform = frames[ i + 1 ];

			w = frameInfo[ frameIndex + 2 ]     & 0xFF;		
			h = frameInfo[ frameIndex + 3 ]     & 0xFF;     

			int tX = x;
			int tY = y;
			if( isFlipped )
			{
				tX -= frames[ i + 2 ];
				transform ^= 0x02;
			}
			else
			{
				tX += frames[ i + 2 ];
			}
			tY += frames[ i + 3 ];

			if( ( transform & 0x02 ) != 0 )
			{
				tX -= w;
			}
			if( ( transform & 0x01 ) != 0 )
			{
				tY -= h;
			}

			// Culls only on the left, right and top.
			if( tX + w > 0 && tX < 240 && tY + h > 0 )
			{
				renderer.drawFrame( g, frameIndex >> 2, tX, tY, transform, Graphics.TOP | Graphics.LEFT );
			}
		}
 	}

    /**
     * Reads in a fixed order: image id, sub-image table, per-frame index data, records, per-frame
     * counts, anchors, boxes, groups, then extra blocks.
     */
    public final void load() throws Exception
    {
        imageId = GameCanvas.readShort();

        image = GameCanvas.images[ imageId ];
		renderer = GameCanvas.decoders[ imageId ];
 	
		frameInfo   = new byte[ GameCanvas.readShort() * 4 ];
		GameCanvas.readBytes( frameInfo );

        short size;

		size = GameCanvas.readShort();

		// size is the frame count, so it also sizes entryCounts and startIndex.
		indexData   = new byte[ size * 2 ];
		GameCanvas.readBytes( indexData );

        entries = new byte[ ( GameCanvas.readShort() & 0xFFFF ) << 2 ];
		entryCounts = new byte[ size ];
		startIndex  = new short[ size ];

		GameCanvas.readBytes( entries );
		GameCanvas.readBytes( entryCounts );

		// Prefix sum of counts: counts 3, 2, 4 give starts 0, 3, 5.
		startIndex[ 0 ] = 0;
		for( int i = 0; i < size - 1; ++i )
		{
            startIndex[ i + 1 ] = startIndex[ i ];
            startIndex[ i + 1 ] += entryCounts[ i ] & 0xFF;
        }

		size = GameCanvas.readShort();

        anchorData   = new byte[ size * 4 ];
		GameCanvas.readBytes( anchorData );

		size = GameCanvas.readShort();

        boxData   = new byte[ size * 4 ];
        GameCanvas.readBytes( boxData );

		size = GameCanvas.readShort();

        groupSizes  = new byte[ size ];
		groups      = new short[ size ][];
		groupFlags  = new byte[ size ];

        // Each group is an unsigned count byte, that many shorts, then one flag byte.
        for( int i2 = 0; i2 < size; ++i2 )
		{
            int fCount = GameCanvas.readByte() & 0xFF;
            groupSizes[ i2 ] = ( byte )fCount;
            groups[ i2 ] = new short[ fCount ];
			for( int i = 0; i < fCount; ++i )
			{
				groups[ i2 ][ i ] = ( short )GameCanvas.readShort();
			}
			groupFlags[ i2 ] = GameCanvas.readByte();
        }

        // An unsigned block count; each block holds four shorts.
        final int blockCount = GameCanvas.readByte() & 0xFF;
        
		extraData = new short[ blockCount * 4 ];

		for( int i = 0; i < ( blockCount << 2 ); ++i )
		{
			extraData[ i ] = ( short )GameCanvas.readShort();
		}

        // The first drawClipped after loading therefore uses the full-screen clip.
        dirty = false;
 	}

}
