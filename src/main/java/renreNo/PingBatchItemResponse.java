/*
 * Java proxy for a Go-side record of one ping outcome in a batch, holding a success flag, a delay
 * and two error strings. Every field lives in Go and is read or written through native accessors
 * keyed by refnum. As a result, toString, equals and hashCode call back into Go each time they
 * run.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

/**
 * Result of a single ping in a batch
 */
public final class PingBatchItemResponse implements Seq.Proxy {
    static { RenreNo.touch(); }
    
    /**
     * Handle to the Go object. It is fixed for the life of the proxy and shared by every native
     * accessor.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }
    
    /**
     * Wraps a Go object that already exists, such as one handed back from Go, instead of
     * allocating a new one.
     */
    PingBatchItemResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Allocates a new Go object first, then registers its handle with Seq.
     */
    public PingBatchItemResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    /**
     * Allocates the Go-side object.
     * @return reference number of the new object
     */
    private static native int __New();
    
    
    // Common methods: toString, equals, hashCode
    @Override public String toString() {
        // Fields are printed in declaration order, each followed by a comma, so the result ends
        // with ",}", for example
        // PingBatchItemResponse{Success:true,Delay:42,Error:a,LocationError:b,}.
        StringBuilder b = new StringBuilder();
        b.append("PingBatchItemResponse").append("{");
        b.append("Success").append(":").append(getSuccess()).append(",");
        b.append("Delay").append(":").append(getDelay()).append(",");
        b.append("Error").append(":").append(getError()).append(",");
        b.append("LocationError").append(":").append(getLocationError()).append(",");
        return b.append("}").toString();
    }
    
    /**
     * Equality compares field values read from Go, not handles, so two distinct Go objects with
     * identical fields are equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PingBatchItemResponse)) {
            return false;
        }
        PingBatchItemResponse that = (PingBatchItemResponse)o;
        if (this.getSuccess() != that.getSuccess()) {
            return false;
        }
        if (this.getDelay() != that.getDelay()) {
            return false;
        }
        // Error strings may be null: two nulls count as equal, but null against a value does not.
        java.lang.String compErrorField0 = this.getError();
        java.lang.String compErrorField1 = that.getError();
        if (compErrorField0 == null) {
            if (compErrorField1 != null) {
                return false;
            }
        } else if (!compErrorField0.equals(compErrorField1)) {
            return false;
        }
        java.lang.String compLocationErrorField0 = this.getLocationError();
        java.lang.String compLocationErrorField1 = that.getLocationError();
        if (compLocationErrorField0 == null) {
            if (compLocationErrorField1 != null) {
                return false;
            }
        } else if (!compLocationErrorField0.equals(compLocationErrorField1)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Hashes the same four values that equals compares, boxed, so equal objects get equal
        // hashes.
        return Arrays.hashCode(new Object[] {getSuccess(), getDelay(), getError(), getLocationError()});
    }
    
    public final native boolean getSuccess();
    public final native void setSuccess(boolean v);
    
    public final native long getDelay();
    public final native void setDelay(long v);
    
    public final native String getError();
    public final native void setError(String v);
    
    public final native String getLocationError();
    public final native void setLocationError(String v);
    
}
