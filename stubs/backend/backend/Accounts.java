package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend stand-in, accounts: log-in, the account with its permissions and dashboard counts,
 * token renewal and the device's push registration. Users come from data/users.json.
 */
final class Accounts {

    /** How long a token lasts, in seconds. */
    static final long TOKEN_SECONDS = 3600;

    private Accounts() {
    }

    static void register() throws Exception {
        JSONArray users = Backend.data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            String photo = users.getJSONObject(i).optString("photo");
            if (!photo.equals("")) Backend.photos.add(photo);
        }
        Backend.add("POST", "/login-process", false, Accounts::login);
        Backend.add("GET", "/accounts", true, Accounts::accounts);
        Backend.add("POST", "/auth-token-update", true, call -> {
            JSONObject token = Backend.issueToken(call.user.getString("userid"), TOKEN_SECONDS);
            return Backend.ok().put("auth_token", token.getString("token"))
                    .put("token_expiration", token.getLong("expiration"));
        });
        Backend.add("POST", "/device/register", true, call -> device(call, true, null));
        Backend.add("POST", "/device/unregister", true, call -> device(call, false, null));
        Backend.add("POST", "/device/notifications", true, call -> device(call, null, call.intParam("enabled", 1) == 1));
    }

    /** Checks user id and PIN; the account's state decides the error code the app maps. */
    private static JSONObject login(Backend.Call call) throws Exception {
        JSONObject user = Backend.user(call.body.optString("userid"));
        if (user == null || !user.optString("pin").equals(call.body.optString("pin"))) {
            return Backend.error(3, "UserIdPinMismatch");
        }
        switch (user.optString("state", "active")) {
            case "canceled":
                return Backend.error(4, "AccountCanceled");
            case "suspended":
                return Backend.error(5, "AccountSuspended");
            default:
                break;
        }
        JSONObject token = Backend.issueToken(user.getString("userid"), TOKEN_SECONDS);
        return Backend.ok().put("userid", user.getString("userid")).put("auth_token", token.getString("token"))
                .put("token_expiration", token.getLong("expiration"))
                .put("account_type", user.getString("account_type"))
                .put("permissions", permissions(user));
    }

    private static JSONObject permissions(JSONObject user) throws Exception {
        return new JSONObject().put("prelisting", user.optInt("prelisting", 0));
    }

    /** The signed-in account; include=permissions and include=dashboard add those parts. */
    private static JSONObject accounts(Backend.Call call) throws Exception {
        JSONObject user = call.user;
        JSONObject account = new JSONObject().put("userid", user.getString("userid"))
                .put("firstname", user.optString("firstname")).put("lastname", user.optString("lastname"))
                .put("photo", user.optString("photo")).put("account_type", user.getString("account_type"));
        String include = call.param("include");
        if (include != null && include.contains("permissions")) account.put("permissions", permissions(user));
        if (include != null && include.contains("dashboard")) {
            account.put("counts", counts(user));
            account.put("sms_keywords", user.optJSONArray("sms_keywords") == null ? new JSONArray() : user.getJSONArray("sms_keywords"));
            account.put("dnis", user.optJSONArray("dnis") == null ? new JSONArray() : user.getJSONArray("dnis"));
        }
        return Backend.ok().put("accounts", new JSONArray().put(account));
    }

    /** Dashboard counts, computed from the user's leads, clients and listings. */
    static JSONObject counts(JSONObject user) throws Exception {
        String userId = user.getString("userid");
        int[] leads = new int[3];
        for (JSONObject lead : owned("leads", userId)) {
            int status = lead.optInt("status");
            if (lead.optInt("archive_status") == 0 && status >= 0 && status < 3) leads[status]++;
        }
        int total = 0;
        int glassIgloo = 0;
        for (JSONObject client : owned("clients", userId)) {
            if (client.optInt("status") != 0) continue;
            total++;
            if (client.optInt("has_account") == 1) glassIgloo++;
        }
        int own = 0;
        int reassigned = 0;
        int fsbos = 0;
        for (JSONObject listing : owned("listings", userId)) {
            if (listing.optInt("reassigned") == 1) reassigned++;
            else own++;
            if (listing.optInt("fsbo") == 1) fsbos++;
        }
        JSONObject counts = new JSONObject()
                .put("leads", new JSONObject().put("new", leads[0]).put("callback_required", leads[1]).put("in_progress", leads[2]))
                .put("clients", new JSONObject().put("total", total).put("glass_igloo", glassIgloo))
                .put("fsbos", fsbos);
        if (user.getString("account_type").equals("agent")) {
            counts.put("listings", new JSONObject().put("own", own).put("reassigned", reassigned));
        } else {
            int agents = 0;
            JSONArray users = Backend.data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).optString("lender").equals(userId)) agents++;
            }
            counts.put("agents", agents);
        }
        return counts;
    }

    /** The records of a data list that belong to the user (their "userid"). */
    static java.util.List<JSONObject> owned(String list, String userId) {
        java.util.List<JSONObject> mine = new java.util.ArrayList<>();
        JSONArray all = Backend.data.optJSONArray(list);
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.optJSONObject(i).optString("userid").equals(userId)) mine.add(all.optJSONObject(i));
        }
        return mine;
    }

    /** Keeps the device's registration on the user: registered and notifications on or off. */
    private static JSONObject device(Backend.Call call, Boolean registered, Boolean enabled) throws Exception {
        String token = call.body.optString("token");
        if (token.equals("")) return Backend.error(12, "InvalidDeviceToken");
        JSONObject devices = call.user.optJSONObject("devices");
        if (devices == null) call.user.put("devices", devices = new JSONObject());
        JSONObject device = devices.optJSONObject(token);
        if (registered != null && !registered) {
            devices.remove(token);
            return Backend.ok();
        }
        if (device == null) {
            if (registered == null) return Backend.error(13, "DeviceNotRegistered");
            devices.put(token, device = new JSONObject().put("enabled", 1));
        }
        if (enabled != null) device.put("enabled", enabled ? 1 : 0);
        return Backend.ok();
    }
}
