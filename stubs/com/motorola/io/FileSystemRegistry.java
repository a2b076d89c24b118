package com.motorola.io;

import phone.Phone;

/** Stand-in, not Motorola's code: the phone's roots, the sub-folders of phone.Phone's folder. */
public class FileSystemRegistry {

  public static String[] listRoots() {
    return Phone.roots();
  }
}
