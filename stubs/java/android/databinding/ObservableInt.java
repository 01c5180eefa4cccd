// Stand-in for the data binding library's ObservableInt: holds an int that get reads.
package android.databinding;

public class ObservableInt {
    private final int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
