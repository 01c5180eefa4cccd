// Stand-in for the support library's Loader: n is the loader's id; start hands each result to
// the listener on the main thread.
package android.support.v4.content;

public abstract class Loader<D> {
    public interface Listener<D> {
        void onLoaded(D data);
    }

    public int n;

    public abstract void start(Listener<D> listener);
}
