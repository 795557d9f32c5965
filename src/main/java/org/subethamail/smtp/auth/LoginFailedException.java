/*
 * Checked exception signalling a rejected login; the no-argument form uses the message "Login
 * failed."
 */
package org.subethamail.smtp.auth;

public class LoginFailedException extends Exception
{
   public LoginFailedException()
   {
      super("Login failed.");
   }

   public LoginFailedException(String msg)
   {
      super(msg);
   }
}
