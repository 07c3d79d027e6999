/*
 * Draws text on an AWT canvas as stacked lines, split at newlines and at <br> tags, and sizes
 * itself to the widest line. setText builds the line array, minimumSize measures it with the
 * current font, and paint draws it unless drawing is suppressed.
 */
package adfilter;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

public class WrappedTextCanvas extends Canvas
{
	private String[] lines = null;
	private boolean suppressed;

	public void setText(String text)
	{
		Vector lineVector = new Vector();
		// Delimiters are dropped, and consecutive newlines produce no empty tokens, so blank lines
		// vanish; only <br> creates empty lines.
		StringTokenizer st = new StringTokenizer(text, "\n", false);
		while (st.hasMoreTokens())
		{
			String line = st.nextToken();
			int offset = 0;
			// handle multiple occurrences of <br> on a single line
			while ((offset = line.indexOf("<br>", offset)) >= 0)
			{
				line = line.substring(0, offset)
					+ (line.length() > offset + 4 ? line.substring(offset + 4) : "");
				// Each tag adds an empty line ahead of the joined remaining text, so "a<br>b"
				// gives "" and then "ab".
				lineVector.addElement("");
				// the removed tag is gone; continue searching at the same offset
			}
			lineVector.addElement(line);
		}
		lines = new String[lineVector.size()];
		lineVector.copyInto(lines);
	}

	public void setSuppressed(boolean flag)
	{
		suppressed = flag;
		repaint();
	}

	public Dimension preferredSize()
	{
		return minimumSize();
	}

	public synchronized Dimension minimumSize()
	{
		Font f = getFont();
		if (f == null)
			f = getParent().getFont();
		FontMetrics fm = getFontMetrics(f);
		int width = 0;
		for (int i = 0; i < lines.length; i++)
			width = Math.max(width, fm.stringWidth(lines[i]));
		// The descent is added below the last baseline, because paint places line i's baseline at
		// (i + 1) * height.
		return new Dimension(width, lines.length * fm.getHeight() + fm.getDescent());
	}

	public void paint(Graphics g)
	{
		if (suppressed)
			return;
		FontMetrics fm = getFontMetrics(getFont());
		int lineHeight = fm.getHeight();
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 0, (i + 1) * lineHeight);
	}

	public WrappedTextCanvas(String text)
	{
		this(text, false);
	}

	public WrappedTextCanvas(String text, boolean suppressed)
	{
		// setText runs first so that lines is set before any paint caused by setSuppressed's
		// repaint.
		setText(text);
		setSuppressed(suppressed);
	}
}
