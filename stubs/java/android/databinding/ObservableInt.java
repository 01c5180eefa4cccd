// Stand-in for the data binding library's ObservableInt: a holds the value.
package android.databinding;

public class ObservableInt {
    public int a;

    public ObservableInt(int value) {
        a = value;
    }
}
