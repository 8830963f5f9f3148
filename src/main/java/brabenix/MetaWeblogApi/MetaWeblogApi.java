package brabenix.MetaWeblogApi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

import brabenix.bitmapRoutines.bitmapRoutines;
import brabenix.mobileblog.R;

/**
 * <p>MetaWeblogApi implements various methods needed to access 
 * information from a blog 
 *
 */ 
public class MetaWeblogApi
{ 

	/**
	 * get user info.
	 *  
	 *	<b>getUsersBlogs</b> (appKey, username, password) 
	 *  returns a list of weblogs to which an author has posting privileges.  <br /><br />
	 * 
	 *  Returns an array of structs, each describing a blog. 
	 * This struct consists of three elements: <br /><br />
	 * 	<b>url,</b> the URL of the blog's home page. <br />
	 *	<b>blogid,</b> a string uniquely identifying the blog; often, this id is the numerical id of the blog, but not always. <br />
	 *       This field is case-sensitive. You should always pass it along to the procedures described below exactly as you receive it. <br />
	 *	<b>blogName,</b> the name of the blog. <br />
	 *
	 *  @param apiLink holds the blogger API URL  
	 *  @param userName holds the user name associated with the blog 
	 *  @param password holds the password associated with the username for the blog
	 *  @param apiType holds the chose API
	 *  @param blogId holds the blog Id for the users blog
	 *  
	 *  @return a UserBlog object filled from the blogs returned by the call. 
	 *  
	 *  @throws MetaWeblogApiException
	 */ 
	public static UserBlog getUsersBlogs(String apiLink, String userName, String password, String apiType, String blogId ) throws MetaWeblogApiException
	{
		// URI.create throws IllegalArgumentException for a malformed link, and that is not
		// converted into MetaWeblogApiException.
		URI uri = URI.create(apiLink);
		XMLRPCClient client = new XMLRPCClient(uri, userName, password);
		// Empty-string defaults are what the caller gets back if the server returns an empty
		// array.
		UserBlog ub = new UserBlog("", "", "", "", "", "", "");
		Object[] data;
		
		try {
			// blogger.getUsersBlogs takes the appkey slot first, sent empty here.
			data = (Object[]) client.call("blogger.getUsersBlogs", "", userName, password);
			for (Object o: data) {
				HashMap<?,?> map = (HashMap<?,?>) o;
				ub.url = (String) map.get("url");
				ub.blogid = (String) map.get("blogid");
				ub.blogName = (String) map.get("blogName");
				ub.blogApiLink = apiLink;
				ub.blogType = apiType;
				// Splitting on "/" keeps the last path segment, e.g. a url ending in "/myblog"
				// gives "myblog". String.split drops trailing empty strings, so "/myblog/" gives
				// "myblog" too.
				String[] filenameArray = ub.url.split("\\/");
				ub.blogShortDesc = filenameArray[filenameArray.length-1];
			}
		} catch (XMLRPCException e) {
			// The method prefix does not affect matching in friendlyErrorMess. It stays visible
			// only when no known error text is found.
			String errorMess = friendlyErrorMess("getUsersBlogs:" + e.getMessage());
			throw new MetaWeblogApiException(errorMess);
		}
		
		return ub;
	}

	/**
	 * get user info.
	 *  
	 * <b>getUserInfo</b> (appKey, username, password) 
	 * returns a struct containing information about the user with a particular user name within the system. <br /><br />
	 * <b>The struct contains the following elements: </b><br /><br />
	 * a string uniquely identifying the user within the system. <br />
	 * the user's first name followed by his or her last name. <br />
	 * the user's first name. <br />
	 * the user's last name. <br />
	 * the user's email address. <br />
	 * the user's nickname. <br />
	 * the username with which the user logs in to the system. <br /><br />
	 *  
	 *  @param apiLink holds the blogger API URL  
	 *  @param userName holds the user name associated with the blog 
	 *  @param password holds the password associated with the username for the blog
	 *  @param apiType holds the chose API
	 *  @param blogId holds the blog Id for the users blog
	 *  
	 *  @return a UserInfo object containing the data from the call. 
	 *  @throws MetaWeblogApiException
	 */ 	
	public static UserInfo getUserInfo(String apiLink, String userName, String password, String apiType, String blogId) throws MetaWeblogApiException
	{
		URI uri = URI.create(apiLink);
		XMLRPCClient client = new XMLRPCClient(uri, userName, password);
		// Empty-string defaults are what the caller gets back if the server returns an empty
		// array.
		UserInfo ui = new UserInfo ("", "", "", "", "", "", "", "");
		Object[] data;
		
		try {
			// blogger.getUserInfo takes the appkey slot first, sent empty here.
			data = (Object[]) client.call("blogger.getUserInfo", "", userName, password);
			for (Object o: data) {
				HashMap<?,?> map = (HashMap<?,?>) o;
				ui.url = (String) map.get("url");
				ui.blogid = (String) map.get("blogid");
				ui.blogName = (String) map.get("blogName");
				ui.firstname = (String) map.get("firstname");
				ui.lastname = (String) map.get("lastname");
				ui.email = (String) map.get("email");
				ui.nickname = (String) map.get("nickname");
				ui.apiLink = apiLink;
			}
		} catch (XMLRPCException e) {
			String errorMess = friendlyErrorMess("getUserInfo:" + e.getMessage());
			throw new MetaWeblogApiException(errorMess);
		}
		
		return ui;
	}
	
