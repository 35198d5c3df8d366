/*
 * Drives two purchase dialogs, with PaymentService.answerPaid deciding the payment's outcome. One
 * is the locked stage (state 12), reached from the stage select. The other is the game-over offer
 * (state 11), reached from the continue countdown (state 7). Unpaid, the state and the saved
 * record stay as they were, and back leaves the dialog. Paid, the stage loads and is saved as
 * bought, and the revive gives three lives.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The purchases: a stage beyond those bought and a revive after game over, through the payment stand-in. */
public class PurchaseTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	@After
	public void unpaid()
	{
		// Resets after each test, so a paid answer set in one test cannot carry into the next.
		PaymentService.answerPaid(false);
	}

	private static int state(GameScreen game) throws Exception
	{
		return ((Byte) Phone.get(game, "curState")).intValue();
	}

	// from the stage select, with stage 1 reached and none bought, to stage 1's purchase
	private static GameScreen stagePurchase() throws Exception
	{
		// Value 11 set to 1 and value 12 set to 0 give the record stage 1 reached and no stage
		// bought.
		GameConfig.loadRecord(1);
		GameConfig.setValue(11, 1);
		GameConfig.setValue(12, 0);
		GameConfig.saveRecord(1);
		GameScreen game = Phone.stageSelect(1);
		// RIGHT moves the stage select from stage 0 to stage 1, which is not bought, so FIRE opens
		// state 12 instead of loading it.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		assertEquals(12, state(game));
		return game;
	}

	// in stage 0 with the last life, the gauge empties: the continue countdown
	private static GameScreen gameOver() throws Exception
	{
		GameScreen game = Phone.firstStage();
		Phone.set(game, "lives", Integer.valueOf(1));
		((Sprite) Phone.get(game, "player")).nextAction = 7;
		for (int i = 0; i < 200 && state(game) != 7; ++i)
			Phone.frames(1);
		assertEquals(7, state(game));
		Phone.frames(6);
		return game;
	}

	@Test
	public void anUnpaidStageStaysLockedAndBackReturnsToTheStageSelect() throws Exception
	{
		GameScreen game = stagePurchase();
		assertEquals("Stage locked", ((ScrollableText) Phone.get(game, "dialog")).lines[0]);
		Phone.press(Phone.FIRE);
		assertEquals("Purchase", PaymentService.lastTitle);
		assertEquals(12, state(game));
		GameConfig.loadRecord(1);
		// Reloading the record shows that the failed payment saved nothing.
		assertEquals(0, GameConfig.getValue(12));

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(9, state(game));
		assertEquals(1, ((Sprite) Phone.get(game, "target")).frameIndex);
	}

	@Test
	public void anUnpaidReviveGivesNoLivesAndTheCountdownEndsAtTheStageSelect() throws Exception
	{
		GameScreen game = gameOver();
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		assertEquals(11, state(game));
		assertEquals("Game over", ((ScrollableText) Phone.get(game, "dialog")).lines[0]);
		// Clearing the title proves that the next press reached the payment service, not an
		// earlier call.
		PaymentService.lastTitle = null;
		Phone.press(Phone.FIRE);
		assertEquals("Purchase", PaymentService.lastTitle);
		assertEquals(11, state(game));
		assertEquals(0, ((Integer) Phone.get(game, "lives")).intValue());

		Phone.press(Phone.SOFT_RIGHT);
		// Back from the game-over offer returns to the countdown, which then has to run out into
		// the stage select.
		assertEquals(7, state(game));
		for (int i = 0; i < 300 && state(game) != 9; ++i)
			Phone.frames(1);
		Phone.loaded();
		assertEquals(9, state(game));
	}

	@Test
	public void paidTheStageOpensAndIsKeptAndTheReviveGivesThreeLives() throws Exception
	{
		GameScreen game = stagePurchase();
		PaymentService.answerPaid(true);
		Phone.press(Phone.FIRE);
		Phone.loaded();
		assertEquals(0, state(game));
		assertEquals(1, game.stageIndex);
		GameConfig.loadRecord(1);
		assertEquals(1, GameConfig.getValue(12));

		PaymentService.answerPaid(false);
		game = gameOver();
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		// Paid is switched on only now, so the first FIRE merely opens the offer and the second
		// one pays.
		PaymentService.answerPaid(true);
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		assertEquals(0, state(game));
		assertEquals(3, ((Integer) Phone.get(game, "lives")).intValue());
		Sprite player = (Sprite) Phone.get(game, "player");
		// After 80 more frames the player is shown and still has 3 lives, so the revived play did
		// not lose one straight away.
		Phone.frames(80);
		assertTrue(player.visible);
		assertEquals(3, ((Integer) Phone.get(game, "lives")).intValue());
	}
}
