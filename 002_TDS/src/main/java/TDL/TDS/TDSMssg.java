package TDL.TDS;

/**
 * One SECS-II message being built or read. Keeps the mid from _TDSMssgInit or _TDSMssgFind and
 * passes it first to each TDJVS call.
 */
public class TDSMssg {
  private int iMssg = 0;

  // Begins a message of at most iSize bytes, and keeps its mid
  public int _TDSMssgInit(int iFlags, byte[] pBuffer, int iSize) {
    iMssg = TDJVS._TDJVSMssgInit(iFlags, pBuffer, iSize, 0);
    return iMssg;
  }

  // Opens a received or sent message for reading, and keeps its mid
  public int _TDSMssgFind(int iFlags, byte[] pMssg, int iLen, int iComm, byte[] pHead) {
    iMssg = TDJVS._TDJVSMssgFind(iFlags, pMssg, iLen, iComm, pHead, new StringBuffer());
    return iMssg;
  }

  // Builds an item with no value: a list, or zeros
  public int _TDSMssgBuild(int iFlags, byte[] pBuffer, int iDataType, int iAmount) {
    return TDJVS._TDJVSMssgBuild(iMssg, iFlags, pBuffer, iDataType, iAmount, (byte[])null);
  }

  // Builds an item with a string value
  public int _TDSMssgBuild(int iFlags, byte[] pBuffer, int iDataType, int iAmount, String pszValue) {
    return TDJVS._TDJVSMssgBuild(iMssg, iFlags, pBuffer, iDataType, iAmount, pszValue);
  }

  // Builds an item with a byte array value
  public int _TDSMssgBuild(int iFlags, byte[] pBuffer, int iDataType, int iAmount, byte[] pValue) {
    return TDJVS._TDJVSMssgBuild(iMssg, iFlags, pBuffer, iDataType, iAmount, pValue);
  }

  // Builds an item with a short array value
  public int _TDSMssgBuild(int iFlags, byte[] pBuffer, int iDataType, int iAmount, short[] pValue) {
    return TDJVS._TDJVSMssgBuild(iMssg, iFlags, pBuffer, iDataType, iAmount, pValue);
  }

  // Finishes the message into pBuffer and returns its length
  public int _TDSMssgEnd(int iFlags, byte[] pBuffer) {
    return TDJVS._TDJVSMssgEnd(iMssg, iFlags, pBuffer);
  }

  // Returns the depth of the next item, with its type, amount and SML text
  public int _TDSMssgNextL(int iFlags, byte[] pMssg, int[] iDataType, int[] iAmount, StringBuffer pszBuffer) {
    return TDJVS._TDJVSMssgNextL(iMssg, iFlags, pMssg, iDataType, iAmount, pszBuffer);
  }

  // Finishes reading the message
  public int _TDSMssgExit(int iFlags, byte[] pMssg) {
    return TDJVS._TDJVSMssgExit(iMssg, iFlags, pMssg);
  }
}
