/*
 * Keeps one brand record plus two groups of static helpers around it. BrandOnline fetches the
 * brand list from the web proxy: it encrypts the session id into a payload, sends a GET request,
 * parses the JSON array under "brand" into Brand objects and returns them in a GetBrandsResponse,
 * reporting failure through its flags instead of throwing. BrandOffline builds SQL text against
 * the local Brand table, left-joined to MEDIACACHE for cached logo files, and wraps it in
 * DatabaseQuery objects. Three of its methods return FilterQueryProvider instances that rerun a
 * name search each time a list filter changes.
 */
package com.evrovio.gallogateway.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.FilterQueryProvider;

import com.evrovio.common.UsefulJavaMethods;
import com.evrovio.common.EvrovioEncrypt;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.common.data.sync.SyncRequestResponse;
import com.evrovio.common.data.sync.SyncableEntity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain record with no behaviour of its own; getBrands fills each public field from the JSON key
 * of the same name.
 */
public class Brand {

    public String brandId;
    public String brandName;
    public String brandLogoURLInternal;
    public String brandLogoURLExternal;
    public String brandBUCategory;
    public String twitterURL;
    public String facebookURL;
    public String varietalsOffered;
    public String countryName;
    public String countryCode;
    /**
     * Boxed Double, but getBrands fills it with getDouble, so a parsed Brand never has null here;
     * a missing or non-numeric value fails the whole fetch instead.
     */
    public Double averagePrice;
    public String priceRangeId;

    /**
     * Online side of the brand data, reached through SyncableEntity.getRecords so callers can
     * fetch brands without knowing this class.
     */
    public static class BrandOnline implements SyncableEntity {

        @Override
        public SyncRequestResponse getRecords(Object... parameters) {
            // Callers must pass the session id first and a Context second; fewer arguments or
            // other types fail with a runtime exception before any request is made.
            String sessionID = (String)parameters[0];
            Context context = (Context) parameters[1];

            return getBrands(sessionID, context);
        }

        /**
         * Never throws: every error, including a non-OK status, is caught and turned into
         * isSuccess false with a fixed user-facing message, and brands stays null in that case.
         */
        protected static GetBrandsResponse getBrands(String sessionID, Context context)
        {
            GetBrandsResponse brandsResponse = new GetBrandsResponse();
            HttpURLConnection conn = null;

            try
            {
                EvrovioEncrypt encrypt = new EvrovioEncrypt();
                // The session id is URL-encoded, then encrypted, then the encrypted text is
                // URL-encoded again so whatever characters encrypt returns survive in the query
                // string.
                String payload = "sessionid=" + URLEncoder.encode(sessionID, "UTF-8");
                payload = encrypt.encrypt(payload);

                // The base is joined directly to "brand.aspx", so the resource string must end
                // with a path separator.
                String baseUrl = context.getString(R.string.web_proxy_directory);

                final URL iurl = new URL(
                        baseUrl + "brand.aspx?payload="
                                + URLEncoder.encode(payload, "UTF-8"));
                Log.d("DATASYNC", "Requesting data from " + iurl.toString());
                conn = (HttpURLConnection) iurl.openConnection();

                // Stored before the status check, so on a non-OK status the caller still sees the
                // server's code, such as 500, alongside isSuccess false.
                brandsResponse.responseCode = conn.getResponseCode();

                if (brandsResponse.responseCode == HttpURLConnection.HTTP_OK) {

                    Log.d("DATASYNC", "Data received from " + iurl.toString());

                    String response = UsefulJavaMethods.getTextFromHttp(conn);

                    // The body must be a JSON object holding a "brand" array; any missing key in
                    // any element throws, so one bad record discards the entire result.
                    JSONArray array = new JSONObject(response)
                            .getJSONArray("brand");

                    List<Brand> brands = new ArrayList<Brand>();

                    // Builds one Brand per array element in server order; an empty array yields an
                    // empty, non-null brands array and still counts as success.
                    for (int i = 0; i < array.length(); i++) {
                        Brand brand = new Brand();

                        brand.brandId = array.getJSONObject(i).getString("brandId");
                        brand.brandName = array.getJSONObject(i).getString("brandName");
                        brand.brandLogoURLInternal = array.getJSONObject(i).getString("brandLogoURLInternal");
                        brand.brandLogoURLExternal = array.getJSONObject(i).getString("brandLogoURLExternal");
                        brand.brandBUCategory = array.getJSONObject(i).getString("brandBUCategory");
                        brand.twitterURL = array.getJSONObject(i).getString("twitterURL");
                        brand.facebookURL = array.getJSONObject(i).getString("facebookURL");
                        brand.varietalsOffered = array.getJSONObject(i).getString("varietalsOffered");
                        brand.countryName = array.getJSONObject(i).getString("countryName");
                        brand.countryCode = array.getJSONObject(i).getString("countryCode");
                        brand.averagePrice = array.getJSONObject(i).getDouble("averagePrice");
                        brand.priceRangeId = array.getJSONObject(i).getString("priceRangeId");

                        brands.add(brand);
                    }

                    brandsResponse.brands = brands.toArray(new Brand[brands.size()]);
                    brandsResponse.isSuccess = true;
                } else {
                    // The server responded with something we can handle, but not handle intelligently - send back that info
                    throw new Exception();
                }
            }
            catch (Exception e)
            {
                // Matches only an exact IOException with that message, not its subclasses, and
                // then reports 401 so callers can treat it as an expired session.
                if(e.getClass().equals(IOException.class) && e.getMessage().equals("No authentication challenges found")){
                    brandsResponse.responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                }

                // Reached both for real exceptions and for the deliberate throw on a non-OK
                // status.
                brandsResponse.isSuccess = false;
                brandsResponse.responseMessage = "We were unable to connect at this time.  Please try again later.";
            }
            finally
            {
                // Runs on success and on failure, so the connection is released whichever path was
                // taken; conn stays null if the failure came before openConnection.
                if (conn != null)
                    conn.disconnect();
            }

            return brandsResponse;
        }

