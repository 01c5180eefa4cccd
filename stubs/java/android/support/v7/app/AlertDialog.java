// Stand-in for the support library's AlertDialog.Builder under its shrunk member names: the
// builder's params (a) keep the context (a.a) and the negative button (a.k, a.l), and create()
// builds the platform AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Params {
        public final Context a;
        public CharSequence k;
        public DialogInterface.OnClickListener l;

        Params(Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final Params a;
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            a = new Params(context);
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public android.app.AlertDialog create() {
            if (a.k != null) {
                builder.setNegativeButton(a.k, a.l);
            }
            return builder.create();
        }
    }
}
