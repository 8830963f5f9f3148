/*
 * Keeps the blog app's settings in one SharedPreferences file behind static getters and setters,
 * each backed by a static field that caches the stored value. A getter that finds its field unset
 * (null, or -9999 for numbers) loads it by calling its own setter with the stored value, so
 * loading and saving share one path. Connection settings use keys prefixed with the current
 * connection id, and template settings use the current template id; changing either id clears the
 * cached fields that depend on it. Arrays are stored as one '|'-joined string. The shift methods
 * renumber stored slots after one is removed.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.blog.BlogApi;
import brabenix.BaseApplication;

public class BlogSettings {

    private static final Resources resources;
    private static String connectionId;
    /**
     * Key prefix for the current connection, such as "Connection_01_"; null after setConnectionId
     * until getConnectionPrefix rebuilds it.
     */
    private static String connectionPrefix;
    private static String templateId;
    /**
     * Key prefix for the selected template, such as "Template_01_"; null after setTemplateId until
     * getTemplatePrefix rebuilds it.
     */
    private static String templatePrefix;

    private static String titleText;
    private static String bodyText;
    private static String allowPhoto;
    private static String[] photoFiles;

    private static String blogUrl;
    private static String username;
    private static String password;
    private static String blogName;
    private static String blogShortDesc;
    private static String apiLink;
    private static String apiType;
    private static String blogId;
    /**
     * -9999 marks the value as not yet loaded, here and in the int fields below; the first read
     * replaces it with a stored or default value.
     */
    private static Float gpsAccuracy = -9999F;
    private static String googleUrl;

    private static String templateTitle;
    private static String templateHTML;
    private static int maxPhotoPixel = -9999;
    private static int photoQuality = -9999;
    private static int cachePhotos = -9999;
    private static int maxDisplayPixel = -9999;
    /**
     * Holds "true" or "false" once loaded, and null before that, as useGPS and allowPhoto do.
     */
    private static String needGPS;
    private static String useGPS;

    private static String latestBlogTitle;
    private static String latestBlogBody;
    private static String[] latestBlogPhotos;
    private static String latestBlogId;

    private static String inputFileName;
    /**
     * Flat list of triples (file name, uploaded URL, portrait flag "y" or "n"), oldest first,
     * capped at six triples by addUploadedPhoto.
     */
    private static String[] uploadedFiles;

    /**
     * Opened when the class loads; ensurePrefs reopens the same file if this field is ever null.
     */
    private static SharedPreferences prefs = BaseApplication.getContext().getSharedPreferences("brabenix.mobileblog_preferences", Context.MODE_PRIVATE);
    /**
     * Shared editor; each write takes a fresh one and commits synchronously before returning.
     */
    private static SharedPreferences.Editor editor;

    static {
        resources = BaseApplication.getContext().getResources();
    }

    private static String readString(String key) {
        ensurePrefs();
        // A missing key reads as the empty string, which the getters treat as "nothing stored".
        return prefs.getString(key, "");
    }

    private static void writeString(String key, String value) {
        ensurePrefs();
        // An empty value is written only to overwrite a key that already exists, so loading an
        // unset value through a setter never creates the key; value must not be null.
        if (value.length() != 0 || prefs.contains(key)) {
            editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    private static void writeStringArray(String key, String[] values) {
        ensurePrefs();
        // Joins entries with '|' and writes null entries as empty text, so {"a", null, "c"}
        // becomes "a||c"; a null or empty array becomes "", which writeString skips when the key
        // is absent. An entry that itself contains '|' reads back as extra entries.
        String value = "";
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                String oneValue = values[i];
                if (oneValue != null) {
                    value += oneValue;
                }
                if (i != values.length - 1) {
                    value += "|";
                }
            }
        }

        writeString(key, value);
    }

    private static String[] readStringArray(String key) {
        ensurePrefs();
        String prefValue = readString(key);
        // Nothing stored yields null rather than an empty array, so callers still see the field as
        // not loaded.
        if (prefValue.length() == 0) {
            return null;
        }

        // The separator is escaped because it is a regex pattern; "a||c" reads back as "a", "",
        // "c", with the empty middle entry kept.
        return TextUtils.split(prefValue, "\\|");
    }

    private static int readInt(String key) {
        ensurePrefs();
        // -9999 is returned both for a missing key and when the read throws, for example when the
        // key holds another type, so callers see either case as unset.
        int i = -9999;
        try {
            i = prefs.getInt(key, -9999);
        } catch (Exception e) {}
        return i;
    }

    private static void writeInt(String key, int value) {
        ensurePrefs();
        // Unlike writeString, numeric and boolean writes always store, so a default chosen by a
        // setter is saved on the first read.
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static float readFloat(String key) {
        ensurePrefs();
        // Same -9999 sentinel as readInt, so a missing or unreadable float leads its setter to
        // apply the default.
        float i = -9999;
        try {
            i = prefs.getFloat(key, -9999);
        } catch (Exception e) {}
        return i;
    }

    private static void writeFloat(String key, float value) {
        ensurePrefs();
        editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    private static boolean readBoolean(String key) {
        ensurePrefs();
        // A missing or unreadable flag reads as false.
        boolean b = false;
        try {
            b = prefs.getBoolean(key, false);
        } catch (Exception e) {}
        return b;
    }

    private static void writeBoolean(String key, boolean value) {
        ensurePrefs();
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Switching connection drops the cached prefix and the cached connection fields, the latest
     * blog, input file and uploaded files among them, so the next getters reload under the new
     * prefix.
     */
    public static void setConnectionId(String connectionId) {
        writeString("connectionId", connectionId);
        BlogSettings.connectionId = connectionId;

        // reset connection prefix
        BlogSettings.connectionPrefix = null;

        blogUrl = null;
        username = null;
        password = null;
        blogName = null;
        apiLink = null;
        apiType = null;
        blogId = null;
        blogShortDesc = null;
        latestBlogTitle = null;
        latestBlogBody = null;
        latestBlogPhotos = null;
        latestBlogId = null;
        inputFileName = null;
        uploadedFiles = null;
    }

    public static String getConnectionId() {
        if (connectionId == null) {
            connectionId = readString("connectionId");

            // ensure connection id
            if (connectionId.length() == 0) {
                // A missing id defaults to "01"; going through setConnectionId stores it and
                // clears the connection caches.
                setConnectionId("01");
            }
        }

        return connectionId;
    }

    private static String getConnectionPrefix() {
        if (connectionPrefix == null) {
            // For id "01" this gives "Connection_01_", so the URL key is "Connection_01_blogUrl".
            connectionPrefix = "Connection_" + BlogSettings.getConnectionId() + "_";
        }

        return connectionPrefix;
    }

    public static void setBlogUrl(String blogUrl) {
        writeString(getConnectionPrefix() + "blogUrl", blogUrl);
        BlogSettings.blogUrl = blogUrl;
    }

    public static String getBlogUrl() {
        if (blogUrl == null) {
            // Loads through the setter, which caches the stored value and writes it back only if
            // the key exists; an unset value is cached as "", so later calls skip the read. The
            // other string getters follow this scheme.
            setBlogUrl(readString(getConnectionPrefix() + "blogUrl"));
        }

        return blogUrl;
    }

    public static void setUsername(String username) {
        writeString(getConnectionPrefix() + "username", username);
        BlogSettings.username = username;
    }

    public static String getUsername() {
        if (username == null) {
            setUsername(readString(getConnectionPrefix() + "username"));
        }

        return username;
    }

    public static void setPassword(String password) {
        writeString(getConnectionPrefix() + "password", password);
        BlogSettings.password = password;
    }

    public static String getPassword() {
        if (password == null) {
            setPassword(readString(getConnectionPrefix() + "password"));
        }

        return password;
    }

    public static void setApiType(String apiType) {
        writeString(getConnectionPrefix() + "apiType", apiType);
        BlogSettings.apiType = apiType;
    }

    public static String getApiType() {
        if (apiType == null) {
            setApiType(readString(getConnectionPrefix() + "apiType"));
        }

        return apiType;
    }

    public static void setBlogId(String blogId) {
        writeString(getConnectionPrefix() + "blogId", blogId);
        BlogSettings.blogId = blogId;
    }

    public static String getBlogId() {
        if (blogId == null) {
            setBlogId(readString(getConnectionPrefix() + "blogId"));
        }

        return blogId;
    }

    public static void setApiLink(String apiLink) {
        writeString(getConnectionPrefix() + "apiLink", apiLink);
        BlogSettings.apiLink = apiLink;
    }

    public static String getApiLink() {
        if (apiLink == null) {
            setApiLink(readString(getConnectionPrefix() + "apiLink"));
        }

        return apiLink;
    }

    public static void setBlogName(String blogName) {
        writeString(getConnectionPrefix() + "blogName", blogName);
        BlogSettings.blogName = blogName;
    }

    public static String getBlogName() {
        if (blogName == null) {
            setBlogName(readString(getConnectionPrefix() + "blogName"));
        }

        return blogName;
    }

    public static void setBlogShortDesc(String blogShortDesc) {
        writeString(getConnectionPrefix() + "blogShortDesc", blogShortDesc);
        BlogSettings.blogShortDesc = blogShortDesc;
    }

    public static String getBlogShortDesc() {
        if (blogShortDesc == null) {
            setBlogShortDesc(readString(getConnectionPrefix() + "blogShortDesc"));
        }

        return blogShortDesc;
    }

    // title and body text
    public static void setTitleText(String titleText) {
        // Title and body use fixed keys, so every connection shares them.
        writeString("titleText", titleText);
        BlogSettings.titleText = titleText;
    }

    public static String getTitleText() {
        if (titleText == null) {
            setTitleText(readString("titleText"));
        }

        return titleText;
    }

    public static void setBodyText(String bodyText) {
        writeString("bodyText", bodyText);
        BlogSettings.bodyText = bodyText;
    }

    public static String getBodyText() {
        if (bodyText == null) {
            setBodyText(readString("bodyText"));
        }

        return bodyText;
    }

    // google maps url
    public static void setGoogleUrl(String googleUrl) {
        // set default url if value is empty
        if (googleUrl.length() == 0) {
            // Because of this default, an empty or missing stored URL is replaced and saved on the
            // first getGoogleUrl call.
            googleUrl = "http://maps.google.com/?ie=UTF8&q=$lat,$lon&ll=$lat,$lon&t=k&z=16";
        }

        writeString("googleUrl", googleUrl);
        BlogSettings.googleUrl = googleUrl;
    }

    public static String getGoogleUrl() {
        if (googleUrl == null) {
            setGoogleUrl(readString("googleUrl"));
        }

        return googleUrl;
    }

    // template id
    public static void setTemplateId(String templateId) {
        // A null id is ignored, so the selection and template caches stay as they were; an empty
        // id is accepted and stands for no template.
        if (templateId == null) {
            return;
        }

        writeString("templateId", templateId);
        BlogSettings.templateId = templateId;

        // reset template prefix
        BlogSettings.templatePrefix = null;

        templateTitle = null;
        templateHTML = null;
    }

    public static String getTemplateId() {
        if (templateId == null) {
            // There is no default here: with nothing stored the id is "", and the prefix becomes
            // "Template__".
            templateId = readString("templateId");
        }

        return templateId;
    }

    private static String getTemplatePrefix() {
        if (templatePrefix == null) {
            templatePrefix = "Template_" + BlogSettings.getTemplateId() + "_";
        }

        return templatePrefix;
    }

    // template properties
    public static void setTemplateTitle(String templateTitle) {
        // Title and HTML are keyed by the template prefix, so they follow whichever template is
        // selected.
        writeString(getTemplatePrefix() + "templateTitle", templateTitle);
        BlogSettings.templateTitle = templateTitle;
    }

    public static String getTemplateTitle() {
        if (templateTitle == null) {
            setTemplateTitle(readString(getTemplatePrefix() + "templateTitle"));
        }

        return templateTitle;
    }

    public static void setTemplateHTML(String templateHTML) {
        writeString(getTemplatePrefix() + "templateHTML", templateHTML);
        BlogSettings.templateHTML = templateHTML;
    }

    public static String getTemplateHTML() {
        if (templateHTML == null) {
            setTemplateHTML(readString(getTemplatePrefix() + "templateHTML"));
        }

        return templateHTML;
    }

    public static void setPhotoFiles(String[] photoFiles) {
        if (photoFiles == null) {
            // A null list becomes six empty entries, stored as "|||||" (five separators), which
            // reads back as six empty strings rather than null, so the field counts as loaded.
            photoFiles = new String[]{"", "", "", "", "", ""};
        }

        writeStringArray("photoFiles", photoFiles);
        BlogSettings.photoFiles = photoFiles;
    }

    public static String[] getPhotoFiles() {
        if (photoFiles == null) {
            setPhotoFiles(readStringArray("photoFiles"));
        }

        return photoFiles;
    }

    public static void setGpsAccuracy(float gpsAccuracy) {
        // The -9999 sentinel turns a missing stored value into the 20.0 default, which is then
        // written; the int setters below do the same with 1024, 40 and 300.
        if (gpsAccuracy == -9999) {
            gpsAccuracy = 20.0F;
        }

        writeFloat("gpsAccuracy", gpsAccuracy);
        BlogSettings.gpsAccuracy = gpsAccuracy;
    }

    public static float getGpsAccuracy() {
        if (gpsAccuracy == -9999F) {
            setGpsAccuracy(readFloat("gpsAccuracy"));
        }

        return gpsAccuracy;
    }

    public static void setMaxPhotoPixel(int maxPhotoPixel) {
        if (maxPhotoPixel == -9999) {
            maxPhotoPixel = 1024;
        }

        writeInt("maxPhotoPixel", maxPhotoPixel);
        BlogSettings.maxPhotoPixel = maxPhotoPixel;
    }

    public static int getMaxPhotoPixel() {
        if (maxPhotoPixel == -9999) {
            setMaxPhotoPixel(readInt("maxPhotoPixel"));
        }

        return maxPhotoPixel;
    }

    public static void setPhotoQuality(int photoQuality) {
        if (photoQuality == -9999) {
            photoQuality = 40;
        }

        writeInt("photoQuality", photoQuality);
        BlogSettings.photoQuality = photoQuality;
    }

    public static int getPhotoQuality() {
        if (photoQuality == -9999) {
            setPhotoQuality(readInt("photoQuality"));
        }

        return photoQuality;
    }

    public static void setCachePhotos(boolean cachePhotos) {
        // True is stored as -1 and false as 0, so -9999 stays free to mean "not loaded".
        int cachePhotosInt = 0;
        if (cachePhotos) {
            cachePhotosInt = -1;
        }

        writeInt("cachePhotos", cachePhotosInt);
        BlogSettings.cachePhotos = cachePhotosInt;

    }

    public static boolean isCachePhotos() {
        if (cachePhotos == -9999) {
            // Nothing stored (-9999) means the default, true.
            setCachePhotos(readInt("cachePhotos") != 0);
        }

        // Any nonzero value, including -1, reads as true.
        return cachePhotos == 0 ? false : true;
    }

    public static void setMaxDisplayPixel(int maxDisplayPixel) {
        if (maxDisplayPixel == -9999) {
            maxDisplayPixel = 300;
        }

        writeInt("maxDisplayPixel", maxDisplayPixel);
        BlogSettings.maxDisplayPixel = maxDisplayPixel;
    }

    public static int getMaxDisplayPixel() {
        if (maxDisplayPixel == -9999) {
            setMaxDisplayPixel(readInt("maxDisplayPixel"));
        }

        return maxDisplayPixel;
    }

    public static void setNeedGPS(boolean needGPS) {
        writeBoolean("needGPS", needGPS);

        if (needGPS) {
            BlogSettings.needGPS = "true";
        } else {
            BlogSettings.needGPS = "false";
        }
    }

    public static boolean isNeedGPS() {
        if (needGPS == null) {
            setNeedGPS(readBoolean("needGPS"));
        }

        // Comparing references matches because setNeedGPS only ever stores these same string
        // literals, which Java interns; isUseGPS relies on the same fact.
        return needGPS == "true" ? true : false;
    }

    public static void setUseGPS(boolean useGPS) {
        writeBoolean("useGPS", useGPS);

        if (useGPS) {
            BlogSettings.useGPS = "true";
        } else {
            BlogSettings.useGPS = "false";
        }
    }

    public static boolean isUseGPS() {
        if (useGPS == null) {
            setUseGPS(readBoolean("useGPS"));
        }

        return useGPS == "true" ? true : false;
    }

    public static void setAllowPhoto(boolean allowPhoto) {
        writeBoolean("allowPhoto", allowPhoto);
        if (allowPhoto) {
            BlogSettings.allowPhoto = "true";
        } else {
            BlogSettings.allowPhoto = "false";
        }
    }

    // latest blog info
    public static void setLatestBlogId(String blogId) {
        // The latest-post fields are keyed by the current connection, so each connection keeps its
        // own latest post.
        writeString(getConnectionPrefix() + "latestBlogId", blogId);
        BlogSettings.latestBlogId = blogId;
    }

    public static String getLatestBlogId() {
        if (latestBlogId == null) {
            setLatestBlogId(readString(getConnectionPrefix() + "latestBlogId"));
        }

        return latestBlogId;
    }

    public static void setLatestBlogTitle(String blogTitle) {
        writeString(getConnectionPrefix() + "latestBlogTitle", blogTitle);
        BlogSettings.latestBlogTitle = blogTitle;
    }

    public static String getLatestBlogTitle() {
        if (latestBlogTitle == null) {
            setLatestBlogTitle(readString(getConnectionPrefix() + "latestBlogTitle"));
        }

        return latestBlogTitle;
    }

    public static void setLatestBlogBody(String blogBody) {
        writeString(getConnectionPrefix() + "latestBlogBody", blogBody);
        BlogSettings.latestBlogBody = blogBody;
    }

    public static String getLatestBlogBody() {
        if (latestBlogBody == null) {
            setLatestBlogBody(readString(getConnectionPrefix() + "latestBlogBody"));
        }

        return latestBlogBody;
    }

    public static void setLatestBlogPhotos(String[] blogPhotos) {
        writeStringArray(getConnectionPrefix() + "latestBlogPhotos", blogPhotos);
        BlogSettings.latestBlogPhotos = blogPhotos;
    }

    public static String[] getLatestBlogPhotos() {
        if (latestBlogPhotos == null) {
            setLatestBlogPhotos(readStringArray(getConnectionPrefix() + "latestBlogPhotos"));
        }

        return latestBlogPhotos;
    }

    public static void setInputFileName(String fileName) {
        writeString(getConnectionPrefix() + "inputFileName", fileName);
        BlogSettings.inputFileName = fileName;
    }

    public static String getInputFileName() {
        if (inputFileName == null) {
            setInputFileName(readString(getConnectionPrefix() + "inputFileName"));
        }

        return inputFileName;
    }

    public static String getInputFileDirectory() {
        String inputFileDirectory = "";
        // Returns "" when no file name is stored, else the path's parent, so "/x/a.jpg" gives
        // "/x"; a name without a separator gives null from File.getParent.
        if (BlogSettings.getInputFileName().length() > 0) {
            File file = new File(BlogSettings.getInputFileName());
            inputFileDirectory = file.getParent();
        }

        return inputFileDirectory;
    }

    public static void setUploadedFiles(String[] files) {
        final String filePrefix = getConnectionPrefix() + "uploadedFiles";
        writeStringArray(filePrefix, files);
        BlogSettings.uploadedFiles = files;
    }

    public static String[] getUploadedFiles() {
        if (uploadedFiles == null) {
            setUploadedFiles(readStringArray(getConnectionPrefix() + "uploadedFiles"));
        }

        // lists that do not end with a portrait flag are discarded
        if (uploadedFiles != null && uploadedFiles.length != 0) {
            String portraitFlag = uploadedFiles[uploadedFiles.length - 1];
            if (!portraitFlag.equals("y") && !portraitFlag.equals("n")) {
                // Clearing writes "" over the stored list and caches null, so the method returns
                // null for a list that does not end in "y" or "n".
                setUploadedFiles(null);
            }
        }

        return uploadedFiles;
    }

    public static String[] addUploadedPhoto(String fileName, String url, String portrait) {
        // Scans only the cached field, so a list that getUploadedFiles has not yet loaded counts
        // as empty; the loop advances three entries per pass and assumes the length is a multiple
        // of three.
        boolean exists = false;
        ArrayList<String> newFileList = new ArrayList<String>();
        if (uploadedFiles != null) {
            for (int i = 0; i < uploadedFiles.length; i++) {
                // Only the file-name slot of each triple is compared; on a match the current list
                // is returned unchanged, and its URL and flag are not updated.
                if (TextUtils.equals(uploadedFiles[i], fileName)) {
                    exists = true;
                }
                newFileList.add(uploadedFiles[i]);
                i++;
                newFileList.add(uploadedFiles[i]);
                i++;
                newFileList.add(uploadedFiles[i]);
            }
        }

        if (exists) {
            return uploadedFiles;
        }

        newFileList.add(fileName);
        newFileList.add(url);
        newFileList.add(portrait);
        // keep only the newest 6 photos
        if (newFileList.size() > 18) {
            // Removing index 0 three times drops the oldest triple: six stored triples (18
            // entries) plus a seventh make 21, which is trimmed back to 18.
            newFileList.remove(0);
            newFileList.remove(0);
            newFileList.remove(0);
        }
        String[] newFileArray = new String[newFileList.size()];
        newFileList.toArray(newFileArray);
        setUploadedFiles(newFileArray);

        return uploadedFiles;
    }

    public static BlogApi.UploadResult getUploadInfo(String fileName) {
        // Returned as is, with URL "" and flag "n", when caching is off, nothing is stored or the
        // name is not found.
        BlogApi.UploadResult uploadInfo = new BlogApi.UploadResult("", "n");
        if (!isCachePhotos()) {
            return uploadInfo;
        }

        String[] fileList = getUploadedFiles();
        if (fileList == null) {
            return uploadInfo;
        }

        // entries are stored as file name, url, portrait flag
        for (int i = 0; i < fileList.length; i += 3) {
            String fName = fileList[i];
            if (fName.equals(fileName)) {
                i++;
                uploadInfo.url = fileList[i];
                // A triple cut short at the end of the list gets flag "n"; for {"a.jpg", "u1",
                // "y"} and "a.jpg" the result is url "u1" with portrait "y".
                if (fileList.length > i + 1) {
                    uploadInfo.portrait = fileList[++i];
                } else {
                    uploadInfo.portrait = "n";
                }

                return uploadInfo;
            }
        }

        return uploadInfo;
    }

    public static void shiftConnections() {
        // Requires a numeric id; "03" parses to 3, and from there each pass copies slot i+1 into
        // slot i, closing the gap left by the current connection.
        int thisId = Integer.parseInt(BlogSettings.getConnectionId());

        for (int i = thisId; i < 99; i++) {
            // %02d pads the slot number to two digits, so 3 becomes "03", matching ids in the "01"
            // form.
            String prefShift = "Connection_" + String.format(Locale.UK, "%02d", i) + "_";
            String prefDelete = "Connection_" + String.format(Locale.UK, "%02d", i + 1) + "_";

            String blogUrl = readString(prefDelete + "blogUrl");
            // An empty copied value overwrites only keys that already exist, so the last used slot
            // ends up blanked with "" while keys that were never written stay absent.
            writeString(prefShift + "blogUrl", blogUrl);

            String username = readString(prefDelete + "username");
            writeString(prefShift + "username", username);

            String password = readString(prefDelete + "password");
            writeString(prefShift + "password", password);

            String blogName = readString(prefDelete + "blogName");
            writeString(prefShift + "blogName", blogName);

            String blogShortDesc = readString(prefDelete + "blogShortDesc");
            writeString(prefShift + "blogShortDesc", blogShortDesc);

            String apiType = readString(prefDelete + "apiType");
            writeString(prefShift + "apiType", apiType);

            String blogId = readString(prefDelete + "blogId");
            writeString(prefShift + "blogId", blogId);

            for (String key : new String[]{"apiLink", "latestBlogId", "latestBlogTitle", "latestBlogBody",
                    "latestBlogPhotos", "inputFileName", "uploadedFiles"}) {
                writeString(prefShift + key, readString(prefDelete + key));
            }

            boolean useKeywords = readBoolean(prefDelete + "useKeywords");
            writeBoolean(prefShift + "useKeywords", useKeywords);

            // The first slot with no blog name counts as the end of the list, and the loop stops
            // right after copying it. Deleting 02 from slots 01–03 copies 03 into 02, then the
            // empty 04 into 03, and stops.
            if (blogName.length() == 0) {
                break;
            }
        }

        // Selecting "01" also clears every cached connection field, so no getter returns values
        // from before the renumbering.
        BlogSettings.setConnectionId("01");
    }

    public static void shiftTemplates() {
        // Requires a numeric template id; with no template selected the id is "", and parseInt
        // throws NumberFormatException.
        int thisId = Integer.parseInt(BlogSettings.getTemplateId());

        for (int i = thisId; i < 99; i++) {
            String prefShift = "Template_" + String.format(Locale.UK, "%02d", i) + "_";
            String prefDelete = "Template_" + String.format(Locale.UK, "%02d", i + 1) + "_";

            String title = readString(prefDelete + "templateTitle");
            writeString(prefShift + "templateTitle", title);

            String html = readString(prefDelete + "templateHTML");
            writeString(prefShift + "templateHTML", html);

            // Stops right after copying the first slot with an empty title, just as
            // shiftConnections stops on an empty blog name.
            if (title.length() == 0) {
                break;
            }
        }

        // Selects 01 only if a template is still stored in that slot, else no template.
        String title = readString("Template_01_templateTitle");
        if (title.length() == 0) {
            BlogSettings.setTemplateId("");
        } else {
            BlogSettings.setTemplateId("01");
        }
    }

    private static void ensurePrefs() {
        // Every read and write calls this first, so they keep working if prefs is null; it reopens
        // the same file in private mode.
        if (prefs == null) {
            prefs = BaseApplication.getContext().getSharedPreferences("brabenix.mobileblog_preferences", Context.MODE_PRIVATE);
        }
    }
}
