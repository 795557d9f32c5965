package org.sellavik.smtp.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every line break (CR, LF or CRLF) as CRLF. The bytes between breaks go through writeChunk,
 * so that subclasses can look at the start of each line.
 */
public class CRLFOutputStream extends FilterOutputStream
{
   protected static final int NONE = 0;
   protected static final int CR = 1;
   protected static final int LF = 2;

   /** True at the start and right after a line break. */
   protected boolean startOfLine = true;

   /** NONE when the last byte was no line break, CR or LF right after one and LF at the start. */
   protected int statusLast = LF;

   public CRLFOutputStream(OutputStream out)
   {
      super(out);
   }

   @Override
   public void write(int b) throws IOException
   {
      if (b == '\r' || b == '\n')
      {
         lineBreak(b);
      }
      else
      {
         out.write(b);
         statusLast = NONE;
         startOfLine = false;
      }
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException
   {
      int start = off;
      for (int i = off; i < off + len; i++)
      {
         if (b[i] == '\r' || b[i] == '\n')
         {
            if (i > start)
            {
               writeChunk(b, start, i - start);
            }
            lineBreak(b[i]);
            start = i + 1;
         }
      }
      if (off + len > start)
      {
         writeChunk(b, start, off + len - start);
      }
   }

   /**
    * Writes bytes that hold no line break.
    */
   protected void writeChunk(byte[] b, int off, int len) throws IOException
   {
      if (len > 0)
      {
         out.write(b, off, len);
         statusLast = NONE;
         startOfLine = false;
      }
   }

   private void lineBreak(int b) throws IOException
   {
      // LF right after CR ends the same line break
      if (!(b == '\n' && statusLast == CR))
      {
         out.write('\r');
         out.write('\n');
      }
      statusLast = (b == '\r') ? CR : LF;
      startOfLine = true;
   }
}
