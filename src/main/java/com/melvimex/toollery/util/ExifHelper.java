/*
 * Reads and writes EXIF metadata through the platform ExifInterface. One helper returns the stored
 * orientation tag. The other copies a fixed set of descriptive, date and version tags from a
 * source image onto an existing output file, marks the output as normal orientation with this app
 * as its software, and saves it. Both log an IOException's stack trace instead of throwing it.
 */
package com.melvimex.toollery.util;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifHelper {
  // Read the orientation from the metadata only.
  static public int readOrientation(String path) {
    ExifInterface exif;
    // Stays 0 when the file can't be read or has no orientation tag. A non-numeric tag throws
    // NumberFormatException, which the catch below does not handle.
    int orientation = 0;
    try {
      exif = new ExifInterface(path);
      String value = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
      if (value != null) {
        orientation = Integer.parseInt(value);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return orientation;
  }

  static public void copyExifAttributes(String fromPath, String toPath) {
    try {
      ExifInterface inputExif = new ExifInterface(fromPath);
      ExifInterface outputExif = new ExifInterface(toPath);
      // Each tag is written only when the source has it, so any tag the source lacks keeps
      // whatever value the output already holds.
      if (inputExif.getAttribute(ExifInterface.TAG_ARTIST) != null) {
        outputExif.setAttribute(ExifInterface.TAG_ARTIST, inputExif.getAttribute(ExifInterface.TAG_ARTIST));
      }
      if (inputExif.getAttribute(ExifInterface.TAG_COPYRIGHT) != null) {
        outputExif.setAttribute(ExifInterface.TAG_COPYRIGHT, inputExif.getAttribute(ExifInterface.TAG_COPYRIGHT));
      }
      if (inputExif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
        outputExif.setAttribute(ExifInterface.TAG_DATETIME, inputExif.getAttribute(ExifInterface.TAG_DATETIME));
      }
      if (inputExif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION) != null) {
        outputExif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, inputExif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
      }
      if (inputExif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED) != null) {
        outputExif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, inputExif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED));
      }
      if (inputExif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) != null) {
        outputExif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, inputExif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
      }
      if (inputExif.getAttribute(ExifInterface.TAG_EXIF_VERSION) != null) {
        outputExif.setAttribute(ExifInterface.TAG_EXIF_VERSION, inputExif.getAttribute(ExifInterface.TAG_EXIF_VERSION));
      }
      // Orientation is always reset to normal rather than copied, and nothing reaches the file
      // until saveAttributes.
      outputExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
      outputExif.setAttribute(ExifInterface.TAG_SOFTWARE, "Toollery");
      outputExif.saveAttributes();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
