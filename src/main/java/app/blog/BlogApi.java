/*
 * Wraps XML-RPC blogging calls (blogger.* and metaWeblog.*) and discovers which API a site offers.
 * Discovery starts in detectBlogType, which fetches the page through fetchRsdUrl. That either
 * settles on WordPress directly or hands an RSD document URL to parseRsd. The resulting BlogType
 * supplies the endpoint, API name and blog id that getBlogs, newPost, deletePost and
 * postMediaObject take. uploadImage and uploadVideo turn a local file into bytes, build a dated
 * remote name and send it through postMediaObject. Each XML-RPC method builds its own client and
 * holds no static state, and failures are reworded by toFriendlyError and rethrown as
 * BlogException.
 */
package app.blog;

import android.graphics.Bitmap;

import imaging.ImageUtils;
import xmlrpc.XmlRpcClient;
import xmlrpc.XmlRpcException;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BlogApi {

    /**
     * Result of getBlogs and of BlogLoader. BlogLoader sets errorMessage to null on success and to
     * the failure text otherwise.
     */
    static public class Blog {
        public String url;
        public String blogId;
        public String blogName;
        public String apiLink;
        public String errorMessage;
        public String apiType;
        /**
         * Filled by getBlogs with the last path segment of url.
         */
        public String shortDescription;

        public Blog(String url, String blogId, String blogName, String apiLink,
                    String errorMessage, String apiType, String shortDescription) {
            this.url = url;
            this.blogId = blogId;
            this.blogName = blogName;
            this.apiLink = apiLink;
            this.apiType = apiType;
            this.errorMessage = errorMessage;
            this.shortDescription = shortDescription;
        }

    }

    /**
     * url is the address the server returned for an upload. The upload methods set portrait to "n"
     * or "N" and never change it afterwards.
     */
    static public class UploadResult {
        public String url;
        public String portrait;

        public UploadResult(String url, String portrait) {
            this.url = url;
            this.portrait = portrait;
        }
    }

    /**
     * postMediaObject copies these three fields into the "name", "type" and "bits" members of the
     * struct it sends.
     */
    static public class MediaObject {
        public String name;
        public String type;
        public byte[] bits;

        public MediaObject(String name, String type, byte[] bits) {
            this.name = name;
            this.type = type;
            this.bits = bits;
        }
    }

    /**
     * Which fields newPost sends depends on its API branch: dateCreated and postid are sent only
     * by the generic metaWeblog branch.
     */
    static public class Post {

        public Date dateCreated;
        public String description;
        public String title;
        public String postid;
        public String[] categories;
        public String keywords;

        public Post(Date dateCreated, String description, String title,
                    String postid, String[] categories, String keywords) {
            this.dateCreated = dateCreated;
            this.description = description;
            this.title = title;
            this.postid = postid;
            this.categories = categories;
            this.keywords = keywords;
        }
    }

    static public class MediaResult {

        public String url;

        public MediaResult(String url) {
            this.url = url;
        }

    }

    /**
     * apiType keeps the case it was found in, such as "WordPress" or an RSD name attribute as
     * written, so callers lower-case it before comparing. Empty strings mean no API was
     * identified.
     */
    static public class BlogType {
        public String apiType;
        public String apiLink;
        public String blogId;

        public BlogType(String apiType, String apiLink, String blogId) {
            this.apiType = apiType;
            this.apiLink = apiLink;
            this.blogId = blogId;
        }

    }

    /**
     * Calls blogger.getUsersBlogs; the leading empty string fills the Blogger API's appkey slot.
     * The reply is an array of structs, and every iteration overwrites the same Blog, so the last
     * entry wins. An empty array returns the all-empty Blog built below.
     */
    static public Blog getBlogs(String apiLink, String userName, String password,
                                String apiType, String blogId) throws BlogException {

        URI uri = URI.create(apiLink);
        XmlRpcClient client = new XmlRpcClient(uri, userName, password);
        Blog blog = new Blog("", "", "", "",  "",  "",  "");
        try {
            Object[] data = (Object[]) client.call("blogger.getUsersBlogs",
                    "", userName, password);
            for (Object o : data) {

                HashMap<?, ?> map = (HashMap<?, ?>) o;
                blog.url = (String) map.get("url");
                blog.blogId = (String) map.get("blogid");
                blog.blogName = (String) map.get("blogName");
                blog.apiLink = apiLink;
                blog.apiType = apiType;

                String[] filenameArray = blog.url.split("\\/");
                blog.shortDescription = filenameArray[filenameArray.length-1];
            }

        } catch (XmlRpcException e) {
            String errorMess = "getUsersBlogs:" + e.getMessage();
            errorMess = toFriendlyError(errorMess);
            throw new BlogException(errorMess);
        }

        return blog;

    }

    /**
     * Chooses the call by lower-cased apiType. "blogger" sends blogger.newPost with the title
     * embedded in the body. "wordpress" sends metaWeblog.newPost with post_type. Any other value
     * sends metaWeblog.newPost with date, postid and an empty categories value. Returns the id
     * string the server replies with.
     */
    static public String newPost(String apiLink, String userName, String password,
                                 Post content, Boolean publish, String apiType, String blogId) throws BlogException {

        URI uri = URI.create(apiLink);
        XmlRpcClient client = new XmlRpcClient(uri, userName, password);
        String postid;

        try {
            // Locale.UK keeps lower-casing independent of the device locale, for example Turkish
            // dotless i, so the literal comparisons match.
            if (apiType.toLowerCase(Locale.UK).equals("blogger")) {
                // content.description needs to be preceeded by <title>content.title</title>
                String blogContent = "<title>" + content.title + "</title>" + content.description;

                postid = (String) client.call("blogger.newPost",
                        "", blogId, userName, password, blogContent, publish);
            } else if (apiType.toLowerCase(Locale.UK).equals("wordpress")) {
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("description", content.description);
                map.put("title", content.title);
                map.put("post_type", "post");
                // Empty keywords leave mt_keywords out of the struct; keywords must not be null
                // here.
                if (content.keywords.length() > 0)
                    map.put("mt_keywords", content.keywords);

                postid = (String) client.call("metaWeblog.newPost",
                        blogId, userName, password, map, publish);
            } else {
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("description", content.description);
                map.put("title", content.title);
                // String.valueOf gives the Date.toString text, or the string "null" when
                // dateCreated is null.
                map.put("dateCreated", String.valueOf(content.dateCreated));
                map.put("postid", content.postid);
                map.put("categories","");
                if (content.keywords.length() > 0)
                    map.put("mt_keywords", content.keywords);

                postid = (String) client.call("metaWeblog.newPost",
                        blogId, userName, password, map, publish);
            }

        } catch (XmlRpcException e) {
            String errorMess = "newPost:" + e.getMessage();
            errorMess = toFriendlyError(errorMess);
            throw new BlogException(errorMess);
        }

        return postid;

    }

    static public BlogType detectBlogType(String url) {

        BlogType blogType = null;

        String rsdFile = fetchRsdUrl(url);
        // rsdFile is either the marker string "wordpress" or an RSD URL, both produced by
        // fetchRsdUrl.
        if (rsdFile != null && rsdFile.toLowerCase().equals("wordpress")) {
            blogType = new BlogType("WordPress", url + "/xmlrpc.php", "1");
        } else
        if (rsdFile != null) {
            try {
                blogType = parseRsd(rsdFile, url);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        } else
            // No RSD link found: assume WordPress
            blogType = new BlogType("WordPress", url + "/xmlrpc.php", "1");

        return blogType;

    }

    /**
     * Returns the marker "wordpress", an RSD document URL, or null when no link is found or the
     * request fails. Lines are appended without separators, so markup split across lines stays
     * searchable as one string.
     */
    static private String fetchRsdUrl(String url) {
        String fileName = null;
        HttpURLConnection urlConnection = null;

        try {
            URL myurl = new URL(url);
            urlConnection = (HttpURLConnection) myurl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder content = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            in.close();

            // Any occurrence of "wordpress" anywhere in the page, whether in text, scripts or
            // links, wins before the RSD lookup is tried.
            int pos = content.toString().toLowerCase(Locale.UK).indexOf("wordpress");
            if (pos != -1)
                return "wordpress";

            pos = content.toString().toLowerCase(Locale.UK).indexOf("application/rsd+xml");
            if (pos != -1) {
                pos = content.toString().toLowerCase(Locale.UK).indexOf("href=\"", pos + 1);
                if (pos != -1) {
                    pos = content.toString().toLowerCase(Locale.UK).indexOf("http", pos + 1);
                    if (pos != -1) {
                        int pos2 = content.toString().toLowerCase(Locale.UK).indexOf("\"", pos + 1);
                        if (pos2 != -1)
                            fileName = content.toString().substring(pos, pos2);
                    }
                }
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            // Ignored; no RSD link is returned
        }

        return fileName;
    }

    /**
     * Calls blogger.deletePost with an empty appkey slot first. It returns the server's Boolean
     * and forwards publish unchanged.
     */
    static public Boolean deletePost(String apiLink, String postid, String userName,
                                     String password, Boolean publish) throws BlogException {

        URI uri = URI.create(apiLink);
        XmlRpcClient client = new XmlRpcClient(uri, userName, password);
        Boolean returns = false;

        try {
            returns = (Boolean) client.call("blogger.deletePost",
                    "", postid, userName, password, publish);
        } catch (XmlRpcException e) {
            String errorMess = "deletePost:" + e.getMessage();
            errorMess = toFriendlyError(errorMess);
            throw new BlogException(errorMess);
        }

        return returns;

    }

    /**
     * Blogger receives a leading empty appkey argument and metaWeblog does not. The reply must be
     * a struct. If it lacks "url", the result url becomes null. Because Exception is caught, a
     * reply that is not a map (a ClassCastException) also surfaces as a BlogException prefixed
     * "newMediaObject:".
     */
    static public MediaResult postMediaObject(String apiLink, String userName, String password,
                                              MediaObject mediaObject, String apiType, String blogId) throws BlogException {

        URI uri = URI.create(apiLink);
        XmlRpcClient client = new XmlRpcClient(uri, userName, password);
        MediaResult mediaResult = new MediaResult("");

        try {

            HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("name", mediaObject.name);
            map.put("type", mediaObject.type);
            map.put("bits", mediaObject.bits);

            Object replyData;

            if (apiType.toLowerCase(Locale.UK).equals("blogger"))
                replyData = client.call("blogger.newMediaObject",
                        "", blogId, userName, password, map);
            else
                replyData = client.call("metaWeblog.newMediaObject",
                        blogId, userName, password, map);

            mediaResult.url = (String) ((HashMap<?, ?>) replyData).get("url");

        } catch (Exception e) {
            String errorMess = "newMediaObject:" + e.getMessage();
            errorMess = toFriendlyError(errorMess);
            throw new BlogException(errorMess);
        }

        return mediaResult;

    }

    /**
     * Decodes the file scaled to fit maxPhotoPixel in both dimensions, then compresses it. Quality
     * 100 selects PNG, which Android encodes losslessly and for which it ignores the quality
     * argument. Any other value selects JPEG at that quality (0 to 100).
     */
    static public UploadResult uploadImage(String apiLink, String userName, String password, String fileName, int maxPhotoPixel,
                                           int photoQuality, String apiType, String blogId) throws BlogException {

        UploadResult result = new UploadResult("", "n");
        String postedFileName;

        Bitmap bitmap = ImageUtils.decodeScaledBitmap(fileName, maxPhotoPixel, maxPhotoPixel);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (photoQuality == 100)
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        else
            bitmap.compress(Bitmap.CompressFormat.JPEG, photoQuality, bos);
        byte[] bitmapdata = bos.toByteArray();

        String myFileName;
        // The extension is the text after the last dot of the source path, so
        // "/sdcard/a.b/pic.jpg" gives "jpg". A path with no dot makes the whole path the
        // extension.
        String[] filenameArray = fileName.split("\\.");
        String extension = filenameArray[filenameArray.length-1];

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd",Locale.UK);
        Date now = new Date();
        String strDate = sdfDate.format(now);

        SimpleDateFormat  sdfTime = new SimpleDateFormat("HHmmssSSS",Locale.UK);
        String strTime = sdfTime.format(now);

        // The remote name has the form MobileBlog/yyyyMMdd/HHmmssSSS.ext. Both parts are formatted
        // from the same `now`, so the date and time agree.
        myFileName = "MobileBlog/" + strDate + "/" + strTime + "." + extension;

        try {
            MediaObject mediaObject = new MediaObject(myFileName, "image", bitmapdata);

            MediaResult mediaResult = postMediaObject(apiLink, userName, password,
                    mediaObject, apiType, blogId);
            postedFileName = mediaResult.url;

        } catch (Exception ex) {

            // postMediaObject's message is already prefixed and possibly reworded. For example, a
            // bad login becomes "postFile:Either the user name or password are incorrect". The
            // friendly texts contain none of the trigger phrases, so the second toFriendlyError
            // pass returns that text unchanged.
            String errorMess = "postFile:" + ex.getMessage();
            errorMess = toFriendlyError(errorMess);
            throw new BlogException( errorMess);

        }

        result.url = postedFileName;
        return result;

    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and always labels it "video/mp4"
     * whatever the extension. A read failure becomes a BlogException prefixed "postFile:" before
     * any network call is made.
     */
    static public UploadResult uploadVideo(String apiLink, String userName, String password, String fileName, int maxPhotoPixel,
                                           int photoQuality, String apiType, String blogId) throws BlogException {

        UploadResult result = new UploadResult("", "N");
        String postedFileName;

        byte[] bitmapdata = null;

        try {
            FileInputStream fis = new FileInputStream(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int readNum;
            while ((readNum = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, readNum);
            }
            fis.close();

            bitmapdata = bos.toByteArray();
        }
        catch (Exception ex) {
            throw new BlogException(toFriendlyError("postFile:" + ex.getMessage()));
        }

        String myFileName;
        String[] filenameArray = fileName.split("\\.");
        String extension = filenameArray[filenameArray.length-1];

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd",Locale.UK);
        Date now = new Date();
        String strDate = sdfDate.format(now);

        SimpleDateFormat  sdfTime = new SimpleDateFormat("HHmmssSSS",Locale.UK);
        String strTime = sdfTime.format(now);

        myFileName = "MobileBlog/" + strDate + "/" + strTime + "." + extension;

        try {
            MediaObject mediaObject = new MediaObject(myFileName, "video/mp4", bitmapdata);
            MediaResult mediaResult = postMediaObject(apiLink, userName, password,
                    mediaObject, apiType, blogId);
            postedFileName = mediaResult.url;
        }
        catch (Exception ex) {
            String errorMess = "postFile:" + ex.getMessage();
            errorMess = toFriendlyError(errorMess);
            throw new BlogException(errorMess);
        }

        result.url = postedFileName;
        return result;

    }

    /**
     * Streams the RSD document from rsdFile with a namespace-aware pull parser; the null encoding
     * lets the parser detect it. The first api element named wordpress or metaweblog returns at
     * once, with the name matched case-insensitively. A clientType element whose text is wordpress
     * returns the default endpoint. Otherwise the method returns the last api marked preferred, or
     * empty strings if none was marked.
     */
    static public BlogType parseRsd(String rsdFile, String url) throws IOException, XmlPullParserException {
        String prefName = "";
        String prefApiLink = "";
        String prefBlogId = "";
        BlogType blogType = new BlogType("", "", "");

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        URL input = new URL(rsdFile);
        xpp.setInput(input.openStream(), null);

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:

                    String currentTag = xpp.getName();
                    // Tag names are compared case-sensitively, unlike attribute names and values.
                    if ("api".equals(currentTag)) {

                        String name = "";
                        String preferred = "";
                        String apiLink = "";
                        String blogId = "";
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            String attName = xpp.getAttributeName(i);
                            String attValue = xpp.getAttributeValue(i);
                            if (attName.toLowerCase(Locale.UK).equals("name"))
                                name = attValue;
                            else if (attName.toLowerCase(Locale.UK).equals("preferred"))
                                preferred = attValue;
                            else if (attName.toLowerCase(Locale.UK).equals("apilink"))
                                apiLink = attValue;
                            else if (attName.toLowerCase(Locale.UK).equals("blogid"))
                                blogId = attValue;
                       }
                        // The preference is recorded before the name checks, so the fallback at
                        // the end still has it. With several preferred entries, the last one wins.
                        if (preferred.toLowerCase(Locale.UK).equals("true")) {
                            prefName = name;
                            prefApiLink = apiLink;
                            prefBlogId = blogId;
                        }
                        if (name.toLowerCase(Locale.UK).equals("wordpress")) {
                            blogType.apiType = name;
                            blogType.apiLink = apiLink;
                            blogType.blogId = blogId;
                            return blogType;
                        } else
                        if (name.toLowerCase(Locale.UK).equals("metaweblog")) {
                            blogType.apiType = name;
                            blogType.apiLink = apiLink;
                            blogType.blogId = blogId;
                            return blogType;
                        }
                    } else
                    if ("clientType".equals(currentTag)) {
                        // nextText reads the element's text and leaves the parser on its end tag;
                        // the xpp.next() below then moves past that end tag.
                        String name = xpp.nextText();
                        if (name.toLowerCase(Locale.UK).equals("wordpress")) {
                            blogType.apiType = name;
                            blogType.apiLink = url + "/xmlrpc.php";
                            blogType.blogId = "1";
                            return blogType;
                        }
                    }
                    break;

            }
            eventType = xpp.next();
        }

        // No WordPress or MetaWeblog API found: use the one marked as preferred
        blogType.apiType = prefName;
        blogType.apiLink = prefApiLink;
        blogType.blogId = prefBlogId;
        return blogType;

    }

    /**
     * Tests case-insensitive substrings in order, and the first match decides. For example,
     * "getUsersBlogs:HTTP status code: 404" matches type 1 and returns "This isn't a valid
     * metaWebLog blog site". Unmatched input is returned unchanged, including its prefix.
     */
    static public String toFriendlyError(String errorMess) {

        int errorType = 0;

        String lowerMess = errorMess.toLowerCase(Locale.UK);

        if (lowerMess.indexOf("HTTP status code: 404".toLowerCase(Locale.UK),0) != -1)
            errorType = 1;
        else if (lowerMess.indexOf("UnknownHostException".toLowerCase(Locale.UK),0) != -1)
            errorType = 1;
        else if (lowerMess.indexOf("XMLRPC Fault: User authentication".toLowerCase(Locale.UK),0) != -1)
            errorType = 2;
        else if (lowerMess.indexOf("XMLRPC Fault: Bad login".toLowerCase(Locale.UK),0) != -1)
            errorType = 2;
        else if (lowerMess.indexOf("XMLRPC Fault: We're sorry but the Username".toLowerCase(Locale.UK),0) != -1)
            errorType = 2;
        else if (lowerMess.indexOf("Network unreachable".toLowerCase(Locale.UK),0) != -1)
            errorType = 3;

        String friendlyMess;
        switch (errorType) {
            case 1: friendlyMess = "This isn't a valid metaWebLog blog site";
                break;
            case 2: friendlyMess = "Either the user name or password are incorrect";
                break;
            case 3: friendlyMess = "You don't currently have a connection to the internet";
                break;
            default:
                friendlyMess = errorMess;
        }
        return friendlyMess;

    }

}
