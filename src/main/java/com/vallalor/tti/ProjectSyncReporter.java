/*
 * Registers the current user's product with the account service and repairs login state from the
 * replies. sendReport builds six values from stored user, product and label data and sends them;
 * responseHandler takes both registration and login replies. A 401 triggers one login and, through
 * the retried flag, a single resend; a 201 triggers a login that only refreshes the saved user.
 * Replies with an HTTP status other than 200 are ignored.
 */
package com.vallalor.tti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import app.account.api.AccountApi;
import app.account.api.RequestType;

import com.vallalor.tti.accountdata.UserData;
import com.vallalor.tti.accountdata.UserStorage;
import com.vallalor.tti.market.MarketStorage;
import com.vallalor.tti.productdata.Product;
import com.vallalor.tti.productdata.ProductRepository;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSyncReporter {

    private final Context context;
    private final int productType;
    /**
     * True only after a 401 has started a re-login; it makes the following login send the report
     * again and keeps a second 401 from retrying.
     */
    private boolean retried = false;

    AccountApi.ResultListener responseHandler = new AccountApi.ResultListener() {
        @Override
        public void onResult(int statusCode, RequestType requestType, JSONObject response) {

            if (statusCode == HttpURLConnection.HTTP_OK) {

                switch (requestType) {
                    case LOGIN_KEY:
                        if (response.optString("status").equalsIgnoreCase("200 OK")) {

                            try {
                                // The stored password is put into the login reply, so the user
                                // saved next keeps it.
                                response.put("password", UserStorage.loadUser(context).getPassword());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            UserStorage.saveUser(context, response);
                        }

                        // Only the retry path resends; retried stays true afterwards, so a second
                        // 401 ends the attempt.
                        if (retried) {
                            sendReport();
                        }
                        break;
                    case PRODUCT_REGISTRATION_KEY:
                        String status = response.optString("status");

                        if (status.equalsIgnoreCase("201 created")) {

                            // After a 201 a login still runs; retried is cleared so its result
                            // does not resend the report.
                            retried = false;
                            logIn();

                        } else if (status.equalsIgnoreCase("401 Unauthorized") && !retried) {

                            retried = true;

                            logIn();
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    };

    public ProjectSyncReporter(Context context, int productType) {
        this.context = context;
        this.productType = productType;
    }

    /**
     * Logs in with the saved email, password and market key; the reply comes back to
     * responseHandler as LOGIN_KEY.
     */
    private void logIn() {
        final UserData user = UserStorage.loadUser(context);
        final String email = user.getEmail();
        final String password = user.getPassword();
        final String marketKey = MarketStorage.loadMarket(context).getMarketKey();
        new AccountApi(context, responseHandler).login(new String[]{email, password, marketKey});
    }

    @SuppressLint("SimpleDateFormat")
    public void sendReport() {
        // Order sent: user id, product id, product label, date, user token, product model.
        String[] params = new String[6];
        UserData user = UserStorage.loadUser(context);

        final String SERIAL_TIME_STAMP_FORMAT = "dd-MM-yyyy";

        params[0] = user.getUserId();
        Product product = ProductRepository.getProductByType(context, productType);
        if (product == null) {
            // A type with no stored product sends empty strings for id and model rather than
            // failing.
            params[1] = "";
        } else {
            params[1] = product.getId();
        }
        params[2] = ProductLabels.getProductLabel(context, productType);
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERIAL_TIME_STAMP_FORMAT);
        Calendar cal = Calendar.getInstance();
        // Today's date as day-month-year with dashes, URL-encoded for the request.
        params[3] = Uri.encode(dateFormat.format(cal.getTime()));
        params[4] = user.getToken();
        params[5] = product == null ? "" : product.getModel().trim();

        new AccountApi(context, responseHandler).registerProduct(params);

    }
}
