/*
 * Sends usage analytics through the Adobe Mobile Analytics API: screen views go out as states, and
 * user actions go out as named actions. One shared instance, from either manager overload, holds a
 * context, an OS label and the latest timestamp. Each tracking method first calls dataHashMap for
 * the base fields (timestamp, OS and user), then adds its own keys and sends the map under a fixed
 * action name. The user value comes from shared preferences through the stored context. Until a
 * context is set, events report "No User", so callers that create the instance without one must
 * call setContext or use a method that takes a Context.
 */
package com.belrovel.gallogateway.SiteCatalyst;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.evrovio.common.SharedPreferencesHelper;

import java.util.Date;
import java.util.HashMap;

public class SiteCatalyst {

    /**
     * Icon labels, sent as-is as analytics values, so changing a label changes the value that is
     * reported.
     */
    public static final String SITE_CATALYST_ICON_WINE = "Wine Icon";
    public static final String SITE_CATALYST_ICON_SPIRITS = "Spirits Icon";
    public static final String SITE_CATALYST_ICON_HOME = "Home Icon";
    public static final String SITE_CATALYST_ICON_CHALLENGES = "Challenges Icon";
    public static final String SITE_CATALYST_ICON_BRANDS = "Brands Icon";
    public static final String SITE_CATALYST_ICON_THEMATIC_PROGRAMS = "Thematic Programs Icon";
    public static final String SITE_CATALYST_ICON_WHERE_TO_DINE = "Where To Dine Icon";
    public static final String SITE_CATALYST_ICON_RESOURCES = "Resources Icon";
    public static final String SITE_CATALYST_ICON_SOCIAL = "Social Icon";
    public static final String SITE_CATALYST_ICON_BRAND_SEARCH = "Brand Search Icon";

    /**
     * Screen names, sent as-is; changing the text changes the value the analytics service
     * receives.
     */
    public static final String SITE_CATALYST_SCREEN_LOGIN = "Login Screen";
    public static final String SITE_CATALYST_SCREEN_HOME = "Home Screen";
    public static final String SITE_CATALYST_SCREEN_FAVORITES = "Favorites Screen";
    public static final String SITE_CATALYST_SCREEN_WINE = "Wine Screen";
    public static final String SITE_CATALYST_SCREEN_SPIRITS = "Spirits Screen";
    public static final String SITE_CATALYST_SCREEN_THEMATIC_PROGRAMS = "Thematic Programs Screen";
    public static final String SITE_CATALYST_SCREEN_BRAND_PROGRAM_DETAILS = "Brand Program Details Screen";
    public static final String SITE_CATALYST_SCREEN_BRAND_DETAILS = "Brand Details Screen";
    public static final String SITE_CATALYST_SCREEN_THEMATIC_CONTENT = "Thematic Content Screen";
    public static final String SITE_CATALYST_SCREEN_WHERE_TO_DINE = "Where To Dine Screen";
    public static final String SITE_CATALYST_SCREEN_NOTIFICATIONS = "Notifications Screen";
    public static final String SITE_CATALYST_SCREEN_RESOURCES = "Resources Screen";
    public static final String SITE_CATALYST_SCREEN_SOCIAL = "Social Screen";
    public static final String SITE_CATALYST_SCREEN_CHALLENGES = "Challenges Screen";
    public static final String SITE_CATALYST_SCREEN_BRAND_SEARCH = "Brand Search Screen";
    public static final String SITE_CATALYST_SCREEN_BRAND_SEARCH_RESULTS = "Brand Search Results Screen";

    /**
     * Wine button labels, sent unchanged when a caller passes them as a value.
     */
    public static final String SITE_CATALYST_WINE_BUTTON_ALPHA = "Alpha";
    public static final String SITE_CATALYST_WINE_BUTTON_BUSINESS_UNIT = "Business Unit";

    /**
     * Event type labels for callers to pass as values, such as the eventType arguments below.
     */
    public static final String SITE_CATALYST_EVENT_TAP = "Tap";
    public static final String SITE_CATALYST_EVENT_EMAIL = "Email";
    public static final String SITE_CATALYST_EVENT_FAVORITE = "Favorite";