	/**
	 * get an array of recent posts
	 *  <b>metaWeblog.getRecentPosts</b> (blogid, username, password, numberOfPosts) returns a list of the most recent posts in the system. The number of posts to be returned is specified by the numberOfPosts parameter. Each post is a struct containing the same elements described in metaWeblog.getPost. 
	 *  @param apiLink holds the blogger API URL  
	 *  @param userName holds the user name associated with the blog 
	 *  @param password holds the password associated with the username for the blog
	 *  @param numberOfPosts holds the number of post required from the blog
	 *  @param apiType holds the chose API
	 *  @param blogId holds the blog Id for the users blog
	 *  
	 *  @return
	 *  an array of Post objects containing all the data from the call.
	 *  @throws MetaWeblogApiException
	 */ 
	public static Post[] getRecentPosts(String apiLink, String userName, String password, int numberOfPosts, String apiType, String blogId) throws MetaWeblogApiException
	{
		URI uri = URI.create(apiLink);
		XMLRPCClient client = new XMLRPCClient(uri, userName, password);
		Object[] data;
		// The array is sized to the requested count. If the server returns fewer posts, the
		// trailing slots stay null.
		Post[] p = new Post[numberOfPosts];
		try {			
			// Lowercasing with a fixed locale keeps the comparison independent of the device
			// locale, for example the Turkish dotless i.
			if (apiType.toLowerCase(Locale.UK).equals("blogger")){
				// The Blogger variant takes an appkey slot and the blogId.
				data = (Object[]) client.call("blogger.getRecentPosts", "", blogId, userName, password, numberOfPosts);
			}else{
				// The literal "MyBlog" fills the blogid slot, so the blogId argument is not used
				// on this branch.
				data = (Object[]) client.call("metaWeblog.getRecentPosts", "MyBlog", userName, password, numberOfPosts);
			}
			int loop = 0;
			for (Object o: data) {
				HashMap<?,?> map = (HashMap<?,?>) o;
				// The casts assume the server's XML-RPC types. A field of another type throws
				// ClassCastException, which this catch does not handle.
				Date dateCreated = (Date) map.get("dateCreated");
				String description = (String) map.get("description");
				String title = (String) map.get("title");
				String postid = (String) map.get("postid");
				Object[] categoryList = (Object[]) map.get("categories");
				String categories[] = categoryList == null ? null : Arrays.copyOf(categoryList, categoryList.length, String[].class);
				String keywords = (String) map.get("mt_keywords");
				Post onePost = new Post(dateCreated, description, title, postid, categories, keywords);
				p[loop]=onePost;
				loop++;
			}
		} catch (XMLRPCException e) {
			String errorMess = friendlyErrorMess("getRecentPosts:" + e.getMessage());
			throw new MetaWeblogApiException(errorMess);
		}
		
			
		
		
		return p;
	}

	
	/**
	 * get the details for a post.
	 *  
	 * <b>metaWeblog.getPost</b> (postid, username, password) <br /><br />
	 * returns a struct containing information about the specified post. postid is a string that uniquely identifies the post. <br /><br />
The struct returned by this method should contain at least the following elements: <br /><br />
<b>dateCreated</b> specifies when the post was first created. This is a dateTime value. This field is required for metaWeblog.newPost.<br />
<b>description</b> the description of the post. This field is required for metaWeblog.newPost. <br />
<b>title</b> if the post is an entry, the entry's title. This field is optional, but recommended. <br />
<b>postid</b> a string uniquely identifying the post. This field is required for metaWeblog.newPost. <br />
<b>categories</b> if the post is an entry, the Categories to which the post is assigned. This is an array of strings. If you pass a publish parameter of false, you can also request that the server return categories for the post within this array. (In XML-RPC, note that empty arrays are not legal.) This feature allows you to get and update your post's categories without doing a separate metaWeblog.getCategories call. This field is optional. <br />
<b>mt_keywords</b> if the post is an entry, the keywords to use to populate the keywords metadata of the entry. This is a string. If you pass a publish parameter of false, you can also request that the server return the current keywords for the post within this element. This feature allows you to get and update your post's keywords without doing a separate call. This field is optional. <br /><br />

Other fields can be added per post, and will be preserved. The XML-RPC server may add additional fields before sending it out for convenience reasons. 
	 *  
	 *  @param apiLink holds the blogger API URL   
	 *  @param userName holds the user name associated with the blog  
	 *  @param password holds the password associated with the username for the blog
	 *  @param postid holds the post id required post
	 *  @param apiType holds the chose API
	 *  @param blogId holds the blog Id for the users blog
	 *  
	 *  @return
	 *  a Post object containing the data from the call. 
	 *  
	 *  @throws MetaWeblogApiException
	 */ 
	public static Post getPost(String apiLink, String postid, String userName, String password, String apiType, String blogId ) throws MetaWeblogApiException
	{
		URI uri = URI.create(apiLink);
		XMLRPCClient client = new XMLRPCClient(uri, userName, password);
		Object data;
		Post onePost;
		try {
			if (apiType.toLowerCase(Locale.UK).equals("blogger")){
				// blogger.getPost has a leading appkey slot. metaWeblog.getPost starts with the
				// post id.
				data = client.call("blogger.getPost", "", postid, userName, password);
			}else{
				data = client.call("metaWeblog.getPost", postid, userName, password);
			}
			HashMap<?,?> map = (HashMap<?,?>) data;
			Date dateCreated = (Date) map.get("dateCreated");
			String description = (String) map.get("description");
			String title = (String) map.get("title");
			Object[] categoryList = (Object[]) map.get("categories");
			String categories[] = categoryList == null ? null : Arrays.copyOf(categoryList, categoryList.length, String[].class);
			String keywords = (String) map.get("mt_keywords");
			// The post id passed in is kept, not any postid value from the reply.
			onePost = new Post(dateCreated, description, title, postid, categories, keywords);
		} catch (XMLRPCException e) {
			// Unlike the other calls, this message is not passed through friendlyErrorMess.
			throw new MetaWeblogApiException("getPost:" + e.getMessage());
		}

		return onePost;
	}
	
