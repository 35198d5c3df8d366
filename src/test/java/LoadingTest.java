import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's new game opens the loading screen; the record keeps what is saved. */
public class LoadingTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	@Test
	public void recordKeepsSavedValuesAndCounters() throws Exception
	{
		GameConfig.setValue(3, 1234);
		GameConfig.setValue(12, 2);
		GameConfig.setCounter(4, (byte) 7);
		GameConfig.saveRecord(1);
		GameConfig.setValue(3, 0);
		GameConfig.setCounter(4, (byte) 0);

		GameConfig.loadRecord(1);
		assertEquals(1234, GameConfig.getScore(3));
		assertEquals(2, GameConfig.getValue(12));
		assertEquals(7, GameConfig.getCounter(4));

		GameConfig.loadRecord(2);
		assertEquals(0, GameConfig.getScore(3));
	}

	@Test
	public void newGameOpensTheLoadingScreen() throws Exception
	{
		Phone.press(Phone.FIRE);
		assertEquals(1, GameConfig.state);
		assertEquals(0, GameConfig.menuCursor);
		Phone.press(Phone.FIRE);
		assertTrue(GameConfig.loading);
		assertEquals(9, GameConfig.screenState);
		assertEquals(1, GameConfig.gameMode);
	}
}
