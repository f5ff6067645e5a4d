import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextInputScreen implements CommandListener
{
	String text = null;
	Command okCommand;
	Command cancelCommand;
	TextBox textBox;
	boolean confirmed;
	boolean cancelled;

	TextInputScreen()
	{
		this ("OK", "Cancel");
	}

	/**
	* Create new text input screen
	*
	* @param ok ok command button text
	* @param c  cancel command button text
	*/
	TextInputScreen (String ok, String c)
	{
		okCommand = new Command (ok, Command.OK, 1);
		cancelCommand = new Command (c, Command.CANCEL, 2);
		confirmed = false;
		cancelled = false;
	}

	/**
	* Accept non-empty text on OK, or mark the input as cancelled, and return
	* to the game canvas.
	*
	* @param command  the command
	* @param d        the displayable
	*/
	public final void commandAction (Command command, Displayable d)
	{
		if (command == okCommand)
		{
			// trim() never returns null, so only an empty result is rejected, and the box then
			// stays on screen.
			String s = textBox.getString().trim();

			if ((s != null) && (s.length() > 0))
			{
				text = s;
				confirmed = true;
				Display.getDisplay (GameLib.instance).setCurrent (GameLib.canvas);
			}
		}

		// Cancel sets the flag and goes back to the canvas; text keeps its earlier value.
		if (command == cancelCommand)
		{
			cancelled = true;
			Display.getDisplay (GameLib.instance).setCurrent (GameLib.canvas);
		}
	}
}
