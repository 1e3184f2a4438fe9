/*
 * Decodes palette-indexed pixel data read from the GameCanvas stream and draws frames with Nokia
 * DirectGraphics as 4444 ARGB shorts. load reads the flags and lets readHeader read the frame
 * layout, palettes and index bytes, then reads optional per-frame sizes and builds the per-frame
 * start offsets. Bit 0x400 selects fixed-size frames with one index byte per pixel; otherwise the
 * data is run-length encoded. drawFrame calls selectFrame, which sets the static size, then
 * decodePixels, which fills the static pixels array, and all decoders share these statics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class SpriteDecoder
{
	/**
	 * Length of indices, as read from the header.
	 */
	public int 				dataSize;
	public byte[]			indices;
	/**
	 * Start of each frame in indices, computed in load.
	 */
	public int[]			lineOffsets;
	/**
	 * Stays -1 until load selects palette 0.
	 */
	public int				paletteIndex = -1;
	public short[][]		palettes;
	public int				flags;
	public int 				bitShift;
	public int 				bitMask;
	public byte[]			frameSizes;
	public int				frameWidth;
	public int				frameHeight;
	public static short[] pixels;
	public static int 	currentWidth;						
	public static int 	currentHeight;						
	
	/**
	 * Reused for frames of up to 1024 pixels, such as 32x32; a larger frame gets a new array on
	 * each draw.
	 */
	private static short[] sharedBuffer = new short[ 1024 ]; 
	
	public int				frameCount;

	public SpriteDecoder()
	{
	}

	public final void drawFrame( Graphics g, int frameIndex, int x, int y, int transform, int anchor  )
	{
		selectFrame( frameIndex );
		
		decodePixels( frameIndex, currentWidth * currentHeight );
		
		// Map the low transform bits to DirectGraphics flip flags.
		if (transform < 17)
		{
			// Bit 2 is the horizontal flip and bit 1 the vertical flip, as Sprite sets them, so
			// transform 3 gives both; values of 17 or more are passed on unchanged.
			int tf = 0;
			if ((transform & 2) != 0)
			{
				tf |= DirectGraphics.FLIP_HORIZONTAL;
			}
			if ((transform & 1) != 0)
			{
				tf |= DirectGraphics.FLIP_VERTICAL;
			}
			transform = tf;
		}
		
		DirectUtils.getDirectGraphics( g ).drawPixels(
			pixels, 
			true, 
			0, 
			currentWidth, 
			x, 
			y, 
			currentWidth, 
			currentHeight, 
			transform, 
			DirectGraphics.TYPE_USHORT_4444_ARGB
		);

		// Dropping the reference lets a per-draw array larger than sharedBuffer be collected.
		pixels = null;
	}

    public final void selectFrame(int frameIndex)
    {
        if( 0 != ( flags & 0x400 ) )
        {
            currentWidth = frameWidth;
            currentHeight = frameHeight;
        }
		else
        {
            // Two unsigned bytes per frame, so each side is at most 255.
            int frameOffset = frameIndex << 1;
            currentWidth = frameSizes[ frameOffset ] & 0xFF;
            currentHeight = frameSizes[ frameOffset + 1 ] & 0xFF;
        }
    }
    
    public final void load()
    {
		try
		{
			// Any exception in loading is swallowed and leaves the fields partly set.
			flags = GameCanvas.readInt();

			readHeader();

            if( 0 != ( flags & 0x80000 ) )
			{
                // Without this table, frameCount keeps the value from readHeader or its default of
                // zero.
                frameCount = GameCanvas.readShort();

                frameSizes = new byte[ frameCount * 2 ];
                GameCanvas.readBytes( frameSizes );
            }

            lineOffsets = new int[frameCount];

            int offset = 0;
            // Fixed 16x16 frames give offsets 0, 256, 512; otherwise each frame's byte length is
            // read as an unsigned byte, or as a short when 0x200000 is set.
            for (int i = 0; i < frameCount; ++i)
            {
                lineOffsets[i] = offset;
                if( 0 != ( flags & 0x400 ) )
                {
                    offset += frameHeight * frameWidth;
                }
                else
                {
                    if( 0 == ( flags & 0x200000 ) )
                    {
                        offset += ( GameCanvas.readByte() & 0xFF );
                    }
                    else
                    {
                        offset += GameCanvas.readShort();
                    }
                }
            }
            // decodePixels indexes palettes with paletteIndex, so this moves it from -1 to 0.
            selectPalette(0);
		}
		catch (Exception ex)
		{
		}
		System.gc();
	}

	private void decodePixels(int frameIndex, int len)
	{
       	int offset = 0;

		int j;

		if(len > sharedBuffer.length)
		{
			pixels = new short[len];	
		}
		else
		{
			pixels = sharedBuffer;
		}

		short[] palette = palettes[ paletteIndex ];
		
		j = lineOffsets[ frameIndex ];

        if( 0 != ( flags & 0x400 ) )
        {
            // Both counters start one below zero because the loop pre-increments them.
            --offset;
            --j;
            while( ++offset < len )
            {
                ++j;
                pixels[ offset ] = palette[ ( indices[ j ] & 0xFF ) ];
            }
        }
        else
        {
            while( offset < len )
            {
                //  Run-length encoded: the high bits hold the repeat count minus one,
                //  the low bits the palette index.
                int rle = ( 0xFF & indices[ j ] ) >> bitShift;
                ++rle;
                // With bitShift 5, byte 0x65 gives a run of 3 + 1 = 4 pixels of palette entry 5.
                short pix = palette[ indices[ j++ ] & bitMask ];
                while( --rle >= 0 )
                {
                    pixels[ offset++ ] = pix;
                }
            }
        }
	}

	private void readHeader()
	{
		try
		{
            if( 0 != ( flags & 0x400 ) )
			{
                frameWidth = GameCanvas.readByte() & 0xFF;
                frameHeight = GameCanvas.readByte() & 0xFF;
                frameCount = GameCanvas.readShort();
            }
			else
			{
                bitShift = GameCanvas.readByte() & 0xFF;
                bitMask = 0xFF;
                // The low bitShift bits hold the palette index, and the high bits hold the run
                // length; a bitShift of 5 gives a mask of 0x1F.
                bitMask >>= 8 - bitShift;
            }

			dataSize = GameCanvas.readInt();
			
			// The palette count is read as a signed byte and the color count as unsigned.
			int pcount = GameCanvas.readByte();
            palettes = new short[ pcount ][];
            final int ccount = GameCanvas.readByte() & 0xFF;

			for (int j = 0; j < pcount; ++j)
			{
                palettes[j] = new short[ccount];

                for( int i2 = 0; i2 < ccount; ++i2 )
                {
                    // With 0x400000 set, no colors are read and every palette stays all zeros.
                    if( 0 == ( flags & 0x400000 ) )
                    {
                        palettes[ j ][ i2 ] = GameCanvas.readShort();
                    }
                }
			}

            indices = new byte[dataSize];
            GameCanvas.readBytes( indices );
 		}
		catch (Exception ex)
		{
		}
		System.gc();
	}

	public final boolean selectPalette(int index)
	{
		// Returns false, leaving the selection unchanged, when the index is past the last palette
		// or already selected.
		if( index < this.palettes.length && paletteIndex != index )
		{
			paletteIndex = index;
			return true;
		}
		return false;
	}
}
