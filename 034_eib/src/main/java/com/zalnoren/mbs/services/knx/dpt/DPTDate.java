package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 11.001: a date, coded as <code>000DDDDD 0000MMMM 0YYYYYYY</code>; the year 0..99 stands for
 * 2000..2089 below 90 and for 1990..1999 from 90 on.
 */
public class DPTDate extends DPT {

  private int day;
  private int month;
  private int year;

  public DPTDate(int day, int month, int year) throws DPTException {
    super(1);
    set(day, month, year);
  }

  private void set(int day, int month, int year) throws DPTException {
    if (day < 1 || day > 31 || month < 1 || month > 12 || year < 0 || year > 99) {
      throw new DPTException("Illegal date: " + day + "." + month + "." + year);
    }
    this.day = day;
    this.month = month;
    this.year = year;
  }

  public int getDay() {
    return day;
  }

  public int getMonth() {
    return month;
  }

  /**
   * @return the year 0..99 as coded
   */
  public int getYear() {
    return year;
  }

  public byte[] toByteArray() {
    return new byte[] {(byte) day, (byte) month, (byte) year};
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 3);
    set(data[0] & 0x1F, data[1] & 0x0F, data[2] & 0x7F);
  }
}
