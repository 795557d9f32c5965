package org.subethamail.smtp;

import java.net.SocketAddress;
import java.security.cert.Certificate;

import org.subethamail.smtp.server.SMTPServer;

/**
 * Interface for SMTP client message callbacks.
 * 
 */
public interface MessageContext
{
    /**
     * Returns the SMTP server on which the current session is handling a message.
     * @return the SMTP server on which the current session is handling a message.
     */
    public SMTPServer getSMTPServer();
   
   /**
    * Return the client's address.
    */
   public SocketAddress getRemoteAddress();

   /**
    * Returns the AuthenticationHandler associated with current client session.
    */
   public AuthenticationHandler getAuthenticationHandler();

   /**
    * Return the client helo string
    */
   public String getHelo();

   /** 
    * Return the client certificates if there were any, null if using non-TLS connection
    */
   public Certificate[] getTlsPeerCertificates();
}
