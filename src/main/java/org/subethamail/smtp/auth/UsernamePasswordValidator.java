package org.subethamail.smtp.auth;

/**
 * Validates a login.
 */
public interface UsernamePasswordValidator
{
   /**
    * Validates a login. Throws an exception if the login is bull.
    */
   public void login(String username, String password) throws LoginFailedException;
}
