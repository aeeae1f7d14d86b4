/*
 * Builds a JSON string from the identity values held in ActivationPrefs together with a
 * caller-supplied transaction id.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionPayload {
    public static final String buildPayload(Context context,String transactionId) throws JSONException {
        JSONObject payload = new JSONObject();

        // Each stored value must be non-null because it is lower-cased: a user id "AB12" is stored
        // as "ab12". The transaction id is kept exactly as given.
        payload.put("userid", ActivationPrefs.getUserId().toLowerCase());
        payload.put("simnumber", ActivationPrefs.getSimNumber().toLowerCase());
        payload.put("virtualnumber", ActivationPrefs.getVirtualNumber().toLowerCase());
        payload.put("name", ActivationPrefs.getName().toLowerCase());
        payload.put("transactionid",transactionId);

        return payload.toString();
    }
}
