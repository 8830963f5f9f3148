/*
 * Sets up crash reporting before the application starts and keeps a static reference to the
 * application object for code that has no Context of its own. attachBaseContext runs before
 * onCreate. It configures ACRA with a dialog that asks the user for a comment and a mail sender
 * that attaches a key-value text report. onCreate then fills the static field that getContext
 * returns.
 */
package brabenix;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.BuildConfig;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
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
        super.attachBaseContext(base);
        // Crash report configuration
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
        builder.setBuildConfigClass(BuildConfig.class)
                .setReportFormat(StringFormat.KEY_VALUE_LIST);
        builder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class)
                .setResText(R.string.crash_dialog_text)
                .setResTitle(R.string.app_name)
                .setResCommentPrompt(R.string.crash_dialog_comment)
                .setEnabled(true);
        builder.getPluginConfigurationBuilder(MailSenderConfigurationBuilder.class)
                .setMailTo("crashreports@mobileblog.example")
                .setReportFileName("ACRA-report.txt")
                .setEnabled(true);
        // ACRA.init runs in attachBaseContext rather than onCreate, so a crash during the
        // application's own onCreate is already reported.
        ACRA.init(this, builder);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return BaseApplication.context;
    }

    private static Context context;
}
