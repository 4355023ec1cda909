/*
 * Runs an interactive console program that acts as the host ("h") or the equipment ("e") end of a
 * link driven through TDJVS calls, and prints stream/function messages. main picks Host or Equip.
 * Each of these opens the link from Sample.ini into the shared Fd, sets up the message-definition
 * handle Md, and starts RecvProcThread, which polls for incoming data and can answer primaries
 * that expect a reply. The main thread then reads menu choices from stdin and sends messages built
 * with MDMssgInit, Build and End. All results pass through DispData and DispSECSMssg. Break must
 * be set and the thread joined before Md and Fd are released.
 */
import TDL.TDS.TDJVS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UnknownFormatConversionException;

public class JVIo {

    /**
     * The codes are stored positive, but library calls return them negated, so every test compares
     * against -CODE or negates the result.
     */
    static final int	EBADF		= 9;
    static final int	EBUSY		= 16;
    static final int	ENOMEM      = 12;
    static final int	ENODEV		= 19;
    static final int	E2BIG		= 7;
    /**
     * Codes 980 through 999, plus 951, form the status range that DispData names one by one rather
     * than reporting as ERROR.
     */
    static final int	E_NOTCONNECT    =  999;
    static final int	E_DESELECT		=  998;
    static final int	E_REJECT		=  997;
    static final int	E_SELECT		=  992;
    static final int	E_CONNECT		=  991;
    static final int	E_RETRYOVER		=  989;
    static final int	E_T8TIMEDOUT	=  988;
    static final int	E_T7TIMEDOUT	=  987;
    static final int	E_T6TIMEDOUT	=  986;
    static final int	E_T5TIMEDOUT	=  985;
    static final int	E_T4TIMEDOUT	=  984;
    static final int	E_T3TIMEDOUT	=  983;
    static final int	E_T2TIMEDOUT	=  982;
    static final int	E_T1TIMEDOUT	=  981;
    static final int	E_ILLBLOCK		=  980;
    static final int	E_NODATA		=  951;
    static final int	SECS_MODE		= 1;
    static final int	FUNC_TYPE		= 0;
    static final int	UDRV_MASK		= 0x8383FFFF;
    static final int	USE_CALLBACK	= 1;
    static final int	MSSG_USE_FILE	= 0x00000080;
    static final int	MSSG_DISP_TYPE	= 0x00000020;
    static final int	MSSG_USE_NEXTL	= 0x00000001;

    static final String PARAMFILE   = "Sample.ini";

    /**
     * Fd is the handle from _TDJVSCommOpen and is read by both the main thread and RecvProcThread;
     * a negative value means the open failed.
     */
    static int	Fd      = 0;
    /**
     * Md is the handle from _TDJVSMDMssgInitialize; it is only terminated when greater than 0.
     */
    static int	Md      = 0;
    /**
     * Volatile so the receive thread sees the main thread's write; any nonzero value ends its
     * loop.
     */
    static volatile int	Break   = 0;
    /**
     * Host sets this to 0 and Equip sets it to 1.
     */
    static int	OType   = 0;
    /**
     * Per-message counters: cnt249 sets the S2F49 list sizes and ids, cnt250 numbers the S2F50 lot
     * ids, and cnt611 feeds DATAID.
     */
    static int	cnt249  = 0;
    static int	cnt250  = 0;
    static int	cnt611  = 0;

    /**
     * A bad format prints a fixed message instead of throwing, so display faults never stop the
     * menu loop or the receive thread.
     */
    private static void printf(String format, Object... args) {
        try {
            System.out.printf(format, args);
        }
        catch (UnknownFormatConversionException e) {
            System.out.printf("Format error\n");
        }
        catch (Exception e) {
            System.out.printf("Printf error\n");
        }
    }