    /**
     * Keys of the context-data map. dataHashMap adds OS, Timestamp and User to every event, and
     * each tracking method adds its own keys from the rest.
     */
    public static final String SITE_CATALYST_DICTIONARY_KEY_OS = "OS";
    public static final String SITE_CATALYST_DICTIONARY_KEY_TIMESTAMP = "Timestamp";
    public static final String SITE_CATALYST_DICTIONARY_KEY_USER = "User";
    public static final String SITE_CATALYST_DICTIONARY_KEY_BRAND_CONTENT_TITLE = "Brand Content Title";
    public static final String SITE_CATALYST_DICTIONARY_KEY_ITEM_TYPE = "Item Type";
    public static final String SITE_CATALYST_DICTIONARY_KEY_BRAND_NAME = "Brand Name";
    public static final String SITE_CATALYST_DICTIONARY_KEY_FAVORITE_NAME = "Favorite Name";
    public static final String SITE_CATALYST_DICTIONARY_KEY_EVENT_TYPE = "Event Type";
    public static final String SITE_CATALYST_DICTIONARY_KEY_LOCATION_TYPE = "Location Type";
    public static final String SITE_CATALYST_DICTIONARY_KEY_CONTENT_TYPE = "Content Type";
    public static final String SITE_CATALYST_DICTIONARY_KEY_ICON_TAP = "Icon Tap";
    public static final String SITE_CATALYST_DICTIONARY_KEY_SORT_OPTION = "Sort Option";
    public static final String SITE_CATALYST_DICTIONARY_KEY_SCREEN_TYPE = "Screen Type";
    public static final String SITE_CATALYST_DICTIONARY_KEY_SOCIAL_MEDIA_SERVICE = "Social Media Service";
    public static final String SITE_CATALYST_DICTIONARY_KEY_THEMATIC_PROGRAM_NAME = "Thematic Program Name";
    public static final String SITE_CATALYST_DICTIONARY_KEY_RESOURCE_NAME = "Resource Name";
    public static final String SITE_CATALYST_DICTIONARY_KEY_SEARCH_USED = "Search Used";
    public static final String SITE_CATALYST_DICTIONARY_KEY_COUNTRY = "Country";
    public static final String SITE_CATALYST_DICTIONARY_KEY_VARIETAL = "Varietal";
    public static final String SITE_CATALYST_DICTIONARY_KEY_RATING = "Rating";
    public static final String SITE_CATALYST_DICTIONARY_KEY_PRICE = "Price";

    /**
     * Filter choices that userDidSelectBrandContent turns into report strings. OnPremise becomes
     * "On Premise", and any value not matched earlier, including null, is reported as "All" or
     * "Awards".
     */
    public enum SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE { None, All, Retail, OnPremise}
    public enum SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE { None, Content, Accolades, Awards}

    /**
     * Set when the shared instance is created and again as each event's data is built, so every
     * event reports the moment it happened.
     */
    private Date timestamp;
    /**
     * Set to the fixed label "Android OS" by both manager overloads.
     */
    private String OSVersion;
    /**
     * Used only to reach shared preferences for the user value. It lives on the shared instance,
     * so a context set by one call stays in use for every later event.
     */
    private Context context;
    private String userId;
    /**
     * The single shared instance. Whichever overload runs first creates it.
     */
    private static SiteCatalyst manager;

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public Date getTimestamp()
    {
        return this.timestamp;
    }

    /**
     * Resolves the user sent with each event. With a context, it returns the last successful
     * username from preferences, with an empty string as the default. Without one, it returns the
     * literal "No User".
     */
    public String getUserId()
    {
        if (context != null) {
            return SharedPreferencesHelper.getInstance(context.getApplicationContext()).getString("LAST_SUCCESSFUL_USERNAME","");
        } else
        {
            return "No User";
        }
    }

    public void setOSVersion(String OSVersion)
    {
        this.OSVersion = OSVersion;
    }

    public String getOSVersion()
    {
        return this.OSVersion;
    }

    /**
     * Replaces the context for all later events, because every caller shares this one instance.
     */
    public void setContext(Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return this.context;
    }


    /**
     * The context is applied only when this call creates the instance. If the no-argument overload
     * ran first, this argument is ignored and the context stays null, so the user is reported as
     * "No User" until setContext is called.
     */
    public static SiteCatalyst manager(Context context)
    {
        if (manager == null) {

            manager = new SiteCatalyst();
            manager.setTimestamp(new Date());
            LoginInformation loginInformation = LoginInformation.manager();
            manager.setContext(context);
            manager.setOSVersion("Android OS");

        }

        return manager;
    }

