package org.subethamail.smtp.helper;

import java.io.IOException;
import java.io.InputStream;

import org.subethamail.smtp.TooMuchDataException;

/** As {@link SimpleMessageListener}, but provides methods for streaming to reduce memory overhead for large messages.
 *
 */
public interface SmarterMessageListener
{
   /**
    * Determines whether a message recipient is accepted and should be delivered to this listener.
    *
    * @param from  the address given in the <code>MAIL FROM:</code> command, without the angle brackets.
    * @return a valid {@link Receiver} if the message is accepted for handling, or null if it should not be
    * accepted.
    */
   Receiver accept(String from, String recipient);

   /**
    * Allows for streaming of partial-message deliveries for reduced memory consumption.
    */
   interface Receiver
   {
      /**
       * Deliver one version of a message to this listener.
       * This is called at the conclusion of a message receive, for each recipient for which <code>accept</code>
       * returned a receiver.
       *
       * @param data  Input stream on the message content.
       */
      void deliver(InputStream data) throws TooMuchDataException, IOException;

      /**
       * The last step of message processing.
       */
      void done();
   }
}
