import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
	/*************************************************************************
	* Nom:
	*	GfxUtil
	* Rôle:
	*	Sous-programmes de dessin, d'images et de texte
	*************************************************************************/
	private static int defaultColor= 0;
	/**
	 * Color in effect after the last color code drawn; copied into defaultColor when a colored
	 * string finishes.
	 */
	private static int savedColor= 0;

	public static void resetClip(Graphics graphics) {
		graphics.setClip(0, 0, GameScreen.display.getWidth(), GameScreen.display.getHeight());
	}

	/*************************************************************************
	* Name:
	*	parentDirectory
	* Role:
	*	Returns the part of the path before its last "/", or "" if none.
	*************************************************************************/
	static String parentDirectory(String path) {
		// path must be non-empty, or substring throws. The scan walks back one character at a time
		// until it sits on the last "/".
		int index= path.length() - 1;

		int length = path.length();
		String substring = path.substring(index, length);

		while(!substring.equals("/")) {
			if(--index >= 0) {
				length --;
				substring = path.substring(index, length);
			}
			else
				break;
		}

		String prev= "";

		// Index 0 means the only "/" is the first character, which also gives "": "/a.png" yields
		// "", "img/a.png" yields "img".
		if(index > 0)
			prev= path.substring(0, index);

		return prev;
	}

	/**
 * Replaces the alpha of every non-transparent pixel with the level's alpha.
 *
 * @param image The image to be tinted, or null to load it from path.
 * @param path The path of the image used when image is null.
 * @param level The alpha level, 0 = lightest, 4 = most opaque.
 * @return The tinted image, or null on failure.
 */
	public static Image tintImage(Image image, String path, int level) {
		int color = 0;
		// Levels outside 0..4 leave color 0, making every visible pixel fully transparent. Level 2
		// gives alpha 159 of 255.
		switch(level) {
			default:
				break;
            case 0:
				color= 63<<24;
				break;
            case 1:
				color= 101<<24;
				break;
            case 2:
				color= 159<<24;
				break;
            case 3:
				color= 197<<24;
				break;
            case 4:
				color= 240<<24;
				break;
        }

		int[] unpackedImage;
        int pixel;

        try {
			if(image == null)
				image = Image.createImage(path);

			Image tintedImage= image;

			unpackedImage= new int[tintedImage.getWidth() * tintedImage.getHeight()];
			tintedImage.getRGB(unpackedImage, 0, tintedImage.getWidth(), 0, 0, tintedImage.getWidth(), tintedImage.getHeight());
			
			for(int i = 0; i  < unpackedImage.length; i++) {
				// The shift keeps the sign, so alphas from 128 up read as negative; only fully
				// transparent pixels are skipped.
				if((pixel= unpackedImage[i]>>24) != 0 ) {
					unpackedImage[i]= unpackedImage[i]&0xFFFFFF;
					// The RGB is kept and only the alpha is replaced, so partly transparent edges
					// become as opaque as the rest.
					unpackedImage[i]= unpackedImage[i]|color;
				}
			}
			
			// The result is a new image; a load or decode failure returns null.
			return  Image.createRGBImage(unpackedImage, tintedImage.getWidth(), tintedImage.getHeight(), true);
		}
		catch (Exception e) {
            System.out.println("fail");
            return null;
        }
    }
	
	/**
 * Creates a translucent black image 20 pixels high.
 *
 * @param width The width of the image.
 * @param rgb_color Not used.
 * @param rgb_color_opacity Not used.
 * @return The newly created image, or null on failure.
 */
    public static Image createSolidImage( int width, int rgb_color, int rgb_color_opacity) {
        int[] arr;

        try {
			arr= new int[width * 20];
            for (int i=0; i < arr.length; ++i)
				arr[i]= 0x88000000;
            return  Image.createRGBImage(arr, width, 20, true);
        }
		catch (Exception e) {
            System.out.println("fail");
            return null;
        }
    }

	// Clears the pixels outside a circle of the given radius
	public static Image makeRoundMask(Image image, int radius, int realRadius) {
		// Reads the top-left 2*radius square, so the image must be at least that large.
		int[] pixels= new int[radius * 2 * radius * 2];

		image.getRGB(pixels, 0, radius * 2, 0, 0, radius * 2, radius * 2);

		for(int i= 0; i < pixels.length; i++) {
			int y= i / (radius * 2);
			int x= i % (radius * 2);

			int g= (radius - y) * (radius - y) + (radius - x) * (radius - x);

			// Pixels whose squared distance from the center is at least (radius-2)^2 are cleared,
			// so the kept disc has radius radius-2: with radius 10, only distances under 8
			// survive.
			if(g >= (radius - 2) * (radius - 2))
				pixels[i]= 0;
		}

		return Image.createRGBImage(pixels, radius * 2, radius * 2, true);
	}

	/**
 * Loads the specified image if it hasn't already been loaded.
 *
 * @param img The image to load.
 * @param path The path of the image.
 * @return The loaded image.
 */
	public static Image loadImageIfNull(Image img, String path) {
        if (img!=null)
            return img;
        try {				 
			img= Image.createImage(path);
        }
		catch (Exception e) {
            // On failure img stays null, and null is returned after the path and trace are
            // printed.
            System.out.println(path);
            e.printStackTrace();
        }
        return img;
    }
	
	/**
 * Draws the specified textureIndex frame in the specified width and height at (x, y).
 *
 * @param canvasInfo The canvas whose size is used to reset the clip.
 * @param g The Graphics object to paint in.
 * @param img The spritesheet image to get the textureIndex from.
 * @param x_area The area's x coordinate.
 * @param y_area The area's y coordinate.
 * @param area_width The width of the area textureIndex to draw.
 * @param area_height The height of the area textureIndex to draw.
 * @param textureIndex_index The area textureIndex's index on the spritesheet.
 */
	public static void drawTiledFrame(GameCanvas canvasInfo, Graphics g, Image img, int x_area, int y_area, int area_width, int area_height, int textureIndex_index) {
        // Frames are numbered row by row, x per row. With a 64-wide sheet and 16-wide frames,
        // index 6 is column 2, row 1, so the sheet is drawn at (-32, -16) from the area and the
        // clip shows only that frame.
        int x = img.getWidth()/area_width;
        g.setClip(x_area,y_area, area_width, area_height);
        g.drawImage(img, x_area-(textureIndex_index%x)*(area_width), (y_area) -(textureIndex_index/x)*(area_height),0);
        // The clip is reset to the full canvas afterwards, not to the clip the caller had.
        g.setClip(0,0, canvasInfo.getWidth(), canvasInfo.getHeight());
    }
	
	/**
 * Gets a non-negative random number below the specified maximum.
 *
 * @param rand The Random class to get the random number from.
 * @param max The exclusive upper bound.
 * @return The number generated, or -1 if rand is null.
 */
    public static int randomBelow(Random rand, int max) {
        if (rand == null)
            return -1;

        // Clearing the sign bit keeps the remainder in 0..max-1; a max of 0 throws
        // ArithmeticException.
        int r=(rand.nextInt()&0x7FFFFFFF)%(max);
        return r;
    }

	public static byte toTransform (int trueDX, int trueDY) {
		// Sprite transform for the mirror and flip flags
		if(trueDX == 0 && trueDY == 0)
			return 0;
		else if(trueDX == 1 && trueDY == 0)
			return 2;
		else if(trueDX == 0 && trueDY == 1)
			return 1;
		else if(trueDX == 1 && trueDY == 1)
			return 3;
			
		return 0;
	}
	
	/**
 * Draws a specified frame at the specified coordinates.
 *
 * @param g The Graphics to paint with.
 * @param img The Image to get the frame from.
 * @param frame_x The x coordinate of the frame on the spritesheet.
 * @param frame_y The y coordinate of the frame on the spritesheet.
 * @param frame_w The width of the frame on the spritesheet.
 * @param frame_h The height of the frame on the spritesheet.
 * @param flip The transform to apply to the frame.
 * @param to_x The x coordinate to draw the frame at.
 * @param to_y The y coordinate to draw the frame at.
 * @param anchor What region to align to the coordinates.
 */
	public static void drawImageRegion(Graphics g, Image img, int frame_x, int frame_y, int frame_w, int frame_h, int flip, int to_x, int to_y, int anchor) {
        if (frame_w<=0||frame_h<=0)
        	return;
        
        // Confirm frame dimensions are within bounds
        if (frame_w>img.getWidth())
            frame_w=img.getWidth();

        if (frame_h>img.getHeight())
            frame_h=img.getHeight();

        // Trimming keeps the region inside the image, since drawRegion throws for a region
        // extending past it.
        if (frame_x+frame_w>img.getWidth())
            frame_w=img.getWidth()-frame_x;

        if (frame_y+frame_h>img.getHeight())
            frame_h=img.getHeight()-frame_y;

        g.drawRegion(img, frame_x, frame_y, frame_w, frame_h, flip,to_x ,to_y,anchor);
    }
	
	// Draws the top-left frame_w x frame_h region of img at (frame_x, frame_y)
	public static void drawImageRegionAt(Graphics g, int flip, Image img, int frame_x, int frame_y, int anchor_x, int anchor_y, int frame_w, int frame_h, int anchor) {
        drawImageRegion(g,img,0,0,frame_w,frame_h,flip,frame_x,frame_y,0);
    }

	// Splits text into lines no wider than space; "&" forces a line break, "~" ends a color
	static String[] wrapText(String text, int space) {
		int textLength = GameCanvas.font.stringWidth(text);

		Vector stringParts= new Vector();

		String colorCode= null;
		String line;
		String colorTagString= null;
		int tagStart;
		int lineWidth;

		// A leading color code marks the text as carrying its own codes, and then no code is
		// repeated at line starts.
		if(text.length() > 0) {
			colorTagString= text.substring(0, 1);
			if(!colorTagString.equals("#") && !colorTagString.equals("$") && !colorTagString.equals("*"))
				colorTagString = null;
			}

		do {
			line= "";
			lineWidth= 0;

			// Carry the current color over to the new line
			if(colorCode != null && colorTagString == null)
				line= colorCode + line;

			while(text.length() > 0) {
				String previousLine= line;
				String sb0= text.substring(0, 1);

				// Color markers set colorCode and then fall through, so they stay in the line text
				// and count toward its width.
				if(sb0.equals("#"))
					colorCode= sb0;
				else if(sb0.equals("$"))
					colorCode= sb0;
				else if(sb0.equals("*"))
					colorCode= sb0;
				else if(sb0.equals("~"))
					colorCode= null;
				else if(sb0.equals("&")) {
					text= text.substring(1, text.length());

					if(!line.equals("")) {
						stringParts.addElement(line);
						line = "";
						lineWidth= 0;
					}
					
					continue;
				}
				
				String symbol= text.substring(0, 1);

				// Keep runs of number characters together
				for(tagStart= 0; text.length() > tagStart + 1 && isNumericChar(text.charAt(tagStart)) && isNumericChar(text.charAt(tagStart + 1)); tagStart++)
					symbol= symbol + text.charAt(tagStart + 1);
				
				// So "12.5" stays one symbol and never splits across lines.
				line= line + symbol;

				// lineWidth leaves out a carried color prefix, so that prefix is not measured
				// against space.
				lineWidth+= GameCanvas.font.stringWidth(symbol);

				// A symbol wider than the whole line still takes a line of its own
				if(lineWidth > space && lineWidth > GameCanvas.font.stringWidth(symbol)) {
					// The symbol is not consumed, so it starts the next line.
					line = previousLine;
					break;
				}

				if(tagStart == 0) {
					text= text.substring(1, text.length());
					continue;
				}

				text= text.substring(tagStart + 1, text.length());
			}

			if(!line.equals(""))
				stringParts.addElement(line);
		}
		while(text.length() > 0);

		// Empty text, or text of only & markers, returns null rather than an empty array.
		String[] result = null;
		int size= stringParts.size();

		if(size > 0) {
			result= new String[size];
			stringParts.copyInto(result);
		}

		return result;
	}

	/*************************************************************************
	* Name:
	*	wrapTextAlt
	* Role:
	*	Same as wrapText, with "/" ending a color instead of "~".
	*************************************************************************/
	static String[] wrapTextAlt(String text, int space) {
		int textLength = GameCanvas.font.stringWidth(text);

		Vector stringParts= new Vector();

		String colorCode= null;
		String line;
		String colorTagString= null;
		int tagStart;
		int lineWidth;

		if(text.length() > 0) {
			colorTagString= text.substring(0, 1);
			if(!colorTagString.equals("#") && !colorTagString.equals("$") && !colorTagString.equals("*"))
				colorTagString= null;
		}

		do {
			line= "";
			lineWidth= 0;

			if(colorCode != null && colorTagString == null)
				line= colorCode + line;

			while(text.length() > 0) {
				String previousLine= line;
				String sb0= text.substring(0, 1);

				if(sb0.equals("#"))
					colorCode= sb0;
				else if(sb0.equals("$"))
					colorCode= sb0;
				else if(sb0.equals("*"))
					colorCode= sb0;
				else if(sb0.equals("/"))
					colorCode= null;
				else if(sb0.equals("&")) {
					text= text.substring(1, text.length());
					if(!line.equals("")) {
						stringParts.addElement(line);

						line= "";
						lineWidth= 0;
					}

					continue;
				}

				String symbol= text.substring(0, 1);

				for(tagStart= 0; text.length() > tagStart + 1 && isNumericChar(text.charAt(tagStart)) && isNumericChar(text.charAt(tagStart + 1)); tagStart++)
					symbol= symbol + text.charAt(tagStart + 1);

				line= line + symbol;
				lineWidth+= GameCanvas.font.stringWidth(symbol);

				if(lineWidth > space && lineWidth > GameCanvas.font.stringWidth(symbol)) {
					line= previousLine;
					break;
				}

				if(tagStart == 0) {
					text= text.substring(1, text.length());
					continue;
				}

				text= text.substring(tagStart + 1, text.length());
			}

			if(!line.equals(""))
				stringParts.addElement(line);
		}
		while(text.length() > 0);

		String[] result= null;
		int d= stringParts.size();

		if(d > 0) {
			result= new String[d];
			stringParts.copyInto(result);
		}

		return result;
	}

	/*************************************************************************
	* Name:
	*	isNumericChar
	* Role:
	*	Tells whether the character is a digit, "-" or ".".
	*************************************************************************/
	private static boolean isNumericChar(char c) {
		if(c >= '0' && c <= '9')
			return true;
		else if(c == '-')
			return true;
		else if(c == '.')
			return true;
		else
			return false;
	}

	/**
 * Draws a string with tokens that allow color changing during the string.
 *
 * @param g The Graphics to paint with.
 * @param s The string to draw.
 * @param x The x coordinate to start drawing the string at.
 * @param y The y coordinate to start drawing the string at.
 */
	static void drawColoredText(Graphics g, String s, int x, int y) {
		int savedColor= g.getColor();
		GfxUtil.savedColor= savedColor;

		// A string with the reset marker starts in defaultColor, the color the previous colored
		// string ended in.
		if(s.indexOf("/") != -1)
			g.setColor(GfxUtil.defaultColor);

		// Without any marker the string is drawn in one call; otherwise each character is drawn
		// and advanced by its own width.
		if(s.indexOf("#") == -1 && s.indexOf("$") == -1 && s.indexOf("*") == -1 && s.indexOf("/") == -1) {
			g.drawString(s, x, y, 0);
		}
		else {
			int len= s.length();
			int i;

			for(i= 0; i < len; i++) {
				String ss= s.substring(i, i + 1);

				if(applyColorCode(g, ss, savedColor) == true) {
				}
				else {
					g.drawString(ss, x, y, 0);
					x+= GameCanvas.font.stringWidth(ss);
				}
			}
		}

		// The ending color is kept for the next string, and the caller's color is restored.
		GfxUtil.defaultColor= GfxUtil.savedColor;
		g.setColor(savedColor);
	}

	/**
 * Draws a string with tokens that allow color changing during the string, using "~" as the reset marker.
 *
 * @param g The Graphics to paint with.
 * @param s The string to draw.
 * @param x The x coordinate to start drawing the string at.
 * @param y The y coordinate to start drawing the string at.
 */
	static void drawColoredTextTilde(Graphics g, String s, int x, int y) {
		int savedColor= g.getColor();
		GfxUtil.savedColor= savedColor;

		if(s.indexOf("~") != -1)
			g.setColor(GfxUtil.defaultColor);
			
		if(s.indexOf("~") == -1 && s.indexOf("#") == -1 && s.indexOf("$") == -1 && s.indexOf("*") == -1) {
			g.drawString(s, x, y, 0);
		}
		else {
			int len= s.length();
			int i;

			for(i= 0; i < len; i++) {
				String ss= s.substring(i, i + 1);

				// "~" resets the color as "/" does
				if(applyColorCode(g, ss.equals("~") ? "/" : ss, savedColor) == true) {
				}
				else {
					g.drawString(ss, x, y, 0);
					x+= GameCanvas.font.stringWidth(ss);
				}
			}
		}

		GfxUtil.defaultColor= GfxUtil.savedColor;
		g.setColor(savedColor);
	}

	/*************************************************************************
	* Name:
	*	applyColorCode
	* Role:
	*	Sets the color for a color code character.
	* Returns:
	*	true if s was a color code
	*************************************************************************/
	private static boolean applyColorCode(Graphics g, String s, int savedColor) {
		if(s.equals("#")) {
			GfxUtil.savedColor= 0xFF5300;
			g.setColor(GfxUtil.savedColor);
			return true;
		}
		else if(s.equals("$")) {
			GfxUtil.savedColor= 0x00FF00;
			g.setColor(GfxUtil.savedColor);
			return true;
		}
		else if(s.equals("*")) {
			GfxUtil.savedColor= 0xD4BE00;
			g.setColor(0x2B80FC);
			return true;
		}
		else if(s.equals("/")) {
			// A reset returns to the color g had when the draw call began.
			GfxUtil.savedColor= savedColor;
			g.setColor(GfxUtil.savedColor);
			return true;
		}

		return false;
	}

	/*************************************************************************
	* Name:
	*	isNone
	* Role:
	*	Tells whether the value is -1.
	*************************************************************************/
	public static final boolean isNone(int value) {
		if(value == -1)
			return true;
		else
			return false;
	}
}
