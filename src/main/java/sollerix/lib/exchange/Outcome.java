/*
 * Pairs a success flag with an untyped value, both set once in the constructor and only read
 * afterwards.
 */
package sollerix.lib.exchange;

public class Outcome {

    private boolean success;
    private Object value;

    public Outcome(boolean success, Object value) {
        this.success = success;
        this.value = value;
    }

    public boolean getSuccess() {
        return this.success;
    }

    public Object getValue() {
        return this.value;
    }

}
