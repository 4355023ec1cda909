/*
 * Runs a console program that exchanges SECS messages over a TDSComm link, acting as host or as
 * equipment depending on the command-line argument. main calls Host or Equip. Each opens the
 * shared SAcb, starts a RecvProcThread and then loops on a numeric menu that sends built messages
 * or does a manual receive. The receive thread polls SAcb and hands each result to CBRecvProc,
 * which prints it through DispData and DispSECSMssg and answers S1F1, S2F49 and S6F11 with the
 * matching reply builder. The volatile Break flag stops that thread, and SAcb stays open until the
 * thread has been joined.
 */
import TDL.TDS.TDSComm;
import TDL.TDS.TDSMssg;
import TDL.TDS.TDSUDrv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UnknownFormatConversionException;

public class JavaIo {
  static final int EBADF			= 9;
  static final int EBUSY			= 16;
  static final int ENOMEM			= 12;
  static final int ENODEV			= 19;
  static final int E2BIG			=	7;
  static final int E_NOTCONNECT			= 999;		/* Not Connected			*/
  static final int E_DESELECT			= 998;		/* Deselect				*/
  static final int E_REJECT			= 997;		/* Reject				*/
  static final int E_SELECT			= 992;		/* Select				*/
  static final int E_CONNECT			= 991;		/* Connect				*/
  static final int E_RETRYOVER			= 989;		/* Retry over				*/
  static final int E_T8TIMEDOUT			= 988;		/* T8 Timed Out				*/
  static final int E_T7TIMEDOUT			= 987;		/* T7 Timed Out				*/
  static final int E_T6TIMEDOUT			= 986;		/* T6 Timed Out				*/
  static final int E_T5TIMEDOUT			= 985;		/* T5 Timed Out				*/
  static final int E_T4TIMEDOUT			= 984;		/* T4 Timed Out				*/
  static final int E_T3TIMEDOUT			= 983;		/* T3 Timed Out				*/
  static final int E_T2TIMEDOUT			= 982;		/* T2 Timed Out				*/
  static final int E_T1TIMEDOUT			= 981;		/* T1 Timed Out				*/
  static final int E_ILLBLOCK			= 980;		/* Illegal block#			*/
  static final int E_NODATA			= 951;		/* No Data				*/
  static final int SECS_MODE			= 1;
  static final int FUNC_TYPE		= 0;
	/**
	 * The name suggests a mask for TDSUDrv, but nothing in this class reads it.
	 */
	static final int UDRV_MASK		= 0x8383FFFF;
  static final int USE_CALLBACK		= 1;		// Use Callback Function
  static final int MSSG_DISP_TYPE	= 32;
  static final int MSSG_USE_NEXTL	= 1;

  /**
   * Shared by the main thread and the receive thread. Host and Equip assign it before th.start(),
   * and close and clear it only after th.join().
   */
  static TDSComm SAcb;
  static TDSUDrv UAcb;

  static final String PARAMFILE = "Sample.ini";

  /**
   * Volatile so that the main thread's write of 1 is seen by the receive thread's while test.
   * Without it that loop might never observe the change.
   */
  static volatile int Break = 0;
  /**
   * Read by CBRecvProc on the receive thread. It is written before th.start(), so the thread sees
   * the value (0 in Host, 1 in Equip) when it chooses between the host and equipment replies to
   * S1F1.
   */
  static int OType = 0;

  /**
   * Wraps System.out.printf so that a bad format prints a fixed line instead of throwing. This
   * matters most on the receive thread, where an exception would end the polling loop.
   */
  private static void printf(String format, Object... args) {
    try {
      System.out.printf(format, args);
    }
    catch (java.util.UnknownFormatConversionException ex) {
      System.out.printf("Format error\n");
    }
    catch (Exception ex) {
      System.out.printf("Printf error\n");
    }
  }

  /**
   * Sleeps for wt milliseconds. An interrupt is swallowed, so the sleep just ends early and the
   * caller carries on polling.
   */
  private static void Sleep(int wt) {
    try {
      try {
        Thread.sleep(wt);
      } catch (InterruptedException ex) {
      }
    } 
		catch (Exception ex) {
    }
  }

