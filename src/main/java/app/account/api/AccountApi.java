/*
 * Builds account and product requests against the configured API base URL and sends each response
 * back through one of two caller interfaces. Each request method builds form pairs or a URL and
 * hands them to a new ApiRequest, with this object as its ResponseHandler and a RequestType tag
 * that comes back in onResponse. The constructor used decides delivery: a ResultListener is called
 * on whatever thread onResponse runs on, and a ResultCallback is posted to the UI thread.
 * getErrorMessage is a static helper that turns a server error body into display text.
 */
package app.account.api;

import android.app.Activity;
import android.content.Context;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.settings.AppSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi implements ApiRequest.ResponseHandler {
    /**
     * The chosen constructor sets exactly one of callback and listener; the other stays null, and
     * onResponse branches on listener.
     */
    private ResultCallback callback;
    private ResultListener listener;
    private final Context context;

    /**
     * There is no null check, so this relies on callback being set whenever listener is null.
     */
    private void notifyCallback(final int responseCode, final RequestType requestType, final JSONObject response) {
        callback.onResult(responseCode, requestType, response);
    }

    /**
     * Flattens the "errors" object into one string: each key followed by its array items, with
     * keys separated by newlines. For example, {"errors":{"email":["taken"],"zip":["missing"]}}
     * builds "\nemail taken \nzip missing ". The first newline is then removed and the ends
     * trimmed, giving "email taken \nzip missing". Key order follows the object's iteration.
     * Without an "errors" object, the localized unable_to_process text is returned.
     */
    public static String getErrorMessage(Context context, JSONObject response) {
        String message = context.getString(R.string.unable_to_process);

        JSONObject errors = response.optJSONObject("errors");

        if (errors != null) {
            @SuppressWarnings("unchecked")
            Iterator<String> keys = errors.keys();

            StringBuffer sb = new StringBuffer();

            while (keys.hasNext()) {
                String key = keys.next();

                sb.append("\n" + key + " ");

                // A key whose value is not an array throws here: the trace is printed, the key
                // name stays in the text, and the loop goes on.
                try {
                    JSONArray array = errors.getJSONArray(key);

                    for (int i = 0; i < array.length(); i++) {
                        sb.append(array.get(i) + " ");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An empty errors object leaves an empty string here rather than the default text.
            message = sb.toString().replaceFirst("\n", "").trim();
        }

        return message;
    }

    @Override
    public void onResponse(final int statusCode, final RequestType requestType, final JSONObject response) {
        // A listener is notified directly; a callback is notified on the UI thread.
        if (this.listener != null) {
            this.listener.onResult(statusCode, requestType, response);
        } else {
            ((Activity) context).runOnUiThread(
                    () -> notifyCallback(statusCode, requestType, response)
            );
        }
    }

    /**
     * Both opt-in flags are always sent as true, whatever the form held.
     * Null getters are passed through as null pair values.
     */
    public void registerAccount(RegistrationInfo accountInfo) {
        try {
            List<BasicNameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("market_id", accountInfo.getMarketId()));
            params.add(new BasicNameValuePair("country", accountInfo.getCountry()));
            params.add(new BasicNameValuePair("language", accountInfo.getLanguage()));
            params.add(new BasicNameValuePair("first_name", accountInfo.getFirstName()));
            params.add(new BasicNameValuePair("last_name", accountInfo.getLastName()));

            params.add(new BasicNameValuePair("email", accountInfo.getEmail()));
            params.add(new BasicNameValuePair("email_confirmation", accountInfo.getEmailConfirmation()));
            params.add(new BasicNameValuePair("password", accountInfo.getPassword()));
            params.add(new BasicNameValuePair("password_confirmation", accountInfo.getPasswordConfirmation()));

            params.add(new BasicNameValuePair("street_address_1", accountInfo.getStreetAddress1()));
            params.add(new BasicNameValuePair("street_address_2", accountInfo.getStreetAddress2()));
            params.add(new BasicNameValuePair("city", accountInfo.getCity()));
            params.add(new BasicNameValuePair("state", accountInfo.getState()));
            params.add(new BasicNameValuePair("zip", accountInfo.getZip()));

            params.add(new BasicNameValuePair("pobox_address_1", accountInfo.getPoboxAddress1()));
            params.add(new BasicNameValuePair("pobox_city", accountInfo.getPoboxCity()));
            params.add(new BasicNameValuePair("pobox_state", accountInfo.getPoboxState()));
            params.add(new BasicNameValuePair("pobox_zip", accountInfo.getPoboxZip()));
            params.add(new BasicNameValuePair("pobox_country", accountInfo.getPoboxCountry()));
            params.add(new BasicNameValuePair("phone", accountInfo.getPhone()));
            params.add(new BasicNameValuePair("marital_status", accountInfo.getMaritalStatus()));
            params.add(new BasicNameValuePair("birth_year", accountInfo.getBirthYear()));
            params.add(new BasicNameValuePair("company", accountInfo.getCompany()));

            params.add(new BasicNameValuePair("opt_in_offers", "true"));
            params.add(new BasicNameValuePair("opt_in_research", "true"));

            // Unlike login and the fetch methods, no listener flag is passed here. Any exception
            // while building the request is printed and not rethrown.
            new ApiRequest(context, this, RequestType.REGISTRATION_KEY, AppSettings.getApiBaseUrl(context) + "/api/create-account.json?", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchMarket(String code) {
        try {
            // code fills the path segment, so "US" gives <base>/api/market/US.json. The last
            // argument is whether a listener is set.
            new ApiRequest(context, this, RequestType.MARKET_KEY, AppSettings.getApiBaseUrl(context) + "/api/market/" + code + ".json", listener != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchProduct(String modelNumber) {
        // There is no try/catch here, so an exception from building the request reaches the
        // caller. This URL has no .json suffix.
        new ApiRequest(context, this, RequestType.PRODUCT_KEY, AppSettings.getApiBaseUrl(context) + "/api/products/" + modelNumber, listener != null);
    }

    /**
     * data must hold the email, password and market id at indexes 0 to 2. A shorter array throws
     * inside the try, so no request is made.
     */
    public void login(String[] data) {
        try {
            List<BasicNameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("email", data[0]));
            params.add(new BasicNameValuePair("password", data[1]));
            params.add(new BasicNameValuePair("market_id", data[2]));

            new ApiRequest(context, this, RequestType.LOGIN_KEY, AppSettings.getApiBaseUrl(context) + "/api/login?", params, listener != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * data is read by position: user id, product id, serial number, purchase date, token and tool
     * use at indexes 0 to 5. Fewer than six entries throws before any request is built.
     */
    public void registerProduct(String[] data) {
        try {
            List<BasicNameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("user_id", data[0]));
            params.add(new BasicNameValuePair("product_id", data[1]));
            params.add(new BasicNameValuePair("serial_number", data[2]));
            params.add(new BasicNameValuePair("purchased_at", data[3]));
            params.add(new BasicNameValuePair("token", data[4]));
            params.add(new BasicNameValuePair("tool_use", data[5]));

            new ApiRequest(context, this, RequestType.PRODUCT_REGISTRATION_KEY,
                    AppSettings.getApiBaseUrl(context) + "/api/register-product.json?", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ResultCallback and ResultListener have the same single-method shape, so a bare lambda
     * matches both constructors and will not compile. Callers must pass a typed instance or a
     * cast.
     */
    public AccountApi(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public AccountApi(Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface ResultCallback {
        void onResult(int statusCode, RequestType requestType, JSONObject response);
    }

    public interface ResultListener {
        void onResult(int statusCode, RequestType requestType, JSONObject response);
    }
}
