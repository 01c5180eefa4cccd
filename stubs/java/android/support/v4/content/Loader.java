// Stand-in for the support library's Loader: registerListener gives the loader its id and the
// listener that startLoading hands each result to, on the main thread.
package android.support.v4.content;

public abstract class Loader<D> {
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    private int id;
    OnLoadCompleteListener<D> listener;

    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        this.id = id;
        this.listener = listener;
    }

    public int getId() {
        return id;
    }

    public abstract void startLoading();
}
