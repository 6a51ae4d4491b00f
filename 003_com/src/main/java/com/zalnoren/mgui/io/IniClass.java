package com.zalnoren.mgui.io;

/**
  This interface defines methods for operating with <i>ini</i> file class
  representation.
 */
public interface IniClass {
  /**
    Gets an IniFile object having data that represents this class.

    @return an <i>ini</i> file object having data that represents this class
   */
  public IniFile getIniFile();

} // IniClass
