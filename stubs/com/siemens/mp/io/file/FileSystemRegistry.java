package com.siemens.mp.io.file;

import java.util.Enumeration;

import phone.Phone;
import phone.SiemensPhone;

/** Stand-in, not Siemens' code: the phone's roots, the sub-folders of phone.Phone's folder. */
public class FileSystemRegistry {

  public static Enumeration listRoots() {
    return SiemensPhone.elements(Phone.roots());
  }
}
