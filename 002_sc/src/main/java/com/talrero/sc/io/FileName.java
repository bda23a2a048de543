package com.talrero.sc.io;

import java.io.File;

/**
 * Represents a filesystem-specific filename. This restricts the use of a "filename" only the filesystem
 * it is appropriate for. For example, filenames created on windows<br>
 * " c:\path\to\my\files\somefile.ext"<br>
 * cannot be used as is on the UNIX system.
 */
public class FileName
{
  private final String _fileName;

  public FileName(String fileName)
  {
    _fileName = normalize(fileName);
  }

  public String toString()
  {
    return _fileName;
  }

  /**
   * Normalizes "file separators". TO change the handling of this, simply adjust the character literals
   * in this method.
   * @param fileName the filename
   * @return filename normalized or same text if 'null' passed
   */
  public static String normalize(String fileName)
  {
    if (fileName == null)
    {
      return fileName;
    }
    // Maps '/' to '\\' by default; where the separator is '/', the pair is swapped. Example:
    // "a\\b" becomes "a/b" on Unix, "a/b" becomes "a\\b" on Windows.
    char from = '/';
    char to = '\\';
    if (File.separatorChar == from)
    {
      // UNIX vs. Windows
      from = to;
      to = File.separatorChar;
    }
    return fileName.replace(from, to);
  }

}
