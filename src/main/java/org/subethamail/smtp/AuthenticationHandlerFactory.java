/*
 * Supplies the supported AUTH mechanism names and a new AuthenticationHandler for an AUTH
 * exchange.
 */
package org.subethamail.smtp;

import java.util.List;

public interface AuthenticationHandlerFactory
{
   public List<String> getAuthenticationMechanisms();

   public AuthenticationHandler create();
}
