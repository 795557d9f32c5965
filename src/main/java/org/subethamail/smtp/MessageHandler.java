package org.subethamail.smtp;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Interface for a single SMTP session MAIL transaction.</p>
 *
 */
public interface MessageHandler
{
   /**
    * Called when the client specifies a FROM address.
    * @param from  The email address of the sender as specified by the client.
    * This is probably <em>not</em> from a message header, but rather from the
    * <tt>MAIL FROM:</tt> command. This is <em>not</em> surrounded by angle brackets.
    */
   public void from(String from) throws RejectException;
   
   /**
    * Called when the client specifies a recipient address.
    * @param recipient  The email address of a recipient as specified by the client.
    * This is <em>not</em> surrounded by angle brackets.
    */
   public void recipient(String recipient) throws RejectException;
   
   /** Called when the client is transmitting the DATA portion.
    * @param data  The InputStream containing message data. In order to comply
    *              with RFC 2821, you should strip out extra dots at the start of any lines
    *              and ignore everything after a CR-LF dot CR-LF sequence. Additionally, if you
    *              are implementing this on a public SMTP server then nothing is stopping someone
    *              from sending you a 10-terrabyte DATA. You are warned.
    */
   public void data(InputStream data) throws RejectException, TooMuchDataException, IOException;

   /**
    * Called when processing of the current FROM message is complete, and the SMTP server is reset.
    */
   public void done();
}
