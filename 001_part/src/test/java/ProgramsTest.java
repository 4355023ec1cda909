/*
 * Runs JVIo and JavaIo each as separate JVM processes: a host started with "h" and an equipment
 * started with "e". The tests drive their menus as a person at a terminal would. Console launches
 * one process with this JVM's java binary, class path and jna.library.path, and merges its error
 * output into the captured text. It lets a test type lines and wait for texts in order.
 * hostAndEquipment walks a connect, select, S1F1, S2F49 and S6F11 exchange and then a separate,
 * and the other two tests check exit on closed input and the usage line printed without an
 * argument.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * JVIo and JavaIo as a user runs them: a host and an equipment process, in 001_part with its
 * Sample.ini, fed through standard input.
 */
class ProgramsTest {

  /** One program process: what it prints, read past a cursor, and what is typed to it. */
  static class Console {
    final Process p;
    /**
     * A StringBuffer, because the reader thread appends to it while expect searches it from the
     * test thread.
     */
    final StringBuffer out = new StringBuffer();
    final Thread reader;
    /**
     * Index just past the last matched text; expect searches only from here, so one output line
     * can never satisfy two expectations.
     */
    int at = 0;

    Console(String main, String... args) throws IOException {
      String[] cmd = new String[5 + args.length];
      cmd[0] = System.getProperty("java.home") + "/bin/java";
      cmd[1] = "-Djna.library.path=" + System.getProperty("jna.library.path");
      cmd[2] = "-cp";
      cmd[3] = System.getProperty("java.class.path");
      cmd[4] = main;
      System.arraycopy(args, 0, cmd, 5, args.length);
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      InputStream in = p.getInputStream();
      reader = new Thread(() -> {
        try {
          // Each byte is cast straight to a char, so output is taken as single-byte text; the loop
          // ends when the process closes its output.
          for (int c; (c = in.read()) >= 0; ) out.append((char)c);
        } catch (IOException e) {
        }
      });
      // A daemon thread, so a reader blocked on a hung process does not keep the test JVM alive.
      reader.setDaemon(true);
      reader.start();
    }

    void type(String... lines) throws IOException {
      OutputStream o = p.getOutputStream();
      // Each line gets a trailing newline, since the programs read their menu input line by line.
      for (String l : lines) o.write((l + "\n").getBytes(StandardCharsets.US_ASCII));
      o.flush();
    }

    // Waits up to 10 s for each text in turn, each after the one before.
    void expect(String... texts) throws InterruptedException {
      for (String s : texts) {
        int i = -1;
        // Polls every 10 ms up to 1000 times, giving the 10 s limit; i keeps the last indexOf
        // result for the assertion.
        for (int n = 0; n < 1000 && (i = out.indexOf(s, at)) < 0; n++) Thread.sleep(10);
        assertTrue(i >= 0, "no \"" + s + "\" in:\n" + out.substring(at));
        // Moving the cursor past the match means the next text only counts if it appears after
        // this one.
        at = i + s.length();
      }
    }

    void exits() throws InterruptedException {
      assertTrue(p.waitFor(10, TimeUnit.SECONDS), out.toString());
      // Joined after the process exits so out holds the whole output before a caller reads it, as
      // usageWithoutArgument does.
      reader.join(10000);
      assertEquals(0, p.exitValue());
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"JVIo", "JavaIo"})
  void hostAndEquipment(String main) throws Exception {
    Console h = new Console(main, "h");
    Console e = null;
    try {
      h.expect("(H) Opened");
      e = new Console(main, "e");
      // The equipment connects and selects by itself at start-up, so both ends report 992,2
      // without any typing.
      e.expect("(E) Opened", "(E) Connected", "(E) Selected", "STATUS = 992,2 : Selected");
      h.expect("STATUS = 991,1 : Connected", "STATUS = 992,2 : Selected");

      // Menu choices 2 then 1 on the equipment send S1F1; the host answers with S1F2, whose body
      // is an empty list.
      e.type("2", "1");
      e.expect("[SEND]  Dev=0x0000  S1F1       W", "[RECV]  Dev=0x0000  S1F2 ", "  <L [0]\n  >\n");
      h.expect("[RECV]  Dev=0x0000  S1F1      RW", "[SEND]  Dev=0x0000  S1F2 ");

      h.type("2", "2");
      h.expect("[SEND]  Dev=0x0000  S2F49 ", "LOTID (0001)", "0001-1-01", "0001-1-02", "0001-2-01",
          "0001-2-02", "\n  >\n", "[RECV]  Dev=0x0000  S2F50 ", "LOTID (0001)");
      e.expect("[RECV]  Dev=0x0000  S2F49 ", "[SEND]  Dev=0x0000  S2F50 ");

      e.type("2", "2");
      e.expect("[SEND]  Dev=0x0000  S6F11 ", "<U2 [1] 1>", "[RECV]  Dev=0x0000  S6F12 ");
      h.expect("[RECV]  Dev=0x0000  S6F11 ", "[SEND]  Dev=0x0000  S6F12 ");

      // Choice 1 with nothing waiting reports 951,2, the "No data" result.
      e.type("1");
      e.expect("STATUS = 951,2 : No data");
      e.type("0");
      e.expect("(E) Separate");
      e.exits();
      // Once the equipment has separated and exited, the host reports 999,0.
      h.expect("STATUS = 999,0 : Not connected");
      h.type("0");
      h.exits();
    } finally {
      // Killed in finally so a failed expect does not leave either process running.
      h.p.destroyForcibly();
      if (e != null) e.p.destroyForcibly();
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"JVIo", "JavaIo"})
  void endOfInputExits(String main) throws Exception {
    Console h = new Console(main, "h");
    try {
      h.expect("(H) Opened", "Req (0:Exit 2:Send) : ");
      // Closing standard input gives the program end-of-file at its prompt, and it must still exit
      // with code 0.
      h.p.getOutputStream().close();
      h.exits();
    } finally {
      h.p.destroyForcibly();
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"JVIo", "JavaIo"})
  void usageWithoutArgument(String main) throws Exception {
    Console c = new Console(main);
    c.exits();
    // The whole output must be just the usage line naming the main class.
    assertEquals(main + " {h|e}\n", c.out.toString());
  }
}
