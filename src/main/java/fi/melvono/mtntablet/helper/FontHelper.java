/*
 * Builds the asset path from the style bits alone.
 */
package fi.melvono.mtntablet.helper;

/**
 * Names the font files in assets/fonts for Typeface.createFromAsset.
 */
public class FontHelper
{
	public static final int FONT_MYRIADPRO = 1;

	public static final int FONT_TYPE_OTF = 1;

	public static final int STYLE_REGULAR = 0;
	public static final int STYLE_ITALIC = 1;
	public static final int STYLE_BOLD = 2;

	public static String getFontString(int font, int type, int style)
	{
		String name = "MyriadPro-";
		// Flags combine by OR: style 3 (bold and italic) gives fonts/MyriadPro-BoldIt.otf, and 0
		// gives fonts/MyriadPro-Regular.otf.
		if ((style & STYLE_BOLD) != 0 && (style & STYLE_ITALIC) != 0)
			name += "BoldIt";
		else if ((style & STYLE_BOLD) != 0)
			name += "Bold";
		else if ((style & STYLE_ITALIC) != 0)
			name += "It";
		else
			name += "Regular";

		return "fonts/" + name + ".otf";
	}
}
