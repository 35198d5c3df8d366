/*
 * Drives the results form (MenuForm) through the running phone: each test sets the eight best
 * scores, builds or reaches a form, and picks its commands by label as the phone would. A proxy,
 * installed once before the tests, records every link handed to platformRequest, so the Open
 * command can be checked without leaving the emulator. Submission tests start the score server
 * from stubs/ScoreServer.java in a separate JVM and stop it before they end, so each one's ranking
 * list starts empty.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The results form: its scores and rating, the submission to the score server stand-in, the link. */
public class ResultsFormTest
{
	/**
	 * The score server's process while one runs, and null otherwise; stopServer checks for null.
	 */
	private static Process server;
	/**
	 * Every URL passed to platformRequest, in call order; the tests read the last one.
	 */
	private static final Vector requests = new Vector();

	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
		// notes the links handed to the phone's platformRequest
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		// Swaps the emulator for a proxy: platformRequest is recorded and answered true without
		// reaching the real emulator, and every other call goes to the wrapped one.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest"))
					{
						requests.addElement(args[0]);
						return Boolean.TRUE;
					}
					return method.invoke(emulator, args);
				}));
	}

	/**
	 * Kills a server left running by a test that failed before its own stopServerNow.
	 */
	@AfterClass
	public static void stopServer()
	{
		if (server != null)
			server.destroy();
	}

	private static void startServer() throws Exception
	{
		// redirectErrorStream merges the error output, so the one-byte read below returns on the
		// first line of either output, or at end of stream if the process dies.
		server = new ProcessBuilder("java", "stubs/ScoreServer.java").redirectErrorStream(true).start();
		// the server says so when it listens
		server.getInputStream().read();
	}

	private static void stopServerNow() throws Exception
	{
		// Waits for the process to end, so a later startServer does not meet the old one still
		// holding port 8765.
		server.destroy();
		server.waitFor();
		server = null;
	}

	private static MenuForm results(int stage, int score)
	{
		// Best scores 0, 100 ... 700 for stages 0 to 7 give a total of 2800 and a rating of 35 in
		// every test that uses this.
		for (int i = 0; i < 8; ++i)
			GameConfig.setValue(i, 100 * i);
		// Marked paused as the game is when the form comes up; Continue is expected to clear it.
		GameConfig.paused = true;
		MenuForm form = new MenuForm(0, stage, score);
		form.show();
		return form;
	}

	/**
	 * Joins the text of the StringItems in order, skipping other items such as the number field.
	 */
	private static String text(MenuForm form)
	{
		String s = "";
		for (int i = 0; i < form.size(); ++i)
			if (form.get(i) instanceof StringItem)
				s += ((StringItem) form.get(i)).getText();
		return s;
	}

	// picks the form's command with that label, as the phone does
	private static void command(Displayable form, String label) throws Exception
	{
		// getCommands is not public, so it is reached by reflection; the first command with a
		// matching label wins, and commandAction is called directly rather than through a key
		// press.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector list = (Vector) commands.invoke(form);
		for (int i = 0; i < list.size(); ++i)
		{
			Command c = (Command) list.elementAt(i);
			if (c.getLabel().equals(label))
			{
				((MenuForm) form).commandAction(c, form);
				return;
			}
		}
		fail("no command " + label + " on " + form.getTitle());
	}

	// what the phone shows, once it has shown what was set
	private static Displayable current() throws Exception
	{
		Phone.frames(2);
		return Display.getDisplay(Draw.midlet).getCurrent();
	}

	private static void waitForTitle(MenuForm form, String title) throws Exception
	{
		// Polls every 50 ms, up to 100 times (about 5 s), for the title to change; if it never
		// does, the assert afterwards reports the title actually reached.
		for (int i = 0; i < 100 && !title.equals(form.getTitle()); ++i)
			Thread.sleep(50);
		assertEquals(title, form.getTitle());
	}

	@Test
	public void resultsShowTheScoresAndBackReturnsToTheGame() throws Exception
	{
		MenuForm form = results(2, 345);
		assertSame(form, current());
		assertEquals("Results", form.getTitle());
		// total 2800 of the best scores 0, 100 ... 700: rating 2800 * 100 / 8000
		assertEquals("Stage clear!\nScore: 345\nBest: 200\nTotal: 2800\nRating: 35", text(form));

		command(form, "Continue");
		assertFalse(GameConfig.paused);
		assertSame(GameConfig.canvas, current());
	}

	@Test
	public void titleMenuShowsAllStagesRecordsThenTheNoticeAndReturnsToTheTitle() throws Exception
	{
		for (int i = 0; i < 8; ++i)
			GameConfig.setValue(i, 100 * i);
		// KEY_0 brings up the menu from whichever other title state the previous test left; at
		// most four DOWN presses reach entry 3 because the menu has four entries.
		if (GameConfig.state != 1)
			Phone.press(Phone.KEY_0);
		for (int i = 0; i < 4 && GameConfig.menuCursor != 3; ++i)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		MenuForm form = (MenuForm) current();
		assertEquals("All stages", form.getTitle());
		assertEquals("Stage 1: 0\nStage 2: 100\nStage 3: 200\nStage 4: 300\nStage 5: 400\nStage 6: 500\nStage 7: 600\nStage 8: 700\nTotal: 2800\nRating: 35", text(form));

		command(form, "Close");
		// Close on the full list returns to the results, now without the Score and Best lines.
		assertEquals("Results", form.getTitle());
		assertEquals("Stage clear!\nTotal: 2800\nRating: 35", text(form));
		command(form, "Close");
		assertEquals("Notice", form.getTitle());
		command(form, "Open");
		assertEquals("http://localhost:8765/ranking", requests.lastElement());
		command(form, "Close");
		assertSame(GameConfig.canvas, current());
		assertTrue(GameConfig.screen instanceof CoverScreen);
		// UP landing on 2 shows that the cursor was still on entry 3 after the form closed.
		Phone.press(Phone.UP);
		assertEquals(2, GameConfig.menuCursor);
	}

	@Test
	public void ratingCountsEachBestUpToAThousandAndStaysWithinOneToAHundred() throws Exception
	{
		// Each case gives stage 0's best, every other stage's best, and the expected rating; a
		// best of 5000 counts as 1000, so 1000 * 100 / 8000 = 12, totals of 0 or below give 1, and
		// eight bests of 1000 give 100.
		int[][] cases = { { 0, 0, 1 }, { 5000, 0, 12 }, { 1000, 1000, 100 }, { -50, 0, 1 } };
		for (int i = 0; i < cases.length; ++i)
		{
			for (int s = 0; s < 8; ++s)
				GameConfig.setValue(s, s == 0 ? cases[i][0] : cases[i][1]);
			String text = text(new MenuForm(0, 0, 0));
			assertTrue(text, text.endsWith("Rating: " + cases[i][2]));
		}
	}

	@Test
	public void submissionReachesTheServerAndRetriesAfterAFailure() throws Exception
	{
		MenuForm form = results(1, 10);
		command(form, "Submit");
		assertEquals("Submit score", form.getTitle());
		((TextField) form.get(0)).setString("01012345678");

		// the server is down: the failure screen offers a retry
		command(form, "Send");
		// No server is running yet, so the send fails.
		waitForTitle(form, "Not sent");
		startServer();
		command(form, "Retry");
		waitForTitle(form, "Sent");
		assertEquals("Your score was sent.\nSee the rankings on the game's page.", text(form));

		// the stand-in kept it, with the check code it accepted
		String kept = new String(new java.net.URL("http://localhost:8765/ranking").openStream().readAllBytes(), "UTF-8");
		// The expected check code is the first two and last two characters of Draw.hash for the
		// number with a G before it and the rating, the same rule the server checks.
		String hash = Draw.hash("G01012345678 35");
		assertEquals("RANK G01012345678 35 " + hash.substring(0, 2) + hash.substring(6) + " END", kept);
		// Stopped here so that the next test's server starts with an empty list, which the exact
		// match above relies on.
		stopServerNow();
	}

	@Test
	public void serverRefusesAWrongCheckCodeAndAnEmptyNumberIsSentAsZero() throws Exception
	{
		startServer();
		// A wrong check code is refused, so send returns the server's 0.
		assertEquals(0, Draw.send("RANK G0 35 abcd END", "http://localhost:8765/score"));

		MenuForm form = results(1, 10);
		command(form, "Submit");
		((TextField) form.get(0)).setString("");
		command(form, "Send");
		waitForTitle(form, "Sent");
		String kept = new String(new java.net.URL("http://localhost:8765/ranking").openStream().readAllBytes(), "UTF-8");
		// An empty number field goes out as G0.
		assertTrue(kept, kept.startsWith("RANK G0 35 "));
		stopServerNow();
	}

	@Test
	public void linkGoesToThePhone() throws Exception
	{
		MenuForm form = results(1, 10);
		command(form, "Submit");
		((TextField) form.get(0)).setString("1");
		startServer();
		command(form, "Send");
		waitForTitle(form, "Sent");
		// The server is stopped before Open, because the link only goes to platformRequest, where
		// the proxy records it.
		stopServerNow();
		command(form, "Open");
		assertEquals("http://localhost:8765/ranking", requests.lastElement());
	}
}
