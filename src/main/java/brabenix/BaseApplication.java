package brabenix;

import android.app.Application;
import android.content.Context;

import e2.c_2;

import j2.i_2;
import j2.l_2;
import j2.n_2;

import org.acra.data.StringFormat;

import brabenix.mobileblog.R;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        BaseApplication.context = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Crash reporting is set up here rather than in onCreate because attachBaseContext runs
        // first, so the setup is in place before any onCreate code.
        super.attachBaseContext(base);
        // Crash report configuration
        i_2 builder = new i_2(this);
        builder.J(c_2.class)
                .K(StringFormat.KEY_VALUE_LIST);
        builder.w(l_2.class)
                .q(R.string.crash_dialog_text)
                .r(R.string.app_name)
                .p(R.string.crash_dialog_comment)
                .o(true);
        builder.w(n_2.class)
                .n("crashreports@mobileblog.example")
                .o("ACRA-report.txt")
                .m(true);
        e2.a_2.c(this, builder);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return BaseApplication.context;
    }

    private static Context context;
}
