import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Invite a friend by SMS, cancel, refuse an empty number, and follow the WAP link. */
public class InviteAndLinkTest
{
	/** Chooses the text box command with this label, as the emulator's soft key does. */
	static void command (String label) throws Exception
	{
		// Polls until a TextBox is the current screen, so a command is never fired at the canvas.
		GameHarness.waitFor ("the text box", () -> Display.getDisplay (GameLib.instance).getCurrent() instanceof TextBox);
		Displayable box = Display.getDisplay (GameLib.instance).getCurrent();
		// getDeclaredMethod finds getCommands even if it is not public, and setAccessible lets it
		// be invoked.
		Method m = Displayable.class.getDeclaredMethod ("getCommands");
		m.setAccessible (true);
		for (Object c : (Vector) m.invoke (box))
		{
			if (((Command) c).getLabel().equals (label))
			{
				// Every command with this label is fired. A label that matches none does nothing
				// here, so a wrong label only shows up as a failed wait later.
				MIDletBridge.getMIDletAccess (GameLib.instance).getDisplayAccess().commandAction ((Command) c, box);
			}
		}
	}

	/**
	 * Right soft on the question opens the text box. A press that comes while the game thread is
	 * still leaving the last box is dropped with its key reset, so the key is pressed again.
	 */
	static void openBox() throws Exception
	{
		// This gives up after 20 tries, 500 ms apart (about ten seconds), without failing. The
		// wait in command() then reports the missing box.
		for (int i = 0; i < 20 && !(Display.getDisplay (GameLib.instance).getCurrent() instanceof TextBox); i++)
		{
			GameHarness.key (GameHarness.RIGHT_SOFT);
			Thread.sleep (500);
		}
	}

	@Test
	public void invitesByTextMessageAndFollowsTheLink() throws Exception
	{
		File outbox = new File ("sms-outbox.txt");
		// A file left by an earlier run would break the assertFalse on the outbox below.
		outbox.delete();
		String[] shown = new String[1];
		// Only the last message text is kept. The platform request is recognised by that text
		// ending in WAP_URL.
		Message.addListener ((level, title, text, t) -> shown[0] = text);
		GameHarness.start();
		// what the boot makes of SMS: 1, FRNDSMSTXT and WapJava: 1
		GameMain.spamCapture = GameLib.getProperty ("FRNDSMSTXT");
		GameMain.wap = true;
		GameMain.wapUrl = GameLib.getProperty ("WAP_URL");
		GameHarness.toMainMenu (false);
		assertArrayEquals (new String[] { "NEW GAME", "OPTIONS", "HIGH SCORES", "INVITE A FRIEND", "HELP",
				"MORE GAMES", "ABOUT", "EXIT" }, Activity.items);

		// INVITE A FRIEND is row 3.
		GameHarness.keys (GameHarness.DOWN, 3);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("the question", () -> GameMain.screenState == 8 && "FRSMSQ".equals (GameMain.stateTag));
		// cancel: back to the question, nothing sent
		openBox();
		command ("BACK");
		GameHarness.waitFor ("the canvas", () -> Display.getDisplay (GameLib.instance).getCurrent() == GameLib.canvas);
		assertEquals ("FRSMSQ", GameMain.stateTag);
		assertFalse (outbox.exists());

		// an empty number is refused: the box stays
		openBox();
		command ("YES");
		assertTrue (Display.getDisplay (GameLib.instance).getCurrent() instanceof TextBox);
		((TextBox) Display.getDisplay (GameLib.instance).getCurrent()).setString ("5550123");
		command ("YES");
		GameHarness.waitFor ("the result", () -> "SMS_OK".equals (GameMain.stateTag));
		// One line per message: the number, a tab, the message text and a newline.
		assertEquals ("5550123\t" + GameLib.getProperty ("FRNDSMSTXT") + "\n",
				new String (Files.readAllBytes (outbox.toPath())));
		// dismissing the result returns to the question, and no leaves it
		GameHarness.key (GameHarness.FIRE);
		assertEquals ("FRSMSQ", GameMain.stateTag);
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.waitFor ("the main menu", () -> GameMain.screenState == 1);

		// the link item hands WAP_URL to the platform
		GameHarness.keys (GameHarness.DOWN, 5);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("the platform request", () -> shown[0] != null && shown[0].endsWith (GameLib.getProperty ("WAP_URL")));
		// Deleting the file lets aMessageThatCannotGoIsReported find no outbox, whichever order
		// the tests run in.
		outbox.delete();
	}

	@Test
	public void aMessageThatCannotGoIsReported()
	{
		// Validation alone writes no outbox file.
		assertFalse (Validator.validate ("", "text"));
		assertFalse (new File ("sms-outbox.txt").exists());
	}
}
