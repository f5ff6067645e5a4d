import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements CommandListener
{
	public static int width;
	public static int height;
	public static Graphics graphics;
	public static boolean invertSoftKeys = false;
	private static Command leftCommand = new Command ("", Command.OK, 1);
	private static Command rightCommand = new Command ("", Command.SCREEN, 2);

	public GameView()
	{
		// false keeps key events coming to keyPressed and keyReleased, which feed the game's key
		// queue.
		super (false);
		graphics = getGraphics();
	}

	public final void enableFullScreen()
	{
		this.setFullScreenMode (true);
		// the emulator gives a full screen canvas a new buffer, so the old Graphics is stale
		graphics = getGraphics();
	}

	public final void setupCommands()
	{
		// soft keys are reported through commands, using these codes
		GameLib.leftSoftKey = 1048570;
		GameLib.rightSoftKey = 1048571;

		this.addCommand (leftCommand);
		this.addCommand (rightCommand);
		this.setCommandListener (this);
	}

	public final void commandAction (Command c, Displayable d)
	{
		if (c == leftCommand)
		{
			if (invertSoftKeys == false)
			{
				// Commands queue only a press, so soft key flags stay set until the keys are
				// reset.
				GameLib.queueKeyEvent (GameLib.leftSoftKey, true);
			}
			else
			{
				GameLib.queueKeyEvent (GameLib.rightSoftKey, true);
			}
		}
		else if (c == rightCommand)
		{
			if (invertSoftKeys == false)
			{
				GameLib.queueKeyEvent (GameLib.rightSoftKey, true);
			}
			else
			{
				GameLib.queueKeyEvent (GameLib.leftSoftKey, true);
			}
		}
	}

	/**
	 * The new size goes to GameMain rather than being applied here.
	 */
	public final void sizeChanged (int w, int h)
	{
		// the emulator gives a resized canvas a new buffer, so the old Graphics is stale
		graphics = getGraphics();
		GameMain.setSize (w, h);
	}

	public final void renderFrame()
	{
		long enterTime = System.currentTimeMillis();
		GameMain.paint (graphics);
		long paintTime = System.currentTimeMillis();
		this.flushGraphics();
	}

	/**
	* Ask the platform to handle the given URL.
	*
	* @param s  URL
	* @return   the result of platformRequest, or false on error
	*/
	public static boolean openUrl (String s)
	{
		boolean retValue = false;

		try
		{
			retValue = GameLib.instance.platformRequest (s);
		}
		catch (Exception e)
		{
		}

		return retValue;
	}

	protected final void keyPressed (int keyCode)
	{
		GameLib.queueKeyEvent (keyCode, true);
	}

	protected final void keyReleased (int keyCode)
	{
		GameLib.queueKeyEvent (keyCode, false);
	}

	protected final void showNotify()
	{
		GameLib.paused = false;
		GameMain.fullRepaint = true;
		CharPicker.dirty = true;
		Activity.dirty = true;
	}

	protected final void hideNotify()
	{
		// Stops the game loop from updating while the canvas is hidden.
		GameLib.paused = true;
		GameMain.suspendGame();
	}
}
