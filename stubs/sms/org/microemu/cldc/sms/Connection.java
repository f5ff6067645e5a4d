/*
 * Stand-in for the phone network behind MicroEmulator's "sms://" connections (the emulator's own
 * one sends nothing). It takes the text messages the game sends and records each one, as a line
 * "number<TAB>text", in the file sms-outbox.txt of the working folder, where a test or a user can
 * read it. An address with no number is refused, as a network would refuse it.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection
{
	public static final String OUTBOX = "sms-outbox.txt";

	private String address;

	public javax.microedition.io.Connection open (String name) throws IOException
	{
		if (name.length() <= "sms://".length())
		{
			throw new IllegalArgumentException ("no number in " + name);
		}

		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage (String type)
	{
		return newMessage (type, address);
	}

	public Message newMessage (String type, String to)
	{
		// The type is ignored and every message is a TextMessage, whereas the messaging API gives
		// a BinaryMessage for the binary type.
		Text t = new Text();
		t.address = to;
		return t;
	}

	public int numberOfSegments (Message msg)
	{
		return 1;
	}

	public Message receive() throws IOException
	{
		throw new IOException ("this stand-in only sends");
	}

	public void send (Message msg) throws IOException
	{
		String number = msg.getAddress().substring ("sms://".length());

		try (FileWriter out = new FileWriter (OUTBOX, true))
		{
			out.write (number + "\t" + ((TextMessage) msg).getPayloadText() + "\n");
		}
	}

	public void setMessageListener (MessageListener l)
	{
	}

	public void close()
	{
	}

	static class Text implements TextMessage
	{
		String address;
		String text;

		public String getAddress()
		{
			return address;
		}

		public void setAddress (String a)
		{
			address = a;
		}

		public Date getTimestamp()
		{
			return null;
		}

		public String getPayloadText()
		{
			return text;
		}

		public void setPayloadText (String t)
		{
			text = t;
		}
	}
}
