/*
 * Runs each data point type codec on known values: toByteArray must give the listed octets and
 * fromByteArray must give the value back, including sign extension, rounding of scaled values and
 * DPTException on bad input.
 */
package com.zalnoren.mbs.services.knx.dpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The codecs of the types the EIB configurator maps group addresses to.
 */
public class DPTCodecTest {

  private static byte[] bytes(int... v) {
    byte[] b = new byte[v.length];
    for (int i = 0; i < v.length; i++) {
      b[i] = (byte) v[i];
    }
    return b;
  }

  @Test
  public void bitTypes() throws DPTException {
    assertArrayEquals(bytes(1), new DPTBoolean(true).toByteArray());
    assertArrayEquals(bytes(3), new DPT1BitControlled(true, true).toByteArray());
    // Control is bit 3 and the step the low three bits, so true and 5 give 0x0D, and 0x0B decodes
    // to true and 3.
    assertArrayEquals(bytes(0x0D), new DPT3BitControlled(true, (byte) 5, 7).toByteArray());
    DPT3BitControlled dim = new DPT3BitControlled(false, (byte) 0, 7);
    dim.fromByteArray(bytes(0x0B));
    assertEquals(true, dim.getControl());
    assertEquals(3, dim.getStepCode());
  }

  @Test
  public void oneOctetTypesScalePercentAndAngle() throws DPTException {
    assertArrayEquals(bytes(0xFF), new DPT8BitUnsignedValue(100, 1).toByteArray());
    // Scaled values round up at the half: 50 * 255 / 100 and 180 * 255 / 360 both give 127.5,
    // encoded as 0x80.
    assertArrayEquals(bytes(0x80), new DPT8BitUnsignedValue(50, 1).toByteArray());
    assertArrayEquals(bytes(0x80), new DPT8BitUnsignedValue(180, 3).toByteArray());
    assertArrayEquals(bytes(200), new DPT8BitUnsignedValue(200).toByteArray());
    DPT8BitUnsignedValue percent = new DPT8BitUnsignedValue(0, 1);
    percent.fromByteArray(bytes(0xFF));
    assertEquals(100, percent.getValue());
    DPT8BitSignedValue signed = new DPT8BitSignedValue((byte) 0, 10);
    signed.fromByteArray(bytes(0xFE));
    assertEquals(-2, signed.getValue());
  }

  @Test
  public void twoOctetFloat() throws DPTException {
    // The float stores value * 100 as a mantissa and an exponent. 20 gives 2000 = 0x7D0 at
    // exponent 0, while 2150 overflows the mantissa, so 21.5 takes exponent 1 and 1075 = 0x433,
    // giving 0x0C33.
    assertArrayEquals(bytes(0x07, 0xD0), new DPT2ByteFloatValue(20f, 1).toByteArray());
    assertArrayEquals(bytes(0x0C, 0x33), new DPT2ByteFloatValue(21.5f, 1).toByteArray());
    // -1 gives mantissa -100 in two's complement, with the sign in the top bit: 0x879C.
    assertArrayEquals(bytes(0x87, 0x9C), new DPT2ByteFloatValue(-1f, 1).toByteArray());
    DPT2ByteFloatValue f = new DPT2ByteFloatValue(0f, 1);
    f.fromByteArray(bytes(0x87, 0x9C));
    assertEquals(-1f, f.getValue(), 0.001f);
    // At 1000 the exponent is larger and the resolution coarser, hence the 0.5 tolerance.
    f.fromByteArray(new DPT2ByteFloatValue(1000f, 1).toByteArray());
    assertEquals(1000f, f.getValue(), 0.5f);
  }

  @Test
  public void multiOctetNumbers() throws DPTException {
    assertArrayEquals(bytes(0xFF, 0xFE), new DPT2ByteSignedValue(-2, 10).toByteArray());
    DPT2ByteSignedValue s = new DPT2ByteSignedValue(0, 10);
    // 0x8000 must sign-extend, while 0xFFFF and four 0xFF octets stay unsigned; the four-octet
    // value needs a long.
    s.fromByteArray(bytes(0x80, 0x00));
    assertEquals(-32768, s.getValue());
    DPT2ByteUnsignedValue u = new DPT2ByteUnsignedValue(0);
    u.fromByteArray(bytes(0xFF, 0xFF));
    assertEquals(65535, u.getValue());
    DPT4ByteUnsignedValue u4 = new DPT4ByteUnsignedValue(0L);
    u4.fromByteArray(bytes(0xFF, 0xFF, 0xFF, 0xFF));
    assertEquals(4294967295L, u4.getValue());
    assertArrayEquals(bytes(0xFF, 0xFF, 0xFF, 0xFF), new DPT4ByteSignedValue(-1, 1).toByteArray());
    assertArrayEquals(bytes(0x3F, 0xC0, 0, 0), new DPT4ByteFloatValue(1.5f, 1).toByteArray());
  }

  @Test
  public void timeDateAndText() throws DPTException {
    // Day 2 fills the top three bits of the first octet and hour 23 the low five: 0x40 | 0x17 =
    // 0x57.
    assertArrayEquals(bytes(0x57, 30, 45), new DPTTime(2, 23, 30, 45).toByteArray());
    assertArrayEquals(bytes(31, 12, 99), new DPTDate(31, 12, 99).toByteArray());
    DPTDate d = new DPTDate(1, 1, 0);
    d.fromByteArray(bytes(0x0F, 0x06, 0x18));
    assertEquals(15, d.getDay());
    assertEquals(6, d.getMonth());
    assertEquals(24, d.getYear());
    try {
      new DPTTime(0, 24, 0, 0);
      fail("hour 24");
    } catch (DPTException expected) {
    }
    byte[] text = new DPTString("KNX").toByteArray();
    // Text is padded to fourteen octets; a single octet is too short to decode and must throw.
    assertEquals(14, text.length);
    DPTString s = new DPTString("");
    s.fromByteArray(text);
    assertEquals("KNX", s.getValue());
    try {
      s.fromByteArray(bytes('K'));
      fail("short text");
    } catch (DPTException expected) {
    }
  }
}