        /**
         * Carries the parsed brands back through the common SyncRequestResponse type; getRecords
         * narrows the return type to Brand[].
         */
        protected static class GetBrandsResponse extends SyncRequestResponse {
            public Brand[] brands;

            @Override
            public Brand[] getRecords() {
                return brands;
            }
        }
    }

    /**
     * Every query here targets the same local database name and joins logos through
     * Brand.brandLogoURLInternal matching MEDIACACHE.internalId.
     */
    public static class BrandOffline {

        // Doubles single quotes so a value can sit inside a quoted SQL literal
        private static String sqlEscape(String value) {
            return value == null ? null : value.replace("'", "''");
        }

        /**
         \brief Query to return brands that match the search criteria
         \param countryCode The country of the wine.
         \param varietal The varietal of the wine.
         */
        public static DatabaseQuery getBrandsBySearchCriteria(String countryCode, String varietal){

            // The LEFT JOIN keeps brands with no cached logo, giving them a null filename; rowid
            // is aliased to _id, the column Android cursor adapters require.
            String query = "SELECT Brand.rowid _id, Brand.brandName as title, Brand.*, MEDIACACHE.filename FROM Brand LEFT JOIN MEDIACACHE ON Brand.brandLogoURLInternal = MEDIACACHE.internalId";

            // Tracks whether a WHERE has been emitted; each optional clause below asks it for its
            // prefix before appending its condition.
            UsefulJavaMethods.WhereManager wm = new UsefulJavaMethods().new WhereManager();

            if (countryCode != null && !countryCode.isEmpty())
            {
                // Each condition ends in " AND" so a following condition can be appended without
                // checking what came before.
                query += wm.addWhere() + " Brand.countryCode = '" + sqlEscape(countryCode) + "' AND";
            }

            if (varietal != null && !varietal.isEmpty())
            {
                // Substring match, so a varietal of "Merlot" matches any varietalsOffered text
                // containing it anywhere.
                query += wm.addWhere() + " Brand.varietalsOffered LIKE '%" + sqlEscape(varietal) + "%' AND";
            } 

            // Cuts the four characters of the trailing " AND"; with countryCode "FR" and no
            // varietal, "... countryCode = 'FR' AND" becomes "... countryCode = 'FR'" before the
            // ORDER BY is added.
            if(wm.whereIncluded){
                query = query.substring(0, query.length() - 4);
            }

            query += " ORDER BY Brand.brandName";

            return new DatabaseQuery("GalloWebServices", query);
        }

