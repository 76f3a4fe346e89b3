/*
 * Java proxy for a Go-side ping request carrying a timeout, a URL and a location URL. The values
 * live in Go and are reached through native getters and setters keyed by refnum. toString, equals
 * and hashCode read them back through those same getters.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

/**
 * Ping request data
 */
public final class PingBatchRequest implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    /**
     * Go object handle used by every native accessor. incRefnum adds a Go reference to it each
     * time the handle is handed out.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
    
    /**
     * Adopts an existing Go handle without allocating a new object.
     */
    PingBatchRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public PingBatchRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    /**
     * Allocates the Go-side object.
     * @return reference number of the new object
     */
    private static native int __New();
    
    
    // Common methods: toString, equals, hashCode
    @Override public String toString() {
        // Output keeps a trailing comma before the closing brace, for example
        // PingBatchRequest{Timeout:5,URL:u,LocationURL:v,}.
        StringBuilder b = new StringBuilder();
        b.append("PingBatchRequest").append("{");
        b.append("Timeout").append(":").append(getTimeout()).append(",");
        b.append("URL").append(":").append(getURL()).append(",");
        b.append("LocationURL").append(":").append(getLocationURL()).append(",");
        return b.append("}").toString();
    }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PingBatchRequest)) {
            return false;
        }
        PingBatchRequest that = (PingBatchRequest)o;
        // Timeout is compared as a primitive first, and the two string fields then use a
        // null-aware comparison.
        if (this.getTimeout() != that.getTimeout()) {
            return false;
        }
        java.lang.String compURLField0 = this.getURL();
        java.lang.String compURLField1 = that.getURL();
        if (compURLField0 == null) {
            if (compURLField1 != null) {
                return false;
            }
        } else if (!compURLField0.equals(compURLField1)) {
            return false;
        }
        java.lang.String compLocationURLField0 = this.getLocationURL();
        java.lang.String compLocationURLField1 = that.getLocationURL();
        if (compLocationURLField0 == null) {
            if (compLocationURLField1 != null) {
                return false;
            }
        } else if (!compLocationURLField0.equals(compLocationURLField1)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Uses the same three fields as equals, so equal requests hash alike.
        return Arrays.hashCode(new Object[] {getTimeout(), getURL(), getLocationURL()});
    }
    
    public final native long getTimeout();
    public final native void setTimeout(long v);
    
    public final native String getURL();
    public final native void setURL(String v);
    
    public final native String getLocationURL();
    public final native void setLocationURL(String v);
    
}
