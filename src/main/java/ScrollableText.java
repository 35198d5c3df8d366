import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableText
{
	// actual width of the text (including scroll bar)
	public int width;

	public int height;

	// text shown inside this region only (without scroll bar)
	public int lineWidth;

	/**
	 * Order matters: in mode 0 these are line up, line down, page up and page down; mode 1 pages
	 * on [3]; mode 2 pauses on [0] and speeds up on [1].
	 */
	public static final int[] SCROLL_KEYS =
	{
		4100,
		8448,
		16400,
		360544,
	};


	/**
	 * Shares the static array, so changing its elements affects every instance that has not
	 * assigned its own array.
	 */
	public int[] scrollKeys = SCROLL_KEYS;

// TEXT ATTRIBUTES
	// true when the text needs a scroll bar
	private boolean overSize;
	public int textColor;
	public int shadowColor;
	public int backgroundColor;

	public int fontIndex = Font.SIZE_SMALL;

	public int shadowMode = 0;
	public int fontSize = 20;

	// 1: fit width to the longest line, 2: shrink height to the content, 4: no height limit
	public int flags;

// SCROLLBAR
	public int scrollTrackColor = 0xff666666;
	public int scrollThumbColor = 0xffaaaaaa;

//### SCROLL SPECIFICS ###
	// 0: user controlled, 1: page by page, 2: auto roll
	public int mode;
	public int scrollStep = 1;
	private int holdCount = 0;
	private int scrollOffset;

	// touch dragging start
	public int touchStartY;
	public int touchStartOffset;

	// display properties
	private int maxLineWidth;
	private int maxHeight;

	private int lineHeight;
	private int pageHeight;
	private int contentHeight;

	public String[] lines;

	/**
	 * One entry per backquote command, in text order: line index, character position in that line,
	 * shadow mode, text color, shadow color.
	 */
	private int[][] segments;


	public ScrollableText(int scrollMode, int maxLineWidth, int maxHeight, int color, int shadow, int backgroundColor, int flags)
	{
		this.mode = scrollMode;
		this.maxLineWidth = maxLineWidth;
		this.maxHeight = maxHeight;

		textColor = color;
		shadowColor = shadow;
		this.backgroundColor = backgroundColor;

		this.flags = flags;

		segments = new int[0][];
	}


// sets the maximum width and height (the next setText uses them)
	public final void setSize(int maxLineWidth, int maxHeight)
	{
		this.maxLineWidth = maxLineWidth;
		this.maxHeight = maxHeight;
	}


//### SET TEXT ###
	// also set width and height
	public final void setText(String text)
	{
		// The caller's font is restored at the end; lineHeight comes from the font selected here.
		int currentFontSize = Draw.font.getSize();
		Draw.setFont(fontIndex);

		clearText();

		lineHeight = Draw.fontHeight + 2;

		// split lines
		Vector lineVector = new Vector();
		StringBuffer lineBuffer = new StringBuffer();

		lineWidth = maxLineWidth;

		overSize = false;

		int shadowMode = this.shadowMode;
		int textColor = this.textColor;
		int shadowColor = this.shadowColor;
		for (int i = 0, strLen = text.length(); i < strLen; ++i)
		{
			// \n and | break the line
			if (text.charAt(i) == '\n' || text.charAt(i) == '|')
			{
				// Consecutive breaks give empty lines, and a break as the last character also adds
				// an empty last line.
				lineVector.addElement(lineBuffer.toString());
				lineBuffer.setLength(0);
			}
			// control sequence starts - ` (backquote) char
			//	c - text color: 6 hex digits
			//	b - shadow color: 6 hex digits
			//	s - shadow: N none, S lower right, C the four sides, A all round
			else if (text.charAt(i) == '`')
			{
				int count = segments.length;
				int[][] oldSegments = segments;
				segments = new int[count + 1][];
				System.arraycopy(oldSegments, 0, segments, 0, count);

				// a new segment: where it starts (line, character) and its style
				segments[segments.length - 1] = new int[5];
				segments[segments.length - 1][0] = lineVector.size(); // line number
				// paint() splits the line at this position.
				segments[segments.length - 1][1] = lineBuffer.length(); // char length

				// A backquote must be followed by its letter and arguments, or charAt or substring
				// throws; non-hex digits throw NumberFormatException.
				char command = text.charAt(i + 1);
				// An unknown letter is not skipped, so it stays as ordinary text while a segment
				// with the unchanged style is still recorded.
				switch (command)
				{
					// shadow
					case 's':
						switch (text.charAt(i + 2))
						{
							case 'N':
								shadowMode = 0;
								break;

							case 'S':
								shadowMode = 256;
								break;

							case 'C':
								shadowMode = 170;
								break;

							case 'A':
								shadowMode = 495;
								break;
						}
						// An unknown mode character leaves the shadow unchanged but is still
						// skipped.
						i += 2;
						break;

					// color
					case 'c':
						// Alpha is forced to opaque.
						textColor = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | 0xff000000;
						i += 7; // excluding loop increment
						break;

					// shadow color
					case 'b':
						shadowColor = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | 0xff000000;
						i += 7; // excluding loop increment
						break;
				}
				// record font info
				segments[segments.length - 1][2] = shadowMode;
				segments[segments.length - 1][3] = textColor;
				segments[segments.length - 1][4] = shadowColor;
			}
			else
			{
				lineBuffer.append(text.charAt(i));

				// check width overflow
				if (Draw.stringWidth(lineBuffer.toString()) > lineWidth)
				{
					// remove last character
					lineBuffer.setLength(lineBuffer.length() - 1);
					// Wrapping is per character, not per word: the overflowing character is read
					// again at the start of a new line.
					--i;

					lineVector.addElement(lineBuffer.toString());
					lineBuffer.setLength(0);
				}
			}

			// check last line
			if (i == strLen - 1)
			{
				lineVector.addElement(lineBuffer.toString());
			}

			// check scroll bar needed
			if (mode == 0 && !overSize && (flags & 4) == 0)
			{
				int size = lineVector.size() * lineHeight;

				// text size exceeds the max height: start over with room for the scroll bar
				if (size > maxHeight || (size == maxHeight && i < strLen - 1))
				{
					// Exactly full with text still to come also counts, since any further line
					// would overflow. This restart happens at most once.
					overSize = true;
					// -1 makes the loop start again at 0; segments and styles gathered so far are
					// dropped because the text is parsed again.
					i = -1;
					lineWidth = maxLineWidth - 5;
					lineVector.removeAllElements();
					lineBuffer.setLength(0);
					segments = new int[0][];
					shadowMode = this.shadowMode;
					textColor = this.textColor;
					shadowColor = this.shadowColor;
				}
			}
		}

		lines = new String[lineVector.size()];
		lineVector.copyInto(lines);

		// calculate height and width
		contentHeight = lines.length * lineHeight;

		if ((flags & 1) != 0)
		{
			lineWidth = 0;
			for (int i = 0; i < lines.length; ++i)
			{
				// find max length
				int length = Draw.stringWidth(lines[i]);
				if (length > lineWidth)
					lineWidth = length;
			}

			// keep additional area for scroll bar
			width = lineWidth;
			// The bar column lies outside the measured text width.
			if (overSize)
				width += 5;
		}
		else
			width = maxLineWidth;

		if ((flags & 4) != 0)
		{
			height = contentHeight;
			pageHeight = contentHeight;
		}
		else
		{
			// set page height (max displayable height in one page)
			pageHeight = (maxHeight / lineHeight) * lineHeight;

			// pageHeight holds whole lines only: maxHeight 100 with lineHeight 14 gives 98.
			if ((flags & 2) != 0)
				height = (contentHeight <= maxHeight) ? contentHeight : pageHeight;
			else
				height = maxHeight;
		}

		// Auto roll starts with the text just below the bottom edge.
		scrollOffset = (mode == 2) ? -height : 0;

		Draw.setFont(currentFontSize);
	}


//### CLEAR ###
	// reset any line array - useful to reduce heap size usage
	private void clearText()
	{
		if (lines != null)
		{
			segments = null;
			segments = new int[0][];
			lines = null;
		}
	}


//### PAINT ###

	// paint text - the clip of the graphics is restored afterwards
	public final void paint(Graphics g, int x, int y)
	{
	// draw text area background
		Draw.fillRect(g, x, y, width, height, backgroundColor);

	// clip text area
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Keeps text out of the scroll bar column; clipRect intersects the caller's clip, which is
		// restored after the text.
		g.clipRect(x, y, lineWidth, height);

	// get drawing pos
		int offsetY;
		int firstLine;

		// While rolling in, the first line is pushed down by the negative offset.
		if (mode == 2 && scrollOffset < 0)
		{
			firstLine = 0;
			offsetY = -scrollOffset;
		}
		else
		{
			// Offset 30 with lineHeight 14 gives firstLine 2 and offsetY -2, so that line is
			// partly above the top.
			firstLine = scrollOffset / lineHeight;
			offsetY = -scrollOffset % lineHeight;
		}

		// Page mode stops after one page instead of filling the area.
		int maxDrawnOffsetY = (mode == 1) ? pageHeight : height;

	// set font first
		int currentFontSize = Draw.font.getSize();
		Draw.setFont(fontIndex);

		// initial search for font properties
		int shadowMode = this.shadowMode;
		int textColor = this.textColor;
		int shadowColor = this.shadowColor;
		int seg = segments.length - 1; // the last segment that starts before the first line shown
		// Segments are in text order, so the last one before firstLine sets the starting style;
		// ++seg then points at the first segment on or after firstLine, or 0 if none was found.
		for (; seg >= 0; --seg)
		{
			if (segments[seg][0] < firstLine)
			{
				shadowMode = segments[seg][2];
				textColor = segments[seg][3];
				shadowColor = segments[seg][4];
				break;
			}
		}
		// increase seg
		++seg;

	// draw line by line
		for (int i = firstLine; i < lines.length && offsetY < maxDrawnOffsetY; ++i, offsetY += lineHeight)
		{
			// character index in the line
			int index = 0;

			// offset x of drawing segments
			int segOffsetX = x;

			// draw the part before each backquote command that starts on this line
			for (int nextSeg = seg; nextSeg < segments.length; ++nextSeg)
			{
				// segment starting on this line
				if (segments[nextSeg][0] == i)
				{
					// print str before backquote
					String beforeCommand = lines[i].substring(index, segments[nextSeg][1]);
					index = segments[nextSeg][1];

					// Later lines resume the search from here.
					seg = nextSeg;

					Draw.drawString(g, beforeCommand, textColor, shadowColor, segOffsetX, y + offsetY, lineWidth, Draw.fontHeight, shadowMode, fontSize);

					// shift to the next segment
					segOffsetX += Draw.stringWidth(beforeCommand);

					// update font info (next font begins here)
					shadowMode = segments[nextSeg][2];
					textColor = segments[nextSeg][3];
					shadowColor = segments[nextSeg][4];
				}
			}
			// print rest of string
			Draw.drawString(g, lines[i].substring(index, lines[i].length()), textColor, shadowColor, segOffsetX, y + offsetY, lineWidth, Draw.fontHeight, shadowMode, fontSize);
		}

	// restore current font
		Draw.setFont(currentFontSize);

		// reset clip
		g.setClip(clipX, clipY, clipWidth, clipHeight);

	// draw scroll bar if available
		if (overSize)
		{
			// prepare scroll bar graphics properties
			int scrollBarX = x + width - 5;
			int scrollBarY = y + 5 - 1;
			int scrollBarMaxHeight = height - 8;

			// outer border
			Draw.drawRect(g, scrollBarX, y, 5, 5, 1, scrollTrackColor);
			Draw.drawRect(g, scrollBarX, y + height - 5, 5, 5, 1, scrollTrackColor);

			Draw.drawRect(g, scrollBarX, scrollBarY, 5, scrollBarMaxHeight, 1, scrollTrackColor);

			// inner scroll indicator (or thumb)
		// calculate its height
			int thumbHeight = (scrollBarMaxHeight - 2) * height / contentHeight;
			thumbHeight = (thumbHeight < 1) ? 1 : thumbHeight;

			// calculate display position
			int scrollIndicatedPos = (scrollBarMaxHeight - 2 - thumbHeight) * scrollOffset / (contentHeight - height) + 1;

			// arrows
			Draw.fillRect(g, scrollBarX + 2, y + 1, 1, 1, scrollThumbColor);
			Draw.fillRect(g, scrollBarX + 1, y + 2, 1, 1, scrollThumbColor);
			Draw.fillRect(g, scrollBarX + 3, y + 2, 1, 1, scrollThumbColor);

			Draw.fillRect(g, scrollBarX + 2, y + height - 2, 1, 1, scrollThumbColor);
			Draw.fillRect(g, scrollBarX + 1, y + height - 3, 1, 1, scrollThumbColor);
			Draw.fillRect(g, scrollBarX + 3, y + height - 3, 1, 1, scrollThumbColor);

			// draw indicator
			Draw.fillRect(g, scrollBarX + 1, scrollBarY + scrollIndicatedPos, 3, thumbHeight, scrollThumbColor);
		}
	}


	public final void paintAligned(Graphics g, int x, int y, int boxWidth, int boxHeight, int align)
	{
		paint(g, Draw.alignX(width, x, boxWidth, align), Draw.alignY(height, y, boxHeight, align));
	}


//### UPDATE ###
	// returns true when the end of the text is reached or there is nothing to show
	public final boolean update()
	{
		if (lines == null || lines.length == 0)
			return true;

		switch (mode)
		{
		//### MODE 0 ###
			case 0:
				//# Touch screen interface for scrolling #
				if (GameConfig.isKeyPressed(134217728))
				{
					touchStartY = GameConfig.pointerY;
					touchStartOffset = scrollOffset;
				}
				else if (GameConfig.isKeyDown(134217728))
				{
					// The offset grows by how far the pointer has moved up since the press.
					scrollOffset = -GameConfig.pointerY + touchStartY + touchStartOffset;
				}

				// A press moves one step; once a key has been held for more than 5 updates it
				// repeats every update. Only the first matching key acts.
				if (holdCount > 5 && GameConfig.isKeyDown(scrollKeys[0]) || GameConfig.isKeyPressed(scrollKeys[0]))
				{
					scrollOffset -= lineHeight;
				}
				else if (holdCount > 5 && GameConfig.isKeyDown(scrollKeys[1]) || GameConfig.isKeyPressed(scrollKeys[1]))
				{
					scrollOffset += lineHeight;
				}
				else if (holdCount > 5 && GameConfig.isKeyDown(scrollKeys[2]) || GameConfig.isKeyPressed(scrollKeys[2]))
				{
					scrollOffset -= pageHeight;
				}
				else if (holdCount > 5 && GameConfig.isKeyDown(scrollKeys[3]) || GameConfig.isKeyPressed(scrollKeys[3]))
				{
					// return true when reaching page bottom
					if (scrollOffset < contentHeight - height)
					{
						scrollOffset += pageHeight;
					}
					else
						return true;
				}

				// count how long a scroll key is held
				if (GameConfig.isKeyDown(scrollKeys[0] | scrollKeys[1] | scrollKeys[2] | scrollKeys[3]))
				{
					++holdCount;
				}
				else
				{
					holdCount = 0;
				}

				// prevent empty pixels at the end of last line
				if (scrollOffset + height > contentHeight)
				{
					// This clamp must run before the one below: with content shorter than the area
					// it goes negative and is then raised to 0.
					scrollOffset = contentHeight - height;
				}

				if (scrollOffset < 0)
				{
					scrollOffset = 0;
				}
				break;

		//### MODE 1 ###
			case 1:
				// 0x8000000 equals 134217728, the code mode 0 tracks for dragging. Returns true
				// when no further page starts inside the content.
				if (GameConfig.isKeyPressed(scrollKeys[3] | 0x8000000))
				{
					if (scrollOffset + pageHeight < contentHeight)
					{
						scrollOffset += pageHeight;
					}
					else
						return true;
				}
				break;

		//### MODE 2 ###
			case 2:
				// Holding [0] or that code pauses; [1] moves four times scrollStep per update.
				if (!GameConfig.isKeyDown(scrollKeys[0] | 0x8000000))
				{
					if (GameConfig.isKeyDown(scrollKeys[1]))
						scrollOffset += scrollStep << 2; // x4 speed
					else
						scrollOffset += scrollStep;
				}

				// Once the last line has left the top, rolling restarts below the area and true
				// reports one full pass.
				if (scrollOffset >= contentHeight)
				{
					// start over from below the text area
					scrollOffset = -height;
					return true;
				}
				break;
		}
		return false;
	}
}