    /**
     * Creates the instance without a context, so events report "No User" until a context is
     * supplied.
     */
    public static SiteCatalyst manager()
    {
        if (manager == null) {

            manager = new SiteCatalyst();
            manager.setTimestamp(new Date());
            LoginInformation loginInformation = LoginInformation.manager();

            manager.setOSVersion("Android OS");

        }

        return manager;
    }

    /**
     * Sends a screen view through trackState, using the screen name as the state name and only the
     * base fields as data.
     */
    public void trackView(String screen)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        Analytics.trackState(screen, dataMap);
    }

    /**
     * Reported as the action "Icon Tap". The tapped label is sent under the key with the same
     * text.
     */
    public void trackIconTap(String iconTap)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_ICON_TAP, iconTap);
        Analytics.trackAction("Icon Tap", dataMap);

    }

    /**
     * Reported as "favoriteTapped", carrying the favorite name and the brand name.
     */
    public void userDidTapStar(String favoriteName, String brandName)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_FAVORITE_NAME, favoriteName);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_NAME, brandName);
        Analytics.trackAction("favoriteTapped", dataMap);
    }

    /**
     * Sends the same two keys as userDidTapStar but under the action "emailTapped", so the two are
     * told apart only by action name.
     */
    public void userDidTapEmail(String favoriteName, String brandName)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_FAVORITE_NAME, favoriteName);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_NAME, brandName);
        Analytics.trackAction("emailTapped", dataMap);
    }

    /**
     * Converts both enums to report strings and sends them with the brand, title and item type as
     * "brandContentTapped". For example, Retail and Accolades produce "Retail" and "Accolades",
     * while a null location becomes "All" because it matches no earlier branch.
     */
    public void userDidSelectBrandContent(String brandContentTitle, String brandName, SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE locationType, SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE contentType, String itemType)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        // This default is replaced in every branch below, so it is never sent.
        String locationTypeString = "None";

        if (locationType == SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE.None)
        {
            locationTypeString = "None";
        }
        else if (locationType == SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE.OnPremise)
        {
            locationTypeString = "On Premise";
        }
        else if (locationType == SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE.Retail)
        {
            locationTypeString = "Retail";
        } else
        {
            locationTypeString = "All";
        }

        // As with location, the final else catches Awards and also null, so a null content type is
        // reported as "Awards".
        String contentTypeString = "None";

        if (contentType == SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.None)
        {
            contentTypeString = "None";
        }
        else if (contentType == SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.Content)
        {
            contentTypeString = "Content";
        }
        else if (contentType == SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.Accolades)
        {
            contentTypeString = "Accolades";
        } else
        {
            contentTypeString = "Awards";
        }

        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_CONTENT_TYPE, contentTypeString);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_LOCATION_TYPE, locationTypeString);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_NAME, brandName);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_CONTENT_TITLE, brandContentTitle);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_ITEM_TYPE, itemType);
        Analytics.trackAction("brandContentTapped", dataMap);
    }

    /**
     * Same event as the overload above, but it first stores the given context so the user value
     * can be read from preferences for this event and for all later ones.
     */
    public void userDidSelectBrandContent(String brandContentTitle, String brandName, SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE locationType, SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE contentType, Context context, String itemType)
    {
        // Must run before dataHashMap, because getUserId reads the context that is set here.
        this.setContext(context);

        HashMap<String, Object> dataMap = this.dataHashMap();
        String locationTypeString = "None";

        if (locationType == SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE.None)
        {
            locationTypeString = "None";
        }
        else if (locationType == SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE.OnPremise)
        {
            locationTypeString = "On Premise";
        }
        else if (locationType == SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE.Retail)
        {
            locationTypeString = "Retail";
        } else
        {
            locationTypeString = "All";
        }

        String contentTypeString = "None";

        if (contentType == SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.None)
        {
            contentTypeString = "None";
        }
        else if (contentType == SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.Content)
        {
            contentTypeString = "Content";
        }
        else if (contentType == SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE.Accolades)
        {
            contentTypeString = "Accolades";
        } else
        {
            contentTypeString = "Awards";
        }

        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_CONTENT_TYPE, contentTypeString);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_LOCATION_TYPE, locationTypeString);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_NAME, brandName);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_CONTENT_TITLE, brandContentTitle);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_ITEM_TYPE, itemType);
        Analytics.trackAction("brandContentTapped", dataMap);
    }

    /**
     * Sent as "brandSelection". searchUsed goes out as the string "true" or "false", and a null
     * Boolean throws a NullPointerException before anything is sent.
     */
    public void userDidSelectBrand(String brandName, String sortBy, String screenType, Boolean searchUsed)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_NAME, brandName);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_SORT_OPTION, sortBy);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_SCREEN_TYPE, screenType);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_SEARCH_USED, searchUsed.toString());
        Analytics.trackAction("brandSelection", dataMap);
    }

    /**
     * Same action name as the four-argument overload, but the Sort Option key is left out of the
     * map entirely rather than sent empty.
     */
    public void userDidSelectBrand(String brandName, String screenType, Boolean searchUsed)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_NAME, brandName);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_SCREEN_TYPE, screenType);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_SEARCH_USED, searchUsed.toString());
        Analytics.trackAction("brandSelection", dataMap);
    }

    /**
     * Reported as "thematicProgramEvent" with the event type, program name and brand name.
     */
    public void trackEventForThematicProgram(String brandName, String thematicProgramName, String eventType)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_EVENT_TYPE, eventType);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_THEMATIC_PROGRAM_NAME, thematicProgramName);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_NAME, brandName);
        Analytics.trackAction("thematicProgramEvent", dataMap);
    }

    /**
     * Sends only country and varietal under "brandSearch". The Rating and Price keys are absent
     * here, whereas the four-argument overload includes them.
     */
    public void userDidPerformBrandSearch(String countryOfOrigin, String varietal)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_COUNTRY, countryOfOrigin);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_VARIETAL, varietal);
        Analytics.trackAction("brandSearch", dataMap);
    }

    /**
     * Same "brandSearch" action with all four filter values; any of them may be null and is put
     * into the map as given.
     */
    public void userDidPerformBrandSearch(String countryOfOrigin, String varietal, String rating, String price)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_COUNTRY, countryOfOrigin);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_VARIETAL, varietal);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_RATING, rating);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_PRICE, price);
        Analytics.trackAction("brandSearch", dataMap);
    }

    /**
     * Reported as "brandSelectedAfterSearch" with only the brand name added to the base fields.
     */
    public void userDidSelectBrandAfterSearch(String brandName)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_NAME, brandName);
        Analytics.trackAction("brandSelectedAfterSearch", dataMap);
    }

    /**
     * Reported as "socialMedia" with the chosen service and the brand name.
     */
    public void userDidSelectSocialMediaService(String socialMediaService, String brandName)
    {
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_SOCIAL_MEDIA_SERVICE, socialMediaService);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_BRAND_NAME, brandName);
        Analytics.trackAction("socialMedia", dataMap);
    }

    /**
     * Stores the context first so this event and all later ones can resolve the user, then sends
     * "resourceEvent".
     */
    public void trackEventForResource(String resourceName, String eventType, Context context)
    {
        this.setContext(context);
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_RESOURCE_NAME, resourceName);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_EVENT_TYPE, eventType);
        Analytics.trackAction("resourceEvent", dataMap);
    }

    /**
     * Reuses the Resource Name key for the social item's name, and differs from
     * trackEventForResource only in the action name "socialEvent".
     */
    public void trackEventForSocial(String resourceName, String eventType, Context context)
    {
        this.setContext(context);
        HashMap<String, Object> dataMap = this.dataHashMap();
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_RESOURCE_NAME, resourceName);
        dataMap.put(SITE_CATALYST_DICTIONARY_KEY_EVENT_TYPE, eventType);
        Analytics.trackAction("socialEvent", dataMap);
    }

    /**
     * Builds a new map on each call, so keys added by one event never carry into the next.
     */
    private HashMap<String, Object> dataHashMap()
    {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        // Refreshes the shared timestamp so each event carries the time it was built. It is sent
        // as Date.toString() text in the default time zone, not as a number.
        this.setTimestamp(new Date());
        if (this.getTimestamp() != null)
        {
            hashMap.put(SITE_CATALYST_DICTIONARY_KEY_TIMESTAMP, this.getTimestamp().toString());
        }

        // Null only if the instance was built without either manager overload, in which case the
        // OS key is simply omitted.
        if (OSVersion != null)
        {
            hashMap.put(SITE_CATALYST_DICTIONARY_KEY_OS, this.getOSVersion());
        }

        // getUserId runs once for this check and once for the value, so preferences are read twice
        // for each event.
        if (this.getUserId() != null)
        {
            hashMap.put(SITE_CATALYST_DICTIONARY_KEY_USER, this.getUserId());
        }
        return hashMap;
    }

}