	/**
	Publishes a new post for a user to their blog. The post parameter is a struct containing the post. The new post is added to the end-point specified by blogid, posted as userid and using password for authentication.
	 *  
	 * <b>newPost</b> (appkey, blogid, username, password, post, publish) <br /><br />
	 * <b>appkey</b> is as with the MetaWeblogAPI and the Blogger API. Some endpoints check the appkey. Others do not.<br />
	 * <b>blogid</b> identifies the blog to post to.<br />
	 * <b>username</b> is the authenticating userid.<br />
	 * <b>password</b> is the authenticating password.<br />
	 * <b>post</b> is a struct containing the post. <br />
	 * <b>publish</b> if true, the blog will be published immediately. If false it will be a draft.<br /><br />
	 * The newPost method returns a string, which is the post number assigned by the endpoint or your raised 
	 * an exception indicating the post didn't complete.
	 * <b>The struct contains the following elements: </b><br /><br />
	 * <b>title</b> the topic of the post.<br />
	 * <b>description</b> the body of the post.<br />
	 * <b>categories</b> categories the post is assigned to.<br /><br />

Other fields can be added per post, and will be preserved. The XML-RPC server may add additional fields before sending it out for convenience reasons.
	 *  @param apiLink holds the blogger API URL  
	 *  @param userName holds the user name associated with the blog 
	 *  @param password holds the password associated with the username for the blog
	 *  @param content holds the post to publish
	 *  @param publish if true the post will be published
	 *  @param apiType holds the chose API
	 *  @param blogId holds the blog Id for the users blog
	 *  
	 *  @returns postNum is a string, which is the post number assigned by the endpoint
	
	 *  @throws MetaWeblogApiException 
	 */ 
	public static String newPost(String apiLink, String userName, String password, Post content, Boolean publish, String apiType, String blogId  ) throws MetaWeblogApiException
	{
		String postid;
		URI uri = URI.create(apiLink);
		XMLRPCClient client = new XMLRPCClient(uri, userName, password);
		HashMap<String, String>  content2;
		Object XMLRpcStruct;
		try {
			
			if (apiType.toLowerCase(Locale.UK).equals("blogger")){
				// blogger.newPost takes a single content string, so the title travels as a <title>
				// element in front of the body.
				String blogContent = "<title>" + content.title + "</title>" + content.description;
				postid = (String) client.call("blogger.newPost", "", blogId, userName, password, blogContent, publish);
			}else{
				if (apiType.toLowerCase(Locale.UK).equals("wordpress")){
					content2 = new HashMap<String, String>();
					content2.put("description", content.description);
					content2.put("title", content.title);
					// post_type is sent only on the WordPress branch.
					content2.put("post_type", "post");
					// keywords must not be null here. Empty keywords are left out of the struct
					// rather than sent as "".
					if (content.keywords.length()>0)content2.put("mt_keywords", content.keywords);
					XMLRpcStruct = (HashMap<String, String>) content2;
					postid = (String) client.call("metaWeblog.newPost", blogId, userName, password, XMLRpcStruct, publish);
					
				}else{

					content2 = new HashMap<String, String>();
					content2.put("description", content.description);
					content2.put("title", content.title);
					// String.valueOf gives Date.toString() text, or "null" when dateCreated is
					// null.
					content2.put("dateCreated", String.valueOf(content.dateCreated));
					content2.put("postid", content.postid);
					// Categories go out as an empty string, not an array.
					content2.put("categories", "");
					if (content.keywords.length()>0)content2.put("mt_keywords", content.keywords);
					
					XMLRpcStruct = (HashMap<String, String>) content2;
					postid = (String) client.call("metaWeblog.newPost", blogId, userName, password, XMLRpcStruct, publish);
				}
			}
		} catch (XMLRPCException e) {
			String errorMess = "newPost:" + e.getMessage();
			errorMess = friendlyErrorMess(errorMess);
			throw new MetaWeblogApiException(errorMess);
		}
		return postid;
	}

