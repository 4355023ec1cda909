/*
 * Opens HOST and EQUIP paths from Sample.ini, each with a master data handle over the templates in
 * ../001_part. The paths and handles are created before each test and freed after it. buildS2F49
 * fills the host's S2F49 template by item name, where each :n suffix indexes an element of a
 * nested list. The tests read that message back through TDJVSMssgTest.readL and by name on the
 * equipment side, answer it through AutoRes, and check the -930 and -931 results.
 */
package TDL.TDS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Master data messages from the programs' template file, on a HOST and an EQUIP path.
 */
class TDJVSMDTest {
  static final String INI = "../001_part/Sample.ini";

  int host, equip, mdHost, mdEquip;
  byte[] buf = new byte[1024];

  @BeforeEach
  void open() {
    host = TDJVS._TDJVSCommOpen(2, INI, "HOST");
    equip = TDJVS._TDJVSCommOpen(2, INI, "EQUIP");
    // One master data handle per path, each bound to that path's fd.
    mdHost = TDJVS._TDJVSMDMssgInitialize(0x4000, host, "../001_part");
    mdEquip = TDJVS._TDJVSMDMssgInitialize(0x4000, equip, "../001_part");
    assertTrue(mdHost > 0 && mdEquip > 0);
  }

  @AfterEach
  void close() {
    // Handles are freed before the paths they were bound to are closed.
    TDJVS._TDJVSMDMssgTerminate(mdHost, 0);
    TDJVS._TDJVSMDMssgTerminate(mdEquip, 0);
    TDJVS._TDJVSCommClose(host, 0);
    TDJVS._TDJVSCommClose(equip, 0);
  }

  // S2F49 built by names: 2 lists, of 1 and 2 wafers; the PPIDs of the second are left unset.
  int buildS2F49() {
    TDJVS._TDJVSMDMssgInit(mdHost, 0, buf, 1024, "S2F49");
    TDJVS._TDJVSMDMssgBuild(mdHost, 0, buf, "LOTID", 0, "LOT7");
    // NOI1 = 2 gives the outer list two elements, and NOI2:1 = 1 and NOI2:2 = 2 size its inner
    // lists, matching the <L [2]>, <L [1]>, <L [2]> nesting asserted below.
    TDJVS._TDJVSMDMssgBuild(mdHost, 0, buf, "NOI1", 1, new int[] {2});
    TDJVS._TDJVSMDMssgBuild(mdHost, 0, buf, "NOI2:1", 1, new int[] {1});
    TDJVS._TDJVSMDMssgBuild(mdHost, 0, buf, "NOI2:2", 1, new int[] {2});
    TDJVS._TDJVSMDMssgBuild(mdHost, 0, buf, "WAFERID:1:1", 0, "W11");
    TDJVS._TDJVSMDMssgBuild(mdHost, 0, buf, "PPID:1:1", 0, "P11");
    TDJVS._TDJVSMDMssgBuild(mdHost, 0, buf, "WAFERID:2:1", 0, "W21");
    TDJVS._TDJVSMDMssgBuild(mdHost, 0, buf, "WAFERID:2:2", 0, "W22");
    return TDJVS._TDJVSMDMssgEnd(mdHost, 0, buf);
  }

  @Test
  void buildByNames() {
    // Items not built by name keep their template values: B 0x00, A "LOAD", B 0x01 and B 0x00; the
    // unset PPID:2:1 and PPID:2:2 come out as empty A items.
    assertEquals(List.of("<L [3] 0/3", "  <B [1] 0x00> 8/1", "  <A [4] \"LOAD\"> 16/4",
        "  <L [4] 0/4", "    <B [1] 0x01> 8/1", "    <B [1] 0x00> 8/1", "    <A [4] \"LOT7\"> 16/4",
        "    <L [2] 0/2", "      <L [1] 0/1", "        <L [2] 0/2", "          <A [3] \"W11\"> 16/3",
        "          <A [3] \"P11\"> 16/3", "      <L [2] 0/2", "        <L [2] 0/2",
        "          <A [3] \"W21\"> 16/3", "          <A [0] \"\"> 16/0", "        <L [2] 0/2",
        "          <A [3] \"W22\"> 16/3", "          <A [0] \"\"> 16/0"),
        TDJVSMssgTest.readL(buf, buildS2F49()));
  }