  /**
   * Prompts once; at end of input, or on a read error, the result is null.
   */
  private static String ReadLine(BufferedReader br, String mssg) {
    for (;;) {
      printf("%s", mssg);
      try {
        return br.readLine();
      } 
			catch (Exception ex) {
        return null;
      }
    }
  }

  /**
   * Repeats until the line parses in the given radix, so non-numeric input just prompts again.
   * The end of input, or a read error, gives 0 (Exit).
   */
  private static int ReadInt(BufferedReader br, String mssg, int radix) {
    for (;;) {
      String s = ReadLine(br, mssg);
      if (s == null)
        return 0;
      try {
        return Integer.parseInt(s, radix);
      } 
			catch (Exception ex) {
      }
    }
  }
	
  /**************************************************************
		SECS message viewer
  **************************************************************/
private static void DispSECSMssg( int IO_Flag, byte[] Header,
		                              int DeviceId, int Stream_Function, int Message_Id,
																	byte[] SENDDatabuffer, int DataSize ) 
{
  // Indexed by IO_Flag: 1 marks a received message and 2 a sent one. Any other value would be out
  // of range.
  String[] OTypeStr = { "SRES", "RECV", "SEND" };
	
  StringBuffer Buffer = new StringBuffer();
  TDSMssg mssg = new TDSMssg();

	// One-element arrays act as out-parameters that _TDSMssgNextL fills with the type and amount
	// of each item.
	int[] type = new int[1];
	int[] amount = new int[1];
	int i, j;
	int lev;
  int lev_bak = 0;
  // Bits 0x70 of this value decide whether list closers are printed; MSSG_DISP_TYPE passes the
  // "> 16" tests below, and the 0x3000 or 0x2000 bits added later leave those bits alone.
  int flags = MSSG_DISP_TYPE;
	int find_flags = 0;
  String rply = " ";
  if ((DeviceId & 0x8000) != 0) 
		rply = "R";
  String wait = " ";
  // Bit 0x8000 is the wait bit shown as "W"; the requests sent here set it (0x8101, 0x8231,
  // 0x860b) and the replies leave it clear (0x0102, 0x0232, 0x060c).
  if ((Stream_Function & 0x8000) != 0) 
		wait = "W";
  // Splits the stream and function out of the 16-bit code, dropping the wait bit. For example,
  // 0x860b gives (0x0600)/256 = 6 and 0x0b = 11, so the label is "S6F11".
  String ofs = String.format("S%dF%d", (Stream_Function & 0x7f00) / 256, Stream_Function & 0x00ff);

  // Bit 0x8000 of DeviceId is masked off here because it is already shown as the "R" flag. A
  // device of 0x8001 prints as Dev=0x0001 with R.
  printf("[%s]  Dev=0x%04x  %-8s  %s%s  XId=0x%04x  Len=%4d\n", 
									OTypeStr[IO_Flag], 
									DeviceId & 0x7fff, ofs, rply, wait, Message_Id, DataSize);
  // With no body only the header line is printed. Error cases in DispData set DataSize to 0 to
  // reach this path.
  if (DataSize > 0) {
    // Received data (IO_Flag 1 equals SECS_MODE) gets the 0x3000 bits, and sent data gets only
    // 0x2000. The same bits go into both the find call and each NextL call.
    if (IO_Flag == SECS_MODE) {
			flags |= 0x3000;
			find_flags |= 0x3000;
    } 
		else {
			flags |= 0x2000;
			find_flags |= 0x2000;
    }
    // A negative count skips the whole body print, including the _TDSMssgExit call.
    int cnt = mssg._TDSMssgFind(find_flags, SENDDatabuffer, DataSize, 0, Header);
		if (cnt >= 0) {
      lev_bak = 0;
      for (;;) {
        // Each call returns the nesting level of the next item and fills Buffer with its text. A
        // negative level ends the walk.
        lev = mssg._TDSMssgNextL(flags, SENDDatabuffer, type, amount, Buffer);
        if (lev < 0)
					break;
				// close the lists that ended since the previous item
				if ((flags & 0x70) > 16) {
					// Prints one ">" per level closed, indenting two spaces per level. For
					// example, going from lev_bak 3 to lev 1 prints ">" indented 6 spaces, then
					// ">" indented 4 spaces.
					for (j = lev_bak; j > lev; j--) {
						for (i = 0; i < j; i++)
							printf("  ");
						printf(">\n");
					}
				}
				lev_bak = lev;
        printf("  %s\n", Buffer.toString());
				// When both type and amount come back zero, a closer is printed one level deeper than
				// the item just shown.
				if ((flags & 0x70) > 16 && type[0] == 0 && amount[0] == 0) {
					for (i = 0; i <= lev_bak; i++)
						printf("  ");
					printf(">\n");
				}
      }
      // close the lists still open at the end
      if ((flags & 0x70) > 16) {
				// Closes every level still open down to 0. From lev_bak 2 this prints ">" with 4
				// spaces and then ">" with 2 spaces.
				for (j = lev_bak; j > 0; j--) {
					for (i = 0; i < j; i++)
						printf("  ");
					printf(">\n");
				}
			}
			mssg._TDSMssgExit(0, SENDDatabuffer);
    }
  }
}

