package TDL.TDS;

import com.sun.jna.Native;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UnknownFormatConversionException;

/**
 * Static JNA wrapper over the TDS native library. Strings go in as zero-terminated byte arrays,
 * and numeric arrays are packed into host byte order. Results come back as the native int codes,
 * with text copied into caller-supplied StringBuffers or arrays.
 */
public class TDJVS {
  static {
    // Binds every static native method below to the TDS library when the class is first loaded. If
    // the library cannot be found, class initialisation fails and no method here is usable.
    Native.register("TDS");
  }

  static public native int _TDSCommOpenC(int service, byte[] id, byte[] flags, int maxtime, int maxretries, int intertime, int msgsize, int msgamount, int mode);
  static public native int _TDSCommOpen0C(int service, byte[] id, byte[] flags);
  static public native int _TDSCommCloseC(int service, int comm);
  static public native int _TDSCommRecvC(int service, int comm, int[] msgtype, int[] msgid, int[] msgdata, byte[] datain, int dataoutsize, byte[] comment);
  static public native int _TDSCommSendC(int service, int comm, int msgtype, int msgid, int outdatasize, byte[] dataout, int datainsize, byte[] comment);
  static public native int _TDSCommSendErrorC(int service, int comm, int msgtype, int msgid, byte[] dataout, int outdatasize, int errorcode);
  static public native int _TDSCommSendCommentC(int service, int comm, byte[] dataout, byte[] comment, int outdatasize);
  static public native int _TDSCommStatusC(int service, int comm);
  static public native int _TDSCommSelectStatusC(int service, int comm, int status);

  static public native int _TDSMssgInitC(int service, byte[] filename, int mssgmode, int dataitemsmode);
  static public native int _TDSMssgEndC(int service, int mssgid, byte[] comment);
  static public native int _TDSMssgBuildC(int service, int mssgid, byte[] id, int itemtype, int amount, byte[] data);
  static public native int _TDSMssgBuildLC(int service, int mssgid, byte[] id, byte[] data);
  static public native int _TDSMssgFindC(int service, byte[] filename, int dataitemsmode, int mssgsearchmode, byte[] mssgid, byte[] comment);
  static public native int _TDSMssgExitC(int service, int mssgid, byte[] comment);
  static public native int _TDSMssgNextC(int service, int mssgid, byte[] dataitemid, int[] dataitemtype, int[] dataitemsize, int[] readamount, byte[] dataitemvalue, int maxrecvlength);
  static public native int _TDSMssgNextLC(int service, int mssgid, byte[] dataitemid, int[] dataitemtype, int[] readamount, byte[] dataitemvalue, int maxrecvlength);

  static public native int _TDSMDMssgInitializeC(int service, int keyitemtype, byte[] folder);
  static public native int _TDSMDMssgTerminateC(int service, int flags);
  static public native void _TDSMDMssgTableDumpC(int service, int flags, int reserved);
  static public native int _TDSMDMssgInitC(int service, int mssgtype, byte[] filename, int dataitemsmode, byte[] mssgmdname);
  static public native int _TDSMDMssgEndC(int service, int mssgmdid, byte[] comment);
  static public native int _TDSMDMssgBuildC(int service, int mssgmdid, byte[] dmitemid, byte[] keyitemvalue, int amount, byte[] amount_data);
  static public native int _TDSMDMssgFindC(int service, int itemsfindmode, byte[] filename, int dataitemsmode, int mssgsearchmode, byte[] mssgmdid);
  static public native int _TDSMDMssgExitC(int service, int mssgmdid, byte[] comment);
  static public native int _TDSMDMssgNextC(int service, int mssgmdid, byte[] dataitemid, byte[] keyitemvalue, int readamount, byte[] dataitemvalue);
  static public native int _TDSMDMssgNextLC(int service, int mssgmdid, byte[] dataitemid, int[] itemtype, int[] amount, byte[] buffer, int maxamountinmbytes);
  static public native int _TDSMDMssgAutoResC(int service, int mssgtype, byte[] rules, byte[] datapath, int remotegroupid, int flags, byte[] mssgid, byte[] comment, int[] finalstatus);

  static public native int _TDSUDrvOpenC(int service, byte[] id, byte[] flags, int mode);
  static public native int _TDSUDrvCloseC(int service, int comm);
  static public native int _TDSUDrvRecvC(int service, int comm, int[] msgtype, int[] msgid, int[] msgdata, byte[] datain, int dataoutsize, byte[] comment);
  static public native int _TDSUDrvSendC(int service, int comm, int msgtype, int msgid, int outdatasize, byte[] dataout, int datainsize, byte[] comment);
  static public native int _TDSUDrvSendErrorC(int service, int comm, int msgtype, int msgid, byte[] dataout, int outdatasize, int errorcode);
  static public native int _TDSUDrvSendCommentC(int service, int comm, byte[] dataout, byte[] comment, int outdatasize);
  static public native int _TDSUDrvStatusC(int service, int comm);
  static public native int _TDSUDrvSelectStatusC(int service, int comm, int status);