  @Test
  void findThenNextByNames() {
    int len = buildS2F49();
    StringBuffer name = new StringBuffer();
    // 0x8231 packs stream 2 in the high byte, with its top bit set, and function 49 (0x31) in the
    // low byte; Find returns a positive id and names the matched template.
    assertTrue(TDJVS._TDJVSMDMssgFind(mdEquip, 0, buf, len, 0x8231, name) > 0);
    assertEquals("S2F49", name.toString());

    StringBuffer text = new StringBuffer();
    int[] n = new int[1];
    // By-name reads take a size limit: 64 characters for text, or an amount of 1 for a number,
    // which returns 1 and fills n.
    TDJVS._TDJVSMDMssgNext(mdEquip, 0, buf, "LOTID", 64, text);
    assertEquals("LOT7", text.toString());
    assertEquals(1, TDJVS._TDJVSMDMssgNext(mdEquip, 0, buf, "NOI1", 1, n));
    assertEquals(2, n[0]);
    TDJVS._TDJVSMDMssgNext(mdEquip, 0, buf, "WAFERID:2:1", 64, text);
    assertEquals("W21", text.toString());

    int[] type = new int[1], amount = new int[1];
    StringBuilder all = new StringBuilder();
    // NextL returns items until its result goes negative, and on a master data handle each line
    // carries the item's name, e.g. LOTID "LOT7"; the collected text still contains LOTID and NOI1
    // although they were read by name earlier.
    while (TDJVS._TDJVSMDMssgNextL(mdEquip, 0, buf, type, amount, text) >= 0) {
      all.append(text).append('\n');
    }
    TDJVS._TDJVSMDMssgExit(mdEquip, 0, buf);
    assertTrue(all.indexOf("    <A [4] LOTID \"LOT7\">\n    <L [2] NOI1\n      <L [1] NOI2:1\n") > 0, all.toString());
    assertTrue(all.indexOf("<A [3] WAFERID:2:2 \"W22\">") > 0, all.toString());
  }

  @Test
  void autoResCopiesLotId() {
    int len = buildS2F49();
    StringBuffer inq = new StringBuffer(), ans = new StringBuffer();
    int[] sf = new int[1];
    // Header bytes 2 and 3 hold 0x82 and 49, the same S2F49 as Find above; AutoRes replaces buf
    // with the reply, within 1024 bytes, and returns its length.
    byte[] head = {0, 0, (byte)0x82, 49, 0, 0, 0, 0, 0, 1};
    len = TDJVS._TDJVSMDMssgAutoRes(mdEquip, 0, head, buf, len, 1024, inq, ans, sf);
    assertEquals("S2F49", inq.toString());
    assertEquals("S2F50", ans.toString());
    // 0x0232 is stream 2, function 50, with the top bit of the stream byte clear.
    assertEquals(0x0232, sf[0]);
    // The reply copies LOT7 from the primary's LOTID, while PODID and the B 0x00 come from the
    // template.
    assertEquals(List.of("<L [2] 0/2", "  <B [1] 0x00> 8/1", "  <L [2] 0/2",
        "    <A [5] \"PODID\"> 16/5", "    <A [4] \"LOT7\"> 16/4"), TDJVSMssgTest.readL(buf, len));
  }

  @Test
  void undefinedNameAndMissingReply() {
    // -930 when no template has the given name.
    assertEquals(-930, TDJVS._TDJVSMDMssgInit(mdHost, 0, buf, 1024, "S9F9"));
    // The equipment sends S6F11 itself, so it is no primary that the equipment answers.
    TDJVS._TDJVSMDMssgInit(mdEquip, 0, buf, 1024, "S6F11");
    int len = TDJVS._TDJVSMDMssgEnd(mdEquip, 0, buf);
    int[] sf = new int[1];
    byte[] head = {0, 0, (byte)0x86, 11, 0, 0, 0, 0, 0, 1};
    assertEquals(-930, TDJVS._TDJVSMDMssgAutoRes(mdEquip, 0, head, buf, len, 1024,
        new StringBuffer(), new StringBuffer(), sf));
    // S6F12 from the host fits, but no S6F13 is defined.
    TDJVS._TDJVSMDMssgInit(mdHost, 0, buf, 1024, "S6F12");
    len = TDJVS._TDJVSMDMssgEnd(mdHost, 0, buf);
    // Setting byte 3 to 12 makes the header match the S6F12 now in buf.
    head[3] = 12;
    assertEquals(-931, TDJVS._TDJVSMDMssgAutoRes(mdEquip, 0, head, buf, len, 1024,
        new StringBuffer(), new StringBuffer(), sf));
  }
}
