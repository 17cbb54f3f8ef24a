package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend stand-in, listings: city suggestions, listing searches (my listings, term or city, near a
 * point, house number near a point, a client's favourites, ignored, viewed or saved search) in pages,
 * and one listing with its photo files. Seeded from data/listings.json ("listings", "cities",
 * "client_listings": a client's favourite / ignored / viewed marks) and, when present, the
 * "saved_searches" of client-extras.json (each with id, client_id and optional "criteria", the
 * search parameters it runs with).
 */
final class Listings {

    /** Listings a page holds. */
    static final int PAGE_SIZE = 5;
    /** How far a location or house-number search reaches, in miles. */
    static final double NEARBY_MILES = 25;
    /** How far a zip search reaches when use_zip_radius=1, in miles from the zip's centre. */
    static final double ZIP_MILES = 5;

    private Listings() {
    }

    static void register() throws Exception {
        for (JSONObject listing : all("listings")) {
            if (!listing.optString("photofile").equals("")) Backend.photos.add(listing.optString("photofile"));
            JSONArray files = listing.optJSONArray("photofiles");
            for (int i = 0; files != null && i < files.length(); i++) Backend.photos.add(files.getString(i));
        }
        Backend.add("GET", "/cities", true, Listings::cities);
        Backend.add("GET", "/listings", true, Listings::listings);
    }

    /** "City, ST" of the cities whose name starts with the term, and the zips that start with it. */
    private static JSONObject cities(Backend.Call call) throws Exception {
        String term = lower(call.param("search_term"));
        if (term.equals("")) return Backend.error(20, "InvalidSearchTerm");
        JSONArray names = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject city : all("cities")) {
            String name = city.getString("city") + ", " + city.getString("state");
            String zip = city.getString("zip");
            if (lower(name).startsWith(term) && !seen.contains(name)) seen.add(name);
            if (zip.startsWith(term) && !seen.contains(zip)) seen.add(zip);
        }
        for (String name : seen) names.put(name);
        return Backend.ok().put("cities", names);
    }

    private static JSONObject listings(Backend.Call call) throws Exception {
        if (call.param("mlsid") != null) return one(call);
        JSONObject criteria = new JSONObject();
        for (String name : call.params.keySet()) criteria.put(name, call.params.get(name));
        JSONObject found = search(criteria, call.user);
        if (!found.has("listings")) return found;
        return Backend.page(found.getJSONArray("listings"), call.intParam("page", 1), PAGE_SIZE, "listings");
    }

    /**
     * The listings a search's criteria (the /listings parameters) find, in "listings" of an ok
     * answer, or the error it is refused with. A saved search (search_id of client_id) adds its
     * own criteria to those given.
     */
    static JSONObject search(JSONObject criteria, JSONObject user) throws Exception {
        int clientId = criteria.optInt("client_id", 0);
        if (criteria.optInt("search_id", 0) != 0) {
            JSONObject search = null;
            for (JSONObject saved : all("saved_searches")) {
                if (saved.optInt("id") == criteria.optInt("search_id", 0) && saved.optInt("client_id") == clientId) search = saved;
            }
            if (search == null) return Backend.error(22, "InvalidSearchId");
            JSONObject saved = search.optJSONObject("criteria");
            for (java.util.Iterator<String> it = saved == null ? null : saved.keys(); it != null && it.hasNext(); ) {
                String name = it.next();
                if (!criteria.has(name)) criteria.put(name, saved.get(name));
            }
        }
        String type = criteria.optString("search_type");
        String term = criteria.optString("search_term").trim();
        double latitude = criteria.optDouble("latitude", Double.NaN);
        double longitude = criteria.optDouble("longitude", Double.NaN);
        boolean near = type.equals("loc") || type.equals("hn");
        if (near && (Double.isNaN(latitude) || Double.isNaN(longitude))) return Backend.error(21, "InvalidLocation");
        if (type.equals("hn") && term.equals("")) return Backend.error(20, "InvalidSearchTerm");
        boolean mine = criteria.optInt("user_listings_only") == 1;
        int recordOnly = criteria.optInt("record_only", 0);
        int rentals = criteria.optInt("include_rental", 0);
        JSONObject zip = zipCentre(term, criteria.optInt("use_zip_radius", 0) == 1);

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject listing : all("listings")) {
            if (mine ? !listing.optString("userid").equals(user.getString("userid"))
                    : !listing.optString("lstatus").equals("a")) continue;
            if (!keeps(recordOnly, listing.optInt("recordonly")) || !keeps(rentals, listing.optInt("rental"))) continue;
            if (clientId != 0 && !marked(criteria, clientId, listing)) continue;
            JSONObject row = new JSONObject(listing.toString());
            if (near) {
                double miles = miles(latitude, longitude, listing.getDouble("latitude"), listing.getDouble("longitude"));
                if (miles > NEARBY_MILES) continue;
                if (type.equals("hn") && !lower(listing.getString("address")).startsWith(lower(term) + " ")) continue;
                row.put("distance", Math.round(miles * 100) / 100.0);
            } else if (!term.equals("") && !matches(listing, lower(term), zip)) {
                continue;
            }
            if (!within(criteria, listing)) continue;
            found.add(row);
        }
        String order = criteria.optString("order", near ? "distance" : "");
        if (!order.equals("")) {
            boolean descending = order.endsWith("_desc");
            String key = descending ? order.substring(0, order.length() - 5) : order;
            Comparator<JSONObject> by = Comparator.comparingDouble(row -> row.optDouble(key, 0));
            found.sort(descending ? by.reversed() : by);
        }
        return Backend.ok().put("listings", new JSONArray(found));
    }

    /** One listing by mlsid and listing, any owner or status, with its photo files. */
    private static JSONObject one(Backend.Call call) throws Exception {
        for (JSONObject listing : all("listings")) {
            if (String.valueOf(listing.optInt("mlsid")).equals(call.param("mlsid"))
                    && listing.optString("listing").equals(call.param("listing"))) {
                JSONObject row = new JSONObject(listing.toString());
                if (!row.has("photofiles")) row.put("photofiles", new JSONArray());
                return Backend.ok().put("listings", new JSONArray().put(row));
            }
        }
        return Backend.error(23, "InvalidListingId");
    }

    /** record_only / include_rental: 0 leaves such listings out, 1 keeps only them, 2 keeps all. */
    private static boolean keeps(int mode, int flag) {
        return mode == 2 || (mode == 1) == (flag == 1);
    }

    /** The client's favourites, ignored, or viewed since a date; no such filter keeps every listing. */
    private static boolean marked(JSONObject criteria, int clientId, JSONObject listing) {
        boolean favorites = criteria.optInt("favorites_only") == 1;
        boolean ignored = criteria.optInt("ignored_only") == 1;
        String viewedSince = criteria.optString("client_view_date");
        if (!favorites && !ignored && viewedSince.equals("")) return true;
        for (JSONObject mark : all("client_listings")) {
            if (mark.optInt("client_id") != clientId || mark.optInt("mlsid") != listing.optInt("mlsid")
                    || !mark.optString("listing").equals(listing.optString("listing"))) continue;
            return (!favorites || mark.optInt("favorite") == 1) && (!ignored || mark.optInt("ignored") == 1)
                    && (viewedSince.equals("") || (!mark.optString("viewed").equals("")
                    && mark.optString("viewed").compareTo(viewedSince) >= 0));
        }
        return false;
    }

    /** A term matches the city, "City, ST", the zip (or, with the zip radius, the zip's area) or the address. */
    private static boolean matches(JSONObject listing, String term, JSONObject zip) throws Exception {
        String city = lower(listing.getString("city"));
        if (term.equals(city) || term.equals(city + ", " + lower(listing.getString("state")))
                || term.equals(listing.getString("zip")) || lower(listing.getString("address")).contains(term)) return true;
        return zip != null && miles(zip.getDouble("latitude"), zip.getDouble("longitude"),
                listing.getDouble("latitude"), listing.getDouble("longitude")) <= ZIP_MILES;
    }

    /** The seeded city of a zip term, when the zip radius is asked for. */
    private static JSONObject zipCentre(String term, boolean radius) {
        if (!radius) return null;
        for (JSONObject city : all("cities")) {
            if (city.optString("zip").equals(term)) return city;
        }
        return null;
    }

    /** The price, beds, baths, year, garage, square feet and acres filters (each a minimum but maxprice). */
    private static boolean within(JSONObject criteria, JSONObject listing) {
        int price = listing.optInt("price");
        int topPrice = Math.max(price, listing.optInt("maxprice"));
        int baths = listing.optInt("bathrooms") + listing.optInt("halfbaths") + listing.optInt("threeqbaths");
        int squareFeet = Math.max(listing.optInt("squarefeet"), listing.optInt("maxsquarefeet"));
        return topPrice >= criteria.optInt("minprice", 0)
                && (criteria.optInt("maxprice", 0) <= 0 || price <= criteria.optInt("maxprice"))
                && listing.optInt("bedrooms") >= criteria.optInt("bedrooms", 0)
                && baths >= criteria.optInt("bathrooms", 0)
                && listing.optInt("yearbuilt") >= criteria.optInt("yearbuilt", 0)
                && listing.optInt("garagecap") >= criteria.optInt("garagecap", 0)
                && squareFeet >= criteria.optInt("squarefeet", 0)
                && listing.optDouble("acres", 0) >= criteria.optDouble("acres", 0);
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.US);
    }

    /** The objects of a top-level data list (empty when the list isn't seeded). */
    private static List<JSONObject> all(String list) {
        List<JSONObject> objects = new ArrayList<>();
        JSONArray array = Backend.data.optJSONArray(list);
        for (int i = 0; array != null && i < array.length(); i++) objects.add(array.optJSONObject(i));
        return objects;
    }
}