  static private final int SZSTR = 1024;

  /**
   * Catches formatting errors so a bad format string prints a notice instead of throwing.
   */
  private static void printf(String format, Object ... args) {
    try {
      System.out.printf(format, args);
    } catch (UnknownFormatConversionException ex) {
      System.out.printf("Format error [%s]\n", format);
    } catch (Exception ex) {
      System.out.printf("Printf error [%s]\n", format);
    }
  }

  // Convert a string to a null terminated byte array
  private static byte[] TDJVSStringBytes( String a) {
    byte b[] = a.getBytes();
    byte s[] = new byte[b.length+1];
    int pos;

    for( pos = 0; pos < b.length; pos++) {
      s[pos] = b[pos];
    }
    s[b.length] = 0;
    return s;
  }

  /**
   * Length up to the first 0 byte, or the whole array if none is found, for example {65, 66, 0,
   * 67} gives 2.
   */
  private static int TDJVSBytesLen( byte a[]) {
    int pos = 0;

    for( int i = 0; i < a.length && a[i] != 0; i++) pos++;
    return pos;
  }
  
  // Return the byte size of a datatype
  private static int TDJVSItemByteSize( int dataitemtype) {
    switch( dataitemtype) {
      case 0:
          return 0;
      case 8:
      case 9:
      case 41:
          return 1;
      case 16:
      case 17:
      case 25:
          return 1;
      case 18:
      case 26:
      case 42:
          return 2;
      case 24:
      case 32:
      case 40:
          return 8;
      case 28:
      case 36:
      case 44:
          return 4;
    }
    return 0;
  }

  /**
   * All members are static. Instances carry no state of their own.
   */
  public TDJVS() {
  }

  @Override
  protected void finalize( ) {}

  // -- Common Functions --
  // Open Communication path 
  public static int _TDJVSCommOpen(int iMode, String pszParamFile, String pszSection) {
    // Uses the short open form, so no timing, retry or message-size values are passed from here.
    return _TDSCommOpen0C(iMode, TDJVSStringBytes(pszParamFile), TDJVSStringBytes(pszSection));
  }

  // Close Communication path
  public static int _TDJVSCommClose(int iComm, int iFlags) {
    return _TDSCommCloseC(iComm, iFlags);
  }

  // Receive data
  public static int _TDJVSCommRecv(int iComm, int iFlags, int[] iDev, int[] iSF, int[] iXId, byte[] pData, int iSize, byte[] pHead) {
    return _TDSCommRecvC(iComm, iFlags, iDev, iSF, iXId, pData, iSize, pHead);
  }

  // Send data
  public static int _TDJVSCommSend(int iComm, int iFlags, int iDev,
          int iSF, int iXId, byte[] pData, int iLen, byte[] pHead) {
    return _TDSCommSendC(iComm, iFlags, iDev, iSF, iXId, pData, iLen, pHead);
  }

  // Send ACK error
  public static int _TDJVSCommSendError(int iComm, int iFlags,
          int iDev, int iSF, byte[] pHead) {
    // Always sends a data size of 0 and an error code of 0.
    return _TDSCommSendErrorC(iComm, iFlags, iDev, iSF, pHead, 0, 0);
  }

  // send user Comment
  public static int _TDJVSCommUserComment(int iComm, int iFlags, String pszComment ) {
    byte[] buf = new byte[4];
    int ret;

    // The comment argument is an empty zero-terminated string. The user text travels in the data
    // argument with a size of 0.
    buf[0] = 0;
    ret = _TDSCommSendCommentC(iComm, iFlags, TDJVSStringBytes(pszComment), buf, 0);
    buf = null;
    return ret;
  }

  // Get communication status 
  public static int _TDJVSCommStatus(int iComm, int iFlags) {
    return _TDSCommStatusC(iComm, iFlags);
  }

  // Set communication status 
  public static int _TDJVSCommSelectStatus(int iComm, int iFlags, int iStatus) {
    return _TDSCommSelectStatusC(iComm, iFlags, iStatus);
  }

  // Begins creation of a new message of at most iSize bytes in pBuffer
  public static int _TDJVSMssgInit(int iFlags, byte[] pBuffer, int iSize,
          int iComm) {
    return _TDSMssgInitC(iFlags, pBuffer, iSize, iComm);
  }

  // Finishes creation of a new message
  public static int _TDJVSMssgEnd(int iMssg, int iFlags, byte[] pBuffer) {
    return _TDSMssgEndC(iMssg, iFlags, pBuffer);
  }

