/*
 * Keeps the process-wide connection settings for a document database reached over HTTP, builds
 * request URLs from them, and caches fetched JSON lists per URL. The static setters write the
 * settings, and getThreadSafeConnectionManager then fixes port, SSL mode and timeouts into one
 * shared connection pool. getThreadSafeHttpClient wraps that pool with the user name and password.
 * testConnection discards both so the next request rebuilds them, and on success loads the product
 * list and the function list of its first product into the caches. Reads and writes go through the
 * AsyncTask classes, and many methods here wait on them with get().
 */
package com.example.test5.app.Controller.ModelController;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ModelController.AsyncTasks.GetAsyncTask;
import com.example.test5.app.Controller.ModelController.AsyncTasks.GetManyUUIDsAsyncTask;
import com.example.test5.app.Controller.ModelController.AsyncTasks.GetTableLayoutAsyncTask;
import com.example.test5.app.Controller.ModelController.AsyncTasks.PutRecordAsyncTask;
import com.example.test5.app.Controller.ModelController.AsyncTasks.TestConnectionAsyncTask;
import com.example.test5.app.Controller.ViewController.ViewController;
import com.example.test5.app.IConstants;
import com.example.test5.app.View.Activities.MainActivity;
import com.example.test5.app.View.Fragments.Main.Container.AbstractFragment;
import com.example.test5.app.View.Fragments.Main.Container.BugFragment;
import com.example.test5.app.View.Fragments.Main.Container.FAQFragment;
import com.example.test5.app.View.Fragments.Main.Container.FunctionsFragment;
import com.example.test5.app.View.Fragments.Main.Container.ProductFragment;
import com.example.test5.app.View.Fragments.Main.Container.RequirementFragment;
import com.example.test5.app.View.Fragments.Main.Container.SearchFragment;
import com.example.test5.app.View.Fragments.Main.Container.StatisticsFragment;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelController extends Controller implements IConstants
{

	private static final String connectionTestUrl = "%s://%s:%s/%s/"; // protocoll,
																		// ip,
																		// port,
																		// db.
																		// Leave
																		// db
																		// empty
																		// if
																		// not
																		// used.
	private static final String connectionUUIDUrl = "%s://%s:%s/_uuids"; // protocoll,
																			// ip,
																			// port
	private static final String connectionUUIDUrlMany = "%s://%s:%s/_uuids?count=%d"; // protocoll,
																						// ip,
																						// port,
																						// count
	private static final String connectionGetOrPutRecordUrl = "%s://%s:%s/%s/%s"; // protocoll,
																					// ip,
																					// port,
																					// db,
																					// uuid
	private static final String connectionDeleteUrl = "%s://%s:%s/%s/%s?rev=%s";
	private static final String getDocsOfUserFilterUrl = "%s://%s:%s/%s/_design/SE/_view/docs_of_userfilter?startkey=[\"%s\",\"%s\"]&endkey=[\"%s\",\"%s\\ufff0\"]"; // protocoll,
																																													// ip,
																																													// port,
																																													// db,
																																													// key1,
																																													// key2,
																																													// key1,
																																													// key2
	private static final String getDocsOfUserFilter2Url = "%s://%s:%s/%s/_design/SE/_view/docs_of_userfilter?key=[\"%s\",\"%s\",\"%s\"]"; // protocoll,
																																			// ip,
																																			// port,
																																			// db,
																																			// key1,
																																			// key2,
																																			// key3
	private static final String getDocsOfFAQUrl = "%s://%s:%s/%s/_design/SE/_view/docs_of_faq?key=\"%s\""; // protocoll,
																											// ip,
																											// port,
																											// db,
																											// key
	private static final String getDocsOfBugsUrl = "%s://%s:%s/%s/_design/SE/_view/docs_of_bugs?key=\"%s\""; // protocoll,
																												// ip,
																												// port,
																												// db,
																												// key
	private static final String getDocsOfRequirementsUrl = "%s://%s:%s/%s/_design/SE/_view/docs_of_requirements?key=\"%s\""; // protocoll,
																																//ip,
																																// port,
																																// db,
																																// key
	private static final String getDocsOfFunctionsUrl = "%s://%s:%s/%s/_design/SE/_view/docs_of_functions?key=\"%s\""; // protocoll,
																														// ip,
																														// port,
																														// db,
																														//  key
	private static final String getDocsOfProductsUrl = "%s://%s:%s/%s/_design/SE/_view/docs_of_products"; // protocoll,
																													// ip,
																													// port,
																													// db
	private static final String getDocsByDocTypeUrl = "%s://%s:%s/%s/_design/SE/_view/docs_of_doctype"; // protocoll,
			// ip,
			// port,
			// db
	private static final String getFilteredDocsByDocTypeUrl = "%s://%s:%s/%s/_design/SE/_view/docs_of_doctype?key=\"%s\""; // protocoll,
																														// ip,port,db,
																														// doctype
	private static final String getDocCountOfProductsUrl = "%s://%s:%s/%s/_design/SE/_list/count/docs_of_products";
	/**
	 * These four templates and the products count template above take protocol, host, port and
	 * database. They are filled by the StatisticsFragment branch of getDataUrlForFragmentClass,
	 * and getDocCountByDocType reads the count field of the response.
	 */
	private static final String getDocCountOfFunctionsUrl = "%s://%s:%s/%s/_design/SE/_list/count/docs_of_functions";
	private static final String getDocCountOfRequirementsUrl = "%s://%s:%s/%s/_design/SE/_list/count/docs_of_requirements";
	private static final String getDocCountOfBugsUrl = "%s://%s:%s/%s/_design/SE/_list/count/docs_of_bugs";
	private static final String getDocCountOfFAQUrl = "%s://%s:%s/%s/_design/SE/_list/count/docs_of_faq";

	/**
	 * Inserted as the host placeholder of every URL template, and read each time a URL is built.
	 */
	private static String connectionIP = null;
	private static int connectionPort = CouchDBDefaultConnectionPort;
	private static String connectionDatabase = null;
	private static String connectionUserName = null;
	private static String connectionPassword = null;
	private static boolean connectionUseSSL = CouchDBDefaultConnectionUseSSL;
	private static boolean connectionAcceptSelfSignedSSLCertificates = CouchDBDefaultAcceptSelfSignedSSLCertificates;
	// we use a timeout of 15 seconds
	private static int connectionTimeOut = CouchDBDefaultConnectionTimeOut;
	/**
	 * Both timeouts are held in milliseconds. The setters take seconds and multiply by 1000, and
	 * getThreadSafeConnectionManager passes the stored values on unchanged.
	 */
	private static int connectionReadTimeOut = CouchDBDefaultConnectionReadTimeOut;

	/**
	 * The pool, its parameters and the client are built lazily and reused by every request until
	 * testConnection sets pool and client to null. params is shared by pool and client, so the
	 * client can only be built after the pool.
	 */
	private static ClientConnectionManager ccm = null;
	private static HttpParams params = null;
	private static DefaultHttpClient httpClient = null;
	/**
	 * Prefetched server-generated ids waiting to be handed to new records. getUUID refills it only
	 * when it is empty and consumes it from the end.
	 */
	private static ArrayList<String> uuidsList = new ArrayList<String>();
	/**
	 * These four maps are keyed by the full request URL and hold the parsed response, the _id of
	 * each row in row order, the _id of the selected row, and that row's index. setCacheData fills
	 * all four for one URL. Child list URLs are built from the selected _id stored under their
	 * parent's URL.
	 */
	private static HashMap<String, JSONObject> dataHashMap = new HashMap<String, JSONObject>();
	private static HashMap<String, ArrayList<String>> dataUUIDsHashMap = new HashMap<String,ArrayList<String>>();
	private static HashMap<String, String> dataSelectedHashMap = new HashMap<String,String>();
	private static HashMap<String, Integer> dataSelectedIndexHashMap = new HashMap<String,Integer>();
	
	private static int connectionStatus = initialConnectionStatus;
	/**
	 * Starts empty and is only stored and returned through setClient and getClient.
	 */
	private static String client = "";

	/**
	 * Formats the current moment as day.month.year, hour:minute:second on a 24-hour clock in the
	 * default time zone. A new formatter per call avoids sharing SimpleDateFormat, which is not
	 * thread-safe, between threads.
	 */
	public static String getActualTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
		return sdf.format(new Date());
	}
	
	public static String getClient()
	{
		return client;
	}
	
	public static void setClient(String customerName)
	{
		client = customerName;
	}

	/**
	 * The scheme placed at the start of every URL. It must match a scheme registered by
	 * getThreadSafeConnectionManager, which registers both http and https on the configured port.
	 */
	public static String getProtocol()
	{
		return (getConnectionUseSSL() ? "https" : "http");
	}
	
	/**
	 * Returns the raw template with seven placeholders. Only the three-value
	 * getDataUrlForFragmentClass formats it.
	 */
	public static String getDocsOfUserFilter2Url()
	{
		return getDocsOfUserFilter2Url;
	}
	
	/**
	 * Returns the raw template with eight placeholders, where key1 and key2 appear twice. Only the
	 * two-value getDataUrlForFragmentClass formats it.
	 */
	public static String getDocsOfUserFilterUrl()
	{
		return getDocsOfUserFilterUrl;
	}
	
	/**
	 * param is the URL of the parent list, not an id. Its selected _id is looked up in
	 * dataSelectedHashMap and becomes the view key, so the parent list must already have been
	 * stored through setCacheData. Example: after loadInitialDataFromDatabase, the products URL
	 * maps to the first product's _id.
	 */
	public static String getDocsOfFAQUrl(String param)
	{
		return String.format(getDocsOfFAQUrl, getProtocol(), getConnectionIP(),
			getConnectionPort(), getConnectionDatabase(),getSelectedDataCache(param));
	}

	/**
	 * Same lookup as getDocsOfFAQUrl: param is the parent list URL, and its selected _id becomes
	 * the key of the bug view.
	 */
	public static String getDocsOfBugsUrl(String param)
	{
		return String.format(getDocsOfBugsUrl, getProtocol(), getConnectionIP(),
			getConnectionPort(), getConnectionDatabase(),getSelectedDataCache(param));
	}

	/**
	 * Same lookup as getDocsOfFAQUrl, keyed by the selected _id stored under the parent URL param.
	 */
	public static String getDocsOfRequirementsUrl(String param)
	{
		return String.format(getDocsOfRequirementsUrl, getProtocol(), getConnectionIP(),
			getConnectionPort(), getConnectionDatabase(),getSelectedDataCache(param));
	}

	/**
	 * Same lookup as getDocsOfFAQUrl. loadInitialDataFromDatabase passes the products URL here
	 * through getDataUrlForFragmentClass.
	 */
	public static String getDocsOfFunctionsUrl(String param)
	{
		return String.format(getDocsOfFunctionsUrl, getProtocol(), getConnectionIP(),
			getConnectionPort(), getConnectionDatabase(),getSelectedDataCache(param));
	}

	/**
	 * Has no key, so it requests the whole products view. It is the root list the other list URLs
	 * are derived from.
	 */
	public static String getDocsOfProductsUrl()
	{
		return String.format(getDocsOfProductsUrl, getProtocol(), getConnectionIP(),
			getConnectionPort(), getConnectionDatabase());
	}
	
	/**
	 * Returned unformatted with four placeholders, so the caller must format it.
	 */
	public static String getDocsByDocTypeUrl()
	{
		return getDocsByDocTypeUrl;
	}

	/**
	 * Returned unformatted with five placeholders, the last one being the document type.
	 */
	public static String getFilteredDocsByDocTypeUrl()
	{
		return getFilteredDocsByDocTypeUrl;
	}
	
	public static String getConnectionTestUrl()
	{
		return String.format(connectionTestUrl, getProtocol(), getConnectionIP(),
				getConnectionPort(),getConnectionDatabase());
	}
	
	/**
	 * Server-wide id endpoint, so no database segment is inserted.
	 */
	public static String getConnectionUUIDUrl()
	{
		return String.format(connectionUUIDUrl, getProtocol(), getConnectionIP(),
				getConnectionPort());
	}
	
	/**
	 * The %d placeholder is filled with fetchingUUIDsCount from IConstants, so one request returns
	 * a batch of ids.
	 */
	public static String getConnectionManyUUIDsUrl()
	{
		return String.format(connectionUUIDUrlMany, getProtocol(), getConnectionIP(),
				getConnectionPort(),fetchingUUIDsCount);
	}

	/**
	 * The same URL is used to read a record with GET and to write it with PUT, and uuid is the
	 * document id.
	 */
	public static String getConnectionGetOrPutRecordUrl(String uuid)
	{
		return String.format(connectionGetOrPutRecordUrl, getProtocol(), getConnectionIP(),
				getConnectionPort(),getConnectionDatabase(),uuid);
	}
	
	/**
	 * The revision is appended as the rev query parameter after the document id.
	 */
	public static String getConnectionDeleteUrl(String uuid, String rev)
	{
		return String.format(connectionDeleteUrl, getProtocol(), getConnectionIP(),
				getConnectionPort(),getConnectionDatabase(),uuid,rev);
	}
	
	public static String getConnectionIP()
	{
		return connectionIP;
	}

	public static void setConnectionIP(String ip)
	{
		connectionIP = ip;
	}

	public static int getConnectionPort()
	{
		return connectionPort;
	}

	/**
	 * Used in every URL and as the port of both registered schemes. The pool reads it only while
	 * being built, so a change reaches requests through the pool only after testConnection resets
	 * it.
	 */
	public static void setConnectionPort(int port)
	{
		connectionPort = port;
	}

	public static String getConnectionDatabase()
	{
		return connectionDatabase;
	}

	public static void setConnectionDatabase(String database)
	{
		connectionDatabase = database;
	}

	public static String getConnectionUserName()
	{
		return connectionUserName;
	}

	/**
	 * Read only when the client is built, so a new user name applies after testConnection discards
	 * the client.
	 */
	public static void setConnectionUserName(String username)
	{
		connectionUserName = username;
	}

	public static String getConnectionPassword()
	{
		return connectionPassword;
	}

	/**
	 * Like the user name, this is read only when the client is built.
	 */
	public static void setConnectionPassword(String password)
	{
		connectionPassword = password;
	}

	public static boolean getConnectionUseSSL()
	{
		return connectionUseSSL;
	}

	/**
	 * Changes only the scheme written into URLs, because the pool registers both schemes
	 * regardless.
	 */
	public static void setConnectionUseSSL(boolean useSSL)
	{
		connectionUseSSL = useSSL;
	}

	public static boolean getConnectionAcceptSelfSignedSSLCertificates()
	{
		return connectionAcceptSelfSignedSSLCertificates;
	}

	/**
	 * Read only while the pool is built, so a change takes effect after testConnection resets the
	 * pool.
	 */
	public static void setConnectionAcceptSelfSignedSSLCertificates(
			boolean accept)
	{
		connectionAcceptSelfSignedSSLCertificates = accept;
	}

	public static int getConnectionTimeOut()
	{
		return connectionTimeOut;
	}

	public static void setConnectionTimeOut(int seconds)
	{
		// Takes seconds and stores milliseconds, so 15 becomes 15000. Inputs above about 2147483
		// seconds overflow int.
		connectionTimeOut = seconds * 1000;
	}

	public static int getConnectionReadTimeOut()
	{
		return connectionReadTimeOut;
	}

	public static void setConnectionReadTimeOut(int seconds)
	{
		// Also takes seconds and stores milliseconds, and is applied as the socket read timeout
		// when the pool is built.
		connectionReadTimeOut = seconds * 1000;
	}

	public static int getConnectionStatus()
	{
		return connectionStatus;
	}

	public static void setConnectionStatus(int status)
	{
		connectionStatus = status;
	}

	/**
	 * Synchronized so concurrent callers build the pool only once. Later calls return the same
	 * instance until testConnection nulls it.
	 */
	public synchronized static ClientConnectionManager getThreadSafeConnectionManager()
	{
		if (ccm == null)
		{
			KeyStore trustStore = null;
			try
			{
				// Loading with a null stream and null password initialises an empty key store,
				// which only the self-signed branch below hands to CustomSSLSocketFactory.
				trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}

			// Kept in a field because getThreadSafeHttpClient reuses this same object for the
			// client.
			params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			int timeoutConnection = getConnectionTimeOut();
			// Both values are in milliseconds, as stored by the setters.
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			int timeoutSocket = getConnectionReadTimeOut();
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			// Register the plain socket factory and the SSL factory on the
			// configured port; without self-signed certificates the SSL factory
			// trusts the platform's certificates.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(),
					getConnectionPort()));

			// Only this branch uses CustomSSLSocketFactory, combined with Apache's
			// browser-compatible host name verifier. Both schemes use the same configured port.
			if (getConnectionAcceptSelfSignedSSLCertificates())
			{
				CustomSSLSocketFactory sf = null;
				try
				{
					sf = new CustomSSLSocketFactory(trustStore);
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}
				catch (KeyManagementException e)
				{
					e.printStackTrace();
				}
				catch (KeyStoreException e)
				{
					e.printStackTrace();
				}
				catch (UnrecoverableKeyException e)
				{
					e.printStackTrace();
				}
				sf.setHostnameVerifier(CustomSSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", sf, getConnectionPort()));
			}
			else
			{
				try
				{
					// null: the platform's trust store, not the empty one above
					registry.register(new Scheme("https", new SSLSocketFactory((KeyStore) null), getConnectionPort()));
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}
				catch (KeyManagementException e)
				{
					e.printStackTrace();
				}
				catch (KeyStoreException e)
				{
					e.printStackTrace();
				}
				catch (UnrecoverableKeyException e)
				{
					e.printStackTrace();
				}
			}

			// A thread-safe pool, so tasks running at the same time can share connections.
			ccm = new ThreadSafeClientConnManager(params, registry);
		}

		return ccm;
	}

	/**
	 * Reads the ccm and params fields directly instead of calling getThreadSafeConnectionManager,
	 * so that method must have run first. The client is cached like the pool, and the credentials
	 * are bound to AuthScope.ANY, which covers every host, port and realm.
	 */
	public synchronized static DefaultHttpClient getThreadSafeHttpClient()
	{
		if (httpClient != null)
		{
			return httpClient;
		}
		else
		{
			httpClient = new DefaultHttpClient(ccm, params);
			httpClient.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(getConnectionUserName(),
							getConnectionPassword()));
			httpClient.setParams(params);
			return httpClient;
		}
	}

	/**
	 * Takes one id from the prefetched pool, blocking while a new batch is fetched if the pool is
	 * empty. Ids are taken from the end: with [a, b, c] it returns c and leaves [a, b]. Returns an
	 * empty string when the fetch fails or yields no ids.
	 */
	private static String getUUID(Activity currentActivity)
	{
		String result = "";
		if (uuidsList.isEmpty())
		{
			GetManyUUIDsAsyncTask getUUIDs;
			try
			{
				getUUIDs = new GetManyUUIDsAsyncTask(currentActivity);
				getUUIDs.execute().get();
				// The pool is replaced only on success. A failed fetch leaves it empty, so the
				// next call tries again.
				if (!getUUIDs.getFailureState() && getUUIDs.getResultJSONArrayList() != null)
					uuidsList = getUUIDs.getResultJSONArrayList();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (ExecutionException e)
			{
				e.printStackTrace();
			}
		}

		if (uuidsList.size() > 0)
		{
			result = uuidsList.get(uuidsList.size() - 1);
			uuidsList.remove(uuidsList.size() - 1);
		}

		return result;
	}

	/**
	 * Scans the rows array of a view response for the first row whose value object has _id equal
	 * to uuid, and returns that value object. Returns null when no row matches or the response has
	 * no rows array. A row that fails to parse is printed and skipped.
	 */
	public static JSONObject getRecordById(JSONObject JSONobj, String uuid)
	{
		JSONObject result = null;
		try
		{
			JSONArray jsonArray = JSONobj.getJSONArray("rows");
			String key = "";
			String value = "";
			boolean found = false;
			for (int i = 0; i < jsonArray.length(); i++)
			{
				try
				{
					JSONObject record = jsonArray.getJSONObject(i)
							.getJSONObject("value");
					for (Iterator<?> keys = record.keys(); keys.hasNext();)
					{
						key = (String) keys.next();
						value = record.getString(key);
						if (key.equals("_id"))
						{
							if (value.equals(uuid))
							{
								found = true;
								result = record;
								// This break leaves only the key loop, so found is needed to end
								// the row loop as well.
								break;
							}
						}
					}
					if (found)
						break;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Blocks while the record is fetched by id and returns its Name field. Returns an empty string
	 * when the request reports failure or the body is empty.
	 */
	public static String getNameFromRecord(Activity currentActivity, String uuid)
	{
		String result = "";

		String couchdbURI = getConnectionGetOrPutRecordUrl(uuid);

		GetAsyncTask get;
		try
		{
			get = new GetAsyncTask(currentActivity, couchdbURI);
			get.execute().get();
			if (!get.getFailureState() && !get.getResultString().equals(""))
			{
				result = get.getResultString();
				try
				{
					JSONObject JSONobj = new JSONObject(result);
					result = JSONobj.getString("Name");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Same blocking request as getNameFromRecord, but returns the _rev field. Both
	 * sendDataToServer methods copy this value into the document before writing.
	 */
	public static String getActualRevisionIdFromRecord(Activity currentActivity, String uuid)
	{
		String result = "";

		String couchdbURI = ModelController.getConnectionGetOrPutRecordUrl(uuid);

		GetAsyncTask get;
		try
		{
			get = new GetAsyncTask(currentActivity, couchdbURI);
			get.execute().get();
			if (!get.getFailureState() && !get.getResultString().equals(""))
			{
				result = get.getResultString();
				try
				{
					JSONObject JSONobj = new JSONObject(result);
					result = JSONobj.getString("_rev");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Blocks the calling thread until the test task has finished.
	 */
	public static void testConnection(Activity currentActivity,
			TextView resultStatus)
	{
		TestConnectionAsyncTask testConnection = null;
		// Pool und Client werden mit den Einstellungen dieses Logins neu erstellt
		if (ccm != null)
			shutdownClientConnectionManager();
		// Nulling both makes the next pool and client be built from the current settings, so a
		// changed host, port, SSL choice, timeout or credentials take effect.
		ccm = null;
		httpClient = null;
	
			try
			{
				testConnection = new TestConnectionAsyncTask(currentActivity,
						resultStatus);
				testConnection.execute().get();

			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (ExecutionException e)
			{
				e.printStackTrace();
			}

			// On success the lists are cached before the navigation drawer is opened, and the
			// drawer is opened only when the caller is a MainActivity.
			if (!testConnection.getFailureState())
			{
				loadInitialDataFromDatabase(currentActivity);
				if (currentActivity instanceof MainActivity)
					((MainActivity) currentActivity).openNavigationDrawer();
			}

	}

	// this is used at the point when a user has successfully logged into the
	// application
	public static void loadInitialDataFromDatabase(Activity currentActivity)
	{
		// Functions depend on products. The functions URL is built from the products URL, whose
		// selected _id setCacheData sets to the first product, so the products result must be
		// cached before the second URL is built. Both requests block, and if the first reports
		// failure the second is not made.
		String couchdbFKProducts = ModelController.getDataUrlForFragmentClass(
				ProductFragment.class, null);
		GetAsyncTask get = null;
		try
		{
			get = new GetAsyncTask(currentActivity, couchdbFKProducts);
			get.execute().get();
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		catch (ExecutionException e1)
		{
			e1.printStackTrace();
		}

		if (!get.getFailureState())
		{
			setCacheData(couchdbFKProducts, get.getResultString());
			
			String couchDBFKFunctions = ModelController.getDataUrlForFragmentClass(
					FunctionsFragment.class, couchdbFKProducts);

			try
			{
				get = new GetAsyncTask(currentActivity, couchDBFKFunctions);
				get.execute().get();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (ExecutionException e)
			{
				e.printStackTrace();
			}

			if (!get.getFailureState())
			{
				setCacheData(couchDBFKFunctions, get.getResultString());
			}
		}
	}

	/**
	 * Maps a fragment class to the URL of its list. For the function, requirement, bug and FAQ
	 * fragments, param is the parent list URL whose selected _id keys the view, and a null or
	 * empty param gives an empty string. For StatisticsFragment, param is a document type
	 * constant. Any other class also gives an empty string.
	 */
	public static String getDataUrlForFragmentClass(Class fragment, String param)
	{
		String result = "";
		
		if (fragment == ProductFragment.class)
			result = ModelController.getDocsOfProductsUrl();
		else if (fragment == FunctionsFragment.class)
		{
			if (param != null && !param.equals(""))
				result = ModelController.getDocsOfFunctionsUrl(param);
		}
		else if (fragment == RequirementFragment.class)
		{
			if (param != null && !param.equals(""))
				result = ModelController.getDocsOfRequirementsUrl(param);
		}
		else if (fragment == BugFragment.class)
		{
			if (param != null && !param.equals(""))
				result = ModelController.getDocsOfBugsUrl(param);
		}
		else if (fragment == FAQFragment.class)
		{
			if (param != null && !param.equals(""))
				result = ModelController.getDocsOfFAQUrl(param);
		}
		else if (fragment == StatisticsFragment.class)
		{
			// A doc type that matches none of the five constants leaves result empty. Formatting
			// an empty template ignores its arguments, so the method then returns an empty string.
			if (param.equals(productsString))
				result = getDocCountOfProductsUrl;
			else if (param.equals(functionsString))
				result = getDocCountOfFunctionsUrl;
			else if (param.equals(requirementsString))
				result = getDocCountOfRequirementsUrl;
			else if (param.equals(failureString))
				result = getDocCountOfBugsUrl;
			else if (param.equals(FAQString))
				result = getDocCountOfFAQUrl;
			result = String.format(result, ModelController.getProtocol(), ModelController.getConnectionIP(),
					ModelController.getConnectionPort(), ModelController.getConnectionDatabase());
		}

		return result;
	}

	/**
	 * Prefix search on two values: both must be non-empty, and they fill the start and end keys as
	 * key1 and key2 twice. Otherwise, or for any class other than SearchFragment, the result is
	 * empty.
	 */
	public static String getDataUrlForFragmentClass(Class fragment, String param, String param2)
	{
		String result = "";

		if (fragment == SearchFragment.class)
		{
			if (param != null && !param.equals("") && param2 != null && !param2.equals(""))
			{
				result = ModelController.getDocsOfUserFilterUrl();
				result = String.format(result, ModelController.getProtocol(), ModelController.getConnectionIP(),
						ModelController.getConnectionPort(),ModelController.getConnectionDatabase(),
						param,param2,param,param2);
			}
		}
		
		return result;
	}

	/**
	 * Exact-key search on three values. Any null or empty value, or any class other than
	 * SearchFragment, gives an empty string.
	 */
	public static String getDataUrlForFragmentClass(Class fragment, String param, String param2, String param3)
	{
		String result = "";

		if (fragment == SearchFragment.class)
		{
			if (param != null && !param.equals("") && param2 != null && !param2.equals("")
					&& param3 != null && !param3.equals(""))
			{
				result = ModelController.getDocsOfUserFilter2Url();
				result = String.format(result, ModelController.getProtocol(), ModelController.getConnectionIP(),
						ModelController.getConnectionPort(),ModelController.getConnectionDatabase(),
						param,param2,param3);
			}
		}

		return result;
	}

	/**
	 * Caches a view response under its URL and records, in row order, the _id of each row's value.
	 * The first row's _id becomes the selection with index 0. Example: rows with ids A and B give
	 * selection A, index 0 and used ids [A, B]; no rows give selection "" and an empty list.
	 */
	private static void setCacheData(String address, String resultString)
	{
		try
		{
			JSONObject JSONobj = new JSONObject(resultString);
			// The response is cached before the rows are read. A row that fails to parse therefore
			// ends the method with the data cached but the selection and id list unset, and a body
			// that is not JSON caches nothing.
			ModelController.addDataToCache(address, JSONobj);
			String key = "";
			String value = "";
			//get first element:
			String uuid = "";
			JSONArray jsonArray = JSONobj.getJSONArray("rows");
			ArrayList<String> uuids = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject record = jsonArray.getJSONObject(i)
						.getJSONObject("value");
				for (Iterator<?> keys = record.keys(); keys.hasNext();)
				{
					key = (String) keys.next();
					value = record.getString(key);
					if (key.equals("_id"))
					{
						if (i==0)
							uuid = value;
						uuids.add(value);
					}
				}
			}
			
			// Index 0 always matches the chosen uuid, because uuid is taken from row 0.
			ModelController.setSelectedDataCache(address, uuid);
			ModelController.setSelectedIndexDataCache(address, 0);
			ModelController.setUsedUUIDs(address, uuids);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A null uuid creates a record under an id from the pool, and a non-empty uuid updates that
	 * record. An empty uuid, or an empty id from the pool, sends nothing. The PUT is started
	 * without waiting, though reading the current revision for an update blocks.
	 */
	public static void sendDataToServer(Activity currentActivity, String uuid,
			String json)
	{
		if (uuid == null)
		{
			// a new one should be created
			String uuid1 = ModelController.getUUID(currentActivity);
			if (!uuid1.equals(""))
			{
				PutRecordAsyncTask putTask = new PutRecordAsyncTask(currentActivity, uuid1, json);
				putTask.execute();
			}
		}
		else
		{
			if (!uuid.equals(""))
			{
				String _revid = ModelController
						.getActualRevisionIdFromRecord(currentActivity, uuid);
				
				try
				{
					JSONObject JSONobj = new JSONObject(json);
					// Copying the current _rev into the body makes the PUT an update of that
					// revision rather than a new document.
					JSONobj.put("_rev", _revid);
					
					PutRecordAsyncTask putTask = new PutRecordAsyncTask(currentActivity, uuid, JSONobj.toString());
					putTask.execute();
					
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
		/**
		 * Makes the same decisions as sendDataToServer, but blocks until the PUT task has
		 * finished, so the write has been attempted when the method returns.
		 */
		public static void sendDataToServerAndWait(Activity currentActivity, String uuid,
				String json)
		{
			if (uuid == null)
			{
				// a new one should be created
				String uuid1 = ModelController.getUUID(currentActivity);
				if (!uuid1.equals(""))
				{
					PutRecordAsyncTask putTask = new PutRecordAsyncTask(currentActivity,  uuid1, json);
					
					try
					{
						putTask.execute().get();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					catch (ExecutionException e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				if (!uuid.equals(""))
				{
					String _revid = ModelController
							.getActualRevisionIdFromRecord(currentActivity, uuid);
					
					try
					{
						JSONObject JSONobj = new JSONObject(json);
						JSONobj.put("_rev", _revid);
						
						PutRecordAsyncTask putTask = new PutRecordAsyncTask(currentActivity, uuid, JSONobj.toString());
						try
						{
							putTask.execute().get();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						catch (ExecutionException e)
						{
							e.printStackTrace();
						}
						
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

	/**
	 * If a response for url is cached, the table is filled at once on the calling thread.
	 * Otherwise a task is started with the same arguments and the method returns without waiting
	 * for it.
	 */
	public static void getFilteredDocsByDocType(Activity currentActivity,
			AbstractFragment fragment,
			String url, TableLayout tableLayout,
			ArrayList<RadioButton> radioButtons, View.OnClickListener onClickListener)
	{

		JSONObject JSONobj = getDataFromDataCache(url);

		if (JSONobj == null)
		{
			GetTableLayoutAsyncTask get = new GetTableLayoutAsyncTask(currentActivity,fragment, url, tableLayout, radioButtons,
			onClickListener);
			get.execute();
		}
		else
		{
			ViewController.fillDataToTableLayout(currentActivity, fragment,
					url, tableLayout, radioButtons,
					onClickListener, JSONobj);
		}
		

	}

	/**
	 * Builds the count URL for docType through the StatisticsFragment branch of
	 * getDataUrlForFragmentClass, blocks on the GET and returns the count field. A response that
	 * is not JSON or lacks count, or an interrupted wait, gives 0.
	 */
	public static int getDocCountByDocType(Activity currentActivity, String docType)
	{
		String resultString;
		int result = 0;
		
		String address = ModelController.getDataUrlForFragmentClass(StatisticsFragment.class, docType);
		
		GetAsyncTask get = new GetAsyncTask(currentActivity,address);
		try
		{
			get.execute().get();
			resultString = get.getResultString();
			try
			{
				JSONObject JSONobj = new JSONObject(resultString);
				result = JSONobj.getInt("count");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}
		
		
		return result;
	}

	public static JSONObject getDataFromDataCache(String url)
	{
		// Returns null when url was never cached or has been removed.
		return dataHashMap.get(url);
	}

	public static void addDataToCache(String url, JSONObject jsonObject)
	{
		dataHashMap.put(url, jsonObject);
	}

	public static String getSelectedDataCache(String url)
	{
		return dataSelectedHashMap.get(url);
	}

	/**
	 * Changing the selection under a parent URL changes the key of every child URL built from it
	 * afterwards. Child URLs already cached keep their own entries.
	 */
	public static void setSelectedDataCache(String url, String uuid)
	{
		dataSelectedHashMap.put(url, uuid);
	}
	
	public static Integer getSelectedIndexDataCache(String url)
	{
		return dataSelectedIndexHashMap.get(url);
	}

	public static void setSelectedIndexDataCache(String url, Integer index)
	{
		dataSelectedIndexHashMap.put(url, index);
	}

	public static void removeDataFromDataCache(String url)
	{
		// Clears the response, selection and index for url, so the next getFilteredDocsByDocType
		// call with that url starts a new request.
		dataHashMap.remove(url);
		dataSelectedHashMap.remove(url);
		dataSelectedIndexHashMap.remove(url);
	}
	
	public static ArrayList<String> getUsedUUIDs(String url)
	{
		// The ids that setCacheData recorded for url, in row order, or null if none were recorded.
		return dataUUIDsHashMap.get(url);
	}
	
	public static void setUsedUUIDs(String url, ArrayList<String> uuids)
	{
		dataUUIDsHashMap.put(url, uuids);
	}
	
	public static void shutdownClientConnectionManager()
	{
		// Closes the pool's connections. testConnection calls this before discarding the pool so
		// the old connections are released.
		ccm.shutdown();
	}

}
