/*
 * Packs a week day and a time of day into three octets after checking their ranges.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 10.001: the time of day with the week day, coded as <code>DDDHHHHH 00MMMMMM 00SSSSSS</code>;
 * day 1 is Monday, 0 no day.
 */
public class DPTTime extends DPT {

  private int day;
  private int hour;
  private int minute;
  private int second;

  public DPTTime(int day, int hour, int minute, int second) throws DPTException {
    super(1);
    set(day, hour, minute, second);
  }

  /**
   * All checks run before any field is set, so a rejected value keeps the old time.
   */
  private void set(int day, int hour, int minute, int second) throws DPTException {
    if (day < 0 || day > 7 || hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0
        || second > 59) {
      throw new DPTException("Illegal time: " + day + " " + hour + ":" + minute + ":" + second);
    }
    this.day = day;
    this.hour = hour;
    this.minute = minute;
    this.second = second;
  }

  public int getDay() {
    return day;
  }

  public int getHour() {
    return hour;
  }

  public int getMinute() {
    return minute;
  }

  public int getSecond() {
    return second;
  }

  public byte[] toByteArray() {
    // For example, Monday 13:05:09 is 2D 05 09, since 1 << 5 | 13 is 45.
    return new byte[] {(byte) (day << 5 | hour), (byte) minute, (byte) second};
  }

  public void fromByteArray(byte[] data) throws DPTException {
    // After the length check the masked fields still go through set, so an hour of 24..31, or a
    // minute or second of 60..63, throws.
    checkLength(data, 3);
    set(data[0] >> 5 & 0x07, data[0] & 0x1F, data[1] & 0x3F, data[2] & 0x3F);
  }
}
