package org.sellavik.smtp;

/**
 * Thrown to reject an SMTP command with a reply code and message.
 */
@SuppressWarnings("serial")
public class RejectException extends Exception
{
   private final int code;

   public RejectException(int code, String message)
   {
      super(code + " " + message);
      this.code = code;
   }

   public int getCode()
   {
      return this.code;
   }
}