	/**************************************************************************
		Prints the status of a send/receive and then the message itself
	***************************************************************************/

  private static int DispData(int IO_Flag, 
		                            byte[] Header, 
																int DeviceId,
																int Stream_Function, 	
																int Message_Id,
																byte[] SENDDatabuffer, 
																int DataSize, 
																int STATUS) 
{
  String STATUSType;
  String STAT_EnaStr;
	// Serror is 1 only while a negative STATUS should suppress the message print. Two device and
	// size errors clear it again so that the header still shows.
	int Serror = 0;

	if (STATUS < 0) {
		Serror = 1;
    // Covers the link codes 980 to 999 and 951, which are printed by name together with
    // _TDSCommStatus(0). For example, STATUS = -997 prints "STATUS = 997,<comm status> : Rejected
    // XId=0x…".
    if ((STATUS >= -999 && STATUS <= -980) || STATUS == -951) {
      STAT_EnaStr = String.format("STATUS = %d,%d : ", 
				                           -STATUS, SAcb._TDSCommStatus(0));
      switch (-STATUS) {
				case 951: STATUSType = "No data"; break;
				case 980: STATUSType = "Illegal block#"; break;
				case 981: STATUSType = "T1 Timeout occur"; break;
				case 982: STATUSType = "T2 Timeout occur"; break;
				case 983: STATUSType = "T3 Timeout occur"; break;
				case 984: STATUSType = "T4 Timeout occur"; break;
				case 985: STATUSType = "T5 Timeout occur"; break;
				case 986: STATUSType = "T6 Timeout occur"; break;
				case 987: STATUSType = "T7 Timeout occur"; break;
				case 988: STATUSType = "T8 Timeout occur"; break;
				case 989: STATUSType = "Retry over"; break;
				case 991: STATUSType = "Connected"; break;
				case 992: STATUSType = "Selected"; break;
				case 999: STATUSType = "Not connected"; break;
				case 998: STATUSType = "Deselected"; break;
				case 997: STATUSType = String.format("Rejected XId=0x%04x", Message_Id); break;
				// Codes in the range with no name, such as 990 or 993 to 996, print just the
				// number prefix.
				default : STATUSType = "";
      }
      printf("%s%s\n" , STAT_EnaStr, STATUSType);
    } 
		else {
      printf("ERROR  [%d]", STATUS);
      // For -19 (ENODEV) and -7 (E2BIG) the message is still displayed, but with DataSize 0, so
      // only the header line follows.
      if (STATUS == -ENODEV) {
				printf(" : No such device ID\n");
				Serror = 0;
				DataSize = 0;
      } 
			else if (STATUS == -E2BIG) {
				printf(" : Data size to large\n");
				Serror = 0;
				DataSize = 0;
      } 
			else {
				printf("\n");
      }
    }
	}
  if (Serror == 0) 		// success, or an error that still shows the header
		DispSECSMssg(IO_Flag, Header, DeviceId, Stream_Function, Message_Id, SENDDatabuffer, DataSize);
	// Cleared so that the fixed result below is 0 whatever path was taken.
	Serror = 0;
  return Serror; // always return no err
}


