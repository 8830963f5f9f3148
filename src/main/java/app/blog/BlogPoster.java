package app.blog;

import android.location.Location;
import android.os.Handler;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import app.settings.BlogSettings;
import geo.LatLon;
import geo.OsGridRef;
import xmlrpc.XmlRpcException;

/**
 * This  handles uploading a blog post
 * The post is done in another thread and you will need to pass in an object that gives status updates to your UI thread.
 *
 */
public class BlogPoster {
    /**
     * This has all of the blog information
     */
    private final BlogPost blog;

    /**
     * Handler used to pass status updates back to the thread that created this object
     */
    private final Handler handler;

    /**
     * This creates the object that we call to actually post the blog in the worker thread
     */
    private final PostWorker poster;

    /**
     * This is the worker thread that we use to actually upload the blog post
     */
    private Thread thread;

    /**
     * This creates the worker to be posted to a blogging site
     */
    public BlogPoster() {
        this.blog = new BlogPost();  // to hold all the data for the post
        // The no-argument Handler binds to the Looper of the thread that builds this object, so it
        // must be created on a thread with a Looper; every status callback then runs on that
        // thread.
        this.handler = new Handler(); // so we can update on the UI thread
        this.poster = new PostWorker(); // to do the actual posting
        // One PostWorker backs every thread, and it reads the shared blog fields when it runs, not
        // when it was created.
        this.thread = new Thread(this.poster); // thread to do the posting
    }

