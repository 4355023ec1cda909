/*
 * Opens the HOST and EQUIP sections of Sample.ini inside one JVM and checks the link protocol
 * between them. The udrv field selects the Comm or UDrv form of each native call in open, send,
 * status, recv and close, so linkWalk runs the same steps through both entry sets. pair connects
 * and selects first; the tests then exchange messages, an error reply, a select status and a
 * separate. The shared dev, sf, xid, buf and head arrays hold each call's outputs.
 */
package TDL.TDS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The HOST and EQUIP paths of the programs' Sample.ini, both ends in this JVM, through the Comm
 * entries and once through the UDrv entries.
 */
class TDJVSLinkTest {
  static final String INI = "../001_part/Sample.ini";

  boolean udrv = false;
  /**
   * One-element arrays receive recv's out values; tests read them right after a call, before the
   * next recv overwrites them.
   */
  int[] dev = new int[1], sf = new int[1], xid = new int[1];
  /**
   * buf is both the data sent and the receive buffer, and head is the header for both directions.
   */
  byte[] buf = new byte[64], head = new byte[12];

  int open(String sect) {
    return udrv ? TDJVS._TDJVSUDrvOpen(2, INI, sect, 0) : TDJVS._TDJVSCommOpen(2, INI, sect);
  }

  int send(int fd, int flags, int d, int s, int x, int len) {
    return udrv ? TDJVS._TDJVSUDrvSend(fd, flags, d, s, x, buf, len, head)
        : TDJVS._TDJVSCommSend(fd, flags, d, s, x, buf, len, head);
  }

  int status(int fd) {
    return udrv ? TDJVS._TDJVSUDrvStatus(fd, 0) : TDJVS._TDJVSCommStatus(fd, 0);
  }

  // Receives until something other than "no data" comes, for at most 5 s.
  int recv(int fd, int size) throws InterruptedException {
    // 500 tries of 10 ms give the 5 s limit; -951 is "no data", so a length or any status notice
    // ends the wait.
    for (int i = 0; i < 500; i++) {
      int n = udrv ? TDJVS._TDJVSUDrvRecv(fd, 0, dev, sf, xid, buf, size, head)
          : TDJVS._TDJVSCommRecv(fd, 0, dev, sf, xid, buf, size, head);
      if (n != -951) return n;
      Thread.sleep(10);
    }
    return -951;
  }

  void close(int... fds) {
    for (int fd : fds) {
      if (udrv) TDJVS._TDJVSUDrvClose(fd, 0); else TDJVS._TDJVSCommClose(fd, 0);
    }
  }

  // Opens both ends, then the equipment connects and selects.
  int[] pair() throws InterruptedException {
    int host = open("HOST"), equip = open("EQUIP");
    assertTrue(host > 0 && equip > 0);
    // Flags 0x0100 from the equipment connect: the host then receives -991 with status 1, the pair
    // the programs print as Connected.
    assertEquals(0, send(equip, 0x0100, 0, 0, 0, 0));
    assertEquals(-991, recv(host, 64));
    assertEquals(1, status(host));
    // Flags 0x0200 select: both ends receive -992 and the equipment's status becomes 2.
    assertEquals(0, send(equip, 0x0200, 0, 0, 0, 0));
    assertEquals(-992, recv(host, 64));
    assertEquals(-992, recv(equip, 64));
    assertEquals(2, status(equip));
    return new int[] {host, equip};
  }

  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void linkWalk(boolean udrv) throws InterruptedException {
    this.udrv = udrv;
    int[] fd = pair();
    int host = fd[0], equip = fd[1];
    try {
      // A primary with no data; send returns its new transaction id, which the host must see in
      // xid and echo back.
      int x = send(equip, 0, 0, 0x8101, 0, 0);
      assertTrue(x > 0);
      assertEquals(0, recv(host, 64));
      assertEquals(0x8000, dev[0]);
      assertEquals(0x8101, sf[0]);
      assertEquals(x, xid[0]);
      buf[0] = 0x01;
      buf[1] = 0x00;
      // The reply reuses the received dev and transaction id and carries 2 data bytes; send
      // returns that same id.
      assertEquals(x, send(host, 0, dev[0], 0x0102, x, 2));
      assertEquals(2, recv(equip, 64));
      assertEquals(0x0102, sf[0]);
      assertEquals(x, xid[0]);
      assertEquals(0, udrv ? TDJVS._TDJVSUDrvUserComment(host, 0, "S1F2 sent")
          : TDJVS._TDJVSCommUserComment(host, 0, "S1F2 sent"));

      int y = send(equip, 0, 0, 0x8101, 0, 0);
      assertEquals(0, recv(host, 64));
      // The host answers the second primary with an error instead of a reply, so the equipment
      // receives -997 carrying y as its transaction id.
      assertEquals(0, udrv ? TDJVS._TDJVSUDrvSendError(host, 0, dev[0], sf[0], head)
          : TDJVS._TDJVSCommSendError(host, 0, dev[0], sf[0], head));
      assertEquals(-997, recv(equip, 64));
      assertEquals(y, xid[0]);

      // Select status 1 from the equipment reaches the host as -998 and drops the host's status to
      // 1.
      assertEquals(0, udrv ? TDJVS._TDJVSUDrvSelectStatus(equip, 0, 1) : TDJVS._TDJVSCommSelectStatus(equip, 0, 1));
      assertEquals(-998, recv(host, 64));
      assertEquals(1, status(host));

      // Flags 0x0900 separate: the equipment's status is 0 at once, the host gets -999 and status
      // 0, and later sends fail with -999.
      assertEquals(0, send(equip, 0x0900, 0, 0, 0, 0));
      assertEquals(0, status(equip));
      assertEquals(-999, recv(host, 64));
      assertEquals(0, status(host));
      assertEquals(-999, send(equip, 0, 0, 0x8101, 0, 0));
    } finally {
      close(host, equip);
    }
  }

  @Test
  void tooSmallBufferKeepsHeaderAndFrame() throws InterruptedException {
    int[] fd = pair();
    try {
      // 20 data bytes go to a receive whose size is only 4.
      int x = send(fd[1], 0, 0, 0x860B, 0, 20);
      // The -7 result still fills sf, xid and the header, whose byte 3 is the function 11 (0x0B);
      // the next empty message then arrives normally with the same size.
      assertEquals(-7, recv(fd[0], 4));
      assertEquals(0x860B, sf[0]);
      assertEquals(x, xid[0]);
      assertEquals(11, head[3]);
      send(fd[1], 0, 0, 0x8101, 0, 0);
      assertEquals(0, recv(fd[0], 4));
      assertEquals(0x8101, sf[0]);
    } finally {
      close(fd);
    }
  }
}
