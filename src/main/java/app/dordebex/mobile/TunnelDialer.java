/*
 * Lets the engine keep its own sockets out of the tunnel by passing each descriptor to
 * VpnService.protect.
 */
package app.dordebex.mobile;

import renreNo.DialerController;

class TunnelDialer implements DialerController {
  final TunnelService service;
  TunnelDialer(TunnelService s){service=s;}
  @Override public boolean protectFd(long fd){return service.protect((int)fd);}
}
