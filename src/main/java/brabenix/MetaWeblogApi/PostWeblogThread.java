/*
 * Uploads a post's photos and videos, then publishes an HTML post built from a template, all on a
 * worker thread, sending progress to a listener through a Handler. postWeblog refuses to run while
 * a post is in progress. Otherwise it copies its arguments into the shared BlogPost, derives
 * webRoot and subSite from the API link, and starts a thread. The worker reuses URLs recorded in
 * appPrefs and records each new upload. It then fills the template's placeholders and calls
 * newPost. Message type 1 is information, 99 carries the new post id, and a type 101 message ends
 * each run that reports an upload failure, success or MetaWeblogApiException.
 */
package brabenix.MetaWeblogApi;

import android.location.Location;
import android.os.Handler;

import java.util.Date;
import java.util.Locale;

import org.xmlrpc.android.XMLRPCException;

import brabenix.appPreferences.AppPreferences;
import brabenix.osRoutines.LatLng;
import brabenix.osRoutines.OSRef;

public class PostWeblogThread {
	
	private BlogPost blogPost = new BlogPost();
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this object, so
	 * listener calls run on that thread.
	 */
	private final Handler handler = new Handler();
	private PostWeblog postWeblog = new PostWeblog();
	private Thread thread = new Thread(postWeblog);
	
