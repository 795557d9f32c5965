package org.subethamail.smtp.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Prepends lines that begin with a '.' with another dot per SMTP protocol.
 * 
 */
public class ExtraDotOutputStream extends CRLFOutputStream
{
   public ExtraDotOutputStream(OutputStream out)
   {
      super(out);
   }

   /**
    * Look for . at start of line and append an extra dot if needed.
    */
   @Override
   protected void writeChunk(byte[] b, int off, int len) throws IOException
   {
      // If the line starts with a dot, write an extra one.
      if (len > 0 && b[off] == '.' && startOfLine)
      {
         // Only the chunk's first byte is examined. The extra dot goes straight to the wrapped
         // stream, ahead of the chunk. An empty chunk adds nothing.
         out.write('.');
      }

      super.writeChunk(b, off, len);
   }

   /**
    * Doubles a dot written right after a line break, otherwise passes the input through untouched.
    */
   public void write(int b) throws IOException
   {
      // The extra dot bypasses the parent and is written before the original byte is passed on.
      if (b == '.' && statusLast != 0)
      {
         out.write('.');
      }
      super.write(b);
   }
}
