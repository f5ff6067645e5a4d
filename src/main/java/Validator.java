import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message through the Wireless Messaging API.
 */
public final class Validator
{
	/**
	 * Sends text to the phone number as an SMS.
	 *
	 * @return true when the message went
	 */
	public static boolean validate (String number, String text)
	{
		MessageConnection conn = null;

		try
		{
			conn = (MessageConnection) Connector.open ("sms://" + number);
			TextMessage msg = (TextMessage) conn.newMessage (MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText (text);
			conn.send (msg);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
		finally
		{
			// The connection is closed on both paths. A failing close is ignored so the result
			// stands.
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (Throwable e)
			{
			}
		}
	}
}
