/*
 * Builds SECS-II messages with the plain TDJVS entries, without templates, and reads them back in
 * two ways. readL, which TDJVSMDTest also uses, opens a message under the fixed S1F3 header and
 * collects NextL's SML text with the type code and amount of each item. valueOverloadsReadBack
 * also reads raw values through Next into a ByteBuffer. itemRules checks padding, whole-string
 * lengths, empty lists and the -7 from a buffer that is too small.
 */
package TDL.TDS;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * SECS-II messages built with each TDJVS value overload, read back through Next and NextL.
 */
class TDJVSMssgTest {
  /**
   * Header bytes 2 and 3 give stream 1 and function 3, which readL asserts Find reports as S1F3.
   */
  static final byte[] HEAD = {0, 0, 1, 3, 0, 0, 0, 0, 0, 1};

  // Each item as NextL gives it, one line an item.
  static List<String> readL(byte[] msg, int len) {
    List<String> out = new ArrayList<>();
    StringBuffer text = new StringBuffer();
    int[] type = new int[1], amount = new int[1];
    int mid = TDJVS._TDJVSMssgFind(0, msg, len, 0, HEAD, text);
    assertEquals("S1F3", text.toString());
    // A negative result past the last item ends the loop; the text is already indented by depth,
    // so the depth itself is not needed.
    while (TDJVS._TDJVSMssgNextL(mid, 0, msg, type, amount, text) >= 0) {
      out.add(text + " " + type[0] + "/" + amount[0]);
    }
    TDJVS._TDJVSMssgExit(mid, 0, msg);
    return out;
  }

  @Test
  void valueOverloadsReadBack() {
    byte[] buf = new byte[256];
    int mid = TDJVS._TDJVSMssgInit(0, buf, 256, 0);
    // Type 0 is a list; amount 9 declares the nine items built after it, and null gives it no
    // data.
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 0, 9, (byte[])null);
    // Amount 0 with a string takes the string's own length, here 4.
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 16, 0, "LOAD");
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 8, 2, new byte[] {1, 0});
    // A ByteBuffer value for type 41 (U1) reads back as 5 6.
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 41, 2, ByteBuffer.wrap(new byte[] {5, 6}));
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 42, 2, new short[] {8, 300});
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 28, 1, new int[] {-70000});
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 24, 1, new long[] {1L << 40});
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 36, 1, new float[] {1.5f});
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 32, 1, new double[] {-2.25});
    TDJVS._TDJVSMssgBuildL(mid, 0, buf, "long text");
    int len = TDJVS._TDJVSMssgEnd(mid, 0, buf);

    assertEquals(List.of("<L [9] 0/9", "  <A [4] \"LOAD\"> 16/4", "  <B [2] 0x01 0x00> 8/2",
        "  <U1 [2] 5 6> 41/2", "  <U2 [2] 8 300> 42/2", "  <I4 [1] -70000> 28/1",
        "  <I8 [1] 1099511627776> 24/1", "  <F4 [1] 1.5> 36/1", "  <F8 [1] -2.25> 32/1",
        "  <A [9] \"long text\"> 16/9"), readL(buf, len));

    // The asserted values show that Next fills v in the order ByteBuffer's default big-endian
    // getters read, e.g. U2 8 and 300 from offsets 0 and 2.
    ByteBuffer v = ByteBuffer.allocate(64);
    int[] type = new int[1], size = new int[1], amount = new int[1];
    mid = TDJVS._TDJVSMssgFind(0, buf, len, 0, HEAD, new StringBuffer());
    List<Object> got = new ArrayList<>();
    while (TDJVS._TDJVSMssgNext(mid, 0, buf, type, size, amount, v, 64) >= 0) {
      switch (type[0]) {
        // Text is the first amount bytes of v's backing array, decoded with the platform charset.
        case 16: got.add(new String(v.array(), 0, amount[0])); break;
        case 8: case 41: got.add(v.get(0) + "," + v.get(1)); break;
        case 42: got.add(v.getShort(0) + "," + v.getShort(2)); break;
        case 28: got.add(v.getInt(0)); break;
        case 24: got.add(v.getLong(0)); break;
        case 36: got.add(v.getFloat(0)); break;
        case 32: got.add(v.getDouble(0)); break;
        // The list reaches this case as type 0, size 0, amount 9.
        default: got.add(type[0] + ":" + size[0] + ":" + amount[0]);
      }
    }
    TDJVS._TDJVSMssgExit(mid, 0, buf);
    assertEquals(List.of("0:0:9", "LOAD", "1,0", "5,6", "8,300", -70000, 1L << 40, 1.5f, -2.25,
        "long text"), got);
  }

  @Test
  void itemRules() {
    byte[] buf = new byte[64];
    int mid = TDJVS._TDJVSMssgInit(0, buf, 64, 0);
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 0, 3, (byte[])null);
    // Amount 6 with a 2-character string pads the item with spaces to 6.
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 16, 6, "AB");
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 16, 0, "whole string");
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 0, 0, (byte[])null);
    int len = TDJVS._TDJVSMssgEnd(mid, 0, buf);
    assertEquals(List.of("<L [3] 0/3", "  <A [6] \"AB    \"> 16/6",
        "  <A [12] \"whole string\"> 16/12", "  <L [0] 0/0"), readL(buf, len));

    // Size 4 cannot hold a 5-character item, so End returns -7.
    mid = TDJVS._TDJVSMssgInit(0, buf, 4, 0);
    TDJVS._TDJVSMssgBuild(mid, 0, buf, 16, 0, "12345");
    assertEquals(-7, TDJVS._TDJVSMssgEnd(mid, 0, buf));
  }
}
