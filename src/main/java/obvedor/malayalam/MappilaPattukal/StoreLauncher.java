/*
 * Picks an app store from the device manufacturer and rewrites a relative "details?id=" store link
 * into the form that store accepts. openLink then tries the store link and falls back to a web
 * link when nothing on the device can open it.
 */
package obvedor.malayalam.MappilaPattukal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Finds the device's app store and opens links in it.
 */
public class StoreLauncher {

	/**
	 * @return true on an Amazon device, whose store is the Amazon Appstore
	 */
	public static boolean isAmazonStore() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * @return "android?p=<id>" for a link "details?id=<id>", else ""
	 */
	public static String getAmazonAppId(String link) {
		// Example: "details?id=a.b" becomes "android?p=a.b"; any other form gives "", and a null
		// link throws from startsWith.
		return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
	}

	/**
	 * @return true on a Huawei device, whose store is AppGallery
	 */
	public static boolean isAlternativeStore() {
		return "Huawei".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * @return The AppGallery link "appmarket://details?id=<id>" for a link "details?id=<id>", else ""
	 */
	public static String getAlternativeStoreId(Context context, String link) {
		return link.startsWith("details?id=") ? "appmarket://" + link : "";
	}

	/**
	 * Views appLink, or webLink when no activity takes appLink
	 */
	public static void openLink(Context context, String appLink, String webLink) {
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity; if
		// webLink also finds no handler, the second ActivityNotFoundException escapes to the
		// caller.
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
