package org.subethamail.smtp;

/**
 * Interface for a single SMTP session AUTH command.
 * 
 */
public interface AuthenticationHandler
{
   /**
    * Evaluate the client's auth response.
    */
   public String auth(String clientInput) throws RejectException;

   /**
    * Return the auth'd user's identity, or null if not auth'd.
    */
   public Object getIdentity();
}
