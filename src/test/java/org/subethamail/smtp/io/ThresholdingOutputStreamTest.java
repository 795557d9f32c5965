/*
 * Checks that ThresholdingOutputStream calls thresholdReached once, when a write would take the
 * byte count past the threshold, and that an exception from that callback stops the write.
 */
package org.subethamail.smtp.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.subethamail.smtp.TooMuchDataException;

public class ThresholdingOutputStreamTest
{
   @Test
   public void thresholdFiresOnceWhenAWriteWouldPassIt() throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      List<int[]> calls = new ArrayList<>();
      // The callback only records the current and predicted counts it is given.
      ThresholdingOutputStream out = new ThresholdingOutputStream(bytes, 10)
      {
         @Override
         protected void thresholdReached(int current, int predicted)
         {
            calls.add(new int[] { current, predicted });
         }
      };
      // Ten bytes reach a threshold of 10 but do not pass it, so no call is made yet.
      out.write(new byte[10]);
      assertEquals(0, calls.size());
      // This byte would make 11 > 10, so the callback fires with (10, 11) before the write.
      out.write('x');
      // Once fired, the callback is not called again; all 10 + 1 + 5 = 16 bytes still reach the
      // stream.
      out.write(new byte[5], 0, 5);
      assertEquals(1, calls.size());
      assertArrayEquals(new int[] { 10, 11 }, calls.get(0));
      assertEquals(16, bytes.size());
   }

   @Test(expected = TooMuchDataException.class)
   public void aThrowingCallbackStopsTheWrite() throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ThresholdingOutputStream out = new ThresholdingOutputStream(bytes, 3)
      {
         @Override
         protected void thresholdReached(int current, int predicted) throws IOException
         {
            // getThreshold() gives the 3 passed to the constructor.
            throw new TooMuchDataException("over " + getThreshold());
         }
      };
      try
      {
         // Four bytes against a threshold of 3 predict 4 > 3, so the callback throws.
         out.write("abcd".getBytes());
      }
      finally
      {
         // Zero bytes written shows that the check runs before anything is passed to the stream
         // below.
         assertEquals(0, bytes.size());
      }
   }
}
