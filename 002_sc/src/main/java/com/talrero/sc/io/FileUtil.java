package com.talrero.sc.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for file IO.  Defines read/write operations using byte
 * arrays.
 */
public final class FileUtil
{

  /**
   * Returns true if the child File is the root or resides in the root
   * directory or one of its sub directories.  Returns false if not or
   * if the canonical paths cannot be determined.
   * @param root the root directory
   * @param child the file to check
   * @return true if the child File resides in the root or below it
   */
  public static boolean isChildOf(File root,
                                 File child)
  {
    try
    {
      // Canonical paths resolve ".." and links, so "root/../other" is not reported as a child.
      String rootPath = root.getCanonicalPath();
      String childPath = child.getCanonicalPath();
      if (childPath.equals(rootPath))
        return true;
      // The separator is appended so "/data/config" is not taken as the parent of "/data/configX".
      String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
      return childPath.startsWith(prefix);
    }
    catch (Exception e)
    {
      // Any failure, including a null argument, gives false.
      return false;
    }
  }

  static public byte[] readFully(File file) throws IOException
  {
    // Opened before the try, so a failed open leaves nothing to close.
    FileInputStream fis = new FileInputStream(file);

    byte[] img = null;
    try
    {
      img = StreamUtil.readFully(fis);
    }
    finally
    {
      try
      {
        // Close errors are ignored so they cannot hide a read error.
        fis.close();
      }
      catch (Throwable e)
      {
        // ignored
      }
    }
    return img;
  }

  /**
   * Writes bytes to file.  It is important to understand that if any file
   * exists at location where the data is to be saved, it is completely
   * replaced.  Nothing is written if data is null.
   *
   * @param data the data that is to be saved to the file.
   * @throws IOException if the file cannot be written.
   */
  public static void write(File file, byte[] data)
          throws IOException
  {
    // Null data leaves any existing file untouched; an empty array truncates it to zero length.
    if (data != null)
    {
        try (
                OutputStream w = new FileOutputStream(file);
                ) {
            w.write(data);    w.flush();
        }
    }
  }

  /**
   * Appends bytes to file.  Nothing is written if data is null.
   *
   * @param data the data that is to be saved to the file.
   * @throws IOException if the file cannot be written.
   */
  public static void append(File file, byte[] data)
          throws IOException
  {
    if (data != null)
    {
      try (
              OutputStream w = new FileOutputStream(file.getAbsolutePath(), true);
      ) {
          w.write(data);
          w.flush();
      }
    }
  }


  /**
   * Backup the specified file by appending ".bak" to the end.
   * An existing backup is backed up first.
   *
   * @param trg The file to back up.
   * @throws IOException if the file exists but cannot be backed up.
   */
  public static void backup(File trg)
          throws IOException
  {
    if (trg == null)
      return;
    if (!trg.exists())
      return;
    String parent = trg.getParent();
    String oldname = trg.getName();
    String newname = oldname + ".bak";
    File bak = new File(parent, newname);
    // The older backup is pushed down first: "f.bak" becomes "f.bak.bak" before "f" is copied to
    // "f.bak", so the chain grows with every call.
    backup(bak);
    // A copy, not a move, so the original file stays in place.
    copy(trg, bak);
  }

  /**
   * Copies a file or a directory recursively.  The source and
   * destination must either both be directories or both be
   * files.
   * If a destination directory or file does not exist, it
   * is created. (mkdirs() is used if necessary)
   *
   * @param src the source File
   * @param dst the destination File
   * @return true if the copy was ok, false if the source and an
   * existing destination are not of the same kind.
   * @throws IOException if copying fails
   */
  public static boolean copy(File src,
                             File dst)
          throws IOException
  {
    // The kind check applies only when the destination already exists.
    boolean dirs = src.isDirectory();
    if (dst.exists())
    {
      if (dirs != dst.isDirectory())
        return false;
    }

    if (dirs)
    {
      if (!dst.exists())
        dst.mkdirs();

      String[] files = src.list();
      for (int i = 0; i < files.length; ++i)
      {
        File src1 = new File(src, files[i]);
        File dst1 = new File(dst, files[i]);
        copy(src1, dst1);
      }
    }
    else
    {
      try (
              InputStream in = new FileInputStream(src);
              OutputStream out = new FileOutputStream(dst);
      ) {
        // A max of -1 means no size limit.
        StreamUtil.pipe(in, out, 8192, -1, false);
      }
    }
    return true;
  }


  /**
   * Recursively delete directory contents.
   * The file "root" is deleted as well.  This
   * method is to use in select cases only!
   * @param root the file or directory to delete
   * @return true if fully deleted, false otherwise.
   */
  public static boolean rmrf(File root)
  {
    // A missing root gives false.
    if (!root.exists()) return false;
    if (root.isDirectory())
    {
      String[] f = root.list();
      if (f != null && f.length > 0)
      {
        // Stops at the first entry that cannot be deleted, leaving the rest in place.
        for (int i = 0; i < f.length; ++i)
          if (!rmrf(new File(root, f[i])))
            return false;
      }
    }
    // A directory can be deleted only once it is empty.
    return root.delete();
  }
}