  /**
   * Sends S1F1 (0x8101, wait bit set) with an empty body to device 0 with XId 0. The returned
   * STATUS is passed both as the XId shown and as the status.
   */
  private static int SendS1F1() {
    byte[] header = new byte[12];
    byte[] SENDDatabuffer = new byte[16];
    int Message = 0x8101;
    int DataSize = 0;

    int STATUS = SAcb._TDSCommSend(0, 0, Message, 0, SENDDatabuffer, DataSize, header);

    // IO_Flag 2 selects the "SEND" label.
    DispData(2, header, 0, Message, STATUS, SENDDatabuffer, DataSize, STATUS);
    return STATUS;
  }

  /**
   * Builds the host's S1F2 reply as a list of zero items and sends it on the device and
   * transaction id of the request it answers.
   */
  private static int SendS1F2H(int Dev_Id, int XId) {
    TDSMssg mssg = new TDSMssg();

    byte[] Header = new byte[12];
		byte[] SENDDatabuffer = new byte[256];
    int Message = 0x0102;	/* Stream/Function */
    int DataSize;

    mssg._TDSMssgInit(0, SENDDatabuffer, 256);
		mssg._TDSMssgBuild(0, SENDDatabuffer, 0, 0);
    // _TDSMssgEnd gives the encoded length. A negative value is treated as the status, so the
    // message is reported but never sent.
    DataSize = mssg._TDSMssgEnd(0, SENDDatabuffer);

    int STATUS = 0;
    if (DataSize < 0)
			STATUS = DataSize;
		else
    	STATUS = SAcb._TDSCommSend(0, Dev_Id, Message, XId, SENDDatabuffer, DataSize, Header);

    DispData(2, Header, Dev_Id, Message, STATUS, SENDDatabuffer, DataSize, STATUS);

		Header = null;
		SENDDatabuffer = null;
    return STATUS;
  }

/**
 * Builds the equipment's S1F2 reply: a two-item list holding the strings "EQUIP1" and "01.000".
 * Like the host form, it reuses the caller's device and transaction id.
 */
private static int SendS1F2E(int Dev_Id, int XId) {
    TDSMssg mssg = new TDSMssg();
    byte[] Header = new byte[12];
		byte[] SENDDatabuffer = new byte[256];
    int Message = 0x0102;
    int DataSize;

    mssg._TDSMssgInit(0, SENDDatabuffer, 256);
		mssg._TDSMssgBuild(0, SENDDatabuffer, 0, 2);
    mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 6, "EQUIP1");
    mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 6, "01.000");
    DataSize = mssg._TDSMssgEnd(0, SENDDatabuffer);

    int STATUS = 0;
    if (DataSize < 0)
			STATUS = DataSize;
		else
	    STATUS = SAcb._TDSCommSend(0, Dev_Id, Message, XId, SENDDatabuffer, DataSize, Header);
    DispData(2, Header, Dev_Id, Message, STATUS, SENDDatabuffer, DataSize, STATUS);
		
		Header = null;
		SENDDatabuffer = null;		
    return STATUS;
  }

/* counter. */ static int cnt249 = 0;

/**
 * Sends S2F49 to device 0 as a new transaction with XId 0, holding a header, "LOAD", and a nested
 * list of wafer and PPID strings whose size varies with cnt249.
 */
