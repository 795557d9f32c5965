/*
 * Checks that ExtraDotOutputStream doubles a dot at the start of a line and turns lone CR or LF
 * into CRLF, whether bytes arrive singly or as one array.
 */
package org.subethamail.smtp.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.junit.Test;

public class ExtraDotOutputStreamTest
{
   /**
    * Writes the text as one array or byte by byte, so both write paths are exercised.
    */
   private static String write(String text, boolean byteByByte) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      OutputStream out = new ExtraDotOutputStream(bytes);
      if (byteByByte)
      {
         for (byte b : text.getBytes("US-ASCII"))
            out.write(b);
      }
      else
      {
         out.write(text.getBytes("US-ASCII"));
      }
      out.flush();
      return bytes.toString("US-ASCII");
   }

   @Test
   public void dotsAtLineStartAreDoubledAndBreaksBecomeCrlf() throws Exception
   {
      for (boolean byteByByte : new boolean[] { false, true })
      {
         assertEquals("a\r\n..b", write("a\n.b", byteByByte));
         // "b\r\r" becomes "b\r\n\r\n", an existing "\r\n" stays a single break, a mid-line dot
         // stays single, and the final dot after "\n" is doubled.
         assertEquals("..a\r\nb\r\n\r\nc.d\r\n..", write(".a\r\nb\r\rc.d\n.", byteByByte));
      }
   }
}
