/*
 * Wraps text to the box width minus the left and right margins and paints it in white page by
 * page, with an optional framed background and arrow sprites. setText fits the box height to all
 * the lines as a single page and places the box above the footer. setPagedText keeps the size and
 * splits the lines into pages of as many lines as fit. prevPage and nextPage move within
 * pageCount, and paint draws the lines from page times linesPerPage onwards.
 */
import javax.microedition.lcdui.Graphics;

public final class PagedTextBox
{
	private int x;
	
	private int y;
	
	private int width;
	
	private int height;
	
	private int font;
	
	private int lineSpacing;
	
	private int marginLeft;
	
	private int marginRight;
	
	private int paddingBottom;
	
	private int paddingTop;
	
	/**
	 * Null until a setter gets non-null text.
	 */
	private String[] lines;
	
	private int lineHeight;
	
	/**
	 * Zero-based index of the page shown.
	 */
	private int page;

	private int pageCount;
	
	private int linesPerPage;
	
	/**
	 * -1 means no framed box is drawn.
	 */
	private int iconId;
	
	private int iconX;
	
	private int iconY;

	/**
	 * Defaults: left margin 10, right margin 17, top and bottom padding 5.
	 */
	public PagedTextBox(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.marginLeft = 10;
		this.marginRight = 17;
		this.paddingTop = 5;
		this.paddingBottom = 5;
		
		this.iconId = -1;
	}

	public final void setIcon(int id, int x, int y) {
		this.iconId = id;
		this.iconX = x;
		this.iconY = y;
	}

	/**
	 * Takes top, bottom, left and right in that order; setText resets the left and right margins
	 * to 10.
	 */
	public final void setBounds(int paddingT, int paddingB, int paddingL, int paddingR)
	{
		this.marginLeft = paddingL;
		this.marginRight = paddingR;
		this.paddingTop = paddingT;
		this.paddingBottom = paddingB;
	}
	
	/**
	 * Replaces y and height, so the values given to the constructor are overridden.
	 */
	public final void setText(String text, int lineSpace, int font)
	{
		this.lineSpacing = lineSpace;
	
		this.font = font;
		this.lineHeight = ByteUtils.fontHeight(font);
		this.marginLeft = 10;
		this.marginRight = 10;
	
		this.lines = null;
		
		// For null text, lines is cleared but page, pageCount and linesPerPage keep their old
		// values.
		if (text != null)
		{
			// With both margins at 10, lines are wrapped to the width minus 20.
			this.lines = ByteUtils.wrapText(text, this.width - this.marginLeft - this.marginRight, font);
			
			// The whole text forms one page, shown from its start.
			this.linesPerPage = this.lines.length;
			this.page = 0;
			this.pageCount = 1;
		}

		// Null text counts as no lines. Example: line height 10, spacing 2, 3 lines, paddings
		// 5+5: 5+2+5+(12*3-2)=46, so the height becomes 60.
		int actualHeight = this.paddingTop + 2 + this.paddingBottom + ((this.lineHeight + this.lineSpacing) * (this.lines == null ? 0 : this.lines.length) - this.lineSpacing);
	
		// the box is anchored above the bottom bar and is at least 60 pixels high
		if (actualHeight > 60)
		{
			this.y = GameCanvasScreen.getGame().screenHeight - GameCanvasScreen.getGame().footerHeight - 2 - actualHeight;
			this.height = actualHeight;
		}	
		else
		{
			this.height = 60;
			this.y = GameCanvasScreen.getGame().screenHeight - GameCanvasScreen.getGame().footerHeight - 2 - this.height;
		}
	}
	
	public final void setPagedText(String text, int lineSpace, int font)
	{
		this.lineSpacing = lineSpace;
		this.font = font; 

		this.lineHeight = ByteUtils.fontHeight(font);
		this.lines = null;
		
		if (text != null)
		{
			this.lines = ByteUtils.wrapText(text, this.width - this.marginLeft - this.marginRight, font);
		}
		
		int textHeight = this.height - this.paddingTop - this.paddingBottom;
		
		// The first line needs no spacing above it. Example: height 100 with paddings of 5 leaves
		// 90; with line height 10 and spacing 2, (90-10)/12+1 = 7 lines.
		int visibleLines = (textHeight - this.lineHeight) / (this.lineHeight + this.lineSpacing) + 1;
		
		this.linesPerPage = visibleLines;
		
		if (this.lines != null)
		{
			// Rounds up: 15 lines at 7 per page give 2 + 1 = 3 pages.
			this.pageCount = this.lines.length / visibleLines;
			this.pageCount = this.pageCount + ((this.lines.length % visibleLines == 0) ? 0 : 1);
			this.page = 0;
		}
	}
	
	public final void prevPage()
	{
		if (this.lines != null)
		{
			this.page--;
	
			if (this.page < 0)
			{
				this.page = 0;
			}
		}
	}
	
	public final void nextPage()
	{
		if (this.lines != null)
		{
			this.page++;
	
			// With zero lines pageCount is 0, so page stays on 0.
			if (this.page > this.pageCount - 1)
			{
				this.page = this.pageCount > 0 ? this.pageCount - 1 : 0;
			}
		}
	}
	
	/**
	 * Without text, this counts as the last page; with an empty line array pageCount is 0, so the
	 * result is false.
	 */
	public final boolean isLastPage()
	{
		if (this.lines != null)
		{
			return this.page == this.pageCount - 1;
		}

		return true;
	}
	
	public final void paint(Graphics g, boolean hasNext, int arrowFrame)
	{
		if(iconId != -1)
			GameCanvasScreen.getGame().drawFramedBox(g, x, y, width, height, iconId, iconX, iconY, true, false); 

		if (lines != null)
		{	
			for (int i = 0; i < linesPerPage; i++)
			{
				int q = this.page * this.linesPerPage + i;

				if (q > this.lines.length - 1)
				{
					break;
				}

				g.setColor(0xFFFFFF);
				// Alignment 0 draws at the given top-left; the +2 matches the 2 pixels added to
				// the height in setText.
				ByteUtils.drawStringAligned(g, this.lines[q], this.x + this.marginLeft, this.y + this.paddingTop + (this.lineHeight + this.lineSpacing) * i + 2, 0, this.font);
			}
		}
		
		if (hasNext)
		{		
			// The caller's arrowFrame picks the frame, placed near the box's bottom-right corner.
			ResourceManager.getInstance().drawSprite(g, 441, 17, arrowFrame, this.x + this.width - 4, this.y + this.height - 4);
		}
	}
	
	public final void paintWithArrows(Graphics g)
	{
		paint(g, false, 0);
		
		if (this.lines != null)
		{
			if (this.page != 0)
			{
				// Shown above the text when an earlier page exists, centered on the screen.
				ResourceManager.getInstance().drawSprite(g, 441, 12, 0, GameCanvasScreen.getGame().screenWidth >> 1, this.y + this.paddingTop - 5);
			}

			if (this.page != this.pageCount - 1)
			{
				// Shown below the text when a later page follows.
				ResourceManager.getInstance().drawSprite(g, 441, 13, 0, GameCanvasScreen.getGame().screenWidth >> 1, this.y + this.height - this.paddingBottom + 5);
			}
		}
	}
}
