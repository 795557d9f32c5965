package org.subethamail.smtp;

import java.io.IOException;

/**
 * Thrown if the amount of data sent by an SMTP client goes past the configured limit.
 * 
 */
@SuppressWarnings("serial")
public class TooMuchDataException extends IOException
{
   /**
    * Extends IOException, so a catch of IOException also catches this.
    */
   public TooMuchDataException() { }

   public TooMuchDataException(String str)
   {
      super(str);
   }
}