  // Builds a new mssg Item with a buffer 
  public static int _TDJVSMssgBuild(int iMssg, int iFlags, byte[] pBuffer,
          int iDataType, int iAmount, ByteBuffer pValue) {
    // Only the buffer's byte order flag is changed here; bytes the caller already put are not
    // rewritten. The whole backing array goes to native regardless of position or limit, so the
    // buffer must be array-backed (not direct or read-only) or array() throws.
    pValue.order(ByteOrder.nativeOrder());
    return _TDSMssgBuildC(iMssg, iFlags, pBuffer, iDataType, iAmount, pValue.array());
  }

  // Builds a new mssg with a null terminated string
  public static int _TDJVSMssgBuild(int iMssg, int iFlags, byte[] pBuffer,
          int iDataType, int iAmount, String pszValue) {
    return _TDSMssgBuildC(iMssg, iFlags, pBuffer, iDataType, iAmount, TDJVSStringBytes(pszValue));
  }

  // Builds a new mssg with a byte array value
  public static int _TDJVSMssgBuild(int iMssg, int iFlags, byte[] pBuffer,
      int iDataType, int iAmount, byte[] pValue) {
    return _TDSMssgBuildC(iMssg, iFlags, pBuffer, iDataType, iAmount, pValue);
  }

  // Builds a new mssg with a short array value
  public static int _TDJVSMssgBuild(int iMssg, int iFlags, byte[] pBuffer,
          int iDataType, int iAmount, short[] pValue) {
    ByteBuffer a;
    int i, datatypesize, zz;

    datatypesize = TDJVSItemByteSize(iDataType);
    // Buffer size is type size times count, for example type 18 (2 bytes) with 3 items gives 6
    // bytes. A zero result, from count 0 or an unlisted type, falls back to 4 zeroed bytes so
    // native never receives an empty array.
    if ((zz = datatypesize*iAmount) == 0) {
      zz = 4;
    }
    a = ByteBuffer.allocate(zz);
    a.order(ByteOrder.nativeOrder());
    i = 0;
    // The type must map to at least 2 bytes per item, or putShort runs past the buffer and throws
    // BufferOverflowException. pValue must hold at least iAmount entries. With size 0 nothing is
    // packed and the zeroed fallback is sent.
    if (datatypesize > 0) {
      for (i = 0; i < iAmount; i++) {
        a.putShort(pValue[i]);
      }
    }
    i = _TDSMssgBuildC(iMssg, iFlags, pBuffer, iDataType, iAmount, a.array());
    a = null;
    return i;
  }

  // Builds a new mssg with a int array value
  public static int _TDJVSMssgBuild(int iMssg, int iFlags, byte[] pBuffer,
          int iDataType, int iAmount, int[] pValue) {
    ByteBuffer a;
    int i, datatypesize, zz;

    datatypesize = TDJVSItemByteSize(iDataType);
    // Same sizing as the short overload, for example type 28 (4 bytes) with 5 items gives 20
    // bytes. The type must give at least 4 bytes per item for putInt to fit.
    if ((zz = datatypesize*iAmount) == 0) {
      zz = 4;
    }
    a = ByteBuffer.allocate(zz);
    a.order(ByteOrder.nativeOrder());
    i = 0;
    if (datatypesize > 0) {
      for (i = 0; i < iAmount; i++) {
        a.putInt(pValue[i]);
      }
    }
    i = _TDSMssgBuildC(iMssg, iFlags, pBuffer, iDataType, iAmount, a.array());
    a = null;
    return i;
  }

  // Builds a new mssg with a long array value
  public static int _TDJVSMssgBuild(int iMssg, int iFlags, byte[] pBuffer,
          int iDataType, int iAmount, long[] pValue) {
    ByteBuffer a;
    int i, datatypesize, zz;

    datatypesize = TDJVSItemByteSize(iDataType);
    // The fallback is 8 bytes here, matching one long. The type must give 8 bytes per item (24, 32
    // or 40), or putLong overruns the buffer.
    if ((zz = datatypesize*iAmount) == 0) {
      zz = 8;
    }
    a = ByteBuffer.allocate(zz);
    a.order(ByteOrder.nativeOrder());
    i = 0;
    if (datatypesize > 0) {
      for (i = 0; i < iAmount; i++) {
        a.putLong(pValue[i]);
      }
    }
    i = _TDSMssgBuildC(iMssg, iFlags, pBuffer, iDataType, iAmount, a.array());
    a = null;
    return i;
  }

