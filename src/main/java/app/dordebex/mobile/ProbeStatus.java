package app.dordebex.mobile;

final class ProbeStatus {
    /** True for an HTTP/1.x status line with a 2xx code, for example "HTTP/1.1 204 No Content". */
    static boolean successful(String statusLine) {
        return statusLine != null && statusLine.trim().matches("HTTP/1\\.[01] 2[0-9]{2}( .*)?");
    }
}
