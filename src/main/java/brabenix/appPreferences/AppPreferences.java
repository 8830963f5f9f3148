/*
 * Stores the blog app's settings in one private Android SharedPreferences file and keeps each
 * value in a static field, so every AppPreferences instance in a process shares one cache. A
 * getter loads lazily: while its static is null, or -9999 for numbers, it reads the stored value
 * and passes it through the matching setter, which writes it back, applies any default and fills
 * the cache. Per-connection keys carry a "Connection_NN_" prefix built from connectionId(), and
 * per-template keys a "Template_NN_" prefix from templateId(). setConnectionId and setTemplateId
 * clear the caches that depend on them so those prefixes are rebuilt. Arrays are stored as one
 * "|"-joined string, and deleting a connection or template shifts every later numbered slot down
 * by one.
 */
package brabenix.appPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import brabenix.MetaWeblogApi.MetaWeblogApi;

public class AppPreferences {
	private SharedPreferences appSharedPrefs;
	/**
	 * One editor per instance is reused by every setter, and each setter commits at once, so a
	 * write is persisted before the setter returns.
	 */
	private SharedPreferences.Editor prefsEditor;
	private static final String APP_SHARED_PREFS = "brabenix.mobileblog_preferences";

	/**
	 * Static caches: null means the value has not been read in this process yet. The constructor
	 * never resets them, so they outlive any single instance.
	 */
	private static String ConnectionId;
	private static String Prefix;
	private static String BlogUrl;
	private static String Username;
	private static String Password;
	private static String BlogName;
	private static String ApiLink;
	private static String ApiType;
	private static String BlogId;
	private static String BlogShortDesc;
	
	private static String TemplateId;
	private static String Prefix2;
	private static String TemplateTitle;
	private static String TemplateHTML;
	
	private static String TitleText;
	private static String BodyText;
	private static String[] PhotoFiles;
	/**
	 * Numeric caches use -9999 as "not loaded". getAppPrefInt and getAppPrefFloat return the same
	 * sentinel for a missing key, which the setters then replace with their defaults.
	 */
	private static Float  GpsAccuracy = -9999F;
	private static int    MaxPhotoPixel = -9999;
	private static int    PhotoQuality = -9999;
	private static String Keywords;
	/**
	 * Holds 0 for false, -1 for true, or -9999 while not loaded.
	 */
	private static int    CachePhotos = -9999;
	private static int    MaxDisplayPixel = -9999;
	/**
	 * These three hold only the literals "true" or "false", which their getters compare with ==.
	 * That matches only because no other string is ever assigned to them.
	 */
	private static String NeedGPS;
	private static String GoogleUrl;
	private static String UseGPS;
	private static String UseTabs;
	private static String AllowPhoto;
	
	private static String LatestBlogId;
	private static String LatestBlogTitle;
	private static String LatestBlogBody;
	private static String[] LatestBlogPhotos;
	private static String InputFileName;
	private static String[] UploadedFiles;			// consisting of sets of (file, url, portrait)

	/**
	 * setGoogleUrl falls back to this when given an empty string; the $lat and $lon tokens are
	 * stored as they are.
	 */
	private static final String GoogleUrl_Default = "http://maps.google.com/?ie=UTF8&q=$lat,$lon&ll=$lat,$lon&t=k&z=16";