     /**
     * EditPost updates a post given its postid. The content specifies new values for the dictionary elements of the post. Errors are raised as a MetaWeblogApiException.
     * @param apiLink holds the blogger API URL
     * @param postid holds the Post ID as held by the blogpost
     * @param userName username to access the blog
     * @param password
     * @param content holds all the data for the blog
     * @param publish if set to true the blog is made public
     * @param apiType holds the chose API
     * @param blogId holds the blog Id for the users blog
     * @return  the value returned by the server
     * @throws MetaWeblogApiException
     */
    public static Boolean editPost(String apiLink, String postid, String userName, String password, Post content, Boolean publish, String apiType, String blogId) throws MetaWeblogApiException {
        // Stays false only if the call throws. Otherwise it holds whatever Boolean the server
        // returns.
        Boolean blogEdit = false;
        URI uri = URI.create(apiLink);
        XMLRPCClient client = new XMLRPCClient(uri, userName, password);
        try {

            HashMap<String, String>  content2 = new HashMap<String, String>();
            content2.put("dateCreated", String.valueOf(content.dateCreated));
            content2.put("description", content.description);
            content2.put("title", content.title);
            content2.put("postid", content.postid);
            content2.put("categories", "");
            // mt_keywords is always sent here, even when empty, unlike newPost.
            content2.put("mt_keywords", content.keywords);
            Object XMLRpcStruct = content2;

            // Finally post to blog!
            if (apiType.toLowerCase(Locale.UK).equals("blogger")){
                // A reply that is not a Boolean throws ClassCastException, which is not caught
                // here.
                blogEdit = (Boolean) client.call("blogger.editPost", "", postid, userName, password, XMLRpcStruct, publish);
            }else{
                blogEdit = (Boolean) client.call("metaWeblog.editPost", postid, userName, password, XMLRpcStruct, publish);
            }
        } catch (XMLRPCException e) {
			String errorMess = "editPost:" + e.getMessage();
			errorMess = friendlyErrorMess(errorMess);
			throw new MetaWeblogApiException(errorMess);
        }
        return  blogEdit;
    }

     /**
     * Interrogates the  site to determine neds the blog api.
     * @param url site to be interrogated
     * @return the detected blog type, or null if the RSD file could not be read
     */