  // Builds a new mssg with a float array value
  public static int _TDJVSMssgBuild(int iMssg, int iFlags, byte[] pBuffer,
          int iDataType, int iAmount, float[] pValue) {
    ByteBuffer a;
    int i, datatypesize, zz;

    datatypesize = TDJVSItemByteSize(iDataType);
    // The type must give at least 4 bytes per item for putFloat to fit. A zero size sends 4 zeroed
    // bytes.
    if ((zz = datatypesize*iAmount) == 0) {
      zz = 4;
    }
    a = ByteBuffer.allocate(zz);
    a.order(ByteOrder.nativeOrder());
    i = 0;
    if (datatypesize > 0) {
      for (i = 0; i < iAmount; i++) {
        a.putFloat(pValue[i]);
      }
    }
    i = _TDSMssgBuildC(iMssg, iFlags, pBuffer, iDataType, iAmount, a.array());
    a = null;
    return i;
  }

  // Builds a new mssg with a double array value
  public static int _TDJVSMssgBuild(int iMssg, int iFlags, byte[] pBuffer,
          int iDataType, int iAmount, double[] pValue) {
    ByteBuffer a;
    int i, datatypesize, zz;

    datatypesize = TDJVSItemByteSize(iDataType);
    // The type must give 8 bytes per item for putDouble to fit. A zero size sends 8 zeroed bytes.
    if ((zz = datatypesize*iAmount) == 0) {
      zz = 8;
    }
    a = ByteBuffer.allocate(zz);
    a.order(ByteOrder.nativeOrder());
    i = 0;
    if (datatypesize > 0) {
      for (i = 0; i < iAmount; i++) {
        a.putDouble(pValue[i]);
      }
    }
    i = _TDSMssgBuildC(iMssg, iFlags, pBuffer, iDataType, iAmount, a.array());
    a = null;
    return i;
  }

  // Builds a new mssg with a long string
  public static int _TDJVSMssgBuildL(int iMssg, int iFlags, byte[] pBuffer, String pszValue) {
    return _TDSMssgBuildLC(iMssg, iFlags, pBuffer, TDJVSStringBytes(pszValue));
  }

  // Returns the ID of the message in pMssg, found by its header pHead
  public static int _TDJVSMssgFind(int iFlags, byte[] pMssg, int iLen,
          int iComm, byte[] pHead, StringBuffer pComment) {
    // The comment returned by native must fit in 64 bytes. If no 0 byte is present, all 64 bytes
    // are taken as the comment.
    byte[] buf = new byte[64];
    int iMssgId;

    iMssgId = _TDSMssgFindC(iFlags, pMssg, iLen, iComm, pHead, buf);
    // Only a positive id counts as found. Zero or negative clears pComment rather than leaving old
    // text in it.
    if (iMssgId > 0) {
      String e = new String(buf, 0, TDJVSBytesLen(buf));
      pComment.replace(0, pComment.length(), e);
    } else {
      pComment.delete(0, pComment.length());
    }
    buf = null;
    return iMssgId;
  }

  // Finishes the use of a message and frees Master File resources
  public static int _TDJVSMssgExit(int iMssg, int iFlags, byte[] pMssg) {
    return _TDSMssgExitC(iMssg, iFlags, pMssg);
  }

  // Returns the next data item of a searched message
  public static int _TDJVSMssgNext(int iMssg, int iFlags,
          byte[] pMssg, int[] iDataType,
          int[] iDimension, int[] iAmount, ByteBuffer pData, int iMaxSize) {
    // clear() resets position to 0, so the caller's following get calls read from the start of
    // what native wrote. nativeOrder makes those reads decode host byte order.
    pData.clear();
    pData.order(ByteOrder.nativeOrder());
    return _TDSMssgNextC(iMssg, iFlags, pMssg, iDataType, iDimension, iAmount, pData.array(), iMaxSize);
  }

  // Returns the next long string data item of a searched message
  public static int _TDJVSMssgNextL(int iMssg, int iFlags,
          byte[] pMssg, int[] iDataType,
          int[] iAmount, StringBuffer pszBuffer) {
    int iReturn;
    byte[] buf = new byte[SZSTR];

    // Reads at most SZSTR bytes. Unlike Find, any non-negative result, including 0, copies the
    // text.
    iReturn = _TDSMssgNextLC(iMssg, iFlags, pMssg, iDataType, iAmount, buf, SZSTR);
    if (iReturn >= 0) {
      String o = new String(buf, 0, TDJVSBytesLen(buf));
      pszBuffer.replace(0, pszBuffer.length(), o);
    } else {
      pszBuffer.delete(0, pszBuffer.length());
    }
    buf = null;
    return iReturn;
  }

  // Master Data Messages
  // Initialize a master data dump message id
  public static int _TDJVSMDMssgInitialize(int iFlags, int iComm, String pszDirName) {
    return _TDSMDMssgInitializeC(iFlags, iComm, TDJVSStringBytes(pszDirName));
  }

