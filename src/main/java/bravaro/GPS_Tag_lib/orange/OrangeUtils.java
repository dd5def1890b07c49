/*
 * Client side of the account service calls: register, reset and login each build a form of
 * parameters and post it through one shared AsyncHttpClient to a fixed URL, handing the reply to
 * the caller's JsonHttpResponseHandler. Every request carries a hash from generateHash, which
 * packs the current day, the uid's character sum and a random offset into octal digits padded with
 * random ones. checkHash unpacks that form and succeeds only on the same day. EMAIL_ADDRESS is the
 * format check applied to emails before requests are sent.
 */
package bravaro.GPS_Tag_lib.orange;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Random;
import java.util.regex.Pattern;

public class OrangeUtils {

	public static final Pattern EMAIL_ADDRESS = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
					+ "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	private static Random random = new Random();
	
	// in fact it is not needed for every request new client, so we can create only one
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static final String baseUrl = "https://extapi.tracking.example/ajax.html?api=orange/account";
	private static final String ACTION_REGISTER = "register";
	private static final String ACTION_REGISTER_NO_UNIT = "register_no_unit";
	private static final String ACTION_RESET = "reset";
	private static final String ACTION_LOGIN = "login";
	private static final String ACTION_OVERRIDE = "login_override";
	
	static {
		// All requests share this client, so the 10000 ms timeout applies to each of them.
		client.setTimeout(10000);
	}
	
	/**
	 * Generates hash string with hidden uid in it.
	 * 
	 * @param uid
	 *  string to hid in hash
	 * @return
	 *  generated string		=)
	 */
	public static String generateHash(String uid) {
		// getting today start in seconds
		long t = System.currentTimeMillis() / 1000;
		// Rounds down to the start of the current UTC day in seconds; e.g. t = 100000 gives 100000
		// - 13600 = 86400.
		long today_time = t - t % (24 * 60 * 60);
		long time = today_time;
		// making hash more safely, who will reverse uid if it on the screen =)
		for (int i = 0; i < uid.length(); i++) {
			// Adds each character's code; for uid "ab" the sum is 97 + 98 = 195.
			time += uid.charAt(i);
		}
		// to prevent finding any similarity we add some more time to ticks
		long max_rand = today_time + 24 * 60 * 60 - time - 1;
		// max_rand is 86399 minus the character sum, so the random offset keeps time inside the
		// current day; with sum 195 the offset is below 86204. The offset is below 86400 and fits
		// in an int.
		time += (int) (random.nextDouble() * max_rand);
		// Octal digits of time, so only the characters 0 to 7 appear; checkHash reads them back in
		// base 8.
		String time_ = String.format("%o", time);
		StringBuilder hash = new StringBuilder();
		// just make string for freaking servers
		hash.append((int) (random.nextDouble() * 9) + 1);
		// The layout is r d r d ... d r: one random digit from 1 to 9 before the first octal digit
		// and one after each, e.g. octal 17 could become 31572.
		for (int i = 0; i < time_.length(); i++) {
			hash.append(time_.charAt(i)).append((int) (random.nextDouble() * 9) + 1);
		}
		return hash.toString();
	}

	/**
	 * Checks whether given hash contains imei. And in general check if hash is valid.
	 *
	 * @param hash 
	 * 	given hash
	 * @param uid 
	 * 	uid to check
	 * @return 
	 * 	<code>true</code> if contains
	 */
	public static boolean checkHash(String hash, String uid) {
		// getting today start in seconds
		long t = System.currentTimeMillis() / 1000;
		long today_time = t - t % (24 * 60 * 60);
		StringBuilder hash_time = new StringBuilder();
		// Drops the leading and trailing random digits, leaving d r d ... d; e.g. 31572 becomes
		// 157.
		String hash_ = hash.substring(1, hash.length() - 1);
		for (int i = 0; i < hash_.length(); i+=2) {
			// Even positions hold the octal digits, so 157 yields 17.
			hash_time.append(hash_.charAt(i));
		}
		// Parses base 8. A hash shorter than 3 characters, or one with an 8 or 9 in an even
		// position, makes substring or parseLong throw instead of returning false.
		long hash_time_ = Long.parseLong(hash_time.toString(), 8);
		for (int i = 0; i < uid.length(); i++) {
			// Subtracting the same character sum leaves today's start plus the random offset.
			hash_time_ -= uid.charAt(i);
		}
		// hide this string to right side	=)
		hash_time_ -= hash_time_ % (24 * 60 * 60);
		// Rounding down removes the random offset, so the check passes only when both calls fall
		// on the same UTC day; a hash made just before midnight fails just after it.
		return today_time == hash_time_;
	}

	
	/**
     * Sends request to Orange Server to register user.
     * 
     * @param login
     *  login of user
     * @param email
     *  email of user
     * @param password
     *  user password
     * @param uid
     *  uid of phone
     * @param lang
     *  current app language
     * @param handler
     *  response handler
     */
    public static void register(String login, String email, String password, String uid, String lang, 
    		JsonHttpResponseHandler handler) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("type", "gpstag");
            requestParams.put("action", ACTION_REGISTER);
            requestParams.put("name", login);
            requestParams.put("passw", password);
           requestParams.put("hash", generateHash(uid));
            requestParams.put("imei", uid);
            requestParams.put("email", email);
            requestParams.put("lang", lang);
            // The post returns at once; the outcome arrives later through the handler's callbacks.
            client.post(baseUrl, requestParams, handler);
    }

    /**
     * Sends request to Orange Server to reset user's password.
     * 
     * @param login
     *  login of user that needs password reset
     * @param email
     *  email of user 
     * @param uid
     *  uid of phone
     * @param lang
     *  current app language
     * @param handler
     *  response handler
     */
    public static void reset(String login, String email, String uid, String lang, 
    		JsonHttpResponseHandler handler) {
            // Same form as register without the password field, with action reset.
            RequestParams requestParams = new RequestParams();
            requestParams.put("type", "gpstag");
            requestParams.put("action", ACTION_RESET);
            requestParams.put("name", login);
            requestParams.put("hash", generateHash(uid));
            requestParams.put("imei", uid);
            requestParams.put("email", email);
            requestParams.put("lang", lang);
            client.post(baseUrl, requestParams, handler);
    }
    

    /**
     * Sends login request to Orange Server.
     * 
     * @param login
     *  login of user
     * @param password
     *  user password
     * @param uid
     *  uid of phone
     * @param lang
     *  current app language
     * @param override
     *  <code>true</code> if we want to override existing gps tag for used phone
     * @param handler
     *  response handler
     * @param oldUnitId
     *  unit id sent as the one to override, if not <code>null</code>
     */
    public static  void login(String login, String password, String uid, String lang, boolean override,
    		JsonHttpResponseHandler handler, String oldUnitId) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("type", "gpstag");
            // override picks login_override instead of login; to_override is added only when
            // oldUnitId is non-null, and the two are set independently.
            requestParams.put("action", (override ? ACTION_OVERRIDE : ACTION_LOGIN));
            requestParams.put("name", login);
            requestParams.put("passw", password);
            requestParams.put("hash", generateHash(uid));
            if ( oldUnitId != null) {
            	requestParams.put("to_override", oldUnitId);
            }
            requestParams.put("imei", uid);
            requestParams.put("lang", lang);
            requestParams.put("version", "2");
            client.post(baseUrl, requestParams, handler);
    }
	
}
