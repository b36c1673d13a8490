/*
 * Fetches a doctor's account record from the backend and updates the doctor's contact email, using
 * HTTP GET requests. The query values are either URL-encoded or, in encrypted mode, encrypted with
 * CryptHelper and hex-encoded. readDoctorDetails gets its URL from fetchDoctorDetails, downloads
 * the body through download, and parses the JSON reply into a Doctor paired with the returned
 * password. updateDoctorDetails only checks the reply's "status". Each request creates its own
 * client and shuts it down afterward, so calls share no connection state; an empty string from the
 * download helpers means failure.
 */
package app.backup;

import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import app.model.DataException;
import app.model.Doctor;
import app.model.DoctorLink;

import com.renrabex.lpg.act.LpgApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginService {
	/**
	 * Log tag taken from the class's simple name, so every entry here is logged as "LoginService".
	 */
	private final String tag = LoginService.class.getSimpleName();
	/** The backend's base address; the lpg.backend system property points it elsewhere (e.g. http://127.0.0.1:8080). */
	public static String backendUrl = System.getProperty("lpg.backend", "https://backend.example");

	/**
	 * Works like download, but uses a DefaultHttpClient with the library's default settings
	 * instead of the one built by createHttpClient; only updateDoctorDetails calls it, in
	 * encrypted mode.
	 */
	private String downloadAuthenticated(String url) {
		StringBuilder extractedData = new StringBuilder();

		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// The credentials are scoped to ANY_HOST and ANY_PORT, so they are offered to whichever
		// server asks for authentication.
		credentialsProvider.setCredentials(
				new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"));

		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.setCredentialsProvider(credentialsProvider);

		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse response = httpclient.execute(httpGet);

			// The body is read only for a status of exactly 200; any other code, including other
			// 2xx codes, leaves the builder empty and returns "".
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line = "";

				// readLine strips line terminators, so a body of "a\nb" is returned as "ab".
				while ((line = reader.readLine()) != null)
					extractedData.append(line);

			} else {
				Log.e(tag, "Failed to download file");
			}
		} catch (ClientProtocolException e) {
			// Exceptions are printed and swallowed, so the caller gets whatever was read before
			// the failure, possibly an empty or partial string.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// closes the connection and the response stream with it
			httpclient.getConnectionManager().shutdown();
		}

		return extractedData.toString();
	}

	/**
	 * Downloads a URL as one string using the client from createHttpClient; the status, read and
	 * error handling match downloadAuthenticated.
	 */
	private String download(String url) {
		StringBuilder extractedData = new StringBuilder();

		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(
				new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"));

		HttpClient httpClient = createHttpClient(credentialsProvider);

		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line = "";

				while ((line = reader.readLine()) != null)
					extractedData.append(line);

			} else {
				Log.e(tag, "Failed to download file");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// closes the connection and the response stream with it
			httpClient.getConnectionManager().shutdown();
		}

		return extractedData.toString();
	}

	/**
	 * Builds the getDoctorDetails12.php URL and returns the downloaded reply. The password and
	 * device ID are appended only when password is non-null, so a null password sends just the id.
	 */
	private String fetchDoctorDetails(String username, String password,
			boolean useEncryption) {
		// Stays empty when encrypting the password or the Android ID throws, and the URL then
		// carries an empty udid.
		String udid = "";

		String androidId = Settings.Secure.getString(LpgApp.getAppContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);

		Log.i(tag, "readDoctorDetails username:" + username + " udid:" + androidId);

		Log.i(tag,
				"NON CRYPT = " + backendUrl + "/getDoctorDetails12.php?id="
						+ username + "&password=***" + "&udid="
						+ androidId);

		String url = null;

		if (useEncryption) {

			CryptHelper cryptHelper = new CryptHelper();

			String cryptname = "";
			try {
				// If encryption throws, cryptname stays "" and the request is still sent, with an
				// empty id.
				cryptname = cryptHelper.encodeHex(cryptHelper.encrypt(username));
			} catch (Exception e) {
				Log.i(tag, "MCrypt Exception");
				e.printStackTrace();
			}

			url = backendUrl + "/getDoctorDetails12.php?id="
					+ cryptname + "&crypt=1";

			if (password != null) {
				String cryptpassword = "";
				try {
					cryptpassword = cryptHelper.encodeHex(cryptHelper.encrypt(password));
					// This shares a try block with the password encryption, so a failure there
					// leaves both cryptpassword and udid empty.
					udid = cryptHelper.encodeHex(cryptHelper.encrypt(androidId));
				} catch (Exception e) {
					Log.i(tag, "MCrypt Exception");
					e.printStackTrace();
				}

				url += "&password=" + cryptpassword + "&udid=" + udid;
			}

		} else {

			url = backendUrl + "/getDoctorDetails12.php?id="
					+ Uri.encode(username);

			if (password != null) {
				// Uri.encode percent-escapes reserved characters, so a password "a&b" is sent as
				// "a%26b" and cannot split the query string.
				url += "&password=" + Uri.encode(password) + "&udid=" + Uri.encode(androidId);
			}

		}

		// The regex masks the password value up to the next '&', so "&password=abc&udid=x" is
		// logged as "&password=***&udid=x".
		Log.i(tag, "url:" + url.replaceAll("&password=[^&]*", "&password=***"));
		return download(url);
	}

	/**
	 * Returns a DoctorLink, or null on an empty body, malformed JSON, a missing field, or a failed
	 * decryption. A non-empty "error" in the reply is thrown as a DataException instead.
	 */
	public DoctorLink readDoctorDetails(String username, String password,
			boolean useEncryption) throws DataException {
		String data = fetchDoctorDetails(username, password, useEncryption);

		if ((data != null) && (data.length() > 0)) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(data);

				Doctor doctor = new Doctor();

				// An "error" key holding an empty string does not count as an error, and parsing
				// goes on to the record fields.
				if (jsonObject.has("error")) {
					String error = jsonObject.getString("error");
					if ((error != null) && (error.length() > 0)) {
						if (useEncryption) {
							CryptHelper cryptHelper = new CryptHelper();
							try {
								// If decryption fails, the raw error text from the JSON is thrown
								// unchanged; both branches throw.
								error = new String(cryptHelper.decrypt(error));
							} catch (NumberFormatException e) {
								Log.i(tag, "MCrypt NumberFormat exception");
								e.printStackTrace();
							} catch (Exception e) {
								Log.i(tag, "MCrypt Exception");
								e.printStackTrace();
							}

							throw new DataException(error);
						} else {
							throw new DataException(error);
						}
					}
				}

				String doctorPassword = null;
				if (!useEncryption) {

					// In plain mode a missing key makes getLong or getString throw JSONException,
					// which the outer catch turns into a null result.
					doctor.setRecordId(jsonObject.getLong("id"));
					doctor.setAddress(jsonObject.getString("address"));
					doctor.setCity(jsonObject.getString("city"));
					doctor.setCountry(jsonObject.getString("country"));
					doctor.setEmail(jsonObject.getString("email"));
					doctor.setCompany(jsonObject.getString("name"));
					doctor.setName(jsonObject.getString("name2"));
					doctor.setPhone(jsonObject.getString("phone"));
					doctor.setZipCode(jsonObject.getString("zip"));
					doctor.setAccess(jsonObject.getString("access"));
					doctorPassword = jsonObject.getString("password");
				} else {

					CryptHelper cryptHelper = new CryptHelper();
					try {
						// The id is decrypted before it is parsed as a long. The catch-all below
						// also catches JSONException from a missing key, so in encrypted mode any
						// failure sets doctor to null.
						doctor.setRecordId(Long.parseLong(new String(cryptHelper
								.decrypt(jsonObject.getString("id")))));
						doctor.setAddress(new String(cryptHelper.decrypt(jsonObject
								.getString("address"))));
						doctor.setCity(new String(cryptHelper.decrypt(jsonObject
								.getString("city"))));
						doctor.setCountry(new String(cryptHelper.decrypt(jsonObject
								.getString("country"))));
						doctor.setEmail(new String(cryptHelper.decrypt(jsonObject
								.getString("email"))));
						doctor.setCompany(new String(cryptHelper.decrypt(jsonObject
								.getString("name"))));
						doctor.setName(new String(cryptHelper.decrypt(jsonObject
								.getString("name2"))));
						doctor.setPhone(new String(cryptHelper.decrypt(jsonObject
								.getString("phone"))));
						doctor.setZipCode(new String(cryptHelper.decrypt(jsonObject
								.getString("zip"))));
						doctor.setAccess(new String(cryptHelper.decrypt(jsonObject
								.getString("access"))));
						doctorPassword = new String(cryptHelper.decrypt(jsonObject
								.getString("password")));
					} catch (NumberFormatException e) {
						Log.i(tag, "MCrypt NumberFormat exception");
						e.printStackTrace();
						doctor = null;
					} catch (Exception e) {
						Log.i(tag, "MCrypt Exception");
						e.printStackTrace();
						doctor = null;
					}
				}

				if (doctor != null) {
					return new DoctorLink(doctor, doctorPassword);
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	// Builds a client that verifies server certificates and host names with the
	// platform defaults; falls back to a default client if that setup fails.
	public HttpClient createHttpClient(CredentialsProvider credentialsProvider) {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	        SchemeRegistry registry = new SchemeRegistry();
	        // Only http on port 80 and https on port 443 are registered, so URLs without an
	        // explicit port use these defaults and other schemes cannot be requested.
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
	        // The thread-safe connection manager pools connections, but every caller here shuts it
	        // down after a single request.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	        DefaultHttpClient client = new DefaultHttpClient(ccm, params);
	        client.setCredentialsProvider(credentialsProvider);
	        return client;
	    } catch (Exception e) {
	        // This fallback uses the library's default parameters, so the HTTP/1.1 and UTF-8
	        // settings made above do not apply to it.
	        DefaultHttpClient client = new DefaultHttpClient();
	        client.setCredentialsProvider(credentialsProvider);
	        return client;
	    }
	}

	/**
	 * Returns true only when the reply parses and its "status" equals "OK"; every other outcome,
	 * including an empty reply, returns false.
	 */
	public boolean updateDoctorDetails(long doctorId, String doctorEmail,
			boolean useEncryption) {
		boolean status = false;

		String data = null;

		if (useEncryption) {

			CryptHelper cryptHelper = new CryptHelper();
			String cryptid = "";
			String cryptemail = "";
			String doctorIdString = "";
			try {
				doctorIdString = Long.toString(doctorId);
				cryptid = cryptHelper.encodeHex(cryptHelper.encrypt(doctorIdString));
				cryptemail = cryptHelper.encodeHex(cryptHelper.encrypt(doctorEmail));
			} catch (Exception e) {
				Log.i(tag, "MCrypt Exception");
				e.printStackTrace();
			}
			// If encryption throws, cryptid and cryptemail stay "" and the request goes out with
			// empty values.
			data = downloadAuthenticated(backendUrl + "/updateDoctorDetails.php?id="+ cryptid + "&emailMobility="+ cryptemail+"&crypt=1");
		} else {
			
			data = download(backendUrl + "/updateDoctorDetails.php?id="+Long.toString(doctorId)+"&emailMobility="+ Uri.encode(doctorEmail));
		}

		if ((data != null) && (data.length() > 0)) {

			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(data);
				// compareTo equal to 0 is a case-sensitive match, so "ok" gives false. A missing
				// "status" key throws JSONException, which is caught and also leaves false.
				if ("OK".compareTo(jsonObject.getString("status")) == 0)
					status = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return status;
	}
}