  // Close all opened dump master data message ids
  public static int _TDJVSMDMssgTerminate(int iMd, int iFlags) {
    return _TDSMDMssgTerminateC(iMd, iFlags);
  }

  // Dump master data directory
  public static void _TDJVSMDMssgTableDump(int iMd, int iFlags) {
    // The third native argument is always passed as 0.
    _TDSMDMssgTableDumpC(iMd, iFlags, 0);
  }

  // Init a master data dump message
  public static int _TDJVSMDMssgInit(int iMd, int iFlags, byte[] pBuffer, int iSize,
          String pszMssgMDName) {
    return _TDSMDMssgInitC(iMd, iFlags, pBuffer, iSize, TDJVSStringBytes(pszMssgMDName));
  }

  // terminate a master data dump message
  public static int _TDJVSMDMssgEnd(int iMd, int iFlags, byte[] pBuffer) {
    return _TDSMDMssgEndC(iMd, iFlags, pBuffer);
  }

  // Build a data item in a master data dump mesage that uses a buffer
  public static int _TDJVSMDMssgBuild(int iMd, int iFlags, byte[] pBuffer,
          String pszKey, int iValueSize, ByteBuffer pValue) {
    pValue.order(ByteOrder.nativeOrder());
    return _TDSMDMssgBuildC(iMd, iFlags, pBuffer, TDJVSStringBytes(pszKey), iValueSize, pValue.array());
  }

  // Build a data item in a master data dump mesage with a string
  public static int _TDJVSMDMssgBuild(int iMd, int iFlags, byte[] pBuffer,
          String pszKey, int iValueSize, String pValue) {
    return _TDSMDMssgBuildC(iMd, iFlags, pBuffer, TDJVSStringBytes(pszKey), iValueSize, TDJVSStringBytes(pValue));
  }

  // Build a data item in a master data dump mesage that uses a buffer
  public static int _TDJVSMDMssgBuild(int iMd, int iFlags, byte[] pBuffer,
          String pszKey, int iValueSize, byte[] pValue) {
    return _TDSMDMssgBuildC(iMd, iFlags, pBuffer, TDJVSStringBytes(pszKey), iValueSize, pValue);
  }

  // Build a data item in a master data dump mesage that uses a short array
  public static int _TDJVSMDMssgBuild(int iMd, int iFlags, byte[] pBuffer,
          String pszKey, int iValueSize, short[] pValue) {
    ByteBuffer a;
    int i, zz;

    // 2 bytes per short, for example 4 items give 8 bytes. A count of 0 sends an empty array,
    // unlike MssgBuild, and a negative count makes allocate throw IllegalArgumentException.
    zz = 2*iValueSize;
    a = ByteBuffer.allocate(zz);
    a.order(ByteOrder.nativeOrder());
    for (i = 0; i < iValueSize; i++) {
      a.putShort(pValue[i]);
    }
    i = _TDSMDMssgBuildC(iMd, iFlags, pBuffer, TDJVSStringBytes(pszKey), iValueSize, a.array());
    a = null;
    return i;
  }

  // Build a data item in a master data dump mesage that uses an int array
  public static int _TDJVSMDMssgBuild(int iMd, int iFlags, byte[] pBuffer,
          String pszKey, int iValueSize, int[] pValue) {
    ByteBuffer a;
    int i, zz;

    // 4 bytes per int. pValue must hold at least iValueSize entries.
    zz = 4*iValueSize;
    a = ByteBuffer.allocate(zz);
    a.order(ByteOrder.nativeOrder());
    for (i = 0; i < iValueSize; i++) {
      a.putInt(pValue[i]);
    }
    i = _TDSMDMssgBuildC(iMd, iFlags, pBuffer, TDJVSStringBytes(pszKey), iValueSize, a.array());
    a = null;
    return i;
  }

  // Build a data item in a master data dump mesage that uses a long array
  public static int _TDJVSMDMssgBuild(int iMd, int iFlags, byte[] pBuffer,
          String pszKey, int iValueSize, long[] pValue) {
    ByteBuffer a;
    int i, zz;

    // 8 bytes per long. pValue must hold at least iValueSize entries.
    zz = 8*iValueSize;
    a = ByteBuffer.allocate(zz);
    a.order(ByteOrder.nativeOrder());
    for (i = 0; i < iValueSize; i++) {
      a.putLong(pValue[i]);
    }
    i = _TDSMDMssgBuildC(iMd, iFlags, pBuffer, TDJVSStringBytes(pszKey), iValueSize, a.array());
    a = null;
    return i;
  }

