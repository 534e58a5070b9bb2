/*
 * Builds an HTML changelog from the app's changelog XML resource and shows it in a WebView inside
 * an AlertDialog. getHTMLChangelog walks the XML pull events. Each matching release tag becomes a
 * heading, optional date and summary spans, and an item list via parseReleaseTag. An empty string
 * means no match or a parse failure, and show then displays nothing. Dismissal is forwarded to
 * mOnDismissListener whenever that field is non-null.
 */
package com.alvovan.aiogestures;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("UnusedDeclaration")
public class ChangeLogDialog {
	
	private static final String TAG = "ChangeLogDialog";
	private final Context mContext;
	private DialogInterface.OnDismissListener mOnDismissListener;
	
	/**
	 * The default style for formating the changelog.
	 */
	private String mStyle = "h1 { margin-left: 10px; font-size: 18pt; color: #006b9a; margin-bottom: 0px;}"
			+ "li { margin-left: 10px; margin-right: 10px; font-size: 18pt; padding-top: 10px; }"
			+ "ul { padding-left: 30px; margin-top: 0px; }"
			+ ".summary { margin-left: 10px; font-size: 14pt; color: #006b9a; margin-top: 5px; display: block; clear: left; }"
			+ ".date { margin-left: 10px; font-size: 14pt; color: #006b9a; margin-top: 5px; display: block; }";
	
	public ChangeLogDialog(Context context) {
		mContext = context;		
	}
	
	private Context getContext() {
		return mContext;
	}
	
	@SuppressLint("SimpleDateFormat")
	private String parseDate(String dateString) {
        Date date;
        try {
            // Expects a month/day/year string and reformats it in the device's date format. On a
            // ParseException the input string is returned unchanged.
            date = new SimpleDateFormat("MM/dd/yyyy").parse(dateString);
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(getContext());
            dateString = dateFormat.format(date);
        } catch (ParseException ignored) {}
		return dateString;
	}
	
	private String getStyle() {
		// mStyle, or whatever setStyle last stored, is wrapped in a style element that sits in the
		// page head.
		return String.format("<style type=\"text/css\">%s</style>", mStyle);
	}
	
	public void setStyle(String style) {
		this.mStyle = style;
	}

	private void parseReleaseTag(StringBuilder sb, XmlPullParser xml) throws XmlPullParserException, IOException {
		// getAttributeValue returns null for a missing version, and StringBuilder then appends the
		// text "null".
		sb.append("<h1>" + mContext.getString(R.string.version_) + " ").append(xml.getAttributeValue(null, "version")).append("</h1>");

		if (xml.getAttributeValue(null, "date") != null) {
			String date = parseDate(xml.getAttributeValue(null, "date"));
			sb.append("<span class='date'>").append(date).append("</span>");
		}
		if (xml.getAttributeValue(null, "summary") != null) {
			String summary = xml.getAttributeValue(null, "summary");
			sb.append("<span class='summary'>").append(summary).append("</span>");
		}
		sb.append("<ul>");
		listChangelog(sb, xml);
		sb.append("</ul>");
	}

	@SuppressWarnings("unused")
	private void listChangelog(StringBuilder sb, XmlPullParser xml) {
		// The xml argument is not read: every matched release gets the same two string-resource
		// items.
		String item = "<li>" + mContext.getString(R.string.changelog_5_8_5_item_1) + "</li>";
		sb.append(item);
		item = "<li>" + mContext.getString(R.string.changelog_5_8_5_item_2) + "</li>";
		sb.append(item);
	}

	private String getHTMLChangelog(int xmlFileId, Resources res, int versionId) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>").append(getStyle()).append("</head><body>");
		boolean match = false;
		
		@SuppressWarnings({"ResourceType", "LocalSuppress"})
        XmlResourceParser xml = res.getXml(xmlFileId);
		try {
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && xml.getName().equals("release")) {
					// Each release tag needs an integer versioncode attribute for this parse.
					int currentVersionID = Integer.parseInt(xml.getAttributeValue(null, "versioncode"));
					// A versionId of 0 selects every release. For example, 0 with three release
					// tags appends three sections in document order.
					if (versionId == 0 || currentVersionID == versionId) {
						parseReleaseTag(sb, xml);
						match = true;
					}
				}
				eventType = xml.next();
			}

			sb.append("</body></html>");
			// The closing tags are appended regardless, but without a match the caller gets "" and
			// can test its length.
			if (match) {
				return sb.toString();
			}
			return "";

		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage(), e);
			return "";
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return "";
		} finally {
			// Runs on every exit, including the early returns, so the parser is always closed.
			xml.close();
		}
	}

	public String getHTML() {
		String html = "";
		try {
			PackageManager pm = mContext.getPackageManager();
			Resources res = pm.getResourcesForApplication(mContext.getPackageName());
			// Passes 0, so all releases are included. If the package lookup fails, html stays "".
			html = getHTMLChangelog(R.xml.changelog, res, 0);
		} catch (PackageManager.NameNotFoundException ignored) {}
		return html;
	}


	public void show() {
		// Passes 0, so the dialog lists every release.
		show(0);
	}
	
	private class DismissForwarder implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mOnDismissListener != null)
                mOnDismissListener.onDismiss(dialog);
		}
	}
	
	private void show(int versionId) {
		try {
			PackageManager pm = mContext.getPackageManager();
			Resources res = pm.getResourcesForApplication(mContext.getPackageName());
			String title = res.getString(R.string.what_s_new);
			String html = getHTMLChangelog(R.xml.changelog, res, versionId);
			String button = res.getString(R.string.close);
			// An empty result, from no match or an error, means no dialog appears.
			if (html.length() != 0) {
				WebView wv = new WebView(mContext);
				wv.loadData(html, "text/html; charset=UTF-8", null);
				AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setTitle(title)
						.setView(wv)
						.setCancelable(false)
						.setPositiveButton(button, new CloseButtonListener())
						.setOnCancelListener(new CancelListener()).create();

				// Set on the created dialog, so both button dismissal and cancel reach
				// DismissForwarder.
				dialog.setOnDismissListener(new DismissForwarder());
				dialog.show();
			}
		} catch (PackageManager.NameNotFoundException e) {}
	}

	class CloseButtonListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogInterface.dismiss();
		}
	}

	class CancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	}
}
