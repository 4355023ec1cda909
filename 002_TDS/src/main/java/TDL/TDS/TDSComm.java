package TDL.TDS;

/**
 * One communication path. Keeps the fd from _TDSCommOpen and passes it first to each TDJVS call.
 */
public class TDSComm {
  private int iComm = 0;

  // Open Communication path, and keep its fd
  public int _TDSCommOpen(int iMode, String pszParamFile, String pszSection) {
    iComm = TDJVS._TDJVSCommOpen(iMode, pszParamFile, pszSection);
    return iComm;
  }

  // Send data, or a connect, select or separate request
  public int _TDSCommSend(int iFlags, int iDev, int iSF, int iXId, byte[] pData, int iLen, byte[] pHead) {
    return TDJVS._TDJVSCommSend(iComm, iFlags, iDev, iSF, iXId, pData, iLen, pHead);
  }

  // Receive data
  public int _TDSCommRecv(int iFlags, int[] iDev, int[] iSF, int[] iXId, byte[] pData, int iSize, byte[] pHead) {
    return TDJVS._TDJVSCommRecv(iComm, iFlags, iDev, iSF, iXId, pData, iSize, pHead);
  }

  // Get communication status
  public int _TDSCommStatus(int iFlags) {
    return TDJVS._TDJVSCommStatus(iComm, iFlags);
  }

  // Close Communication path
  public int _TDSCommClose(int iFlags) {
    return TDJVS._TDJVSCommClose(iComm, iFlags);
  }
}