    public static BlogType getBlogType(String url){
        BlogType blogType = null;

        // Returns "wordpress", the absolute URL of an RSD file, or null.
        String rsdFile = getRsdFile(url);
        
        if (rsdFile != null && rsdFile.toLowerCase().equals("wordpress")){
            // if the page is WordPress then re-direct to xmlrpc.php
            blogType = new BlogType("WordPress", url + "/xmlrpc.php", "1");
        }else if (rsdFile != null){
            // if the page has a rsd link then parse the file it references.
            try {
                // On a parse or read failure the exception is printed, and null is returned.
                blogType = parseRsd(rsdFile, url);
            } catch (IOException e) {
                    e.printStackTrace();
            } catch (XmlPullParserException e) {
                    e.printStackTrace();
            }
        }else {
            // the last option is that it's WordPress
            
                blogType = new BlogType("WordPress", url + "/xmlrpc.php", "1");

        }


        return blogType;
    }

    
    /**
     * Fetches the page and returns "wordpress" if the word appears anywhere in it. Otherwise
     * returns the first absolute http/https URL following the application/rsd marker, or null.
     */
    private static String getRsdFile(String url) {
             String fileName = null;
            try {
                   URL myurl = new URL(url);
                   HttpURLConnection urlConnection = (HttpURLConnection) myurl.openConnection();
                   urlConnection.setRequestMethod("GET");
                   urlConnection.setDoInput(true);
                   urlConnection.connect();
                   InputStream in = urlConnection.getInputStream();
                   BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                   StringBuilder page = new StringBuilder();
                   String line;
                   // readLine drops line breaks, so lines are joined with no separator between
                   // them.
                   while ((line = reader.readLine()) != null) {
                       page.append(line);
                   }
                   in.close();
                   // does the page contain the word "WordPress" ?
                   if (page.toString().toLowerCase(Locale.UK).indexOf("wordpress") != -1){
                       return "wordpress";
                   }
                   // does the page an application/rsd link
                   int pos = page.toString().toLowerCase(Locale.UK).indexOf("application/rsd");
                       if (pos != -1){   
                           // The href is searched for after the type string, so an href written
                           // before the type attribute is not the one found.
                           int pos2 = page.toString().toLowerCase(Locale.UK).indexOf("href=\"",pos+1);
                           if (pos2 != -1){
                              // http: is tried first. https: is used only when no http: follows
                              // the href.
                              int pos3 = page.toString().toLowerCase(Locale.UK).indexOf("http:",pos2+1);
                              if (pos3 == -1){
                                  pos3 = page.toString().toLowerCase(Locale.UK).indexOf("https:",pos2+1);
                              }
                              if (pos3 != -1){
                                 int pos4 = page.toString().toLowerCase(Locale.UK).indexOf("\"",pos3+1);
                                 if (pos4 != -1){
                                    // Positions found in the lowercased copy are applied to the
                                    // original text, so the URL keeps its case.
                                    fileName = page.toString().substring(pos3, pos4);
                                 }
                             }
                           }
                       }

                   
            } catch (java.lang.IllegalStateException e) {
                    e.printStackTrace();
            } catch (IOException e) {
                    e.printStackTrace();
            }catch (java.lang.IllegalArgumentException e){
                
            }
            return fileName;
    }

    
	/**
	 * Delete a post.
	 *  
	 * Delete a post with this postid <br /><br />

	 * @param apiLink holds the blogger API URL
     * @param postid holds the Post ID as held by the blogpost
     * @param userName username to access the blog
     * @param password
     * @param publish passed on to the server with the delete request
     * @return  the value returned by the server
     * @throws MetaWeblogApiException
	 */
	public static Boolean deletePost(String apiLink, String postid, String userName, String password, Boolean publish) throws MetaWeblogApiException 
	{
		Boolean blogDelete = false;   
		URI uri = URI.create(apiLink);
		XMLRPCClient client = new XMLRPCClient(uri, userName, password);
		try {
			// Always uses blogger.deletePost, whatever the blog's API type. The appkey slot is
			// sent empty.
			blogDelete = (Boolean) client.call("blogger.deletePost", "", postid, userName, password, publish);
		} catch (XMLRPCException e) {
			String errorMess = "deletePost:" + e.getMessage();
			errorMess = friendlyErrorMess(errorMess);
			throw new MetaWeblogApiException(errorMess);
		}
		
		return blogDelete;
	}

	/**
	 * posts a file
	 * <br />
	 * <b>blogger.newMediaObject</b> (appkey, blogid, username, password, file) 
	 * <br /><br />
	 * appkey is as with the Blogger API and the MetaWeblog API. Some endpoints check the appkey. Others do not.<br />
	 *  blogid identifies the blog to post to.<br />
     * username is the authenticating userid.<br />
     * password is the authenticating password.<br />
     * file is a struct containing the file contents and file name.<br />
	 * <br /><br />The file struct contains the following elements: <br /><br />
     * bits base64 encoded binary file contents<br />
	 * name the name of the file. It may contain additional path info in which case that path under your upload directory will be created.<br />
	 * type the Internet mime type of the posted file.<br />
	 * <br /><br />
	 * returns:<br /><br />
	 * the file's URL with a key named url<br />
	 * <br />
	* @param apiLink holds the blogger API URL
	 * @param userName username to access the blog
     * @param password password of the blog
	 * @param mediaobject holds the file name, type and data to post
	 * @return
	 * a MediaInfo object containing the file's URL
	 * @throws MetaWeblogApiException 
	 */
	public static MediaInfo newMediaObject(String apiLink, String userName, String password,  MediaObject mediaobject, String apiType, String blogId) throws MetaWeblogApiException 
	{

		URI uri = URI.create(apiLink);
		XMLRPCClient client = new XMLRPCClient(uri, userName, password);
		Object data;
		MediaInfo mi = new MediaInfo("");

		try {
			// convert to XMLRPC struct
			HashMap<String,Object> object = null;
			object = new HashMap<String, Object>();
			object.put("name", mediaobject.name);
			object.put("type", mediaobject.type);
			object.put("bits", mediaobject.bits);
			Object mediaobjectRpc = object;

			if (apiType.toLowerCase(Locale.UK).equals("blogger")){
				data = client.call("blogger.newMediaObject", "", blogId, userName, password, mediaobjectRpc);
			}else{
				// As with getRecentPosts, "MyBlog" fills the blogid slot on the non-Blogger
				// branch.
				data = client.call("metaWeblog.newMediaObject", "MyBlog", userName, password, mediaobjectRpc);
			}

			HashMap<?,?> map = (HashMap<?,?>) data;
			// mi.url becomes null when the reply has no "url" key.
			mi.url = (String) map.get("url");

		} catch (Exception e) {
			String errorMess = "newMediaObject:" + e.getMessage();
			errorMess = friendlyErrorMess(errorMess);
			throw new MetaWeblogApiException(errorMess);
		}
		return mi;
	}

	
	/**
	 * Resizes and compresses an image file, then uploads it under a date stamped name.
	 */
	public static UploadedFile postFile (String apiLink, String userName, String password, String fileName, int maxPhotoPixel, int photoQuality, String apiType, String blogId) throws MetaWeblogApiException, XMLRPCException
	{
		// The same value bounds both width and height.
		int newHeight = maxPhotoPixel;
		int newWidth = maxPhotoPixel;
		UploadedFile uf = new UploadedFile("", "n");
		Bitmap bitmap = bitmapRoutines.getResizedBitmap(fileName, newWidth, newHeight);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (photoQuality==100){
			// Android's PNG encoder ignores the quality argument, so 0 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG,0, bos);  // quality 100 uploads a lossless PNG
		}else{
			// photoQuality is the JPEG quality, expected in the range 0 to 99 on this branch.
			bitmap.compress(Bitmap.CompressFormat.JPEG,photoQuality, bos); 
		}
		byte[] bitmapdata = bos.toByteArray();
		
		// The extension is taken from the source path, e.g. "photo.jpg" gives "jpg". A path
		// without a dot yields the whole path.
		String[] filenameArray = fileName.split("\\.");
		String extension = filenameArray[filenameArray.length-1];
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.UK);
		Date now = new Date();
		// Both stamps come from the same Date, so date and time always agree.
		String strDate = sdfDate.format(now);
		SimpleDateFormat sdfDate2 = new SimpleDateFormat("HHmmssSSS", Locale.UK);
		String strTime = sdfDate2.format(now);
		// Builds MobileBlog/yyyyMMdd/HHmmssSSS.ext. Two uploads with the same extension in the
		// same millisecond get the same name.
		String myFileName = "MobileBlog/" + strDate + "/" + strTime + "." + extension;
		String postedFileName;
		try {
			// The type is sent as the bare "image" for both PNG and JPEG.
			MediaObject mo = new MediaObject(myFileName, "image", bitmapdata);
			MediaInfo mi = newMediaObject (apiLink, userName, password, mo, apiType, blogId);
			postedFileName = mi.url;
		} catch (Exception e) {
			String errorMess = "postFile:" + e.getMessage();
			errorMess = friendlyErrorMess(errorMess);
			throw new MetaWeblogApiException(errorMess);
		}
		
