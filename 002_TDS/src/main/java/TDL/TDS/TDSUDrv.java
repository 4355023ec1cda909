package TDL.TDS;

/**
 * One user communications driver device. Passes its fd first to each TDJVS call.
 */
public class TDSUDrv {
  private int iComm = 0;

  // Close User Communications driver device
  public int _TDSUDrvClose(int iFlags) {
    return TDJVS._TDJVSUDrvClose(iComm, iFlags);
  }
}
