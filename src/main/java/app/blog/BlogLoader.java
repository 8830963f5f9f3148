/*
 * Runs blog discovery and account lookup once, off the caller's thread, and reports the result
 * through a callback. The caller sets blogUrl, userName and password before calling start. start
 * schedules LoadTask on a new Timer one second later, and LoadTask runs BlogApi.detectBlogType and
 * then BlogApi.getBlogs. Success, an unsupported API and a BlogException each end in one
 * onBlogLoaded call.
 */
package app.blog;

import android.content.Context;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BlogLoader {
    public String blogUrl = null;
    public String userName = null;
    public String password = null;
    public String preferredApi = null;
    public String preferredBlogId = null;

    public abstract static class LoadCallback {
        public abstract void onBlogLoaded(BlogApi.Blog blog);
    }

    LoadCallback callback;
    Timer timer;

    /**
     * The callback runs later on the Timer's thread, not the caller's thread, and the method
     * always returns true.
     */
    public boolean start(Context context, LoadCallback loadCallback) {
        callback = loadCallback;

        timer = new Timer();
        timer.schedule(new LoadTask(), 1000);

        return true;
    }
    class LoadTask extends TimerTask {
        @Override
        public void run() {
            BlogApi.BlogType blogType = new BlogApi.BlogType("", "", "");
            try {
                blogType = BlogApi.detectBlogType(blogUrl);
                // detectBlogType returns null when RSD parsing fails. Replacing it with an empty
                // BlogType sends that case to the unsupported-API branch.
                if (blogType == null) {
                    blogType = new BlogApi.BlogType("", "", "");
                }

                if (blogType.apiType.toLowerCase(Locale.getDefault()).equals("metaweblog") ||
                        blogType.apiType.toLowerCase(Locale.getDefault()).equals("blogger") ||
                        blogType.apiType.toLowerCase(Locale.getDefault()).equals("wordpress")) {
                    BlogApi.Blog blog = BlogApi.getBlogs(blogType.apiLink, userName, password,
                            blogType.apiType, blogType.blogId);
                    blog.errorMessage = null;
                    callback.onBlogLoaded(blog);
                } else {
                    BlogApi.Blog blog = new BlogApi.Blog("", "", "", "", "", "", "");
                    blog.errorMessage = "This is neither a MetaWeblog, Blogger or WordPress blog";
                    callback.onBlogLoaded(blog);
                }

            } catch (BlogException e) {
                // A failure reports null fields, while an unsupported API reports empty strings.
                // Only errorMessage is set in either case.
                BlogApi.Blog blog = new BlogApi.Blog(null, null, null, null, null, null, null);
                blog.errorMessage = e.getMessage();
                callback.onBlogLoaded(blog);
            }
        }
    }
}
