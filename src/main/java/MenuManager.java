/** The title menu's reset: back to the top level, first item, no result. */
public final class MenuManager
{
	public static void reset()
	{
		GameConfig.menuLevel = 0;
		GameConfig.menuCursor = 0;
		GameConfig.setMenuResult(-1);
	}
}