  // Build a data item in a master data dump mesage that uses a float array
  public static int _TDJVSMDMssgBuild(int iMd, int iFlags, byte[] pBuffer,
          String pszKey, int iValueSize, float[] pValue) {
    ByteBuffer a;
    int i, zz;

    // 4 bytes per float. pValue must hold at least iValueSize entries.
    zz = 4*iValueSize;
    a = ByteBuffer.allocate(zz);
    a.order(ByteOrder.nativeOrder());
    for (i = 0; i < iValueSize; i++) {
      a.putFloat(pValue[i]);
    }
    i = _TDSMDMssgBuildC(iMd, iFlags, pBuffer, TDJVSStringBytes(pszKey), iValueSize, a.array());
    a = null;
    return i;
  }

  // Build a data item in a master data dump mesage that uses a double array
  public static int _TDJVSMDMssgBuild(int iMd, int iFlags, byte[] pBuffer,
          String pszKey, int iValueSize, double[] pValue) {
    ByteBuffer a;
    int i, zz;

    // 8 bytes per double. pValue must hold at least iValueSize entries.
    zz = 8*iValueSize;
    a = ByteBuffer.allocate(zz);
    a.order(ByteOrder.nativeOrder());
    for (i = 0; i < iValueSize; i++) {
      a.putDouble(pValue[i]);
    }
    i = _TDSMDMssgBuildC(iMd, iFlags, pBuffer, TDJVSStringBytes(pszKey), iValueSize, a.array());
    a = null;
    return i;
  }

  // Returns the ID of the master data message that the message in pMssg fits
  // Use TDJVSMDMssgNext to read data
  // by the names of its data items
  public static int _TDJVSMDMssgFind(int iMd, int iFlags, byte[] pMssg,
          int iLen, int iSF, StringBuffer pComment) {
    // Same 64-byte comment limit and positive-only success rule as _TDJVSMssgFind.
    byte[] buf = new byte[64];
    int iMssgId;

    iMssgId = _TDSMDMssgFindC(iMd, iFlags, pMssg, iLen, iSF, buf);
    if (iMssgId > 0) {
      String e = new String(buf, 0, TDJVSBytesLen(buf));
      pComment.replace(0, pComment.length(), e);
    } else {
      pComment.delete(0, pComment.length());
    }
    buf = null;
    return iMssgId;
  }

  // Finishes the use of a master data dump message and frees Master File
  public static int _TDJVSMDMssgExit(int iMd, int iFlags, byte[] pMssg) {
    return _TDSMDMssgExitC(iMd, iFlags, pMssg);
  }

  // Reads the data item value from the master data dump message
  // using the index in the condition item
  public static int _TDJVSMDMssgNext(int iMd, int iFlags, byte[] pMssg,
          String pszConditionItemValue, int iWantedAmount, ByteBuffer pBuffer) {
    // Position is reset and the order set to host order so the caller can read the returned values
    // with get calls.
    pBuffer.clear();
    pBuffer.order(ByteOrder.nativeOrder());
    return _TDSMDMssgNextC(iMd, iFlags, pMssg,
        TDJVSStringBytes(pszConditionItemValue),
        iWantedAmount, pBuffer.array());
  }

  // Reads the data item string from the master data dump message
  // using the index in the condition item
  public static int _TDJVSMDMssgNext(int iMd, int iFlags, byte[] pMssg,
          String pszConditionItemValue, int iWantedAmount, StringBuffer pBuffer) {
    byte[] buf = new byte[SZSTR+1];
    int i;

    // The request is capped at SZSTR so that, provided native writes no more than the amount asked
    // for, the last of the SZSTR+1 zeroed bytes stays 0 and ends the string.
    if( iWantedAmount > SZSTR ) iWantedAmount = SZSTR;
    i = _TDSMDMssgNextC(iMd, iFlags, pMssg,
            TDJVSStringBytes(pszConditionItemValue),
            iWantedAmount, buf);
    // Only a positive result copies text. Zero or negative leaves pBuffer empty.
    if( i > 0 ) {
      String o = new String(buf, 0, TDJVSBytesLen(buf));
      pBuffer.replace(0, pBuffer.length(), o);
    } else {
      pBuffer.delete(0, pBuffer.length());
    }
    buf = null;
    return i;
  }

  // Reads the data item string from the master data dump message
  // using the index in the condition item
  public static int _TDJVSMDMssgNext(int iMd, int iFlags, byte[] pMssg,
          String pszConditionItemValue, int iWantedAmount, String[] pszValue) {
    byte[] buf = new byte[SZSTR+1];
    int i;

    // Same cap as the StringBuffer overload. The result goes into pszValue[0], so the array needs
    // at least one slot.
    if( iWantedAmount > SZSTR ) iWantedAmount = SZSTR;
    i = _TDSMDMssgNextC(iMd, iFlags, pMssg,
            TDJVSStringBytes(pszConditionItemValue),
            iWantedAmount, buf);
    if( i > 0 ) {
      pszValue[0] = new String(buf, 0, TDJVSBytesLen(buf));
    } else {
      // Any non-positive result stores an empty string rather than leaving the old value.
      pszValue[0] = new String();
    }
    return i;
  }

