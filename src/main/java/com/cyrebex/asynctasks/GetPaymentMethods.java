/*
 * Downloads the payment methods for this device and company and stores the raw response through
 * Helper.setPaymentMethods. It then rebuilds the shared MainActivity.helper.betalingmethodes list
 * from the stored copy. All the work happens in doInBackground, which returns true on every path,
 * including errors, and onPostExecute does nothing.
 */
package com.cyrebex.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.PaymentMethod;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class GetPaymentMethods extends AsyncTask<Void, Void, Boolean> {
	private final Context context;
	
	public GetPaymentMethods(Context context){
		this.context = context;
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	
	
	@Override
	protected Boolean doInBackground(Void... params) {
		try{
			// The ids are joined as they are. The URI constructor below quotes any illegal
			// characters in each component.
			String urlParams = "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID();

		    DefaultHttpClient httpclient = new DefaultHttpClient();
		    URL url = new URL(UrlManager.PAYMENTMETHODS + urlParams);
		    URI uri = new URI(url.getProtocol() , url.getUserInfo(), url.getHost(),url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		    HttpGet httpGet = new HttpGet(uri);
		
		    HttpResponse response = httpclient.execute(httpGet);
		    HttpEntity entity = response.getEntity();
		    InputStream stream = entity.getContent();
		    StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8)) {
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		      sb.append(line + "\n");
		    }
			}
		    String result = sb.toString();
		    // Example: a 404 gives 4, so the task returns before storing, and both the stored list
		    // and the in-memory list keep their earlier contents.
		    if (response.getStatusLine().getStatusCode() / 100 != 2) {
		    	return true;
		    }
		    Helper.setPaymentMethods(context, result);
		    
		    // Read back from the stored copy, so the in-memory list follows what Helper parsed.
		    List<PaymentMethod> paymentMethods = Helper.getPaymentMethods(context);
		    // An empty result leaves the in-memory list as it was and skips the default payment
		    // step.
		    if(paymentMethods.size() > 0) {
		    	// Cleared and refilled with each method's data string, in the order Helper returns
		    	// them.
		    	MainActivity.helper.betalingmethodes.clear();
		    	for (PaymentMethod p : paymentMethods) {
					MainActivity.helper.betalingmethodes.add(p.getData());
				}

		    	/*
		    	 * Probeer altijd te synchroniseren voor default payment method indien deze ingevuld is met tablets settings
		    	 * Soms zijn er tablets die de default payment al instellen, maar deze nog niet beschikbaar is via de functie 'PaymentMethods'.
		    	 */
		    	if(Helper.getTabletSetting(context, "DEFAULT_PAYMENT") != null && !Helper.getTabletSetting(context, "DEFAULT_PAYMENT").equals("")
		    			&& !MainActivity.helper.betalingmethodes.contains(Helper.getTabletSetting(context, "DEFAULT_PAYMENT"))){
		    		// Added after the server list only when the server list does not
		    		// already contain it.
		    		MainActivity.helper.betalingmethodes.add(Helper.getTabletSetting(context, "DEFAULT_PAYMENT"));
		    	}
		    }
		}
		catch(Exception e){
		}
		

		// Reached both after success and after any exception, which the catch above discards.
		return true;
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
		
		
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    
		
		
	}
}
