import javax.microedition.lcdui.Graphics;

/**
 * The in-game dialogue box, queued in DrawQueue as type 3: line id of the level's texts, wrapped
 * in the dialog box of the menus.
 */
public final class Overlay
{
	public static void draw(Graphics g, int id)
	{
		GameMenus.drawSpriteGroupFull(g, 393216);
		g.setColor(0);
		GameMenus.drawWrappedText(g, LevelData.levelTexts[Game.currentLevel][id][0], 0, GameMenus.getSpriteGroup(393216)[0], 20);
	}
}
