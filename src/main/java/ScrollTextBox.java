/*
 * Wraps text into lines that fit a fixed rectangle and draws a scrolling window of them over an
 * optional background, with a title and a scroll bar. setText lays the text out, counts the lines
 * that fit and sizes the bar. scroll shifts and clamps the window and moves the thumb, and
 * paintText draws lines firstLine up to lastLine. Until setText is given non-empty text, lines is
 * null and only the background and title are drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollTextBox {
	
	public int posX;
	public int posY;
	public int width;
	public int height;
	
	public int margin;
	public int topInset;
	
	public boolean hideTitle;
	
	private String title;
	private String[] lines;
	
	private int lineHeight;
	private int lineSpacing;
	
	private int firstLine;
	private int lastLine;
	
	private int visibleLineCount;
	
	public int scrollTrackHeight;
	public int scrollThumbHeight;
	public int scrollThumbOffset;
	
	/**
	 * Any negative value, such as the default -1, leaves the background unfilled.
	 */
	private int backgroundColor;
	private int textColor;
	
	private int imageIndex;
	private Image backgroundImage;
	
	private int font;
	private int titleFont;
	
	private boolean scrollable;
	
	private int scrollBarX;
	private int scrollBarWidth;
	private int topExtra;
	private int bottomExtra;
	
	private int titleWidth;
	
	public int paddingLeft;
	public int paddingRight;
	
	public ScrollTextBox(int x, int y, int width, int height, boolean scrollable) {
		posX = x;
		posY = y;
		this.width = width;
		this.height = height;
		
		imageIndex = -1;
		font = -1;
		titleFont = -1;
		title = null;
		lines = null;
		
		margin = 0;
		topInset = 0;
		
		backgroundColor = -1;
		textColor = 0xffffff;
		
		this.scrollable = scrollable;
		topExtra = 0;
		bottomExtra = 0;
		
		paddingLeft = 4;
		paddingRight = 4;
		
		resetScroll();
	}
	
	public static final ScrollTextBox create(int x, int y, int width, int height, boolean scrollable) {
		return new ScrollTextBox(x, y, width, height, scrollable);
	}
	
	public final void setColors(int bg, int text) {
		backgroundColor = bg;
		textColor = text;
	}
	
	/**
	 * Reads topInset, margin and both paddings, so set those before calling.
	 */
	public final void setText(String text, int lineSpacing, int font) {
		this.font = font;
		lineHeight = ByteUtils.fontHeight(font);
		this.lineSpacing = lineSpacing;
		
		if (text == null || text.length() == 0) {
			lines = null;
		}
		else {
			if (scrollable)
				scrollBarWidth = 10;
			else
				scrollBarWidth = 0;
			
			lines = ByteUtils.wrapText(text, width - paddingLeft - paddingRight - scrollBarWidth, font);
			firstLine = 0;
			
			// n lines take n*lineHeight + (n-1)*lineSpacing, which is why one spacing is added
			// back; height 100, topInset 0, margin 4, lineHeight 12 and spacing 2 give
			// (100-12+2)/14 = 6 lines.
			visibleLineCount = (height - topInset - margin * 2 - margin + lineSpacing) / (lineHeight + lineSpacing);
			// Sets lastLine for the new lines; it runs before the track and thumb sizes below are
			// computed, which does not matter here because firstLine 0 yields a thumb offset of 0.
			scroll(0);
			
			scrollTrackHeight = height - margin * 2 - topExtra - bottomExtra;
			// The thumb is the track scaled by the visible share of lines: a track of 80 with 5 of
			// 10 lines visible gives a 40-pixel thumb.
			scrollThumbHeight = scrollTrackHeight * visibleLineCount / lines.length;
			
			scrollBarX = posX + width - scrollBarWidth - paddingRight;
			
			scrollThumbOffset = 0;
		}
	}
	
	public final void resetScroll() {
		scrollThumbOffset = 0;
	}
	
	/**
	 * direction is a signed line count added to firstLine, then clamped so the window stays inside
	 * lines.
	 */
	public final void scroll(int direction) {
		// When all lines fit, firstLine is left as set and every line is shown; an empty text
		// shows none.
		if (lines == null || lines.length <= visibleLineCount)
			lastLine = lines == null ? 0 : lines.length;
		else {
			firstLine += direction;
			if (firstLine < 0)
				firstLine = 0;
			else if (firstLine > lines.length - visibleLineCount)
				firstLine = lines.length - visibleLineCount;
			lastLine = firstLine + visibleLineCount;
		}
		
		if (lines != null && lines.length > visibleLineCount) {
			// Thumb travel is spread over the possible first lines: track 80, thumb 40, 10 lines
			// with 5 visible, and firstLine 2 gives 40*2/5 = 16.
			scrollThumbOffset = (scrollTrackHeight - scrollThumbHeight) * firstLine / (lines.length - visibleLineCount);
		}
	}
	
	public final void paint(Graphics g, int alignment) {
		paintText(g, alignment, 2);
	}
	
	public final void paintText(Graphics g, int textAlignment, int padding) {
		if (imageIndex < 0) {
			if (backgroundColor >= 0) {
				g.setColor(backgroundColor);
				g.fillRect(posX, posY, width, height);
			}
		}
		else {
			if (backgroundImage != null)
				g.drawImage(backgroundImage, posX, posY, Graphics.TOP | Graphics.LEFT);
		}
		
		int curX;
		int curY = posY + margin;
		
		g.setColor(textColor);
		
		if (title != null && !hideTitle)
			ByteUtils.drawStringAligned(g, title, posX + width / 2 - titleWidth / 2, curY, Graphics.TOP | Graphics.LEFT, titleFont);
		
		// Text starts below the title, at topInset plus twice the margin.
		curY = posY + topInset + margin * 2;
		
		if (lines == null)
			return;
		
		if (visibleLineCount >= lines.length) {
			// This applies only when all lines fit; combined flags such as TOP|VCENTER match no
			// case and keep the top position.
			switch (textAlignment & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) {
				case Graphics.VCENTER:
					// The block height n*(lineHeight+lineSpacing) - lineSpacing is centred: 3
					// lines of 12 with spacing 2 in height 100 give (100-42+2)/2 = 30.
					curY = posY + (height - lines.length * (lineHeight + lineSpacing) + lineSpacing) / 2;
					break;
				case Graphics.BOTTOM:
					curY = posY + height - lines.length * (lineHeight + lineSpacing) + lineSpacing;
					break;
				default:
			}
		}
		
		int i = 0;
		
		for (i = firstLine; i < lastLine; ++i) {
			// A plain left alignment falls to the default.
			switch (textAlignment & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
				case Graphics.HCENTER:
					// Centred and right-aligned lines use the full box width, ignoring the
					// paddings and the scroll bar strip.
					curX = posX + width / 2 - ByteUtils.stringWidth(lines[i], font) / 2;
					break;
				case Graphics.RIGHT:
					curX = posX + width - ByteUtils.stringWidth(lines[i], font);
					break;
				default:
					curX = posX + padding;					
			}
			
			ByteUtils.drawStringAligned(g, lines[i], curX, curY, Graphics.TOP | Graphics.LEFT, font);
			
			curY += lineHeight + lineSpacing;
		}
		
		if (lines.length > visibleLineCount && scrollable) {
			curY = posY + margin + topExtra;
			
			g.setColor(125, 125, 125);
			g.fillRect(scrollBarX, curY, scrollBarWidth, scrollTrackHeight);
			
			// bevelled border around the track
			g.setColor(0, 0, 0);
			g.drawLine(scrollBarX - 1, curY - 1, scrollBarX - 1, curY - 1 + scrollTrackHeight + 1);
			g.drawLine(scrollBarX - 1, curY - 1, scrollBarX - 1 + scrollBarWidth + 1, curY - 1);
			g.setColor(255, 255, 255);
			g.drawLine(scrollBarX - 1 + scrollBarWidth + 1, curY - 1, scrollBarX - 1 + scrollBarWidth + 1, curY - 1 + scrollTrackHeight + 1);
			g.drawLine(scrollBarX - 1 + scrollBarWidth + 1, curY - 1 + scrollTrackHeight + 1, scrollBarX, curY - 1 + scrollTrackHeight + 1);
			
			g.setColor(200, 200, 200);
			// The thumb is inset one pixel inside the track and shifted down by scrollThumbOffset.
			g.fillRect(scrollBarX + 1, curY + scrollThumbOffset, scrollBarWidth - 2, scrollThumbHeight);
			
			g.setColor(255, 255, 255);
			g.drawLine(scrollBarX + 1, curY + scrollThumbOffset, scrollBarX + 1, curY + scrollThumbOffset + scrollThumbHeight - 1);
			g.drawLine(scrollBarX + 1, curY + scrollThumbOffset, scrollBarX + 1 + scrollBarWidth - 2, curY + scrollThumbOffset);
			g.setColor(0, 0, 0);
			g.drawLine(scrollBarX + scrollBarWidth, curY + scrollThumbOffset,
					scrollBarX + scrollBarWidth, curY + scrollThumbOffset + scrollThumbHeight);
			g.drawLine(scrollBarX + scrollBarWidth, curY + scrollThumbOffset + scrollThumbHeight - 1,
					scrollBarX + 1, curY + scrollThumbOffset + scrollThumbHeight - 1);
		}
	}
}