private static int SendS2F49() {
    TDSMssg mssg = new TDSMssg();

    byte[] Header = new byte[12];
		byte[] SENDDatabuffer = new byte[1024];
    byte[] b = new byte[32];
    int Message = 0x8231;
		int DataSize; 

    int i, j;
	
    cnt249++;
    // xVar cycles through 1 and 2, and yVar through 1 to 10. For example, cnt249 = 3 gives xVar 2
    // and yVar 4, which makes 8 wafer/PPID pairs with ids such as "WAFER(0003-2-04)".
    int xVar = cnt249 % 2 + 1;
    int yVar = cnt249 % 10 + 1;
    String lotid = String.format("LOTID (%04d)", cnt249);

    // The buffer is 1024 bytes here, larger than the 256 used by the other builders, to hold up to
    // 2 x 10 pairs of strings.
    mssg._TDSMssgInit(0, SENDDatabuffer, 1024);
    mssg._TDSMssgBuild(0, SENDDatabuffer, 0, 3); //OUT:LIST(
    b[0] = 0;
    mssg._TDSMssgBuild(0, SENDDatabuffer, 8, 1, b); //OUT:b0
    mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 0, "LOAD"); //OUT:"LOAD"
    mssg._TDSMssgBuild(0, SENDDatabuffer, 0, 4);
    b[0] = 0x01;
    mssg._TDSMssgBuild(0, SENDDatabuffer, 8, 1, b);
    b[0] = 0x00;
    mssg._TDSMssgBuild(0, SENDDatabuffer, 8, 1, b);
    mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 20, lotid); //OUT:$lotid
    mssg._TDSMssgBuild(0, SENDDatabuffer, 0, xVar); //  LIST(n Wfr)
    for (i = 0; i < xVar; ++i) {
      mssg._TDSMssgBuild(0, SENDDatabuffer, 0, yVar); //   LIST(m Slot)
      for (j = 0; j < yVar; ++j) {
				mssg._TDSMssgBuild(0, SENDDatabuffer, 0, 2); 			//    LIST(l)
				mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 20, String.format("WAFER(%04d-%d-%02d)", cnt249, i + 1, j + 1));
				mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 16, String.format("PPID (%04d-%d-%02d)", cnt249, i + 1, j + 1));
			}
    }
    DataSize = mssg._TDSMssgEnd(0, SENDDatabuffer);

    int STATUS = 0;
    if (DataSize < 0)
			STATUS = DataSize;
		else
	    STATUS = SAcb._TDSCommSend(0, 0, Message, 0, SENDDatabuffer, DataSize, Header);

    DispData(2, Header, 0, Message, STATUS, SENDDatabuffer, DataSize, STATUS);
		
		Header = null;
		SENDDatabuffer = null;
    
		return STATUS;
  }	

/* counter. */ static int cnt250 = 0;

  /**
   * Answers an S2F49 with S2F50 (0x0232, no wait bit) on the request's device and XId. The body is
   * a one-byte binary 0 followed by a list of "PODID" and a numbered lot id.
   */
  private static int SendS2F50(int Dev_Id, int XId) {
    TDSMssg mssg = new TDSMssg();

    byte[] Header = new byte[12];
		byte[] SENDDatabuffer = new byte[256];
    byte[] b = new byte[32];
    int Message = 0x0232;

  	int DataSize;

    cnt250++;
    String lotid = String.format("LOTID (%04d)", cnt250);
		
    mssg._TDSMssgInit(0, SENDDatabuffer, 256);
    mssg._TDSMssgBuild(0, SENDDatabuffer, 0, 2);
    b[0] = 0;
    mssg._TDSMssgBuild(0, SENDDatabuffer, 8, 1, b);
    mssg._TDSMssgBuild(0, SENDDatabuffer, 0, 2);
    mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 5, "PODID");
    mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 20, lotid);
    DataSize = mssg._TDSMssgEnd(0, SENDDatabuffer);

    int STATUS;

    if (DataSize < 0)
			STATUS = DataSize;
		else
    	STATUS = SAcb._TDSCommSend(0, Dev_Id, Message, XId, SENDDatabuffer, DataSize, Header);		
    DispData(2, Header, Dev_Id, Message, STATUS, SENDDatabuffer, DataSize, STATUS);

		Header = null;
		SENDDatabuffer = null;
    return STATUS;
  }


