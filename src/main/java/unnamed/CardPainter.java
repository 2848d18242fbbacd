package unnamed;

import java.util.Vector;

/**
 * A text of the game, held as its lines: getText(i) is line i, counted from 0, and count is the
 * number of lines.
 */
public class CardPainter {
	public int count;
	private String[] lines;

	public CardPainter(String text) {
		Vector vector = new Vector();
		int start = 0;
		int end;
		while((end = text.indexOf('\n', start)) >= 0) {
			vector.addElement(text.substring(start, end));
			start = end + 1;
		}
		if(start < text.length())
			vector.addElement(text.substring(start));
		count = vector.size();
		lines = new String[count];
		vector.copyInto(lines);
	}

	public String getText(int index) {
		return lines[index];
	}
}