		uf.url = postedFileName;
		
		return uf;
	}

	/**
	 * Reads a video file and uploads it under a date stamped name.
	 */
	public static UploadedFile postVideo (String apiLink, String userName, String password, String fileName, int maxPhotoPixel, int photoQuality, String apiType, String blogId) throws MetaWeblogApiException
	{

		// The portrait marker is "N" here, against "n" in postFile and postIconPng.
		UploadedFile uv = new UploadedFile("", "N");
		byte bitmapdata[] = null;
		byte buf[];

		// read the movie
		try {

			// The file is read in 1024-byte chunks, and the whole video is held in memory.
			buf = new byte[1024];
			int readNum;
			FileInputStream fis = new FileInputStream(fileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((readNum = fis.read(buf)) != -1) { 
				bos.write(buf, 0, readNum); 
			} 
			fis.close();
			bitmapdata = bos.toByteArray();

		}catch(Exception e){
			throw new MetaWeblogApiException(friendlyErrorMess("postFile:" + e.getMessage()));
		}


		String[] filenameArray = fileName.split("\\.");
		String extension = filenameArray[filenameArray.length-1];
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.UK);
		Date now = new Date();
		String strDate = sdfDate.format(now);
		SimpleDateFormat sdfDate2 = new SimpleDateFormat("HHmmssSSS", Locale.UK);
		String strTime = sdfDate2.format(now);
		// Uses the same MobileBlog/yyyyMMdd/HHmmssSSS.ext naming as postFile.
		String myFileName = "MobileBlog/" + strDate + "/" + strTime + "." + extension;
		String postedFileName;
		try {
			// The type is always sent as video/mp4, whatever the extension.
			MediaObject mo = new MediaObject(myFileName, "video/mp4", bitmapdata);
			MediaInfo mi = newMediaObject (apiLink, userName, password, mo, apiType, blogId);
			postedFileName = mi.url;
		} catch (Exception e) {
			String errorMess = "postFile:" + e.getMessage();
			errorMess = friendlyErrorMess(errorMess);
			throw new MetaWeblogApiException(errorMess);
		}

		uv.url = postedFileName;

		return uv;
	}

	/**
	 * Uploads the application icon as a PNG under a date stamped name.
	 */
	public static UploadedFile postIconPng(String apiLink, String userName, String password, String apiType, String blogId, Context context) throws MetaWeblogApiException, XMLRPCException
	{

		UploadedFile uf = new UploadedFile("", "n");
		// The bundled application icon is the source.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG,0, bos); 
		byte[] bitmapdata = bos.toByteArray();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.UK);
		Date now = new Date();
		String strDate = sdfDate.format(now);
		SimpleDateFormat sdfDate2 = new SimpleDateFormat("HHmmssSSS", Locale.UK);
		String strTime = sdfDate2.format(now);
		// The extension is fixed to .png because the icon is always compressed as PNG.
		String myFileName = "MobileBlog/" + strDate + "/" + strTime + ".png";
		String postedFileName;
		try {
			MediaObject mo = new MediaObject(myFileName, "image", bitmapdata);
			MediaInfo mi = newMediaObject (apiLink, userName, password, mo, apiType, blogId);
			postedFileName = mi.url;
		} catch (Exception e) {
			String errorMess = "postFile:" + e.getMessage();
			errorMess = friendlyErrorMess(errorMess);
			throw new MetaWeblogApiException(errorMess);
		}

		uf.url = postedFileName;

		return uf;
	}

    /**
     * Reads the RSD file and picks the blog API: WordPress or MetaWeblog if listed,
     * otherwise the API marked as preferred.
     */
    public static BlogType parseRsd(String rsdFile, String url) throws IOException, XmlPullParserException{
    	String prefName = "";
    	String prefApiLink = "";
    	String prefBlogId = "";
    	// Returned with empty fields only through the fallback at the end.
    	BlogType blogType = new BlogType("", "", "");
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName returns the local name without any prefix.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        URL input = new URL(rsdFile);

        // A null encoding lets the parser detect it from the XML declaration. The stream comes
        // straight from the RSD URL.
        xpp.setInput(input.openStream(),null);

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
             if(eventType == XmlPullParser.START_TAG) {
                  String currentTag = xpp.getName();
                  // Tag names are compared case-sensitively. Attribute names below are compared
                  // case-insensitively.
                  if ("api".equals(currentTag)) {
                	  String name = "";
                	  String preferred = "";
                	  String apiLink = "";
                	  String blogId = "";
                      for (int i = 0; i < xpp.getAttributeCount(); i++) {
                          String attName  = xpp.getAttributeName(i);
                          String attValue = xpp.getAttributeValue(i);
                          if (attName.toLowerCase(Locale.UK).equals("name")){
                          	name = attValue;
                          }else if (attName.toLowerCase(Locale.UK).equals("preferred")){
                          	preferred = attValue;
                          }else if (attName.toLowerCase(Locale.UK).equals("apilink")){
                          	apiLink = attValue;
                          }else if (attName.toLowerCase(Locale.UK).equals("blogid")){
                          	blogId = attValue;
                          }
                      }
                      
                      // A later api element marked preferred overwrites an earlier one.
                      if (preferred.toLowerCase(Locale.UK).equals("true")){
                      	prefName = name;
                      	prefApiLink = apiLink;
                      	prefBlogId = blogId;                      	
                      }
                            
                      // The first WordPress or MetaWeblog api in document order wins at once,
                      // ahead of any preferred api.
                      if (name.toLowerCase(Locale.UK).equals("wordpress")){
                    	  blogType.apiType = name;
                      	  blogType.apiLink = apiLink;
                      	  blogType.blogId = blogId;
                      	  return blogType;
                      }else{
                          if (name.toLowerCase(Locale.UK).equals("metaweblog")){
                        	  blogType.apiType = name;
                        	  blogType.apiLink = apiLink;
                        	  blogType.blogId = blogId;
                        	  return blogType;
                          }
                      }

                  } else if ("clientType".equals(currentTag)) {
                     // nextText leaves the parser on the END_TAG, so the next() below moves past
                     // it.
                     String name = xpp.nextText();
                      if (name.toLowerCase(Locale.UK).equals("wordpress")){
                    	  blogType.apiType = name;
                    	  // Same default link and blog id "1" as getBlogType uses for WordPress.
                    	  blogType.apiLink = url + "/xmlrpc.php";
                    	  blogType.blogId = "1";                        	
                    	  return blogType;
                      }
                  }
              }
              eventType = xpp.next();
        }

        // With no match and no preferred api, all three fields come back as empty strings.
        blogType.apiType = prefName;
  	    blogType.apiLink = prefApiLink;
  	    blogType.blogId = prefBlogId;                        	
  	    return blogType;
    }
      
      /**
       * Turns known error texts into a message for the user; other messages are returned unchanged.
       */
      public static String friendlyErrorMess(String errorMess)
      {
    	  // The message must not be null. Callers in this class always pass a prefixed string.
    	  String lowerMess = errorMess.toLowerCase(Locale.UK);
    	  String friendlyMess;
    	  int errorType = 0;
    	  	// Checks run in this order and the first match wins. A 404 or an unknown host both
    	  	// count as "not a blog site".
    	  	if (lowerMess.indexOf("HTTP status code: 404".toLowerCase(Locale.UK),0) != -1){
    			errorType = 1;
    		}else{
    			if (lowerMess.indexOf("UnknownHostException".toLowerCase(Locale.UK),0) != -1){
    				errorType = 1;
    			}else{
    				// Three different server fault texts all map to the bad-credentials message.
    				if(lowerMess.indexOf("XMLRPC Fault: User authentication".toLowerCase(Locale.UK),0) != -1){
    					errorType = 2;
    				}else{
    					if (lowerMess.indexOf("XMLRPC Fault: Bad login".toLowerCase(Locale.UK),0) != -1){
    						errorType = 2;
    					}else{
    						if (lowerMess.indexOf("XMLRPC Fault: We're sorry but the Username".toLowerCase(Locale.UK),0) != -1){
        						errorType = 2;
    						}else{
    							// The "Network unreachable" text maps to the no-connection
    							// message.
    							if (lowerMess.indexOf("Network unreachable".toLowerCase(Locale.UK),0) != -1){
            						errorType = 3;
        						}    						
    						}
    					}
    				}
    			}
    		}
    	  
      
          switch(errorType){
		case 1:
			friendlyMess = "This isn't a valid metaWebLog blog site";
			break; 
		case 2:
			friendlyMess = "Either the user name or password are incorrect";
			break; 
		case 3:
			friendlyMess = "You don't currently have a connection to the internet";
			break; 
		default:
			 // Unknown errors are passed through unchanged, including the method prefix.
			 friendlyMess = errorMess;
		}
          return friendlyMess;
      }

	/**
	 * The struct sent as the file argument of newMediaObject.
	 */
	public static class MediaObject {
       // Client chosen filename (may contain path hint)
		public String name;
		// Internet media/content-type (meta info)
		public String type;
		// raw file data
		public byte[] bits;

		/**
		 * Holds the array as given.
		 */
		public MediaObject(String name, String type, byte[] bits)
		{
			this.name = name;
			this.type = type;
			this.bits = bits;
		}
	}

	/**
	 * The server's answer to newMediaObject, holding the uploaded file's location.
	 */
	public static class MediaInfo {
		// location of MediaInfo
         public String url;
 
 
         public MediaInfo(String url)
         {
                 this.url = url;
         }
 }


	/**
	 * Post is an instance of metaWeblog.post for use by other classes.
	 *
	 */
	public static class Post {
            public Date dateCreated;
            public String description;
            public String title;
            public String postid;
            public String[] categories;
            public String keywords;

            /**
             * Stores the categories array as given.
             */
            public Post(Date dateCreated, String description, String title, String postid, String[] categories, String keywords)
            {
            	this.dateCreated = dateCreated;
            	this.description = description;
            	this.title = title;
            	this.postid = postid;
			    this.categories = categories;
                this.keywords = keywords;
            }
    }

	/**
	 * Category is an instance of metaWeblog.post.categories for use by other classes.
	 *
	 */
	public static class Category {
            public String description;
            public String title;


            public Category(String description, String title)
            {

            	this.description = description;
            	this.title = title;


            }
    }

    
    /**
     * Holds the fields read from getUserInfo, plus the API link used for the call.
     */
    public static class UserInfo {
        public String url;
        public String blogid;
        public String blogName;
        public String firstname;
        public String lastname;
        public String email;
        public String nickname;
        public String apiLink;

        /**
         * Arguments are stored as given, in this order.
         */
        public UserInfo(String url, String blogid, String blogName, String firstname, String lastname, String email, String nickname, String apiLink)
        {
        	this.url = url;
        	this.blogid = blogid;
        	this.blogName = blogName;
        	this.firstname = firstname;
        	this.lastname = lastname;
        	this.email = email;
        	this.nickname = nickname;
        	this.apiLink = apiLink;

        }
    }

	/**
	 * UserBlog is an instance of blogger.getUserBlogs for use by other classes.
	 *
	 */
	public static class UserBlog {
        public String url;
        public String blogid;
        public String blogName;
        public String blogApiLink;
        public String blogType;
        public String errorMessage;
        public String blogShortDesc; 

        /**
         * The errorMessage argument comes before blogType, unlike the field order.
         */
        public UserBlog(String url, String blogid, String blogName, String blogApiLink, String errorMessage, String blogType, String blogShortDesc)
        {
        	this.url = url;
        	this.blogid = blogid;
        	this.blogName = blogName;
        	this.blogApiLink = blogApiLink;
        	this.blogType = blogType;
        	this.errorMessage = errorMessage;
        	this.blogShortDesc = blogShortDesc;
        }
	}

    /**
     * BlogType holds the API type, API link and blog id found for a site.
     *
     */

	public static class BlogType{
        public String apiType;
        public String apiLink;
        public String blogId;

        public BlogType(String apiType, String apiLink, String blogId)
        {
            this.apiType = apiType;
            this.apiLink = apiLink;
            this.blogId = blogId;

        }
	}
	 
	/**
	 * Result of an upload. postFile and postIconPng set the portrait marker to "n", postVideo to
	 * "N".
	 */
	public static class UploadedFile {
		// location of file
         public String url;
         // is this a portrait orientation?
         public String portrait;
 
         /**
          * Stores both values as given.
          */
         public UploadedFile(String url, String portrait)
         {
                 this.url = url;
                 this.portrait = portrait;
         }
 }
 
				
 }
