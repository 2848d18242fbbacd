package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's pictures and texts, one resource file each, named from the loader's letter
 * and an index: "/r1.png", "/r20.txt". Indexes below the frame count are frames, fetched by index
 * with select and load; the items after them are read in order with loadImage and loadText. Up to
 * the given number of frames are kept until release().
 */
public class ResourceLoader {
	public Image image;
	public Image frameImage;
	private char letter;
	private int nextItem;
	private Image[] keptFrames;
	private int[] keptIndexes;
	private int oldestKept;

	public ResourceLoader(char letter, int frameCount, int keptCount) {
		this.letter = letter;
		nextItem = frameCount;
		keptFrames = new Image[keptCount];
		keptIndexes = new int[keptCount];
		release();
	}

	public Image loadImage() {
		return readImage(nextItem++);
	}

	public String loadText() {
		try {
			InputStream in = getClass().getResourceAsStream("/" + letter + nextItem++ + ".txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch(Exception exception) {
			return "";
		}
	}

	public void select(int index) {
		frameImage = frame(index);
	}

	public void load(int index) {
		image = frame(index);
	}

	/** Reads the first frames ahead, as many as are kept. */
	public void prepare() {
		for(int i = 0; i < keptFrames.length; i++)
			frame(i);
	}

	/** Drops the kept frames; a frame asked for later is read again. */
	public void release() {
		for(int i = 0; i < keptFrames.length; i++) {
			keptFrames[i] = null;
			keptIndexes[i] = -1;
		}
		oldestKept = 0;
	}

	private Image frame(int index) {
		for(int i = 0; i < keptFrames.length; i++)
			if(keptIndexes[i] == index)
				return keptFrames[i];
		Image picture = readImage(index);
		if(keptFrames.length > 0) {
			keptFrames[oldestKept] = picture;
			keptIndexes[oldestKept] = index;
			oldestKept = (oldestKept + 1) % keptFrames.length;
		}
		return picture;
	}

	private Image readImage(int index) {
		try {
			return Image.createImage("/" + letter + index + ".png");
		} catch(Exception exception) {
			return null;
		}
	}
}
