import javax.microedition.lcdui.Font;

/**
 * Creates three shared fonts when the class loads and keeps the small font's baseline and its
 * height minus one.
 */
public final class Fonts
{
	public static final Font smallFont = Font.getFont(0, 0, 0x8);
	public static final Font boldMediumFont = Font.getFont(0, 1, 0x0);
	public static final Font largeBoldFont = Font.getFont(64, 1, 0x10);
	private static int lineHeight = smallFont.getHeight();

	static
	{
		lineHeight--;
	}

	private static final int baseline = smallFont.getBaselinePosition();
}