/* counter. */ static int cnt611 = 0;

  /**
   * Sends S6F11 to device 0. The body is a three-item list holding the running counter, the value
   * 8, and a list of three strings.
   */
  private static int SendS6F11() {
    TDSMssg mssg = new TDSMssg();

    byte[] Header = new byte[12];
		byte[] SENDDatabuffer = new byte[256];
    short[] sb = new short[4];
    int Message = 0x860b;
  	int DataSize;

    // Wraps at 32768 back to 0, so the (short) cast below stays in 0..32767 and never turns
    // negative.
    if (++cnt611 == 32768)
			cnt611 = 0;
    mssg._TDSMssgInit(0, SENDDatabuffer, 256);
    mssg._TDSMssgBuild(0, SENDDatabuffer, 0, 3);
    sb[0] = (short)cnt611;
    mssg._TDSMssgBuild(0, SENDDatabuffer, 42, 1, sb);
    sb[0] = 8;
    mssg._TDSMssgBuild(0, SENDDatabuffer, 42, 1, sb);
    mssg._TDSMssgBuild(0, SENDDatabuffer, 0, 3);
    mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 16, "DATA1");
    mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 16, "DATA2");
    mssg._TDSMssgBuild(0, SENDDatabuffer, 16, 14, "YYYYMMDDhhmmss");
    DataSize = mssg._TDSMssgEnd(0, SENDDatabuffer);

    int STATUS;
    if (DataSize < 0)
			STATUS = DataSize;
		else
			STATUS = SAcb._TDSCommSend(0, 0, Message, 0, SENDDatabuffer, DataSize, Header);

    DispData(2, Header, 0, Message, STATUS, SENDDatabuffer, DataSize, STATUS);
    return STATUS;
  }

/**
 * Answers an S6F11 with S6F12 (0x060c) on the request's device and XId. The body is a single item
 * built with code 8 and count 1.
 */
private static int SendS6F12(int Dev_Id, int XId) {
    TDSMssg mssg = new TDSMssg();
		
    byte[] Header = new byte[12];
		byte[] SENDDatabuffer = new byte[256];
    int Message = 0x60c;
  	int DataSize;

    mssg._TDSMssgInit(0, SENDDatabuffer, 256);
    mssg._TDSMssgBuild(0, SENDDatabuffer, 8, 1);
		DataSize = mssg._TDSMssgEnd(0, SENDDatabuffer);

    int STATUS;
    if (DataSize < 0)
			STATUS = DataSize;
		else
    	STATUS = SAcb._TDSCommSend(0, Dev_Id, Message, XId, SENDDatabuffer, DataSize, Header);
    DispData(2, Header, Dev_Id, Message, STATUS, SENDDatabuffer, DataSize, STATUS);

		Header = null;
		SENDDatabuffer = null;
    return STATUS;
  }

/**************************************************
		CALLBACK Routine
***************************************************/
  private static int CBRecvProc (
    int Ecode,
	  int STATUS,
    int Dev_Id,
    int Stream_Function, 
		int Message_Id, 
    byte[] Header,
		byte[] SENDDatabuffer ) 
{
  // Every poll result that is not "no data" is printed here, including errors. STATUS is passed
  // both as the data size and as the status.
  DispData(1, Header, Dev_Id, Stream_Function, Message_Id, SENDDatabuffer, STATUS, STATUS);
  // A reply is sent only when the receive thread found no link code (Ecode 0) and STATUS is
  // non-negative. For example, STATUS -981 gives Ecode 81, so nothing is answered.
  if (Ecode == 0)
  if (STATUS >= 0)
  {
    // The same S1F1 code gets a different reply depending on the role chosen in main. The reply
    // goes back with the received Dev_Id and Message_Id, so it matches the request's transaction.
    if (Stream_Function == 0x8101 && OType == 0) { 	/* S1F1 as host */
      SendS1F2H(Dev_Id, Message_Id);
    } 
    else if (Stream_Function == 0x8101 && OType == 1) {	/* S1F1 as equipment */
      SendS1F2E(Dev_Id, Message_Id);
    } 
    else if (Stream_Function == 0x8231) { 		/* S2F49 */
      SendS2F50(Dev_Id, Message_Id);
    } 
    else if (Stream_Function == 0x860b) { 	 	/* S6F11 */
      SendS6F12(Dev_Id, Message_Id);
    }
  }
  return 0;  // always return no err
}

/**
 * Any first argument other than "h" or "e", or no argument at all, only prints the usage line.
 */
