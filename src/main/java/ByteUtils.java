/*
 * Packs and unpacks big-endian shorts and ints in streams and byte arrays, and lays out text:
 * aligning a string around an anchor point and wrapping text into lines that fit a pixel width.
 * Width and height are always measured with the game's smallFont and fontHeight fields, so the
 * font argument is passed along but never picks a face. wrapText calls findLineEnd once per line;
 * each call returns where the current line ends, and '|' acts as a forced break.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ByteUtils
{
	private ByteUtils()
	{		
	}

	/**
	 * Reads the high byte first: 0x01 then 0x02 gives 0x0102 = 258. The cast keeps the low 16
	 * bits, so 0xFF, 0xFE gives -2.
	 */
	public static final short readStreamShort(InputStream is) throws IOException
	{
		int ret = is.read() << 8;
	
		ret += is.read();
	
		return (short) ret;
	}

	public static final short readCompactShort(DataInputStream dis) throws IOException
	{
		// readByte sign-extends, so first bytes 0x00..0x7F return at once as 0..127.
		short ret = (short) dis.readByte();
	
		// a negative first byte means a second byte follows
		if (ret < 0)
		{
			short add = (short) dis.readByte();
	
			// With bit 6 clear, the result is a positive 15-bit number built from the low 7 bits
			// and the second byte: 0x81, 0x23 gives 0x0123 = 291.
			if ((ret & 0x40) == 0)
			{
				ret = (short) ((((ret & 0x7F) << 8) | (add & 0xFF)));
			}
			else
			{
				// With bit 6 set, the two bytes form a negative short as they stand: 0xC1, 0x23
				// gives 0xC123 = -16093.
				ret = (short) ((ret << 8) | (add & 0xFF));
			}
		}
	
		return ret;
	}



	/**
	 * Writes offset..offset+3 high byte first, which readInt reverses: 0x12345678 is stored as
	 * 0x12, 0x34, 0x56, 0x78.
	 */
	public static final void writeInt(int data, byte[] values, int offset)
	{
		values[offset + 3] = (byte) (data & 0xFF);
		values[offset + 2] = (byte) ((data & 0xFF00) >> 8);
		values[offset + 1] = (byte) ((data & 0xFF0000) >> 16);
		values[offset + 0] = (byte) ((data & 0xFF000000) >> 24);
	}

	public static final int readInt(byte[] values, int offset)
	{	
		// Each byte is masked with 0xff so its sign extension cannot spill into the higher bytes.
		return ((values[offset] & 0xff) << 24) | ((values[offset + 1] & 0xff) << 16) | ((values[offset +  2] & 0xff) << 8) | ((values[offset + 3] & 0xff));
	}

	public static final void writeShort(short data, byte[] values, int offset)
	{
		values[offset + 1] = (byte) (data & 0xFF);
		values[offset + 0] = (byte) ((data & 0xFF00) >> 8);
	}

	/**
	 * The cast restores the sign, so 0xFF, 0xFF reads as -1.
	 */
	public static final short readShortAt(byte[] values, int offset)
	{
		return (short) (((values[offset + 0] & 0xff) << 8) | (values[offset + 1] & 0xff));
	}

	/**
	 * Turns the anchor into a top-left position using the measured width and height, then draws
	 * with TOP|LEFT. Example: with width 40, HCENTER at x=100 draws from x=80.
	 */
	public static final void drawString(Graphics g, String text, int x, int y, int alignment, int font)
	{
		// LEFT needs no shift.
		switch (alignment & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT))
		{
		case Graphics.HCENTER:
			x -= stringWidth(text, font) / 2;
			break;
		case Graphics.RIGHT:
			x -= stringWidth(text, font);
			break;
		}
	
		// With no vertical flag, or TOP, y is left as given, so an alignment of 0 draws at x, y
		// unchanged.
		switch (alignment & (Graphics.VCENTER | Graphics.BOTTOM | Graphics.TOP))
		{
		case Graphics.VCENTER:
			y -= fontHeight(font) / 2;
			break;
		case Graphics.BOTTOM:
			y -= fontHeight(font);
			break;
		}
	
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static final void drawStringAligned(Graphics g, String text, int x, int y, int alignment, int font)
	{
		drawString(g, text, x, y, alignment, font);
	}

	public static final int stringWidth(String text, int font)
	{
		// Null text measures as zero width.
		if (text == null || text == "")
		{
			return 0;
		}
	
		return GameCanvasScreen.getGame().smallFont.stringWidth(text);
	}

	public static final int fontHeight(int font)
	{
		return GameCanvasScreen.getGame().fontHeight;
	}

	/**
	 * Example: "ab|cd" yields "ab" and "cd", because the '|' is consumed after the first line ends
	 * at it.
	 */
	public static final String[] wrapText(String text, int width, int font)
	{
		Vector vector = new Vector();
		
		int pos = 0;
		
		while (pos < text.length())
		{
			int nextPos = pos;
			
			// Leading spaces are skipped, along with a '|' that directly follows a space; the end of
			// the text stops the skip.
			while (nextPos < text.length() && text.charAt(nextPos) == ' ')
			{
				nextPos++;
	
				if (nextPos >= text.length())
				{
					break;
				}
	
				if (text.charAt(nextPos) == '|')
				{
					nextPos++;
				}			
			}
	
			pos = findLineEnd(text, nextPos, width, font);
			vector.addElement(text.substring(nextPos, pos));
			
			// Stepping past a '|' at the line end keeps it out of the next line; a space there is
			// skipped by the next pass instead.
			if (pos < text.length())
			{
				if (text.charAt(pos) == '|')
				{
					pos++;
				}
			}
		}
	
		String[] entries = new String[vector.size()];
	
		for (int i = 0; i < entries.length; i++)
		{
			entries[i] = (String) vector.elementAt(i);
		}
	
		return entries;
	}

	// '|' forces a line break; otherwise the line ends at the last space that still fits
	private static int findLineEnd(String str, int start, int maxWidth, int font)
	{
		GameCanvasScreen.getGame();
		
		String chunk = null;
		int lineEnd = 0;
		
		// Example: "aa bb cc" where "aa bb" fits but "aa bb cc" does not gives 5, the space after
		// "bb"; the next call then returns 8 for "cc".
		int newlinePos = str.indexOf('|', start);
		int spacePos = str.indexOf(' ', start);
		
		// Runs when no '|' follows, or a space comes before it; otherwise the line ends right at
		// the '|'.
		if (newlinePos == -1 || (newlinePos > spacePos && spacePos != -1))
		{
			if (spacePos != -1)
			{
				lineEnd = spacePos;
				chunk = str.substring(start, spacePos);
				
				// Takes words while the chunk stays narrower than maxWidth; lineEnd is the last end
				// that fit, so one too-wide word still forms its own line.
				while (stringWidth(chunk, font) < maxWidth)
				{
					lineEnd = spacePos;
					
					if (spacePos == newlinePos || spacePos == str.length())
					{
						break;
					}
	
					spacePos = str.indexOf(' ', spacePos + 1);
	
					if (newlinePos == -1 || (newlinePos > spacePos && spacePos != -1))
					{
						if (spacePos == -1)
						{
							// Past the last space, the end of the text counts as the next word
							// end.
							spacePos = str.length();
						}
					}
					else
					{
						// A '|' before the next space ends the candidate chunk at the '|'.
						spacePos = newlinePos;
					}
								
					chunk = str.substring(start, spacePos);
				}
			}
			else
			{
				// With no space and no '|' left, the rest of the text is one line.
				lineEnd = str.length();
			}
			
			return lineEnd;
		}

		return newlinePos;
	}
}