    /**
     * An interrupt just ends the sleep early; catching InterruptedException leaves the thread's
     * interrupt status cleared.
     */
    private static void Sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (java.lang.InterruptedException e) {

        } catch (Exception e) {

        }
    }

    /**
     * Prints the prompt without a newline, then reads one line; both paths return, so the loop
     * body runs once. End of input and read errors give null.
     */
    private static String ReadLine(BufferedReader br, String s) {
        for ( ; ; ) {
            printf("%s", s);

            try {
                return br.readLine();
            }
            catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Re-prompts until the line parses in radix r. All exceptions are swallowed. The end of input,
     * or a read error, gives 0 (Exit).
     */
    private static int ReadInt(BufferedReader br, String s, int r) {
        for ( ; ; ) {
            String  b = ReadLine(br, s);

            if( b == null )
                    return 0;

            try {
                // With r = 10, "2" returns 2, while "abc" or an empty line throws and the prompt
                // is shown again.
                return Integer.parseInt(b, r);
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Prints a one-line header, then, if there is a body, looks up its definition and walks its
     * items with indentation by depth. otype indexes text (1 RECV, 2 SEND from the callers here);
     * a value outside 0..2 would throw.
     */
    private static void DispSECSMssg(int otype, byte[] head, int dev, int sf, int xid, byte[] bp, int len) {
        String[]            text = {"SRES", "RECV", "SEND"};
        StringBuffer        secs = new StringBuffer();
        int[]               type = new int[1];
        int[]               amount = new int[1];
        int                 mid  = 0;
        int                 opts = MSSG_USE_FILE | MSSG_DISP_TYPE;

        String              dn = " ";

        // Bit 15 of dev is shown as "R" and masked out of the printed device id.
        if( (dev & 0x8000) != 0 )
                dn = "R";
        String              fn = " ";

        if( (sf & 0x8000) != 0 )
                fn = "W";
        // For sf 0x8231: (0x0200)/256 = 2 and 0x31 = 49 give "S2F49", and bit 15 adds "W".
        String  strout = String.format("S%dF%d", (sf & 0x7F00)/256, (sf & 0x00FF));
        printf("[%s]  Dev=0x%04x  %-8s  %s%s  XId=0x%04x  Len=%4d\n", text[otype], dev & 0x7FFF, strout, dn, fn, xid, len);

        // options for locating the message definition
        int                 fopts = 0x8000;

        // Lookup runs only for len > 0, so empty bodies and negative results print just the
        // header. Received messages (otype 1) add 0x3000 to both option sets; sent ones add
        // 0x2000.
        if( len > 0 )
        {
            if( otype == 1 )
            {
                    opts  |= 0x3000;
                    fopts |= 0x3000;
            }
            else
            {
                    opts  |= 0x2000;
                    fopts |= 0x2000;
            }

            // A positive result from _TDJVSMssgFind becomes the walk handle mid, which must be
            // released by _TDJVSMssgExit after the walk; secs receives the text printed for the
            // message.
            if( (mid=TDJVS._TDJVSMssgFind(fopts, bp, len, Fd, head, secs)) > 0 )
            {
                printf("[%s]\n", secs.toString());
                int  prev = 0;
                int  n	  = 0;

                for( ; ; )
                {
                    // A negative n ends the walk; otherwise n is used as the item's depth, and
                    // secs, type[0] and amount[0] describe the item.
                    n = TDJVS._TDJVSMssgNextL(mid, opts, bp, type, amount, secs);
                    if( n < 0 )
                            break;

                    // close list levels deeper than the current item
                    if( (opts & 0x0070) > 0x0010 ) {
                        // prev holds the previous item's depth. One ">" is printed for each level
                        // left when the new depth n is shallower.
                        for( ; n < prev; prev -- )
                            {
                                // With prev 3 and n 1, two ">" lines are printed, indented 6 and
                                // then 4 spaces, and prev ends at 1.
                                for( int i = 0; i < prev; i ++ )
                                        printf("  ");
                                printf(">\n");
                            }
                    }
                    // Recorded after closing, so the next item's depth is compared with this
                    // one's.
                    prev = n;
                    printf("  %s\n", secs.toString());

                    // With the options set above, opts & 0x0070 is 0x0020, so the depth-marker
                    // branches run.
                    if( (opts & 0x0070) > 0x0010 ) {
                        // When both type[0] and amount[0] come back 0, a ">" is printed straight after
                        // the item, one level deeper.
                        if( (type[0] == 0) && (amount[0] == 0) ) {
                            // Uses i <= prev, so at depth 1 the ">" is indented 4 spaces, one
                            // level below the item.
                            for( int i = 0; i <= prev; i ++ )
                                    printf("  ");
                            printf(">\n");
                        }
                    }
                }
                // Closes the levels still open after the last item; prev 2 prints ">" at 4 spaces,
                // then at 2.
                if( (opts & 0x0070) > 0x0010 ) {
                    for( ; prev > 0; prev -- )
                    {
                        for( int i = 0; i < prev; i ++ )
                                printf("  ");
                        printf(">\n");
                    }
                }
                TDJVS._TDJVSMssgExit(mid, 0, bp);
            }
        }
    }

    /**
     * Classifies ret: negatives outside the status range print ERROR, while those inside print
     * their name and a _TDJVSCommStatus value. The message itself is shown for non-negative ret,
     * and for ENODEV or E2BIG with len forced to 0 so that only the header appears. Always returns
     * 0.
     */
    private static int DispData(int otype, byte[] head, int dev, int sf, int xid, byte[] bp, int len, int ret)
    {
        int flag = 0;

        if( ret < 0 )
        {
            flag = 1;

            // Example: -19 lies outside -999..-980 and is not -951, so it is an error; -985 lies
            // inside and prints "T5 Timeout occur".
            if( ((ret < -E_NOTCONNECT)||(-E_ILLBLOCK < ret)) && (ret != -E_NODATA) )
            {
                printf("ERROR  [%d]", ret);

                // Clearing len makes DispSECSMssg print the header but skip the body lookup.
                if( -ret == ENODEV ) {
                    printf(" : No such device ID\n");
                    flag = 0;
                    len  = 0;
                }
                else if( -ret == E2BIG )
                {
                    printf(" : Data size to large\n");
                    flag = 0;
                    len  = 0;
                }
                else
                    printf("\n");
            }
            else
            {
                // The second number shown comes from _TDJVSCommStatus on the shared Fd.
                int ret2 = TDJVS._TDJVSCommStatus(Fd, 0);
                printf("STATUS = %d,%d : ", -ret, ret2);

                switch( -ret )
                {
                    case E_NODATA:
                        printf("No data\n");
                        break;
                    case E_ILLBLOCK:
                        printf("Illegal block#\n");
                        break;
                    case E_T1TIMEDOUT:
                        printf("T1 Timeout occur\n");
                        break;
                    case E_T2TIMEDOUT:
                        printf("T2 Timeout occur\n");
                        break;
                    case E_T3TIMEDOUT:
                        printf("T3 Timeout occur\n");
                        break;
                    case E_T4TIMEDOUT:
                        printf("T4 Timeout occur\n");
                        break;
                    case E_T5TIMEDOUT:
                        printf("T5 Timeout occur\n");
                        break;
                    case E_T6TIMEDOUT:
                        printf("T6 Timeout occur\n");
                        break;
                    case E_T7TIMEDOUT:
                        printf("T7 Timeout occur\n");
                        break;
                    case E_T8TIMEDOUT:
                        printf("T8 Timeout occur\n");
                        break;
                    case E_RETRYOVER:
                        printf("Retry over\n");
                        break;
                    case E_CONNECT:
                        printf("Connected\n");
                        break;
                    case E_SELECT:
                        printf("Selected\n");
                        break;
                    case E_REJECT:
                        printf("Rejected XId=0x%04x\n", xid);
                        break;
                    case E_DESELECT:
                        printf("Deselected\n");
                        break;
                    case E_NOTCONNECT:
                        printf("Not connected\n");
                        break;
                    default:
                        printf("\n");
                        break;
                }
            }
        }

        // flag is still 1 for every other negative result, so no header is printed for those.
        if( flag == 0 )
                DispSECSMssg(otype, head, dev, sf, xid, bp, len);

        return 0;
    }

    /**
     * Sends an empty body (len 0) with sf 0x8101, S1F1 with the W bit, to device 0 with xid 0. The
     * result is shown and returned.
     */
    private static int SendS1F1()
    {
        byte[]		head = new byte[12];
        byte[]		buff = new byte[16];
        int  		len  = 0;
        int  		sf   = 0x8101;
        int  		ret  = TDJVS._TDJVSCommSend(Fd, 0, 0, sf, 0, buff, len, head);
        DispData(2, head, 0, sf, ret, buff, len, ret);

        return ret;
    }

    /**
     * Sends a reply, without the W bit, to the dev and xid given. The body comes from the "S1F2_H"
     * definition with no items set. A negative length from _TDJVSMDMssgEnd skips the send and is
     * returned as the result.
     */
    private static int SendS1F2H(int dev, int xid)
    {
        byte[]		head = new byte[12];
        byte[]		buff = new byte[256];
        int  		len  = 0;
        int  		sf   = 0x0102;
        int  		ret2;

        TDJVS._TDJVSMDMssgInit(Md, 0, buff, 256, "S1F2_H");
        len = TDJVS._TDJVSMDMssgEnd(Md, 0, buff);

        if( len < 0 )
                ret2 = len;
        else
                ret2 = TDJVS._TDJVSCommSend(Fd, 0, dev, sf, xid, buff, len, head);
        DispData(2, head, dev, sf, ret2, buff, len, ret2);

        return ret2;
    }

    /**
     * Same as SendS1F2H but built from the "S1F2_E" definition.
     */
    private static int SendS1F2E(int dev, int xid)
    {
        byte[]		head = new byte[12];
        byte[]		buff = new byte[256];
        int  		len  = 0;
        int  		sf   = 0x0102;
        int  		ret2;

        TDJVS._TDJVSMDMssgInit(Md, 0, buff, 256, "S1F2_E");
        len = TDJVS._TDJVSMDMssgEnd(Md, 0, buff);

        if( len < 0 )
                ret2 = len;
        else
                ret2 = TDJVS._TDJVSCommSend(Fd, 0, dev, sf, xid, buff, len, head);
        DispData(2, head, dev, sf, ret2, buff, len, ret2);

        return ret2;
    }

    /**
     * Each call increments cnt249, then builds B1 = cnt249%2+1 outer lists of B2 = cnt249%10+1
     * entries. For example, cnt249 3 gives B1 2 and B2 4, so 8 WAFERID/PPID pairs, the last named
     * "WAFERID:2:4" with value "WAFERID[0003-2-04]". The message is sent to device 0 with xid 0.
     */
    private static int SendS2F49()
    {
        byte[]		head =  new  byte[12];
        byte[]		buff = new   byte[1024];
        int[]		n    = new   int[4];
        int  		len  = 0;
        int B1  ,B2;
        int  		sf   = 0x8231;
        int  		ret2;
        String		wid;
        String		ppid;

        cnt249 ++;
        B1   = cnt249 % 2 + 1;
        B2   = cnt249 % 10 + 1;
        String  LotId = String.format("LOTID (%04d)", cnt249);
        TDJVS._TDJVSMDMssgInit(Md, 0, buff, 1024, "S2F49");

        TDJVS._TDJVSMDMssgBuild(Md, 0, buff, "LOTID", 0, LotId);
        n[0]   = B1;
        // The fourth argument is 0 where a String value is passed and 1 where an int or short
        // array is passed.
        TDJVS._TDJVSMDMssgBuild(Md, 0, buff, "NOI1", 1, n);
        int  b1   = 0;

        while( b1 < B1 ) {
            String  b1Id = String.format("NOI2:%d", b1 + 1);
            n[0]   = B2;
            TDJVS._TDJVSMDMssgBuild(Md, 0, buff, b1Id, 1, n);
            int  b2   = 0;

            while( b2 < B2 ) {
                wid   = String.format("WAFERID:%d:%d", b1 + 1, b2 + 1);
                String  Wid = String.format("WAFERID[%04d-%d-%02d]", cnt249, b1 + 1, b2 + 1);
                TDJVS._TDJVSMDMssgBuild(Md, 0, buff, wid, 0, Wid);
                ppid  = String.format("PPID:%d:%d", b1 + 1, b2 + 1);
                String  Ppid = String.format("PPID [%04d-%d-%02d]", cnt249, b1 + 1, b2 + 1);
                TDJVS._TDJVSMDMssgBuild(Md, 0, buff, ppid, 0, Ppid);
                b2 ++;
            }
            b1 ++;
        }
        len = TDJVS._TDJVSMDMssgEnd(Md, 0, buff);
        if( len < 0 )
                ret2 = len;
        else
                ret2 = TDJVS._TDJVSCommSend(Fd, 0, 0, sf, 0, buff, len, head);
        DispData(2, head, 0, sf, ret2, buff, len, ret2);

        return ret2;
    }

    /**
     * cnt250 counts on its own, so the lot id in this reply need not match the S2F49 it answers.
     */
    private static int SendS2F50(int dev, int xid)
    {
        byte[]		head = new byte[12];
        byte[]		buff = new byte[256];
        int  		len  = 0;
        int  		sf   = 0x0232;
        int  		ret2;

        cnt250 ++;
        String  LotId = String.format("LOTID (%04d)", cnt250);
        TDJVS._TDJVSMDMssgInit(Md, 0, buff, 256, "S2F50");
        TDJVS._TDJVSMDMssgBuild(Md, 0, buff, "LOTID", 0, LotId);
        len = TDJVS._TDJVSMDMssgEnd(Md, 0, buff);
        if( len < 0 )
                ret2 = len;
        else
                ret2 = TDJVS._TDJVSCommSend(Fd, 0, dev, sf, xid, buff, len, head);
        DispData(2, head, dev, sf, ret2, buff, len, ret2);

        return ret2;
    }

    /**
     * Pre-increments cnt611 and wraps 0x8000 back to 0, so DATAID runs 1..0x7FFF, then 0, and
     * always fits a positive short.
     */
    private static int SendS6F11()
    {
        byte[]		head = new byte[12];
        byte[]		buff = new byte[256];
        short[]		n    = new short[4];
        int  		len  = 0;
        int  		sf   = 0x860B;
        int  		ret2;

        if( ++cnt611 == 0x8000 )
                cnt611 = 0;
        TDJVS._TDJVSMDMssgInit(Md, 0, buff, 256, "S6F11");
        n[0]   = (short)cnt611;
        TDJVS._TDJVSMDMssgBuild(Md, 0, buff, "DATAID", 1, n);
        len = TDJVS._TDJVSMDMssgEnd(Md, 0, buff);

        if( len < 0 )
                ret2 = len;
        else
                ret2 = TDJVS._TDJVSCommSend(Fd, 0, 0, sf, 0, buff, len, head);
        DispData(2, head, 0, sf, ret2, buff, len, ret2);

        return ret2;
    }

    /**
     * Builds an S6F12 reply from its definition with no items and sends it to the given dev and
     * xid.
     */
    private static int SendS6F12(int dev, int xid)
    {
        byte[]		head = new byte[12];
        byte[]		buff = new byte[256];
        int  		len  = 0;
        int  		sf   = 0x060C;
        int  		ret2;

        TDJVS._TDJVSMDMssgInit(Md, 0, buff, 256, "S6F12");
        len = TDJVS._TDJVSMDMssgEnd(Md, 0, buff);
        if( len < 0 )
                ret2 = len;
        else
                ret2 = TDJVS._TDJVSCommSend(Fd, 0, dev, sf, xid, buff, len, head);
        DispData(2, head, dev, sf, ret2, buff, len, ret2);

        return ret2;
    }

    /**
     * Called by the receive thread for every result except no-data, and shows it first. For sts 0,
     * a non-negative len and the W bit in sf, it asks _TDJVSMDMssgAutoRes for a reply. On success,
     * n2 is the reply length and n[0] its stream/function, sent back with the same dev and xid.
     * Results -930 and -931 are not printed. Always returns 0.
     */
    private static int CBRecvProc(int sts, int len, int dev, int sf, int xid, byte[] head, byte[] bp)
    {
        StringBuffer inq   = new StringBuffer();
        StringBuffer ans   = new StringBuffer();
        byte[]		 head2 = new byte[12];
        byte[]		 buff  = new byte[1024];
        int[]		 n     = new int[1];

        // len holds the receive result, a byte count or a negative code.
        int  n2  = DispData(1, head, dev, sf, xid, bp, len, len);


        // answer primary messages that expect a reply
        if( ((sts == 0) && (len >= 0) && ((sf & 0x8000) > 0)) )
        {
            n2  = TDJVS._TDJVSMDMssgAutoRes(Md, 0, head, bp, len, 1024, inq, ans, n);

            if( n2 >= 0 )
            {
                // n[0] 0x0102 prints as [S1F2]: 0x0102/256 = 1 and 0x02 = 2.
                printf("RECV %s ..  Auto respond %s [S%dF%d]\n", inq.toString(), ans.toString(), n[0] / 256, n[0] & 0x00FF);
                // The same bp, with capacity 1024, that was passed to _TDJVSMDMssgAutoRes is sent
                // as the reply body of length n2.
                int  n3  = TDJVS._TDJVSCommSend(Fd, 0, dev, n[0], xid, bp, n2, head2);
                DispData(2, head2, dev, n[0], xid, bp, n2, n3);
            }
            else
            {
                if( (n2 != -930) && (n2 != -931) )
                        printf("RECV Auto response error (%d)\n", n2);
            }
        }

        return 0;
    }

    /**
     * Polls _TDJVSCommRecv on the shared Fd until Break is set, sleeping 100 ms whenever there is
     * no data. Its buffers are reused, so each receive overwrites the one before.
     */
    static class RecvProcThread extends Thread
    {

        public void run() {

            byte[]			b    = new byte[1024];
            byte[]			head = new byte[12];
            int[]			xid  = new int[1];
            int[]			dev  = new int[1];
            int[]			sf   = new int[1];

            for( ; ; )
            {
                if( Break != 0 )
                        break;

                int  ret2 = 0;
                int  n    = TDJVS._TDJVSCommRecv(Fd, 0, dev, sf, xid, b, 1024, head);

                if( n == -E_NODATA )
                {
                    Sleep(100);
                }
                else
                {
                    // Results from -999 to -960 become sts = -n - 900; for example, -991 gives 91
                    // and -985 gives 85. Every other result leaves sts 0, which CBRecvProc
                    // requires before it tries an auto-reply.
                    if( ((-1000 < n) && (n < -959)) )
                            ret2 = -n - 900;
                    CBRecvProc(ret2, n, dev[0], sf[0], xid[0], head, b);
                }
            }
        }
    }

    /**
     * Needs a first argument of exactly "h" or "e"; anything else, or no argument, prints the
     * usage line.
     */
    public static void main(String[] args) {

        if( args.length < 1 )
                printf("JVIo {h|e}\n");
        else
        {
            if( (args[0].equals("h")) || (args[0].equals("e")) )
            {
                if( args[0].equals("h") )
                        Host();
                else
                        Equip();
            }
            else
            {
                printf("JVIo {h|e}\n");
            }
        }
    }

    /**
     * Runs the "HOST" role. Choice 0 or end of input exits, and 1 receives directly, remembering
     * the sender for replies. Choice 2 opens a submenu: 1 sends S1F1, 2 sends S2F49, 6 sends an
     * S1F2 reply, 7 sends an S6F12 reply, and other values send nothing.
     */
    private static void Host()
    {
        byte[]			b    = new byte[1024];
        byte[]			head = new byte[12];
        int[]			xid  = new int[1];
        int[]			dev  = new int[1];
        int[]			sf   = new int[1];
        int  			from = 0;
        int  			fxid = 0;
        int  			sts  = 0;
        int  			ret2 = 0;
        RecvProcThread	    t    = new RecvProcThread();

        OType = 0;
        Break = 0;
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        // A negative Fd skips Md setup, the thread start and the menu, and leads to the error
        // print below.
        Fd = TDJVS._TDJVSCommOpen(2, PARAMFILE, "HOST");

        if( Fd >= 0 )
        {
            printf("(H) Opened (%d)\n", Fd);
            Md = TDJVS._TDJVSMDMssgInitialize(0x4000, Fd, "");
            // Started only after Md exists, since the receive path uses Md for auto-replies.
            t.start();
            for( ; ; ) {
                ret2 = 0;
                sts  = ReadInt(br, "Req (0:Exit 2:Send) : ", 10);

                if( sts == 0 )
                        break;
                else if( sts == 1 )
                {
                    ret2 = TDJVS._TDJVSCommRecv(Fd, 0, dev, sf, xid, b, 1024, head);

                    // from and fxid change only on a successful receive; before the first one they
                    // stay 0, so replies go to device 0, xid 0.
                    if( ret2 >= 0 )
                    {
                        from = dev[0];
                        fxid = xid[0];
                    }
                    DispData(1, head, dev[0], sf[0], xid[0], b, ret2, ret2);
                }
                else if( sts == 2 )
                {
                    sts  = ReadInt(br, "Message(1:S1F1 2:S2F49) : ", 10);
                    switch( sts )
                    {
                        case 1:
                            ret2 = SendS1F1();
                            break;
                        case 2:
                            ret2 = SendS2F49();
                            break;
                        case 6:
                            ret2 = SendS1F2H(from, fxid);
                            break;
                        case 7:
                            ret2 = SendS6F12(from, fxid);
                            break;
                    }
                }
                // Reports results below -999 or from -899 to -1; for example, -19 is printed,
                // while -985 is not, since DispData has already named it.
                if( (ret2 < -999) || ((-900 < ret2) && (ret2 < 0)) )
                        printf("(H) I/O Error (%d)\n", ret2);
            }
        }
        // Set before closing so the receive thread leaves its loop, and waited for, so that it is
        // done before Md and Fd are closed. It is set even when the open failed.
        Break = 1;
        // Joining a thread that was never started returns at once, because it is not alive.
        try {
            t.join();
        } catch (java.lang.InterruptedException e) {
        }

        // Md is terminated before Fd is closed; it is skipped when Md is not positive.
        if( Md > 0 )
                TDJVS._TDJVSMDMssgTerminate(Md, 0);

        if( Fd >= 0 )
                TDJVS._TDJVSCommClose(Fd, 0);
        else
                printf("(H) Error (%d)\n", Fd);
    }

    /**
     * Runs the "EQUIP" role like Host, but first sends control requests 0x0100 and 0x0200,
     * printing Connected and Selected; the menu runs only if both succeed. The submenu sends S1F1,
     * S6F11, an S1F2 reply or an S2F50 reply for choices 1, 2, 6 and 7.
     */
    private static void Equip()
    {
        byte[]			b    = new byte[1024];
        byte[]			head = new byte[12];
        int[]			xid  = new int[1];
        int[]			dev  = new int[1];
        int[]			sf   = new int[1];
        int  			from = 0;
        int  			fxid = 0;
        int  			sts  = 0;
        int  			ret2 = 0;
        RecvProcThread	    t    = new RecvProcThread();


        OType = 1;
        Break = 0;
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        Fd = TDJVS._TDJVSCommOpen(2, PARAMFILE, "EQUIP");

        if( Fd >= 0 )
        {
            printf("(E) Opened (%d)\n", Fd);
            Md = TDJVS._TDJVSMDMssgInitialize(0x4000, Fd, "");
            t.start();
            // If either control send fails, control falls through to shutdown without printing
            // that result.
            ret2 = TDJVS._TDJVSCommSend(Fd, 0x0100, 0, 0, 0, b, 0, head);

            if( ret2 >= 0 ) {
                printf("(E) Connected\n");
                ret2 = TDJVS._TDJVSCommSend(Fd, 0x0200, 0, 0, 0, b, 0, head);

                if( ret2 >= 0 ) {
                    printf("(E) Selected\n");
                    for( ; ; ) {
                        ret2 = 0;
                        sts  = ReadInt(br, "Req (0:Exit 2:Send) : ", 10);

                        if( sts == 0 )
                        {
                            // Choice 0, or end of input, sends control request 0x0900 before
                            // leaving; "Separate" is printed only if that succeeds.
                            ret2 = TDJVS._TDJVSCommSend(Fd, 0x0900, 0, 0, 0, b, 0, head);
                            if( ret2 >= 0 )
                                printf("(E) Separate\n");
                            break;
                        } else if( sts == 1 )
                        {
                            ret2 = TDJVS._TDJVSCommRecv(Fd, 0, dev, sf, xid, b, 1024, head);

                            if( ret2 >= 0 )
                            {
                                from = dev[0];
                                fxid = xid[0];
                            }
                            DispData(1, head, dev[0], sf[0], xid[0], b, ret2, ret2);
                        }
                        else if( sts == 2 )
                        {
                            sts  = ReadInt(br, "Message(1:S1F1 2:S6F11) : ", 10);
                            switch( sts )
                            {
                                case 1:
                                    ret2 = SendS1F1();
                                    break;
                                case 2:
                                    ret2 = SendS6F11();
                                    break;
                                case 6:
                                    ret2 = SendS1F2E(from, fxid);
                                    break;
                                case 7:
                                    ret2 = SendS2F50(from, fxid);
                                    break;
                            }
                        }
                        if( (ret2 < -999) || ((-900 < ret2) && (ret2 < 0)) )
                                printf("(E) I/O Error (%d)\n", ret2);
                    }
                }
            }
        }
        // Set and joined before release for the same reason as in Host, including when the open,
        // connect or select failed.
        Break = 1;
        try {
            t.join();
        } catch (java.lang.InterruptedException e) {
        }

        if( Md > 0 )
                TDJVS._TDJVSMDMssgTerminate(Md, 0);

        if( Fd >= 0 )
                TDJVS._TDJVSCommClose(Fd, 0);
        else
                printf("(E) Error (%d)\n", Fd);
    }
}
