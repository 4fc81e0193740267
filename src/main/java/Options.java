/**
 * Compile-time switches, each set to false.
 */
public final class Options
{
	public static final boolean featureA = false;
	public static final boolean featureB = false;
	public static final boolean featureC = false;
	public static final boolean debug = false;
	private static boolean unusedFlag = false;

	public Options()
	{
	}
}
