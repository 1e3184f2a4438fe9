/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawPixels of 4444
 * pixels (ARGB, 4 bits each), mirrored left-right (8192) or top-bottom (16384) as asked, drawn
 * with Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics( Graphics g )
	{
		this.g = g;
	}

	/**
	 * Format is never read, so pixels are always taken as 4444; Nokia's class also draws its other
	 * formats.
	 */
	public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format )
	{
		int[] rgb = new int[ width * height ];
		for( int row = 0; row < height; row++ )
		{
			for( int col = 0; col < width; col++ )
			{
				int p = pixels[ offset + row * scanlength + col ];
				int alpha = transparency ? ( p >> 12 & 0xF ) * 0x11 : 0xFF;
				int dx = ( manipulation & FLIP_HORIZONTAL ) != 0 ? width - 1 - col : col;
				int dy = ( manipulation & FLIP_VERTICAL ) != 0 ? height - 1 - row : row;
				rgb[ dy * width + dx ] = alpha << 24 | ( p >> 8 & 0xF ) * 0x110000 | ( p >> 4 & 0xF ) * 0x1100 | ( p & 0xF ) * 0x11;
			}
		}
		// The host's drawRGB neither skips fully transparent pixels nor clips, so the runs of visible
		// pixels of each row are cut to the clip and drawn one by one.
		int left = g.getClipX();
		int top = g.getClipY();
		int end = Math.min( width, left + g.getClipWidth() - x );
		for( int row = Math.max( 0, top - y ); row < Math.min( height, top + g.getClipHeight() - y ); row++ )
		{
			for( int col = Math.max( 0, left - x ); col < end; col++ )
			{
				int start = col;
				while( col < end && rgb[ row * width + col ] >>> 24 != 0 )
				{
					col++;
				}
				if( col > start )
				{
					g.drawRGB( rgb, row * width + start, width, x + start, y + row, col - start, 1, true );
				}
			}
		}
	}
}