	public AppPreferences(Context context) {
		// Set up the shared preferences
		appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		// The file is opened with MODE_PRIVATE, so only this app can read it.
		prefsEditor = appSharedPrefs.edit();
	}
	public void clearPrefs() {
		// Only the stored file is emptied; the static caches keep their values until the setters
		// replace them.
		prefsEditor.clear();
		prefsEditor.commit();
	}
	// Returns all saved preferences as sorted "key {value}" strings
	public String[] getAll() {
		ArrayList<String> prefs = new ArrayList<String>();
		Map<String,?> prefsMap = appSharedPrefs.getAll();
		for (Map.Entry<String,?> entry : prefsMap.entrySet()) {
			// Every value is turned into text with toString, and the sort compares whole "key
			// {value}" strings. For example, "Connection_01_blogUrl {…}" sorts before "keywords
			// {…}".
			prefs.add(entry.getKey() + " {" + entry.getValue().toString() + "}");
		}
		Collections.sort(prefs);
		String[] newArray = new String[prefs.size()];
		prefs.toArray(newArray);
		return newArray;
	}
	private String getAppPreference(String key) {
		// A missing key reads as the empty string, so the lazy getters cache "" rather than null
		// when nothing is stored.
		return appSharedPrefs.getString(key, "");
	}
	private void setAppPreference(String key, String value) {
		// An empty value is written only over a key that already exists, so blanking a stored
		// value works but no new empty key is ever created. For example, setTitleText("") on a
		// fresh install stores nothing, while after "Hi" has been stored it stores "". value must
		// not be null, because length() is called on it.
		if ((value.length() != 0) || (appSharedPrefs.contains(key))) {
			prefsEditor.putString(key, value);
			prefsEditor.commit();
		}
	}
	private void setPrefArray(String key, String[] values) {
		// Joins the entries with "|" and writes a null entry as nothing, so {"a", null, "c"}
		// becomes "a||c". A null array becomes "". Entries must not contain "|", or they split
		// apart when read back.
		String value = "";
		if (values != null) {
			for (int i=0; i<values.length; i++) {
				String oneValue = values[i];
				if (oneValue != null) {
					value = value + oneValue;
				}
				if (i != values.length - 1) {
					value = value + "|";
				}
			}
		}
		setAppPreference(key, value);
	}
	private String[] getPrefArray(String key) {
		String prefValue = getAppPreference(key);
		// An empty stored string reads as null, so an array saved as {""} or as an empty array
		// comes back null.
		if (prefValue.length() == 0) {
			return null;
		} else {
			// TextUtils.split takes a regular expression, hence the escaped bar, and it keeps
			// trailing empty strings. So "|||||" reads back as six empty strings.
			String[] prefValues = TextUtils.split(prefValue, "\\|");
			return prefValues;
		}
	}
	private int getAppPrefInt(String key) {
		int result = -9999;
		try {
			// getInt throws if the key was stored as another type; that case and a missing key
			// both give -9999.
			result = appSharedPrefs.getInt(key, -9999);
		} catch (Exception e) {
			result = -9999;
		}
		return result;
	}
	private void setAppPrefInt(String key, int value) {
		prefsEditor.putInt(key, value);
		prefsEditor.commit();
	}
	private float getAppPrefFloat(String key) {
		float result;
		try {
			result = appSharedPrefs.getFloat(key, -9999F);
		} catch (Exception e) {
			result = -9999F;
		}
		return result;
	}
	private void setAppPrefFloat(String key, float value) {
		prefsEditor.putFloat(key, value);
		prefsEditor.commit();
	}
	/**
	 * Like the one-argument overload below, a value stored as another type falls back to the
	 * default instead of throwing.
	 */
	private boolean getAppPrefBool(String key, boolean defaultValue) {
		boolean result;
		try {
			result = appSharedPrefs.getBoolean(key, defaultValue);
		} catch (Exception e) {
			result = defaultValue;
		}
		return result;		
	}
	private boolean getAppPrefBool(String key) {
		boolean result;
		try {
			result = appSharedPrefs.getBoolean(key, false);
		} catch (Exception e) {
			result = false;
		}
		return result;		
	}
	private void setAppPrefBool(String key, boolean value) {
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}
	////////// connection functions
	public void setConnectionId(String connectionId) {
		// Switching connection empties the cached per-connection fields, the latest post, input
		// file and uploaded files among them, so the next read rebuilds the prefix and loads from
		// the new keys.
		setAppPreference("connectionId", connectionId);
		// Any stored connection id, including the "01" default, is used both for this cache and
		// for the key prefix.
		ConnectionId    = connectionId;
		Prefix          = null;
		BlogUrl         = null;
		Username        = null;
		Password        = null;
		BlogName        = null;
		ApiLink         = null;
		ApiType         = null;
		BlogId			= null;
		BlogShortDesc	= null;
		LatestBlogId	= null;
		LatestBlogTitle	= null;
		LatestBlogBody	= null;
		LatestBlogPhotos = null;
		InputFileName	= null;
		UploadedFiles	= null;
	}
	public String connectionId() {
		// On the first read an empty stored id is replaced by "01" and persisted.
		// deleteCurrentConnection formats slot numbers as two digits with %02d, which ids must
		// match.
		if (ConnectionId == null) {
			ConnectionId = getAppPreference("connectionId");
			if (ConnectionId.length() == 0) {
				setConnectionId("01");
			}
		}
		return ConnectionId;
	}
	private String prefix() {
		// For example, id "03" gives "Connection_03_blogUrl" for the blog URL key.
		if (Prefix == null) 
			Prefix = "Connection_" + connectionId() + "_";
		return Prefix;
	}
	public void setBlogUrl(String blogUrl) {
		setAppPreference(prefix() + "blogUrl", blogUrl);
		BlogUrl = blogUrl;
	}
	public String blogUrl() {
		if (BlogUrl == null) {
			// The stored value goes through the setter, so the cache becomes non-null ("" when
			// nothing is stored) and later calls skip the file. The same pattern holds for every
			// lazy getter below.
			setBlogUrl(getAppPreference(prefix() + "blogUrl"));
		}
		return BlogUrl;
	}
	public void setUserName(String username) {
		setAppPreference(prefix() + "username", username);
		Username = username;
	}
	public String userName() {
		if (Username == null) {
			setUserName(getAppPreference(prefix() + "username"));
		}
		return Username;
	}
	public void setPassword(String password) {
		setAppPreference(prefix() + "password", password);
		Password = password;
	}
	public String password() {
		if (Password == null) {
			setPassword(getAppPreference(prefix() + "password"));
		}
		return Password;
	}
	public void setApiType(String apiType) {
		setAppPreference(prefix() + "apiType", apiType);
		ApiType = apiType;
	}
	public String apiType() {
		if (ApiType == null) {
			setApiType(getAppPreference(prefix() + "apiType"));
		}
		return ApiType;
	}
	public void setBlogId(String blogId) {
		setAppPreference(prefix() + "blogId", blogId);
		BlogId = blogId;
	}
	public String blogId() {
		if (BlogId == null) {
			setBlogId(getAppPreference(prefix() + "blogId"));
		}
		return BlogId;
	}
	public void setApiLink(String apiLink) {
		setAppPreference(prefix() + "apiLink", apiLink);
		ApiLink = apiLink;
	}
	public String apiLink() {
		if (ApiLink == null) {
			setApiLink(getAppPreference(prefix() + "apiLink"));
		}
		return ApiLink;
	}
	public void setBlogName(String blogName) {
		setAppPreference(prefix() + "blogName", blogName);
		BlogName = blogName;
	}
	public String blogName() {
		if (BlogName == null) {
			setBlogName(getAppPreference(prefix() + "blogName"));
		}
		return BlogName;
	}
	public void setBlogShortDesc(String blogShortDesc) {
		setAppPreference(prefix() + "blogShortDesc", blogShortDesc);
		BlogShortDesc = blogShortDesc;
	}
	public String blogShortDesc() {
		if (BlogShortDesc == null) {
			setBlogShortDesc(getAppPreference(prefix() + "blogShortDesc"));
		}
		return BlogShortDesc;
	}
	////////// post text and template functions
	public void setTitleText(String titleText) {
		// Title, body and keywords are global keys without a connection prefix, so switching
		// connection keeps them.
		setAppPreference("titleText", titleText);
		TitleText = titleText;
	}
	public String titleText() {
		if (TitleText == null) {
			setTitleText(getAppPreference("titleText"));
		}
		return TitleText;
	}
	public void setBodyText(String bodyText) {
		setAppPreference("bodyText", bodyText);
		BodyText = bodyText;
	}
	public String bodyText() {
		if (BodyText == null) {
			setBodyText(getAppPreference("bodyText"));
		}
		return BodyText;
	}
	public void setKeywords(String keywords) {
		setAppPreference("keywords", keywords);
		Keywords = keywords;
	}
	public String keywords() {
		if (Keywords == null) {
			setKeywords(getAppPreference("keywords"));
		}
		return Keywords;
	}
	public void setGoogleUrl(String googleUrl) {
		// An empty URL is replaced by the default and then saved, because it is not empty. So the
		// first read of a missing key persists GoogleUrl_Default.
		if (googleUrl.length() == 0) {
			googleUrl = GoogleUrl_Default;
		}
		setAppPreference("googleUrl", googleUrl);
		GoogleUrl = googleUrl;
	}
	public String googleUrl() {
		if (GoogleUrl == null) {
			setGoogleUrl(getAppPreference("googleUrl"));
		}
		return GoogleUrl;
	}
	public void setTemplateId(String templateId) {
		// A null id is ignored; otherwise the template caches are cleared so prefix2 and the title
		// and HTML reload under the new id.
		if (templateId == null)
			return;
		setAppPreference("templateId", templateId);
		TemplateId    = templateId;
		Prefix2       = null;
		TemplateTitle = null;
		TemplateHTML  = null;
	}
	public String templateId() {
		if (TemplateId == null) {
			// Unlike connectionId there is no default: an empty id yields the prefix "Template__".
			TemplateId = getAppPreference("templateId");
		}
		return TemplateId;
	}
	private String prefix2() {
		if (Prefix2 == null) 
			Prefix2 = "Template_" + templateId() + "_";
		return Prefix2;
	}
	public void setTemplateTitle(String templateTitle) {
		setAppPreference(prefix2() + "templateTitle", templateTitle);
		TemplateTitle = templateTitle;
	}
	public String templateTitle() {
		if (TemplateTitle == null) {
			setTemplateTitle(getAppPreference(prefix2() + "templateTitle"));
		}
		return TemplateTitle;
	}
	public void setTemplateHTML(String templateHTML) {
		setAppPreference(prefix2() + "templateHTML", templateHTML);
		TemplateHTML = templateHTML;
	}
	public String templateHTML() {
		if (TemplateHTML == null) {
			setTemplateHTML(getAppPreference(prefix2() + "templateHTML"));
		}
		return TemplateHTML;
	}
	public void setPhotoFiles(String[] photoFiles) {
		if (photoFiles == null)
			photoFiles = new String[] { "", "",	"", "",	"",	"" };
		setPrefArray("photoFiles", photoFiles);
		PhotoFiles = photoFiles;
	}
	public String[] photoFiles() {
		if (PhotoFiles == null) {
			setPhotoFiles(getPrefArray("photoFiles"));
		}
		return PhotoFiles;
	}
	public String[] addPhotoFile(String fileName) {
		ArrayList<String> photos = new ArrayList<String>();
		// Reads the cached field without loading it, so if photoFiles() has not run yet the new
		// list holds only fileName. Duplicates are appended without a check.
		String[] currentList  = PhotoFiles;
		if (currentList != null) {
			for (int i = 0; i < currentList.length; i++) {
				photos.add(currentList[i]);
			}
		}
		photos.add(fileName);
		String[] newArray = new String[photos.size()];
		photos.toArray(newArray);
		setPhotoFiles(newArray);
		return photoFiles();
	}
	public String[] removePhotoFile(String fileName) {
		ArrayList<String> photos = new ArrayList<String>();
		String[] currentList  = PhotoFiles;
		if (currentList != null) {
			for (int i = 0; i < currentList.length; i++) {
				// TextUtils.equals is null-safe, and every matching entry is dropped, not just the
				// first.
				if (!TextUtils.equals(currentList[i], fileName)) {
					photos.add(currentList[i]);
				}
			}
		}
		String[] newArray = new String[photos.size()];
		photos.toArray(newArray);
		setPhotoFiles(newArray);
		return photoFiles();
	}
	public void setGpsAccuracy(float gpsAccuracy) {
		// A stored or passed value of -9999 becomes the default of 20. The same scheme gives 1024
		// for maxPhotoPixel, 40 for photoQuality and 300 for maxDisplayPixel.
		if (gpsAccuracy == -9999F)
			gpsAccuracy = 20F;
		setAppPrefFloat("gpsAccuracy", gpsAccuracy);
		GpsAccuracy = gpsAccuracy;
	}
	public float gpsAccuracy() {
		if (GpsAccuracy == -9999F) {
			setGpsAccuracy(getAppPrefFloat("gpsAccuracy"));
		}
		return GpsAccuracy;
	}
	public void setMaxPhotoPixel(int maxPhotoPixel) {
		if (maxPhotoPixel == -9999)
			maxPhotoPixel = 1024;
		setAppPrefInt("maxPhotoPixel", maxPhotoPixel);
		MaxPhotoPixel = maxPhotoPixel;
	}
	public int maxPhotoPixel() {
		if (MaxPhotoPixel == -9999) {
			setMaxPhotoPixel(getAppPrefInt("maxPhotoPixel"));
		}
		return MaxPhotoPixel;
	}
	public void setPhotoQuality(int photoQuality) {
		if (photoQuality == -9999)
			photoQuality = 40;
		setAppPrefInt("photoQuality", photoQuality);
		PhotoQuality = photoQuality;
	}
	public int photoQuality() {
		if (PhotoQuality == -9999) {
			setPhotoQuality(getAppPrefInt("photoQuality"));
		}
		return PhotoQuality;
	}
	public void setCachePhotos(boolean cachePhotos) {
		int photoInt = 0;
		// Trace for a missing key: getAppPrefInt returns -9999, which is not 0, so true is passed
		// in and -1 is stored.
		if (cachePhotos) photoInt = -1;
		setAppPrefInt("cachePhotos", photoInt);
		CachePhotos = photoInt;
	}
	public boolean cachePhotos() {
		// The first call in a process reads the stored value; with none stored it is true.
		if (CachePhotos == -9999)
			setCachePhotos(getAppPrefInt("cachePhotos") != 0);
		return CachePhotos != 0;
	}
	public void setMaxDisplayPixel(int maxDisplayPixel) {
		if (maxDisplayPixel == -9999)
			maxDisplayPixel = 300;
		setAppPrefInt("maxDisplayPixel", maxDisplayPixel);
		MaxDisplayPixel = maxDisplayPixel;
	}
	public int maxDisplayPixel() {
		if (MaxDisplayPixel == -9999) {
			setMaxDisplayPixel(getAppPrefInt("maxDisplayPixel"));
		}
		return MaxDisplayPixel;
	}
	public void setNeedGPS(boolean needLocation) {
		setAppPrefBool("needGPS", needLocation);
		// The stored value is a real boolean; only the cache uses the "true"/"false" literals.
		if (needLocation)
			NeedGPS = "true";
		else
			NeedGPS = "false";
	}
	public boolean needGPS() {
		if (NeedGPS == null) {
			setNeedGPS(getAppPrefBool("needGPS"));
		}
		return NeedGPS == "true";
	}
	public void setUseGPS(boolean useLocation) {
		setAppPrefBool("useGPS", useLocation);
		if (useLocation)
			UseGPS = "true";
		else
			UseGPS = "false";
	}
	public boolean useGPS() {
		if (UseGPS == null) {
			setUseGPS(getAppPrefBool("useGPS"));
		}
		return UseGPS == "true";
	}
	public void setAllowPhoto(boolean allowPhoto) {
		setAppPrefBool("allowPhoto", allowPhoto);
		if (allowPhoto)
			AllowPhoto = "true";
		else
			AllowPhoto = "false";
	}
	public boolean allowPhoto() {
		if (AllowPhoto == null) {
			setAllowPhoto(getAppPrefBool("allowPhoto"));
		}
		return AllowPhoto == "true";
	}
	public void setLatestBlogId(String latestBlogId) {
		// The latest post, input file and uploaded files are per connection, which is why
		// setConnectionId clears their caches.
		setAppPreference(prefix() + "latestBlogId", latestBlogId);
		LatestBlogId = latestBlogId;
	}
	public String latestBlogId() {
		if (LatestBlogId == null) {
			setLatestBlogId(getAppPreference(prefix() + "latestBlogId"));
		}
		return LatestBlogId;
	}
	public void setLatestBlogTitle(String latestBlogTitle) {
		setAppPreference(prefix() + "latestBlogTitle", latestBlogTitle);
		LatestBlogTitle = latestBlogTitle;
	}
	public String latestBlogTitle() {
		if (LatestBlogTitle == null) {
			setLatestBlogTitle(getAppPreference(prefix() + "latestBlogTitle"));
		}
		return LatestBlogTitle;
	}
	public void setLatestBlogBody(String latestBlogBody) {
		setAppPreference(prefix() + "latestBlogBody", latestBlogBody);
		LatestBlogBody = latestBlogBody;
	}
	public String latestBlogBody() {
		if (LatestBlogBody == null) {
			setLatestBlogBody(getAppPreference(prefix() + "latestBlogBody"));
		}
		return LatestBlogBody;
	}
	public void setLatestBlogPhotos(String[] latestBlogPhotos) {
		setPrefArray(prefix() + "latestBlogPhotos", latestBlogPhotos);
		LatestBlogPhotos = 	latestBlogPhotos;
	}
	public String[] latestBlogPhotos() {
		if (LatestBlogPhotos == null) {
			setLatestBlogPhotos(getPrefArray(prefix() + "latestBlogPhotos"));
		}
		return LatestBlogPhotos;
	}
	public void setInputFileName(String inputFileName) {
		setAppPreference(prefix() + "inputFileName", inputFileName);
		InputFileName = inputFileName;
	}
	public String inputFileName() {
		if (InputFileName == null) {
			setInputFileName(getAppPreference(prefix() + "inputFileName"));
		}
		return InputFileName;
	}
	public String inputFileDirectory() {
		String inputFileDirectory = "";
		if (inputFileName().length() > 0) {
			// getParent returns null for a name without a separator. For example, "/sdcard/a.jpg"
			// gives "/sdcard" but "a.jpg" gives null.
			File file = new File(inputFileName());
			inputFileDirectory = file.getParent();
		}
		return inputFileDirectory;
	}
	public void setUploadedFiles(String[] uploadedFiles) {
		setPrefArray(prefix() + "uploadedFiles", uploadedFiles);
		UploadedFiles = uploadedFiles;
	}
	public String[] uploadedFiles() {
		if (UploadedFiles == null) {
			setUploadedFiles(getPrefArray(prefix() + "uploadedFiles"));
		}
		if (UploadedFiles != null) {
			if (UploadedFiles.length != 0) {  // discard the list if it doesn't end in a portrait flag
				String portraitFlag = UploadedFiles[UploadedFiles.length - 1];
				if (!(portraitFlag.equals("y") || portraitFlag.equals("n"))) {
					setUploadedFiles(null);
				}
			}
		}
		return UploadedFiles;
	}
	public String[] addUploadedFile(String fileName, String url, String portrait) {
		boolean fileExists = false;
		ArrayList<String> photos = new ArrayList<String>();
		// Uses the cached field without loading it, so call uploadedFiles() first or the stored
		// list is replaced. The list length must be a multiple of three: the two extra i++ plus
		// the loop's own step move through one (file, url, portrait) triple per pass, and fileName
		// is compared only with each triple's file.
		String[] uploadedList  = UploadedFiles;
		int i;
		if (uploadedList != null) {
			for (i = 0; i < uploadedList.length; i++) {
				if (TextUtils.equals(uploadedList[i], fileName)) {
					fileExists = true;
				}
				photos.add(uploadedList[i++]);
				photos.add(uploadedList[i++]);
				photos.add(uploadedList[i]);
			}
		}
		if (fileExists)
			return UploadedFiles;
		photos.add(fileName); photos.add(url); photos.add(portrait);
		// The list holds at most 18 entries, which is six triples. Adding a seventh triple makes
		// 21, and the three removes drop the oldest triple at the front.
		if (photos.size() > 18) {
			photos.remove(0); photos.remove(0); photos.remove(0);
		}
		String[] newArray = new String[photos.size()];
		photos.toArray(newArray);
		setUploadedFiles(newArray);
		return UploadedFiles;
	}
	public MetaWeblogApi.UploadedFile getUploadedUrl(String fileName) {
		// The returned object carries "" and "n" when caching is off, when nothing is recorded, or
		// when fileName is absent.
		final MetaWeblogApi.UploadedFile uf = new MetaWeblogApi.UploadedFile("","n");
		if (!cachePhotos())
			return uf;
		String[] uploadedList  = uploadedFiles();
		if (uploadedList == null)
			return uf;
		// Each pass advances three: i++ inside plus i += 2. For example, with i=0 the file is [0],
		// the url is [1] and the portrait is [2], and the next pass starts at 3. A missing final
		// portrait falls back to "n".
		for (int i = 0; i < uploadedList.length; i += 2) {
			String fName = uploadedList[i++];
			if (fName.equals(fileName)) {
				uf.url = uploadedList[i];
				if (uploadedList.length > i+1)
					uf.portrait = uploadedList[i+1];
				else
					uf.portrait = "n";
				break;
			}
		}
		return uf;
	}
	public void deleteCurrentConnection() {
		final int MaxConnectionNumber = 99;
		// The connection id must parse as an integer, or parseInt throws NumberFormatException.
		int thisId = Integer.parseInt(connectionId());
		String prefix, nextPrefix;
		// Copies every key from slot i+1 down to slot i, starting at the current slot. For
		// example, with 01 to 03 present and 02 current, i=2 copies 03 into 02, then i=3 copies
		// the empty 04 into 03, which blanks 03's existing keys, and the loop stops.
		for (int i = thisId; i < MaxConnectionNumber; i++) {
			prefix     = "Connection_" + String.format(Locale.UK, "%02d",i) + "_";
			nextPrefix = "Connection_" + String.format(Locale.UK, "%02d",i+1) + "_";
			String blogUrl = getAppPreference(nextPrefix + "blogUrl");
			setAppPreference(prefix+"blogUrl", blogUrl);
			String username = getAppPreference(nextPrefix + "username");
			setAppPreference(prefix+"username", username);
			String password = getAppPreference(nextPrefix + "password");
			setAppPreference(prefix+"password", password);
			String blogName = getAppPreference(nextPrefix + "blogName");
			setAppPreference(prefix+"blogName", blogName);
			String blogShortDesc = getAppPreference(nextPrefix + "blogShortDesc");
			setAppPreference(prefix+"blogShortDesc", blogShortDesc);
			String apiType = getAppPreference(nextPrefix + "apiType");
			setAppPreference(prefix+"apiType", apiType);
			String blogId = getAppPreference(nextPrefix + "blogId");
			setAppPreference(prefix+"blogId", blogId);
			for (String key : new String[] {"apiLink", "latestBlogId", "latestBlogTitle", "latestBlogBody",
					"latestBlogPhotos", "inputFileName", "uploadedFiles"}) {
				setAppPreference(prefix+key, getAppPreference(nextPrefix + key));
			}
			// The copied flag defaults to false when slot i+1 has none, and it is written
			// unconditionally, so this key is created even when empty.
			boolean useKeywords = getAppPrefBool(nextPrefix + "useKeywords");
			setAppPrefBool(prefix+"useKeywords", useKeywords);
			// An empty name marks the first unused slot. Since its blank values have just been
			// copied down, nothing after it needs shifting.
			if (blogName.length()==0)
				break;
		}
		// Resetting to "01" also clears every per-connection cache, so no value from the deleted
		// slot stays cached.
		setConnectionId("01");
	}
	/**
	 * Same shifting scheme as connections, keyed by templateTitle. Afterwards template "01" is
	 * selected when it has a title, else none.
	 */
	public void deleteCurrentTemplate() {
		final int MaxTemplateNumber = 99;
		// With no template selected templateId() is "", and parseInt throws NumberFormatException.
		int thisId = Integer.parseInt(templateId());
		String prefix, nextPrefix;
		for (int i = thisId; i < MaxTemplateNumber; i++) {
			prefix     = "Template_" + String.format(Locale.UK, "%02d",i) + "_";
			nextPrefix = "Template_" + String.format(Locale.UK, "%02d",i+1) + "_";
			String templateTitle = getAppPreference(nextPrefix + "templateTitle");
			setAppPreference(prefix+"templateTitle", templateTitle);
			String templateHTML = getAppPreference(nextPrefix + "templateHTML");
			setAppPreference(prefix+"templateHTML", templateHTML);
			if (templateTitle.length()==0)
				break;
		}
		// Reads the stored key directly, because the template caches still describe the deleted
		// template at this point.
		String templateTitle = getAppPreference("Template_01_templateTitle");
		if (templateTitle.length()==0)
			setTemplateId("");
		else
			setTemplateId("01");
	}
}
