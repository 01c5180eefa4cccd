// Stand-in for the support library's LoaderManager: creates each loader once through its
// callbacks and hands every result to onLoadFinished.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<Loader<?>> loaders = new SparseArray<>();

    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        @SuppressWarnings("unchecked")
        Loader<D> loader = (Loader<D>) loaders.get(id);
        if (loader == null) {
            loader = callbacks.onCreateLoader(id, args);
            loaders.put(id, loader);
            loader.registerListener(id, callbacks::onLoadFinished);
            loader.startLoading();
        }
        return loader;
    }
}
