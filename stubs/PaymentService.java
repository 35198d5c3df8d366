/*
 * STAND-IN for the phone's payment service, which is not part of this project and is not rebuilt here.
 * Draw.confirm hands it each purchase (a stage beyond those bought, a revive after game over). It answers
 * unpaid: nothing is charged and nothing is unlocked. Only a test's own call to answerPaid may make it
 * answer paid.
 */
public final class PaymentService
{
	private static boolean paid;
	// the purchases asked for, for a test to read: title, then message
	public static String lastTitle;
	public static String lastMessage;

	public static boolean pay(String title, String message)
	{
		lastTitle = title;
		lastMessage = message;
		return paid;
	}

	// for tests only: how the service answers from now on
	public static void answerPaid(boolean answer)
	{
		paid = answer;
	}
}
