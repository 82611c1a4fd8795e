/*
 * Declares nine event callbacks for an implementer. Only the device-name update passes an
 * argument, a device id string.
 */
package pl.pelmebex.PrimaGO2;

public interface MultiDevEngineListener {
    public void mdeVersionEvent();
    public void mdePartNameEvent();
    public void mdeOutNameEvent();
    public void mdeStateEvent();
    public void mdeFirstRunEvent();

    public void mdePairingSuccessful();
    public void mdeBadConfigEvent();
    public void mdeTimeoutEvent();

    public void mdeUpdateDevNameEvent( String dev_id );
}