    /**
     * This sends status data back to the listener
     *
     * @param mess        the message to pass back
     * @param messageType the messageType that the UI thread will use to decide how to process the message
     */
    private void postStatus(final String mess, final int messageType) {
        // Delivery is queued, so the worker never waits for the listener, and messages arrive in
        // the order they were posted.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the message is delivered, not when it was posted; with
                // no listener the message is dropped.
                if (blog.listener != null) {
                    StatusMessage message = new StatusMessage();
                    message.messageType = messageType; // i.e. what type of message for it to process
                    message.code = 0; // set for a particular message
                    message.message = mess; // a message to display
                    blog.listener.onStatus(message);
                }
            }
        });
    }

    /**
     * This builds the post by filling the placeholders of the template
     *
     * @param blogPost       the data for the post
     * @param uploadedPhotos the urls of the uploaded photos
     * @param portrait       "y" for each photo that is taller than it is wide
     * @return the finished content of the post
     */
    private String buildBlogContent(BlogPost blogPost, String[] uploadedPhotos, String[] portrait) {
        String finalContent = blogPost.template;
        String photo = ""; // html built for the photos
        // uploadedPhotos and portrait are parallel arrays of one length; null or empty urls, from
        // missing files or skipped uploads, are left out of the html.
        for (int f = 0; f < uploadedPhotos.length; f++) {
            String photoUrl = uploadedPhotos[f];
            if ((photoUrl != null) && (photoUrl.length() != 0)) {
                // The first photo opens the layout div and later ones are separated by two breaks,
                // so the div is opened once however many photos there are.
                if (photo.length() == 0) {
                    // need a div to define the layout
                    photo = "<div style='float:left; margin-right:20px; width:" + blogPost.maxDisplayPixel + "px;'>";
                } else {
                    // div needed to prevent pictures from overlapping with later tags
                    photo += "<br/><br/>";
                }
                // this makes the image a link to a larger view
                String tag = "<a target=\"_blank\" ";
                // apiType is matched exactly, case included; any other value takes the
                // fullscreen-page branch, which needs the query of the image's url.
                if (blogPost.apiType.equals("WordPress") || !photoUrl.contains("?")) {
                    // for WordPress, or a url with no query, the link goes straight to the image
                    tag += "href=\"" + photoUrl + "\">";
                } else {
                    // otherwise link to the fullscreen page on the blog's site
                    String param = photoUrl.split("\\?")[1];
                    tag += "href=\"" + blogPost.baseUrl + "/fullscreen.htm?site=" + blogPost.blogName + "&";
                    tag += param + "\">";
                }
                // this is the small image
                tag += "<img ";
                tag += "alt=\"\" ";
                tag += "title=\"Click here for a larger image\" ";
                tag += "src=\"" + photoUrl + "\" ";
                // Only "y" bounds the height; any other value, null included, bounds the width.
                if ("y".equals(portrait[f])) {
                    // the image was oriented towards being taller than it was wide
                    tag += "height=\"" + blogPost.maxDisplayPixel + "\" ";
                } else {
                    // it was oriented towards being wider than it was high
                    tag += "width=\"" + blogPost.maxDisplayPixel + "\" ";
                }
                tag += "/></a>"; // this ends the link
                photo += tag;
            }
        }
        // The closing tag is added only when a div was opened, so the tags stay balanced; with no
        // photos $photo becomes empty.
        if (photo.length() != 0) {
            // need to add and end div tag
            photo += "</div>";
        }

        // now build up the rest
        String gps = "";
        if (blogPost.location != null) {
            gps = gpsLinkHtml(blogPost.location);
        }
        String osgrid = "";
        if (blogPost.location != null) {
            osgrid = osGridText();
        }
        String location = "";
        if (blogPost.location != null) {
            // Locale.UK forces a '.' decimal point whatever the device locale; "%1.5f" keeps five
            // decimals, so 51.5 becomes "51.50000".
            String latit = String.format(Locale.UK, "%1.5f", blogPost.location.getLatitude());
            String longit = String.format(Locale.UK, "%1.5f", blogPost.location.getLongitude());
            location = "Lat = " + latit + " Long = " + longit + " " + osGridText();
        }
        // fill all the placeholders in the template
        finalContent = replacePlaceholder(finalContent, "$photo", photo);
        finalContent = replacePlaceholder(finalContent, "$gps", gps);
        finalContent = replacePlaceholder(finalContent, "$osgrid", osgrid);
        finalContent = replacePlaceholder(finalContent, "$location", location);
        // $content is filled last, so the body is never scanned for the other placeholders, while
        // html from the earlier values is. The body gets two breaks appended.
        finalContent = replacePlaceholder(finalContent, "$content", blogPost.body + "<br/><br/>");
        return finalContent;
    }

    /**
     * This returns the OS grid reference of the post's location as text
     *
     * @return OS Grid reference as text, or an empty string if it is too short
     */
    private String osGridText() {
        // Reads blog.location rather than a parameter, so this must only run after location has
        // been checked as non-null.
        LatLon latlon = new LatLon(blog.location.getLatitude(), blog.location.getLongitude());

        latlon.convertDatum();
        OsGridRef osgr = latlon.toOsGridRef();
        String gridRef = osgr.toGridString();

        // A string shorter than 12 characters gives "" instead of an index error; characters after
        // the twelfth are dropped.
        if ((gridRef == null) || (gridRef.length() < 12)) {
            return "";
        }
        // Example: "AB1234567890" becomes "OsGrid AB 12345 67890".
        return "OsGrid " + gridRef.substring(0, 2) + " " + gridRef.substring(2, 7) + " " + gridRef.substring(7, 12);
    }

    /**
     * This sets up the html link for the GPS point
     *
     * @param latlon the location to show on the map
     * @return the html for a link that opens a map showing the location
     */
    private String gpsLinkHtml(Location latlon) {
        // The settings url is expected to hold $lat and $lon; each is replaced with five decimals
        // formatted in Locale.UK.
        String gpsHtml = BlogSettings.getGoogleUrl();

        String ourPoss = "<a target=\"_blank\" href=\"" + gpsHtml + "\" >Link to where we are on Google Maps</a>";
        String latit = String.format(Locale.UK, "%1.5f", latlon.getLatitude());
        String longit = String.format(Locale.UK, "%1.5f", latlon.getLongitude());
        ourPoss = replacePlaceholder(ourPoss, "$lat", latit);
        ourPoss = replacePlaceholder(ourPoss, "$lon", longit);
        return ourPoss;
    }

    /**
     * This fills in any placeholders in the post blog
     *
     * @param finalContent the content for the post
     * @param placer       the placeholder eg $photo
     * @param content      the content to replace the placeholder
     * @return the revised post
     */
    private String replacePlaceholder(String finalContent, String placer, String content) {
        // remove all new lines and replace for HTML BR
        content = content.replaceAll("[\n\r]", "<br/>");
        // look for the placeholder in the content
        int pos = finalContent.toLowerCase(Locale.UK).indexOf(placer);
        // Each pass searches on after the text just put in, so every occurrence is replaced and a
        // placeholder within content stays as it is. Matching lower-cases the text, so placer must
        // be lower case and "$PHOTO" matches too. Each \r and \n in content is already a <br/>, so
        // "a\r\nb" gives "a<br/><br/>b".
        while (pos != -1) {
            finalContent = finalContent.substring(0, pos) + content + finalContent.substring(pos + placer.length());
            pos = finalContent.toLowerCase(Locale.UK).indexOf(placer, pos + content.length());
        }
        return finalContent;
    }

    /**
     * This uploads the photos and then posts the blog
     *
     * @param apiUrl        the url of the blog's API
     * @param username      The username to login with
     * @param password      the password to login with
     * @param apiType       the type of blogging engine that we are using
     * @param title         the title of the content
     * @param blogTemplate  the template whose placeholders get filled in
     * @param blogBody      the text that replaces the $content placeholder
     * @param keywords      keywords to associte with the post
     * @param photoFiles    the photos to store online and add to the blog post
     * @param maxPhotoPixel the biggest size allowed for each photo (bigger will rescale)
     * @param photoQuality  instructions about which level of quality to use when storing the photo online
     * @param displayPixel  the biggest we can show a photo on the blog
     * @param location      where we are
     * @param listener      the listener object with the function for updating the UI thread
     * @param blogId        only needed for blogs that can hold multiple blogs
     */
    public void submitPost(String apiUrl, String username, String password, String apiType, String title, String blogTemplate, String blogBody, String keywords, String[] photoFiles, int maxPhotoPixel, int photoQuality, int displayPixel, Location location, StatusListener listener, String blogId) {
        // These fields live on one BlogPost shared with the worker thread, which reads them when
        // it runs, so they are not touched while it is still posting.
        if (this.thread.isAlive()) {
            throw new IllegalStateException("You can't post to the blog until the previous posting has completed");
        }
        this.blog.apiUrl = apiUrl;
        this.blog.username = username;
        this.blog.password = password;
        this.blog.template = blogTemplate;
        this.blog.title = title;
        this.blog.body = blogBody;
        this.blog.keywords = keywords;
        this.blog.photoFiles = photoFiles;
        this.blog.maxPhotoPixel = maxPhotoPixel;
        this.blog.photoQuality = photoQuality;
        this.blog.maxDisplayPixel = displayPixel;
        this.blog.location = location;
        this.blog.listener = listener;
        this.blog.apiType = apiType;
        this.blog.blogId = blogId;
        // work out the base url
        String[] bits = apiUrl.split("\\/");
        if (bits.length > 4) {
            this.blog.baseUrl = "";
            this.blog.blogName = bits[bits.length - 2];
            for (int f = 0; f < bits.length - 2; f++) {
                this.blog.baseUrl += bits[f];
                if (f != bits.length - 3) {
                    this.blog.baseUrl += "/";
                }
            }
        } else {
            this.blog.baseUrl = "";
            this.blog.blogName = "";
            for (int f = 0; f < bits.length - 1; f++) {
                this.blog.baseUrl += bits[f];
                if (f != bits.length - 2) {
                    this.blog.baseUrl += "/";
                }
            }
        }
        // A thread is started only from NEW or TERMINATED; a running worker was refused above.
        if (this.thread.getState() == Thread.State.NEW) {
            // a thread can only be started once

            this.thread.start(); // starting this posts the blog
        } else if (this.thread.getState() == Thread.State.TERMINATED) {
            // it has been started before but is now finished
            this.thread = new Thread(this.poster);
            // A Thread cannot be started twice, so a finished one is replaced by a new Thread
            // around the same PostWorker.
            this.thread.start();
        }

    }

    /**
     * This has all of the data needed to post a blog
     */
    private static final class BlogPost {
        /**
         * The url of the blog's API
         */
        public String apiUrl;

        /**
         * The username for accessing the blog
         */
        public String username;

        /**
         * The password for logging into the blog
         */
        public String password;

        /**
         * The type of blogger we are updating
         */
        public String apiType;

        /**
         * The tag we use for forming the link to the image in your web space
         */
        public String blogName;

        /**
         * The base url worked out from the API url
         */
        public String baseUrl;

        /**
         * Title of blog posting
         */
        public String title;

        /**
         * This is the template for the post
         */
        public String template;

        /**
         * The base text to put in any posting
         */
        public String body;

        /**
         * This is a list of keywords for help with online searching
         */
        public String keywords;

        /**
         * list of photo files to upload and post to blog
         */
        public String[] photoFiles;

        /**
         * The maximum size of photo allowed for getting uploaded
         */
        public int maxPhotoPixel;

        /**
         * The type of JPG compression to apply to photos before uploading
         */
        public int photoQuality;

        /**
         * The size of photo to display on the blog page
         */
        public int maxDisplayPixel;

        /**
         * This is where we are when we did the posting
         */
        public Location location;

        /**
         * This is the listener for receiving information about what is being sent back to the UI
         */
        public StatusListener listener;

        /**
         * If we are working with a blog that needs an id then this is it
         */
        public String blogId;

    }

    /**
     * This is the message sent back to the user interface
     */
    public static class StatusMessage {
        /**
         * This tells the UI how to process the message
         */
        public int messageType;

        /**
         * additional info about what message this is
         */
        public int code;

        /**
         * message to display
         */
        public String message;

    }

    /**
     * This is the class to be implemented by the UI thread to receive status
     */
    public static abstract class StatusListener {
        /**
         * Call this to process the data from this listening object
         *
         * @param message data to show on screen or process otherwise
         */
        public abstract void onStatus(StatusMessage message);

    }

    /**
     * This class does the work of uploading all of the data to a blog
     */
    private class PostWorker implements Runnable {
        /**
         * This uploads the photos and then posts the blog
         */
        @Override
        public void run() {

            // Type 1 carries progress text, 99 the new post id and 101 the final outcome; each
            // path that returns normally sends exactly one 101.
            postStatus("Starting to post the blog", 1);

            // go through each of the photos and upload them
            String[] uploadedPhotos = new String[blog.photoFiles.length];
            // Both arrays are indexed like photoFiles; a slot stays null for an empty name or a
            // missing file.
            String[] portrait = new String[blog.photoFiles.length];
            for (int f = 0; f < blog.photoFiles.length; f++) {
                String photoFile = blog.photoFiles[f];
                if ((photoFile != null) && (photoFile.length() != 0)) {
                    File file = new File(photoFile);
                    if (file.exists()) {
                        // we found the file
                        BlogApi.UploadResult uploadInfo = BlogSettings.getUploadInfo(photoFile);
                        // An empty url means this path has no recorded upload; a recorded one is
                        // reused without uploading again. The result and its url must be non-null.
                        if (uploadInfo.url.length() == 0) {
                            try {
                                // the file has not been uploaded before
                                String[] pathBits = photoFile.split("\\/");
                                String shortName = pathBits[pathBits.length - 1];

                                // tell the UI what is happening
                                postStatus("Uploading " + shortName, 1);

                                BlogApi.UploadResult upload;
                                // ".mp4" is matched in any case; every other file goes through
                                // uploadImage.
                                if (shortName.toLowerCase().endsWith(".mp4")) // uploading a video
                                {
                                    upload = BlogApi.uploadVideo(blog.apiUrl, blog.username, blog.password, photoFile, blog.maxPhotoPixel, blog.photoQuality, blog.apiType, blog.blogId);
                                } else {
                                    // assume uploading a still file
                                    upload = BlogApi.uploadImage(blog.apiUrl, blog.username, blog.password, photoFile, blog.maxPhotoPixel, blog.photoQuality, blog.apiType, blog.blogId);
                                }
                                uploadedPhotos[f] = upload.url;
                                portrait[f] = upload.portrait;
                                // Recorded right after each success, so photos uploaded before a
                                // later failure are reused on the next attempt.
                                BlogSettings.addUploadedPhoto(photoFile, upload.url, upload.portrait);
                                postStatus("Uploaded " + shortName, 1);
                            } catch (BlogException | XmlRpcException uploadError) {
                                // the photo did not get uploaded
                                postStatus("", 1);
                                // A failed upload of any one file abandons the whole post, so no
                                // post is made with only some of the photos.
                                postStatus("The file could not be uploaded so the blog posting has not been made", 101);
                                return;
                            }
                        } else {
                            uploadedPhotos[f] = uploadInfo.url;
                            portrait[f] = uploadInfo.portrait;
                        }
                    }

                }
            }
            // build up the full blog message
            String blogBody = buildBlogContent(blog, uploadedPhotos, portrait);

            // assemble the blog post
            Date today = new Date();
            today.setTime(System.currentTimeMillis());
            BlogApi.Post post = new BlogApi.Post(today, blogBody, blog.title, "", null, blog.keywords);

            boolean publish = true;
            try {
                // A failure here is reported as a 101 message holding the exception message.
                String postid = BlogApi.newPost(blog.apiUrl, blog.username, blog.password, post, publish, blog.apiType, blog.blogId);
                postStatus(postid, 99);
                // post the success
                postStatus("", 1);
                postStatus("The blog posting has been made.", 101);
            } catch (BlogException e) {
                postStatus("Error: " + e.getMessage(), 101);
            }
        }

    }
}
