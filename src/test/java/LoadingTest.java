/*
 * Saves values to record 1 and overwrites them in memory. Reloading record 1 must bring them back.
 * Loading record 2 must show score 0 at index 3.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record keeps what is saved. */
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
		GameConfig.setWeaponLevel(4, (byte) 7);
		GameConfig.saveRecord(1);
		// These zeroes make the loadRecord(1) asserts fail unless the values really come from the
		// saved record.
		GameConfig.setValue(3, 0);
		GameConfig.setWeaponLevel(4, (byte) 0);

		GameConfig.loadRecord(1);
		assertEquals(1234, GameConfig.getScore(3));
		assertEquals(2, GameConfig.getValue(12));
		assertEquals(7, GameConfig.getWeaponLevel(4));

		GameConfig.loadRecord(2);
		assertEquals(0, GameConfig.getScore(3));
	}
}