        public static DatabaseQuery getWines() {


            // Returns every brand whose brandBUCategory is not 'SPR', without ordering; getSpirits
            // returns the complementary set.
            String query = "SELECT Brand.rowid _id, Brand.brandName as title, Brand.*, MEDIACACHE.filename FROM Brand LEFT JOIN MEDIACACHE ON Brand.brandLogoURLInternal = MEDIACACHE.internalId WHERE Brand.brandBUCategory <> 'SPR'";

            return new DatabaseQuery("GalloWebServices", query);
        }

        public static DatabaseQuery getBrandName(String brandId) {


            // A null brandId passes through sqlEscape unchanged and concatenates as the text null
            // inside the quotes.
            String query = "SELECT distinct Brand.brandName FROM Brand  WHERE Brand.brandId = '" + sqlEscape(brandId) + "'";

            return new DatabaseQuery("GalloWebServices", query);
        }

        public static DatabaseQuery getWinesByAlphaByName(String name) {


            // An empty name gives LIKE '%%', which matches every non-null brandName, so the
            // unfiltered list comes back.
            String query = "SELECT Brand.rowid _id, Brand.brandName as title, Brand.*, MEDIACACHE.filename FROM Brand LEFT JOIN MEDIACACHE ON Brand.brandLogoURLInternal = MEDIACACHE.internalId WHERE Brand.brandBUCategory <> 'SPR' AND Brand.brandName LIKE '%" + sqlEscape(name) + "%' ORDER BY Brand.brandName";

            return new DatabaseQuery("GalloWebServices", query);
        }

        public static FilterQueryProvider getWineAlphaFilterProvider(final Context context) {
            FilterQueryProvider provider = new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    // A null constraint becomes an empty string, so clearing the filter shows all
                    // non-'SPR' brands rather than failing.
                    return OfflineDatabase.getCursorFromQuery(getWinesByAlphaByName(constraint == null ? "" : constraint.toString()), context);
                }
            };
            return provider;
        }

        public static DatabaseQuery getWinesByBUByName(String name) {


            // Same filter as the alphabetical search, but sorted by brandBUCategory first so rows
            // group by category, then by name within each group.
            String query = "SELECT Brand.rowid _id, Brand.brandName as title, Brand.*, MEDIACACHE.filename FROM Brand LEFT JOIN MEDIACACHE ON Brand.brandLogoURLInternal = MEDIACACHE.internalId WHERE Brand.brandBUCategory <> 'SPR' AND Brand.brandName LIKE '%" + sqlEscape(name) + "%' ORDER BY Brand.brandBUCategory, Brand.brandName";

            return new DatabaseQuery("GalloWebServices", query);
        }

        public static FilterQueryProvider getWineBUFilterProvider(final Context context) {
            FilterQueryProvider provider = new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    return OfflineDatabase.getCursorFromQuery(getWinesByBUByName(constraint == null ? "" : constraint.toString()), context);
                }
            };
            return provider;
        }

        public static DatabaseQuery getSpirits() {


            String query = "SELECT Brand.rowid _id, Brand.brandName as title, Brand.*, MEDIACACHE.filename FROM Brand LEFT JOIN MEDIACACHE ON Brand.brandLogoURLInternal = MEDIACACHE.internalId WHERE Brand.brandBUCategory = 'SPR'";

            return new DatabaseQuery("GalloWebServices", query);
        }

        public static DatabaseQuery getSpiritsByName(String name) {


            // Unlike the other name searches, no ORDER BY is applied, so row order is whatever the
            // database returns.
            String query = "SELECT Brand.rowid _id, Brand.brandName as title, Brand.*, MEDIACACHE.filename FROM Brand LEFT JOIN MEDIACACHE ON Brand.brandLogoURLInternal = MEDIACACHE.internalId WHERE Brand.brandBUCategory = 'SPR' AND Brand.brandName LIKE '%" + sqlEscape(name) + "%'";

            return new DatabaseQuery("GalloWebServices", query);
        }

        public static FilterQueryProvider getSpiritsFilterProvider(final Context context) {
            FilterQueryProvider provider = new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    return OfflineDatabase.getCursorFromQuery(getSpiritsByName(constraint == null ? "" : constraint.toString()), context);
                }
            };
            return provider;
        }

        public static DatabaseQuery getBrandsWithSocialMedia() {

            // Returns brands with at least one non-empty social link; a NULL column compares as
            // unknown, so rows with both URLs NULL are left out.
            String query = "SELECT rowid _id, * FROM Brand WHERE twitterURL <> '' OR facebookURL <> ''";

            return new DatabaseQuery("GalloWebServices", query);
        }
    }
}
