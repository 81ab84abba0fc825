/*
 * Push transport contract: init with a URL and headers, register an event listener, then connect,
 * query state or disconnect.
 */
package com.selroria.lbcommon.network.CommonPush;

public interface IPNChannel {
    public boolean init(PNDataDef.ChannelInitArg param);
    public void registerNotify(IPNEvent listener);

    public PNDataDef.ChannelState getState();
    public boolean startConnect();
    public void disConnect();
}
