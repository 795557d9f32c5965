package org.subethamail.smtp;

/**
 * Creates MessageHandlers for connecting SMTP clients.
 * 
 */
public interface MessageHandlerFactory
{
   /**
    * Create a MessageHandler to handle the incoming mail transaction.
    */
   public MessageHandler create(MessageContext ctx);
}