  // Reads the data item buffer from the master data dump message
  // using the index in the condition item
  public static int _TDJVSMDMssgNext(int iMd, int iFlags, byte[] pMssg,
          String pszConditionItemValue, int iWantedAmount, byte[] pValue) {
    return _TDSMDMssgNextC(iMd, iFlags, pMssg,
            TDJVSStringBytes(pszConditionItemValue),
            iWantedAmount, pValue);
  }

  // Reads the data item short array from the master data dump message
  // using the index in the condition item
  public static int _TDJVSMDMssgNext(int iMd, int iFlags, byte[] pMssg,
          String pszConditionItemValue, int iWantedAmount, short[] pValue) {
    ByteBuffer a;
    int iReturn;

    iReturn = 0;
    // 2 bytes per requested item, for example 5 items give 10 bytes.
    a = ByteBuffer.allocate(2*iWantedAmount);
    a.order(ByteOrder.nativeOrder());

    iReturn = _TDSMDMssgNextC(iMd, iFlags, pMssg,
        TDJVSStringBytes(pszConditionItemValue),
        iWantedAmount, a.array());

    // The return value is taken as the number of items to unpack. It must not exceed iWantedAmount
    // or pValue.length, or getShort throws BufferUnderflowException or the store goes out of
    // bounds. A negative return leaves pValue untouched.
    for (int i = 0; i < iReturn; i++) {
      pValue[i] = a.getShort();
    }
    a = null;
    return iReturn;
  }

  // Reads the data item int array from the master data dump message
  // using the index in the condition item
  public static int _TDJVSMDMssgNext(int iMd, int iFlags, byte[] pMssg,
          String pszConditionItemValue, int iWantedAmount, int[] pValue) {
    ByteBuffer a;
    int iReturn;

    iReturn = 0;
    // 4 bytes per requested int. The return value is used as the item count, with the same limits
    // as the short overload.
    a = ByteBuffer.allocate(4*iWantedAmount);
    a.order(ByteOrder.nativeOrder());

    iReturn = _TDSMDMssgNextC(iMd, iFlags, pMssg,
        TDJVSStringBytes(pszConditionItemValue),
        iWantedAmount, a.array());
    for (int i = 0; i < iReturn; i++) {
      pValue[i] = a.getInt();
    }
    a = null;
    return iReturn;
  }

  // Reads the data item long array from the master data dump message
  // using the index in the condition item
  public static int _TDJVSMDMssgNext(int iMd, int iFlags, byte[] pMssg,
          String pszConditionItemValue, int iWantedAmount, long[] pValue) {
    ByteBuffer a;
    int iReturn;

    iReturn = 0;
    // 8 bytes per requested long. The return value is used as the item count, with the same limits
    // as the short overload.
    a = ByteBuffer.allocate(8*iWantedAmount);
    a.order(ByteOrder.nativeOrder());

    iReturn = _TDSMDMssgNextC(iMd, iFlags, pMssg,
        TDJVSStringBytes(pszConditionItemValue),
        iWantedAmount, a.array());
    for (int i = 0; i < iReturn; i++) {
      pValue[i] = a.getLong();
    }
    a = null;
    return iReturn;
  }

  // Reads the data item float array from the master data dump message
  // using the index in the condition item
  public static int _TDJVSMDMssgNext(int iMd, int iFlags, byte[] pMssg,
          String pszConditionItemValue, int iWantedAmount, float[] pValue) {
    ByteBuffer a;
    int iReturn;

    iReturn = 0;
    // 4 bytes per requested float. The return value is used as the item count, with the same
    // limits as the short overload.
    a = ByteBuffer.allocate(4*iWantedAmount);
    a.order(ByteOrder.nativeOrder());

    iReturn = _TDSMDMssgNextC(iMd, iFlags, pMssg,
        TDJVSStringBytes(pszConditionItemValue),
        iWantedAmount, a.array());
    for (int i = 0; i < iReturn; i++) {
      pValue[i] = a.getFloat();
    }
    a = null;
    return iReturn;
  }

  // Reads the data item double array from the master data dump message
  // using the index in the condition item
  public static int _TDJVSMDMssgNext(int iMd, int iFlags, byte[] pMssg,
          String pszConditionItemValue, int iWantedAmount, double[] pValue) {
    ByteBuffer a;
    int iReturn;

    iReturn = 0;
    // 8 bytes per requested double. The return value is used as the item count, with the same
    // limits as the short overload.
    a = ByteBuffer.allocate(8*iWantedAmount);
    a.order(ByteOrder.nativeOrder());

    iReturn = _TDSMDMssgNextC(iMd, iFlags, pMssg,
            TDJVSStringBytes(pszConditionItemValue),
            iWantedAmount, a.array());
    for (int i = 0; i < iReturn; i++) {
      pValue[i] = a.getDouble();
    }
    a = null;
    return iReturn;
  }

