// Stand-in for the engine binding's callback interface (renreNo.DialerController): the engine asks
// it to protect each socket it opens, so that its own traffic bypasses the VPN.
package renreNo;

public interface DialerController {
    boolean protectFd(long fd);
}
