import java.io.IOException;

/**
 * The texts and per-level numbers of ld.bin, a Table. levelTexts[level][line][0]: line 0 is the
 * loading-screen hint, later lines the level's dialogue. achievementTexts[id][0 name, 1
 * description][0]. levelNumbers[level][field] holds the short lists named by the constants below.
 */
public final class LevelData
{
	public static final int TARGETS = 0;
	public static final int SPAWN = 1;
	public static final int JUMPER_IDS = 2;
	public static final int JUMPER_WEIGHTS = 3;
	public static final int PICKUP_KINDS = 4;
	public static final int PICKUP_WEIGHTS = 5;

	public static String[][][] levelTexts;
	public static String[][][] achievementTexts;
	public static short[][][] levelNumbers;

	public static void load()
			throws IOException
	{
		// The three arrays stay null until load has run. The casts assume each column holds
		// exactly the array type named here; any other type throws ClassCastException.
		Table table = Table.read(Game.openResource("ld.bin"));
		levelTexts = (String[][][]) table.findColumn("levelTexts").getData();
		achievementTexts = (String[][][]) table.findColumn("achievementTexts").getData();
		levelNumbers = (short[][][]) table.findColumn("levelNumbers").getData();
	}
}