public static void main(String[] ags) {
    if (ags.length < 1) {
      printf("JavaIo {h|e}\n");
    } 
		else if (ags[0].equals("h") || ags[0].equals("e")) {
      if (ags[0].equals("h")) {
				Host();
      } 
			else {
				Equip();
      }
    } else {
      printf("JavaIo {h|e}\n");
    }
  }

  private static void Host() {
    byte[] Header = new byte[12];
		byte[] SENDDatabuffer = new byte[1024];
    int[] Message_Id = new int[1];
		int[] Dev_Id = new int[1];
    int[] Stream_Function = new int[1];
    int Stream_Function_No, Ltype;

    int Dev_Id_bak = 0;
    int Message_Id_bak = 0;
    // Created before the open but started only if the open succeeds. If it never starts, join
    // further down returns at once.
    RecvProcThread th = new RecvProcThread();

    OType = 0;        // Actor Type  0=host  /  1=equipment
    Break = 0;

    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

    SAcb = new TDSComm();

    // Opens the link with the "HOST" entry of Sample.ini. A negative result skips the menu and is
    // printed as "(H) Error".
    int STATUS = SAcb._TDSCommOpen(2,
								PARAMFILE,
								"HOST");
    if (STATUS >= 0) {
      printf("(H) Opened\n");
      th.start();
      for (;;) {
	STATUS = 0;
	// The menu also accepts 1 for a manual receive, and 6 and 7 in the send submenu, though the
	// prompt lists only 0 and 2. End of input reads as 0 and exits.
	Ltype = ReadInt(br, "Req (0:Exit 2:Send) : ", 10);
	if (Ltype == 0)
	  break;
	else if (Ltype == 1) {
	  STATUS = SAcb._TDSCommRecv(0, Dev_Id, Stream_Function, Message_Id, SENDDatabuffer, 1024, Header);
	  if (STATUS >= 0) {
	    // Remembered so that send options 6 and 7 can reply to the last message taken by a manual
	    // receive. Messages handled by the receive thread do not update these.
	    Dev_Id_bak = Dev_Id[0];
	    Message_Id_bak = Message_Id[0];
	  }
	  DispData(1, Header, Dev_Id[0], Stream_Function[0], Message_Id[0], SENDDatabuffer, STATUS, STATUS);
	} else if (Ltype == 2) {
	  Stream_Function_No = ReadInt(br, "Message(1:S1F1 2:S2F49) : ", 10);
	  switch (Stream_Function_No) {
	    case 1:
	      STATUS = SendS1F1();
	      break;
	    case 2:
	      STATUS = SendS2F49();
	      break;
	    case 6:
	      STATUS = SendS1F2H(Dev_Id_bak, Message_Id_bak);
	      break;
	    case 7:
	      STATUS = SendS6F12(Dev_Id_bak, Message_Id_bak);
	      break;
	  }
	}
	// Statuses from -999 to -900 are not reported again here. So -19 prints "(H) I/O Error (-19)",
	// while -981 does not.
	if (STATUS < -999 || (-900 < STATUS && STATUS < 0))
	  printf("(H) I/O Error (%d)\n", STATUS);
      }
    }
    // Set before closing so the receive thread leaves its loop, and waited for, so that it is done
    // before SAcb is closed and cleared.
    Break = 1;
    try {
      th.join();
    } catch (InterruptedException ex) {
    }

    // Closing happens only after the join, so the receive thread never calls _TDSCommRecv on a
    // closed or null SAcb.
    if (SAcb != null)
			SAcb._TDSCommClose(0);
		SAcb = null;

    if (UAcb != null)
			UAcb._TDSUDrvClose(0);
		UAcb = null;

    if (STATUS < 0)
			printf("(H) Error (%d)\n", STATUS);

		SAcb = null;
		Header = null;
		SENDDatabuffer = null;
  }


	private static void Equip() {
    byte[] Header = new byte[12];
		byte[] SENDDatabuffer = new byte[1024];
    int[] Message_Id = new int[1];
		int[] Dev_Id = new int[1];
    int[] Stream_Function = new int[1];
    int Stream_Function_No, Ltype;

    int Dev_Id_bak = 0;
    int Message_Id_bak = 0;
    RecvProcThread th = new RecvProcThread();

    OType = 1;        // Actor Type  0=host  /  1=equipment
    Break = 0;

    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

    SAcb = new TDSComm();

    // Opens with the "EQUIP" entry. On success the equipment connects (256) and then selects (512)
    // before the menu starts. A failure of either skips the menu, and only the close path below
    // runs.
    int STATUS = SAcb._TDSCommOpen(2, PARAMFILE, "EQUIP");

/**************************************************
		Opened
***************************************************/
    if (STATUS >= 0) {
      printf("(E) Opened\n");

			th.start();
	
    if (SAcb._TDSCommSend(256, 0, 0, 0, SENDDatabuffer, 0, Header) >= 0) {  // Connect
      printf("(E) Connected\n");
      if (SAcb._TDSCommSend(512, 0, 0, 0, SENDDatabuffer, 0, Header) >= 0) {  // Select
	printf("(E) Selected\n");

	for (;;) {
	  STATUS = 0;
	  Ltype = ReadInt(br, "Req (0:Exit 2:Send) : ", 10);

	  if (Ltype == 0) {
	    // On exit the equipment sends a separate (2304) first. Its status becomes the final
	    // STATUS, so a failed separate is printed as "(E) Error" after closing.
	    STATUS = SAcb._TDSCommSend(2304, 0, 0, 0, SENDDatabuffer, 0, Header);  // Separate
	    if (STATUS >= 0)
	      printf("(E) Separate\n");
	    break;
	  } 
		else if (Ltype == 1) { 								// RECV
	    STATUS = SAcb._TDSCommRecv(0, Dev_Id, Stream_Function, Message_Id, SENDDatabuffer, 1024, Header);
	    if (STATUS >= 0) {
	      // Holds the device and XId of the last manual receive. Options 6 and 7 answer that
	      // message with S1F2 or S2F50.
	      Dev_Id_bak = Dev_Id[0];
	      Message_Id_bak = Message_Id[0];
	    }
	    DispData(1, Header, Dev_Id[0], Stream_Function[0], Message_Id[0], SENDDatabuffer, STATUS, STATUS);
	  } 
		else if (Ltype == 2) { 						// SEND
	    Stream_Function_No = ReadInt(br, "Message(1:S1F1 2:S6F11) : ", 10);
	    switch (Stream_Function_No) {
	      case 1:
		STATUS = SendS1F1();
		break;
	      case 2:
				STATUS = SendS6F11();
		break;
	      case 6:
				STATUS = SendS1F2E(Dev_Id_bak, Message_Id_bak);
		break;
	      case 7:
				STATUS = SendS2F50(Dev_Id_bak, Message_Id_bak);
		break;
	    }
	  }
	  // The same range filter as in Host: codes from -999 to -900 are left to DispData's own
	  // output.
	  if (STATUS < -999 || (-900 < STATUS && STATUS < 0))
	    printf("(E) I/O Error (%d)\n", STATUS);
	}
      }
    }
    }

    // Set after the menu ends, on every path including a failed open, connect or select, so that a
    // started receive thread always leaves its loop before SAcb is closed.
    Break = 1;			// recv thread end
    try {
      th.join();
    } catch (InterruptedException ex) {
    }

    if (SAcb != null)
			SAcb._TDSCommClose(0);
		SAcb = null;

    if (UAcb != null)
			UAcb._TDSUDrvClose(0);
		UAcb = null;

    if (STATUS < 0)
			printf("(E) Error (%d)\n", STATUS);
		SAcb = null;
		Header = null;
		SENDDatabuffer = null;
  }

/**************************************************
		Receive thread
***************************************************/
  static class RecvProcThread extends Thread {
    @Override
    public void run() {
			// The thread has its own buffers, separate from the ones the menu's manual receive
			// uses on the main thread.
			byte[] SENDDatabuffer = new byte[1024];
	    byte[] Header = new byte[12];
			int[] Message_Id = new int[1];
			int[] Dev_Id = new int[1];
			int[] Stream_Function = new int[1];
			int STATUS;

			while (Break == 0) {		// Break is set by the main thread
				int Ecode = 0;
				STATUS = SAcb._TDSCommRecv(0, Dev_Id, Stream_Function, Message_Id, SENDDatabuffer, 1024, Header);
				// -951 is the "No data" code. The thread waits 100 ms and polls again without
				// calling CBRecvProc, so idle polls print nothing.
				if (STATUS == -951) { 	 // no data yet
						Sleep(100);
						continue;
				}
				else if (-1000 < STATUS && STATUS < -959) {
						Ecode = -STATUS-900;
				}
				CBRecvProc(Ecode, STATUS, Dev_Id[0], Stream_Function[0], Message_Id[0], Header, SENDDatabuffer);
    	}
    }
  }
}
