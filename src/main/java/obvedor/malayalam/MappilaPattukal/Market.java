/*
 * Opens the app's store page from the Market73467_sublink string resource. The store is chosen
 * from StoreLauncher's checks in this order: Amazon, then an alternative store, then Google Play.
 * Each branch builds an app link and a web link and hands both to StoreLauncher.openLink.
 */
package obvedor.malayalam.MappilaPattukal;

import android.content.Context;
import android.widget.Toast;

/**
 * Class to run the intent environment for the Android market.
 *
 */
public class Market {
	/**
	 * Function to run the Android market store.
	 * 
	 * @param context the context in which the intent is running
	 */
	public void runIntent(Context context) {
		
		//Read the market link string resource
		String marketLink = context.getApplicationContext().getResources().getString(R.string.Market73467_sublink);
		// Amazon is checked before the alternative store; Google Play is the default.
		if(StoreLauncher.isAmazonStore() == true) {
			//Get the application id from link supplied
			String appID = StoreLauncher.getAmazonAppId(marketLink);
			//If application id is not empty, open the Amazon store link
			if(appID.length() > 0) {
				StoreLauncher.openLink(context, "amzn://apps/" + appID, "http://www.amazon.com/gp/mas/dl/" + appID);	
			} else {
				//If application id is empty, output an error
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if(StoreLauncher.isAlternativeStore() == true) {
			//If alternative store, get the storeId from the linked supplied
			String storeId = StoreLauncher.getAlternativeStoreId(context, marketLink);
			//If retrieved storeId is not empty, open it
			if(!(storeId == null || storeId.equals(""))) {
				// The store id serves as both links; a null or empty id shows no message, unlike
				// the Amazon branch.
				StoreLauncher.openLink(context, storeId, storeId);
			}
		} else {
			//Links starting with details or developer go under the apps path of the web store
			String playStoreUrl = null;
			if(!(marketLink.startsWith("details?") || marketLink.startsWith("developer?"))) {
				playStoreUrl = "market://" + marketLink;
				marketLink = "http://play.google.com/store/" + marketLink;	
			} else {
				playStoreUrl = "market://" + marketLink;
				marketLink = "http://play.google.com/store/apps/" + marketLink;				
			}		
			StoreLauncher.openLink(context, playStoreUrl, marketLink);
		}
	}
}
