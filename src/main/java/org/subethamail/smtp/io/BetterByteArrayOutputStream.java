package org.subethamail.smtp.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Implements some of the functionality missing from {@link ByteArrayOutputStream}.
 * 
 */
class BetterByteArrayOutputStream extends ByteArrayOutputStream
{
   public BetterByteArrayOutputStream()
   {
      super();
   }
   
   public BetterByteArrayOutputStream(int size)
   {
      super(size);      
   }

   /**
    * Return an InputStream for the current buffer.
    */
   public InputStream getInputStream()
   {
      // Wraps the live buffer without copying. The view is fixed at the current count, and a reset
      // followed by more writes changes bytes the view still covers.
      return new ByteArrayInputStream(buf, 0, count);
   }
}
