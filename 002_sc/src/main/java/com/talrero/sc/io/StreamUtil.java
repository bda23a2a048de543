package com.talrero.sc.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for stream IO.  Defines read/write operations using byte
 * arrays.
 */
public final class StreamUtil
{

  public static byte[] readFully(InputStream is) throws IOException
  {
    // The wrapper is never closed; the caller still owns and must close the stream.
    BufferedInputStream bi = new BufferedInputStream(is);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int len = 0;
    byte[] tempIn = new byte[2048];
    while (len != -1)
    {
      try
      {
        // Returns 0 only for a zero-length buffer, so the loop ends only at -1 or EOFException.
        len = bi.read(tempIn);
      }
      catch (EOFException e)
      {
        len = -1;
      }

      if (len > 0)
      {
        baos.write(tempIn, 0, len);
      }
    }
    return baos.toByteArray();
  }

  /**
   * Read the requested number of bytes from the input stream.  If EOF
   * occurs before the requested number of bytes is reached, then the
   * buffer is returned with fewer that the requested number of byte
   * in it.
   *
   * @param is The input stream to read from
   * @param size The number of bytes you would like to read
   * @return The bytes that were read from the input stream (length
   * will be less than or equal to size)
   * @throws IOException if reading fails
   */

  public static byte[] readBytes(InputStream is, long size)
    throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte [] b = new byte[1024];
    int bread;
    // The size is cast to int, so 4294967296L becomes 0 and nothing is read.
    for (int total = (int)size; total > 0;)
    {
      try
      {
        // At most 1024 bytes per read, never more than what remains.
        bread = is.read(b, 0, Math.min(b.length, total));
      }
      catch (EOFException e)
      {
        bread = -1;
      }
      if (bread == -1)
        break;
      if (bread > 0)
      {
        baos.write(b, 0, bread);
      }
      total -= bread;
    }
    return baos.toByteArray();
  }

  /**
   * Essentially pipes all bytes from 'is' to 'os'.
   * @param is  InputStream
   * @param os  OutputStream
   * @throws IOException if either end of the pipe fails
   */
  public static void pipe(InputStream is, OutputStream os)
      throws IOException
  {
    // No size limit, with a flush after every write.
    pipe(is, os, 2048, 0, true);
  }

  /**
   * Pipe data from the input to the output stream.  Transfer stops at
   * end of input or once more than max bytes have been transferred.
   *
   * @param is the InputStream
   * @param os the OutputStream
   * @param bsize the requested buffer size; a 2048 byte buffer is
   * always used
   * @param max the byte count after which transfer stops; 0 or less for
   * no limit
   * @param flush if the outputstream should be flushed after each write.
   * @throws IOException if the pipe breaks
   */
  public static void pipe(InputStream is,
                          OutputStream os,
                          int bsize,
                          int max,
                          boolean flush) throws IOException
  {
    int tot = 0;
    int len = 0;
    // The buffer is always 2048 bytes; bsize is not used.
    byte[] tempIn = new byte[2048];
    while (len != -1)
    {
      try
      {
        len = is.read(tempIn);
      }
      catch (EOFException e)
      {
        len = -1;
      }

      if (len > 0)
      {
        tot += len;
        os.write(tempIn, 0, len);
        if (flush)
        {
          os.flush();
        }
        // The limit is checked after writing, so up to one buffer more than max is sent. With max
        // 4096 and full reads, transfer stops at 6144 bytes.
        if (max > 0 && tot > max)
        {
          break;
        }
      }
    }
  }
}