	/**
	 * The listener is read when the message is delivered, not when it is queued, and messageNo is
	 * always 0.
	 */
	private void reportProgress(final String mess, final int messageType) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (blogPost.listener != null) {
					BlogPostMessage bpm = new BlogPostMessage();
					bpm.messageType = messageType;
					bpm.messageNo = 0;
					bpm.message = mess;
					blogPost.listener.listenerMess(bpm);
				}
			}
		});
	}
	
	private class PostWeblog implements Runnable {
		@Override
		public void run() {
			
			reportProgress("Starting to post the blog", 1);
			
			// Slots for null or empty file names stay null, and parseBlogBody skips them.
			String[] photoUrl = new String[blogPost.fileNames.length];
			String[] portrait = new String[blogPost.fileNames.length];
			String blogBody;
			
			for (int i = 0; i < blogPost.fileNames.length; i++) {
				String photoFile = blogPost.fileNames[i];
				if ((photoFile!=null)&&(photoFile.length()!=0)) {
					// See if we have already uploaded this file
					
					MetaWeblogApi.UploadedFile uf = blogPost.appPrefs.getUploadedUrl(photoFile);
					// An empty URL means this local path has no recorded upload. A recorded one is
					// reused, so reposting does not upload it again.
					if (uf.url.length()==0) {
						try {
							MetaWeblogApi.UploadedFile uploaded;	
							String[] filenameArray;
							// Takes the text after the last '/', e.g. "/sdcard/DCIM/a.mp4" gives
							// "a.mp4".
							filenameArray = photoFile.split("\\/");
							String shortName = filenameArray[filenameArray.length-1];

							reportProgress("Uploading "+shortName, 1);
							if (shortName.toLowerCase().endsWith(".mp4")) {
								uploaded = MetaWeblogApi.postVideo(blogPost.apiLink, 
										blogPost.username, blogPost.password, photoFile, blogPost.maxPhotoPixel, blogPost.photoQuality,
										blogPost.apiType, blogPost.blogId);
							} else {
								uploaded = MetaWeblogApi.postFile(blogPost.apiLink, 
										blogPost.username, blogPost.password, photoFile, blogPost.maxPhotoPixel, blogPost.photoQuality,
										blogPost.apiType, blogPost.blogId);
							}
							photoUrl[i] = uploaded.url;
							portrait[i] = uploaded.portrait;
							// Each upload is recorded at once, so if a later file fails, a retry
							// reuses this one.
							blogPost.appPrefs.addUploadedFile(photoFile, uploaded.url, uploaded.portrait);
							reportProgress("Uploaded "+shortName, 1);
						} catch (MetaWeblogApiException e) {
							// One failed upload stops the whole run before any post is made. Files
							// uploaded earlier stay recorded.
							reportProgress("", 1);
							reportProgress("The file could not be uploaded so the blog posting has not been made",101);
							return;
						} catch (XMLRPCException e) {
							reportProgress("", 1);
							reportProgress("The file could not be uploaded so the blog posting has not been made",101);
							return;
						}
					} else {
						// The file has already been uploaded so we can use it again
						photoUrl[i] = uf.url;
						portrait[i] = uf.portrait;
					}
				}
			}

			blogBody = parseBlogBody(blogPost, photoUrl, portrait);

			MetaWeblogApi.Post content;
			Date dateCreated = new Date();
			dateCreated.setTime(System.currentTimeMillis());
			String[] categories = null;

			boolean publish = true;
			content = new MetaWeblogApi.Post(dateCreated, blogBody, blogPost.blogTitle,
					"", categories, blogPost.keywords);
			try {
				String postid;

				postid = MetaWeblogApi.newPost(blogPost.apiLink, blogPost.username, 
						blogPost.password, content, publish, blogPost.apiType, blogPost.blogId);
				// The post id goes out as type 99 before the closing type 101 message.
				reportProgress(postid, 99);

				reportProgress("", 1);
				reportProgress("The blog posting has been made.",101);
				return;
			} catch (MetaWeblogApiException e) {
				// The post has failed so just return the error in the information stream
				reportProgress("Error: "+e.getMessage(), 101);
			}
		}
	}

	/**
	 * Placeholders are filled in the order $photo, $gps, $osgrid, $location, $content. Because the
	 * body is inserted last, placeholders typed in the body text stay literal.
	 */
	private String parseBlogBody(BlogPost blogPost, String[] photoUrl, String[] portrait) {

		String finalContent = blogPost.blogTemplate;

		// Now replace the pictures
		
		String photoHtml = "";
		for (int i=0; i<photoUrl.length; i++) {
			String photoFile = photoUrl[i];

			if ((photoFile!=null)&&(photoFile.length()!=0)) {
				// The first photo opens a floating div as wide as maxDisplayPixel. Later photos
				// are separated by two breaks. The div is closed only if at least one photo was
				// added.
				if (photoHtml.length()==0) {
					photoHtml = "<div style='float:left; margin-right:20px; width:" + blogPost.maxDisplayPixel + "px;'>";
				} else {
					photoHtml = photoHtml + "<br/><br/>";
				}
				photoHtml = photoHtml + "<a target=\"_blank\" ";
				// This is an exact, case-sensitive match. For other blogs an uploaded URL with a
				// '?' has its query string copied into the fullscreen link.
				if (blogPost.apiType.equals("WordPress") || !photoFile.contains("?")) {
					photoHtml = photoHtml + "href=\"" + photoFile + "\">";		
				} else {
					photoHtml = photoHtml + "href=\"" + blogPost.webRoot+"/fullscreen.htm?site="+blogPost.subSite+"&";
					photoHtml = photoHtml + photoFile.split("\\?")[1] + "\">";						
				}
				photoHtml = photoHtml + "<img ";
				photoHtml = photoHtml + "alt=\"" +"" + "\" ";
				photoHtml = photoHtml + "title=\"Click here for a larger image\" ";
				photoHtml = photoHtml + "src=\"" + photoFile + "\" ";
				// Any value other than "y", including null, scales by width.
				if ("y".equals(portrait[i])) {
					// The picture is in portrait mode so scale for height
					photoHtml = photoHtml + "height=\"" + blogPost.maxDisplayPixel + "\" ";
				} else {
					// the picture is in landscape mode so scale for width
					photoHtml = photoHtml + "width=\"" + blogPost.maxDisplayPixel + "\" ";
				}
				photoHtml = photoHtml + "/></a>";
			}
		}

		if (photoHtml.length()!=0) {
			photoHtml = photoHtml + "</div>";
		}
		

		String gpsHtml = "";
		if (blogPost.location!=null) {
			gpsHtml = googleMapsLink(blogPost.location);
		}

		String osHtml = "";
		if (blogPost.location!=null) {
			osHtml = getOsGrid();
		}
		
		String locHtml = "";
		if (blogPost.location!=null) {
			
			// Locale.UK fixes '.' as the decimal separator. Five places are kept, so 51.5 becomes
			// "51.50000".
			String lat = String.format(Locale.UK, "%1.5f", blogPost.location.getLatitude());
			String lon = String.format(Locale.UK, "%1.5f", blogPost.location.getLongitude());
			
			// The location text repeats the grid reference computed separately for $osgrid.
			locHtml = "Lat = "+lat+" Long = "+lon+" "+getOsGrid();
		}

		finalContent = insertContent(finalContent, "$photo", photoHtml); 
		finalContent = insertContent(finalContent, "$gps", gpsHtml); 
		finalContent = insertContent(finalContent, "$osgrid", osHtml); 
		finalContent = insertContent(finalContent, "$location", locHtml); 
		finalContent = insertContent(finalContent, "$content", blogPost.blogBody+"<br/><br/>"); 
		
		return finalContent;
	}
	
	/**
	 * Converts the location to an OSGB36 grid reference. A ten-figure string is split 2/5/5, so
	 * "AB1234567890" gives "OsGrid AB 12345 67890". A null or shorter string yields "".
	 */
	private String getOsGrid() {
		String osHtml;
		LatLng ll2 = new LatLng(blogPost.location.getLatitude(), blogPost.location.getLongitude());
		ll2.toOSGB36();
		OSRef os2w = ll2.toOSRef();
		String osGrid = os2w.toTenFigureString();
		
		
		if (osGrid==null) {
			osHtml = "";
		} else
		if (osGrid.length() < 12) {
			osHtml = "";
		} else {
			osHtml = "OsGrid "+osGrid.substring(0,2)+" "+osGrid.substring(2,7)+" "+osGrid.substring(7,12);
		}
		return osHtml;
	}
	
	/**
	 * The URL template comes from preferences, and its $lat and $lon are replaced, in any letter
	 * case, by the five-decimal coordinates.
	 */
	private String googleMapsLink(Location location) {
		String gpsHtml;
		gpsHtml = "<a target=\"_blank\" href=\"" + 
					blogPost.appPrefs.googleUrl() + "\" >" +
					"Link to where we are on Google Maps</a>";

		String lat = String.format(Locale.UK, "%1.5f", location.getLatitude());
		String lon = String.format(Locale.UK, "%1.5f", location.getLongitude());

		gpsHtml = insertContent(gpsHtml, "$lat", lat);
		gpsHtml = insertContent(gpsHtml, "$lon", lon);
		
		return gpsHtml;
	}


	/**
	 * Replaces every case-insensitive match of placer, which must be lowercase to match at all.
	 * Line breaks in content become <br/>. The search goes on after the content put in, so a
	 * placer within content stays as it is.
	 */
	private String insertContent(String finalContent, String placer, String content) {
		int pos;
		
		// '\n' and '\r' are each replaced, so "\r\n" becomes two breaks.
		String content2 = content.replaceAll("[\n\r]", "<br/>");
		
		pos = finalContent.toLowerCase(Locale.UK).indexOf(placer);
		while (pos!=-1) {
			finalContent = finalContent.substring(0, pos) + 
					content2 + finalContent.substring(placer.length()+pos);
			// E.g. "a$x b" with placer "$x" and content "yz" becomes "ayz b", and the next search
			// starts at index 3, past "yz".
			pos = finalContent.toLowerCase(Locale.UK).indexOf(placer, pos + content2.length());
		}

		return finalContent;	
	}
	
	// Call this to post the blog
	public void postWeblog(
			String apiLink,
			String username,
			String password,
			String apiType,
			String blogTitle,
			String blogTemplate,
			String blogBody,
			String keywords,
			String[] fileNames,
			int maxPhotoPixel,
			int photoQuality,
			int maxDisplayPixel,
			Location location,
			PostWeblogListener listener,
			AppPreferences appPrefs,
			String blogId
			) {
		
		// The fields below are shared with a running thread, so none is touched while it runs.
		if (thread.isAlive()) {
			throw new IllegalStateException("You can't post to the blog until the previous posting has completed");
		}
		blogPost.apiLink = apiLink;
		blogPost.username = username;
		blogPost.password = password;
		blogPost.blogTemplate = blogTemplate;
		blogPost.blogTitle = blogTitle;
		blogPost.blogBody = blogBody;
		blogPost.keywords = keywords;
		blogPost.fileNames = fileNames;
		blogPost.maxPhotoPixel = maxPhotoPixel;
		blogPost.photoQuality = photoQuality;
		blogPost.maxDisplayPixel = maxDisplayPixel;
		blogPost.location = location;
		blogPost.listener = listener;
		blogPost.appPrefs = appPrefs;
		blogPost.apiType = apiType;
		blogPost.blogId = blogId;
		
		String[] filenameArray;
		filenameArray = apiLink.split("\\/");

		if (filenameArray.length>4) {
			blogPost.webRoot = "";
			blogPost.subSite = filenameArray[filenameArray.length-2];
			for (int i=0; i<filenameArray.length-2; i++) {
				blogPost.webRoot = blogPost.webRoot + filenameArray[i];
				if (i != filenameArray.length-3) {
					blogPost.webRoot = blogPost.webRoot + "/";
				}
			}
		} else {
			blogPost.webRoot = "";
			blogPost.subSite = "";
			for (int i=0; i<filenameArray.length-1; i++) {
				blogPost.webRoot = blogPost.webRoot + filenameArray[i];
				if (i != filenameArray.length-2) {
					blogPost.webRoot = blogPost.webRoot + "/";
				}
			}
		}

		// A running post was refused above, so a thread starts here only when none runs.
		if (thread.getState()==Thread.State.NEW) {
			thread.start();
		} else
		if (thread.getState()==Thread.State.TERMINATED) {
			thread = new Thread(postWeblog);
			thread.start();
		}
	}

	/**
	 * Written by the calling thread before start() and read by the worker. Thread.start makes
	 * these writes visible to the worker.
	 */
	private final class BlogPost {
		public String apiLink;
		public String username;
		public String password;
		public String apiType;
		public String blogId;
		public String blogTemplate;
		public String blogTitle;
		public String blogBody;
		public String keywords;
		public String[] fileNames;
		public int maxPhotoPixel;
		public int photoQuality;
		public int maxDisplayPixel;
		public Location location;
		public PostWeblogListener listener;
		public AppPreferences appPrefs;
		public String webRoot;
		public String subSite;
	}

	// This class returns information during the upload process
	public class BlogPostMessage {
		/**
		 * For type 99 this holds the post id. Some type 1 messages are empty strings.
		 */
		public String message;

		// message type is set to
		// 1 - Information
		// 99 - The id of the new post
		// 101 - Postweblog is complete

		public int messageType;
		
		// Message number is set to
		// 0 - this is a generic message

		public int messageNo;
	}
	
	// When this event is called the information stream will have an update
	
	public abstract static class PostWeblogListener {
		/**
		 * Called on the Handler's thread, once for each reported message.
		 */
		abstract public void listenerMess(BlogPostMessage blogPostMessage);
	}
}
