import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the emulator does (MicroEmulator's headless runner, record stores in
 * memory) and feeds keys through the game canvas. Each test class runs in its own JVM, since the
 * game keeps its state in static fields.
 */
public final class GameHarness
{
	/**
	 * These are the key codes the canvas receives for the left and right soft keys.
	 */
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int UP = Canvas.KEY_NUM2;
	public static final int DOWN = Canvas.KEY_NUM8;
	public static final int LEFT = Canvas.KEY_NUM4;
	public static final int RIGHT = Canvas.KEY_NUM6;
	public static final int FIRE = Canvas.KEY_NUM5;

	public static void start (String... extra) throws Exception
	{
		// The array holds five runner options, then the extra ones, then the MIDlet class last.
		String[] args = new String[extra.length + 6];
		args[0] = "--usesystemclassloader";
		args[1] = "--rms";
		args[2] = "memory";
		args[3] = "--propertiesjad";
		args[4] = "game.jad";
		System.arraycopy (extra, 0, args, 5, extra.length);
		args[args.length - 1] = "GameLib";
		Headless.main (args);
		waitFor ("the sound prompt", () -> GameMain.screenState == 8);
	}

	/** Presses and releases a key, then lets the game take both events. */
	public static void key (int code) throws Exception
	{
		GameLib.canvas.keyPressed (code);
		GameLib.canvas.keyReleased (code);
		// The sleep gives the game loop time to take both events before the next key.
		Thread.sleep (150);
	}

	public static void keys (int code, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
		{
			key (code);
		}
	}

	public interface Condition
	{
		boolean holds();
	}

	public static void waitFor (String what, Condition c) throws Exception
	{
		// The wait gives up after 20 s, checking every 20 ms.
		long end = System.currentTimeMillis() + 20000;

		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError ("timed out waiting for " + what);
			}

			Thread.sleep (20);
		}
	}

	/** New game > the game list's row side (playerSide) > its intro > fire, until play starts. */
	public static void newGame (int side) throws Exception
	{
		start();
		toMainMenu (false);
		key (FIRE);
		waitFor ("the game list", () -> GameMain.menuState == 5);
		// The game list starts on row 0, so pressing down side times picks row side.
		keys (DOWN, side);
		key (FIRE);
		waitFor ("the intro", () -> GameMain.menuState == 7);
		key (FIRE);
		// Side 0 starts with no actors, so its play is marked by puzzlePhase instead.
		waitFor ("play", () -> GameMain.screenState == 2 && GameMain.playerSide == side
				&& (side == 0 ? GameMain.puzzlePhase == 1 : GameMain.actorCount > 0));
	}

	/** Answers the sound prompt and waits for the main menu. */
	public static void toMainMenu (boolean sound) throws Exception
	{
		// Left soft declines sound, and right soft accepts it.
		key (sound ? RIGHT_SOFT : LEFT_SOFT);
		waitFor ("the main menu", () -> GameMain.screenState == 1 && GameMain.menuState == 0);
	}
}