  // Returns the next long string data item of a searched message
  public static int _TDJVSMDMssgNextL(int iMd, int iFlags, byte[] pMssg,
          int[] iDataType, int[] iAmount, StringBuffer pszBuffer) {
    int iReturn = -1;
    byte[] buf = new byte[SZSTR];

    // SZSTR caps the text. A result of 0 still copies, while a negative result clears pszBuffer.
    if ((iReturn = _TDSMDMssgNextLC(iMd, iFlags, pMssg, iDataType, iAmount, buf, SZSTR)) >= 0) {
      String o = new String(buf, 0, TDJVSBytesLen(buf));
      pszBuffer.replace(0, pszBuffer.length(), o);
    } else {
      pszBuffer.delete(0, pszBuffer.length());
    }
    buf = null;
    return iReturn;
  }

  // Auto Response  
  // bring in an automatic message response
  public static int _TDJVSMDMssgAutoRes(int iMd, int iFlags, byte[] pHead,
          byte[] pMssg, int iLen, int iSize,
          StringBuffer pszInquiry, StringBuffer pszAnswer, int[] iSF) {
    // Each text output is limited to 64 bytes. iSF is handed straight to native as its output of
    // the reply's stream and function.
    byte[] buf1 = new byte[64];
    int iReturn;
    byte[] buf2 = new byte[64];

    iReturn = _TDSMDMssgAutoResC(iMd, iFlags, pHead, pMssg,
        iLen, iSize, buf1, buf2, iSF);

    // Both StringBuffers are replaced together on a non-negative result and cleared together
    // otherwise, so they never mix old and new text.
    if (iReturn >= 0) {
      String o = new String(buf1, 0, TDJVSBytesLen(buf1));
      String e = new String(buf2, 0, TDJVSBytesLen(buf2));
      pszInquiry.replace(0, pszInquiry.length(), o);
      pszAnswer.replace(0, pszAnswer.length(), e);
    } else {
      pszInquiry.delete(0, pszInquiry.length());
      pszAnswer.delete(0, pszAnswer.length());
    }
    return iReturn;
  }

  // -- Unknown communications driver device Functions --
  // Open User Communications driver device.
  public static int _TDJVSUDrvOpen(int iMode, String pszParamFile, String pszSection, int iTimeOut) {
    return _TDSUDrvOpenC(iMode, TDJVSStringBytes(pszParamFile), TDJVSStringBytes(pszSection), iTimeOut);
  }

  // Close User Communications driver device
  public static int _TDJVSUDrvClose(int iComm, int iFlags) {
    return _TDSUDrvCloseC(iComm, iFlags);
  }

  // Receive data.
  public static int _TDJVSUDrvRecv(int iComm, int iFlags, int[] iDev, int[] iSF, int[] iXId, byte[] pData, int iSize, byte[] pHead) {
    return _TDSUDrvRecvC(iComm, iFlags, iDev, iSF, iXId, pData, iSize, pHead);
  }

  // Send data. 
  public static int _TDJVSUDrvSend(int iComm, int iFlags, int iDev, int iSF, int iXId, byte[] pData, int iLen, byte[] pHead) {
    return _TDSUDrvSendC(iComm, iFlags, iDev, iSF, iXId, pData, iLen, pHead);
  }

  // Send ACK error.
  public static int _TDJVSUDrvSendError(int iComm, int iFlags, int iDev, int iSF, byte[] pHead) {
    // As with the Comm variant, the data size and error code are always 0.
    return _TDSUDrvSendErrorC(iComm, iFlags, iDev, iSF, pHead, 0, 0);
  }

  // send user Comment.
  public static int _TDJVSUDrvUserComment(int iComm, int iFlags, String pszComment) {
    byte[] buf = new byte[4];
    int ret;

    // Empty zero-terminated comment argument. The user text goes as data with a size of 0.
    buf[0] = 0;
    ret = _TDSUDrvSendCommentC(iComm, iFlags, TDJVSStringBytes(pszComment), buf, 0);
    buf = null;
    return ret;
  }

  // Get Unknown Communications driver device status.
  public static int _TDJVSUDrvStatus(int iComm, int iFlags) {
    return _TDSUDrvStatusC(iComm, iFlags);
  }

  // Set Unknown Communications driver device status.
  public static int _TDJVSUDrvSelectStatus(int iComm, int iFlags, int iStatus) {
    return _TDSUDrvSelectStatusC(iComm, iFlags, iStatus);
  }
}
