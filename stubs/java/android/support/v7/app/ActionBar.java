// Stand-in for the support library's ActionBar under its shrunk member names, handing on to the
// platform ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Uses the logo in place of the icon. */
    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** Shows the Up affordance. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home button clickable. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Sets the title from a string resource. */
    public void a(int titleResId) {
        bar.setTitle(titleResId);
    }
}
