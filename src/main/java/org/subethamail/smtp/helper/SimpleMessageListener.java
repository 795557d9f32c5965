package org.subethamail.smtp.helper;

import java.io.IOException;
import java.io.InputStream;

import org.subethamail.smtp.TooMuchDataException;

/** Listener that receives whole messages.
 * <p/>
 * Unlike {@link SmarterMessageListener}, this message listener accepts the entire message input stream as a single
 * monolithic, contiguous block, rather than streaming it. This is useful for small workers which have relatively
 * little data to process, as it provides the data in-memory. It's also useful for creating test message listeners.
 * <p/>
 * If you are going to implement a SimpleMessageListener in front of a server (rather than sinking into a test) it is
 * advisable to set a maximum receive size on the server, as otherwise a naieve implementation
 * would allow for uncontrolled consumption of memory, which is an easy way to create a critical DoS attack.
 */
public interface SimpleMessageListener
{
   /**
    * Determines whether a message recipient is accepted and should be delivered to this listener.
    * 
    * @param from the address given in the <code>MAIL FROM:</code> command, without the angle brackets.
    */
   public boolean accept(String from, String recipient);

   /**
    * Deliver one version of a message to this listener.
    * This is called at the conclusion of a message receive, for each recipient for which <code>accept</code> returned
    * true.
    * 
    * @param data  Input stream on the message content.
    */
   public void deliver(String from, String recipient, InputStream data) throws TooMuchDataException, IOException;
}
