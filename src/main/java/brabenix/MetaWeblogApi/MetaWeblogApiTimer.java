/*
 * Detects a blog's API type from a URL and fetches the user's blog on a one-shot Timer thread,
 * handing the result to a callback. getUsersBlogs stores the callback and schedules GetBlogs; the
 * task reads url, userName and password when it runs. An unsupported API type or a
 * MetaWeblogApiException still reaches the callback, as a UserBlog whose errorMessage is set. A
 * successful result has errorMessage null. The callback runs on the timer's thread.
 */
package brabenix.MetaWeblogApi;

import android.content.Context;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MetaWeblogApiTimer {
	
	public abstract static class GetUsersBlogsResult {
		public abstract void gotUsersBlogs(MetaWeblogApi.UserBlog userBlog);
	}
	
	/**
	 * These are read inside GetBlogs.run, so they must be set before the one-second delay ends.
	 */
	public String url = null;
	public String userName = null;
	public String password = null;
	public String blogDesc = null;
	public String blogShortDesc = null;
	
	Timer getUsersBlogsTimer;
	GetUsersBlogsResult getUsersBlogsResult;
	
	
	public boolean getUsersBlogs(Context context, 
			GetUsersBlogsResult callback) {
		
		getUsersBlogsResult = callback;
		
		getUsersBlogsTimer = new Timer();
		// A new Timer is made per call, but the callback field is shared, so an older pending task
		// reports to the newest callback.
		getUsersBlogsTimer.schedule(new GetBlogs(), 1000);
		
		return true;
	}
	
	class GetBlogs extends TimerTask {
		@Override
		public void run()
		{
			
			MetaWeblogApi.BlogType blogType = 
				new MetaWeblogApi.BlogType("", "", "");

			try {
				blogType = MetaWeblogApi.getBlogType(url);
				// Matching is case-insensitive, so "WordPress" and "wordpress" both pass.
				if ((!blogType.apiType.toLowerCase(Locale.getDefault()).equals("metaweblog")) &&
					(!blogType.apiType.toLowerCase(Locale.getDefault()).equals("blogger")) &&
					(!blogType.apiType.toLowerCase(Locale.getDefault()).equals("wordpress"))) {
					
					MetaWeblogApi.UserBlog ub = new MetaWeblogApi.UserBlog("", "", "", "", "", "", "");
					
					ub.errorMessage = "This is neither a MetaWeblog, Blogger or WordPress blog";
					getUsersBlogsResult.gotUsersBlogs(ub);
				} else {
					
					MetaWeblogApi.UserBlog ub = 
						MetaWeblogApi.getUsersBlogs(blogType.apiLink, userName, password, 
								blogType.apiType, blogType.blogId);
					ub.errorMessage = null;
					getUsersBlogsResult.gotUsersBlogs(ub);
					
				}
			} catch (MetaWeblogApiException e) {
				// Unlike the unsupported-type case, the fields here are null rather than empty
				// strings.
				MetaWeblogApi.UserBlog ub = 
					new MetaWeblogApi.UserBlog(null, null, null, null, null, null, null);

				ub.errorMessage = e.getMessage();
				getUsersBlogsResult.gotUsersBlogs(ub);
			}
		}

	}
}
