/*
 * Builds the info screen as a list of rows covering the program version, privacy policy link,
 * dataset state, content credits and licences. onCreate reads the build version and licence list
 * from the native glue, then creates the rows in display order and hands them to InfoAdapter. Each
 * row carries its own view type and layout and fills its view whenever the adapter asks, so the
 * adapter only delegates. Link taps in any row go to the shared linkHandler, which onCreate wires
 * to an ActivityUriActionHandler.
 */
package de.valrovik.lib.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.DatasetInfo;
import de.valrovik.lib.SpecialContentInfo;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.ui.ActiveTextView;
import de.valrovik.lib.ui.ActivityUriActionHandler;
import de.valrovik.lib.ui.AppBaseActivity;
import de.valrovik.lib.ui.UriActionDelegate;
import de.valrovik.lib.version.BuildInfoProvider;
import de.valrovik.lib.version.BuildVersion;
import de.valrovik.lib.version.LicenceInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** ******************************************************************************************** */
/** View information about the program, the licences, authors and attributions                   */
/** ******************************************************************************************** */

public class InfoActivity extends AppBaseActivity {

	/**
	 * Not assigned in this class; it is first read in onCreate, after the injection call, as the
	 * argument to buildVersion.
	 */
	String appPackage;
	SpecialContentInfo specialContentInfo;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_info);
		
		setupActionBar();
		// Rows receive linkHandler itself, so setting its listener here routes every row's link
		// taps to this handler.
		uriActionHandler = new ActivityUriActionHandler(this);
		linkHandler.setListener(uriActionHandler);
		AppRegistry.getAppComponent().injectInfoActivity(this);

		Locale locale = LocaleHelper.getLocale(getResources());
		// Medium date style and long time style in the app's locale; ProgramRow and DatasetRow
		// share this one instance.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, locale);

		BuildInfoProvider glue = JNIGlue.getInstance();
		BuildVersion buildVersion = glue.buildVersion(appPackage);
		LicenceInfo[] licences = glue.licenceInfos();
		List<Row> rows = new ArrayList<Row>();
		
		rows.add(new HeaderRow(getString(StringIds.titleProgram)));
		rows.add(new ProgramRow(dateFormat, buildVersion));
		rows.add(new LinkRow(getString(StringIds.titlePrivacyPolicy), getString(StringIds.linkPrivacyPolicy), linkHandler));
		
		rows.add(new HeaderRow(getString(StringIds.titleDataset)));
		// Passing isRelease makes release builds hide the dataset version line.
		rows.add(new DatasetRow(dateFormat, buildVersion.isRelease()));

		rows.add(new HeaderRow(getString(StringIds.titleContent)));
		rows.add(new LinkRow(getString(StringIds.titleMapData), getString(StringIds.osmCopyright), linkHandler));
		// The special content row is added only when such content exists, so the row count can
		// vary.
		if (specialContentInfo.hasContent()) {
			rows.add(new LinkRow(getString(StringIds.titleSpecialContent), 
					specialContentInfo.getCopyright(), linkHandler));
		}
		rows.add(new LinkRow(getString(StringIds.titleDataProcessing), getString(StringIds.contactValroVik), linkHandler));
		
		rows.add(new HeaderRow(getString(StringIds.titleLicences)));
		// The LicenceRow with no LicenceInfo always comes first and shows the dataset's licence;
		// the native licences follow in array order.
		rows.add(new LicenceRow(linkHandler));
		for (int i = 0; i < licences.length; i++) {
			rows.add(new LicenceRow(licences[i], linkHandler));
		}
		
		ListView view = findViewById(IdRes.list);
		view.setAdapter(new InfoAdapter(this, rows));
	}
	
	
	/**
	 * Each subclass fixes a view type and a layout. View types must stay within 0 to 4 because
	 * InfoAdapter reports five types.
	 */
	private static abstract class Row {
		private final int viewType;
		private final int layoutId;
		
		
		public Row(int viewType, int layoutId) {
			this.viewType = viewType;
			this.layoutId = layoutId;
		}
		

		public int getViewType() {
			return viewType;
		}

		
		/**
		 * A recycled view is reused as it is. ListView only returns views of the same view type,
		 * and each type maps to a single layout, so the inflated layout matches.
		 */
		public View getView(LayoutInflater infl, View view, ViewGroup parent) {
			if (view == null) {
				view = infl.inflate(layoutId, parent, false);
			}	
			// Binding runs on every call, because a recycled view still shows the previous row's
			// values.
			bindView(view);
			return view;
		}
		
		
		protected abstract void bindView(View view);

		
		protected TextView findTextView(View v, int id) {
			return v.findViewById(id);
		}

		
		protected ActiveTextView findActiveTextView(View v, int id) {
			return v.findViewById(id);
		}
	}
	
	
	private static class InfoAdapter extends ArrayAdapter<Row> {
		private final LayoutInflater inflater;
		
		public InfoAdapter(Context con, List<Row> objects) {
			// Resource 0 is never inflated, because getView is overridden and rows inflate their
			// own layouts.
			super(con, 0, objects);
			inflater = LayoutInflater.from(con);
		}
		
		
		@Override
		public int getItemViewType(int position) {
			return getItem(position).getViewType();
		}

		
		@Override
		public int getViewTypeCount() {
			// Types 0 to 4 are used by HeaderRow, ProgramRow, DatasetRow, LicenceRow and LinkRow,
			// in that order.
			return 5;
		}
		
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			return getItem(position).getView(inflater, view, parent);
		}
	}
	
	
	private static class HeaderRow extends Row {
		private final String title;
		
		
		public HeaderRow(String title) {
			super(0, LayoutRes.row_versions_header);
			this.title = title;
		}

		
		@Override
		protected void bindView(View view) {
			findTextView(view, IdRes.header).setText(title);
		}
	}
	
	
	private static class ProgramRow extends Row {
		private final DateFormat dateFormat;
		private final BuildVersion buildVersion;
		
		
		public ProgramRow(DateFormat dateFormat, BuildVersion buildVersion) {
			super(1, LayoutRes.row_versions_program);
			this.dateFormat = dateFormat;
			this.buildVersion = buildVersion;
		}
			

		/**
		 * Parses the build string with the fixed pattern, then reformats it with the locale-aware
		 * dateFormat. If the input does not parse, for example when date or time is missing, the
		 * raw string is shown unchanged.
		 */
		private String formatBuildDate(String dateStr) {
			try {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
				Date date = dateFormat.parse(dateStr);
				return this.dateFormat.format(date);
			} catch (ParseException e) {
				// leave original format consciously
			}
			return dateStr; 
		}


		@Override
		protected void bindView(View view) {
			findTextView(view, IdRes.valueVersion).setText(buildVersion.getVersion());
			
			// Release builds show only the version. Branch and build time are shown only for other
			// builds.
			if (buildVersion.isRelease()) {
				view.findViewById(IdRes.rowBranch).setVisibility(View.GONE);
				view.findViewById(IdRes.rowBuilt).setVisibility(View.GONE);
			} else {
				// The date and time are joined with one space to match the pattern expected by
				// formatBuildDate.
				String buildTime = buildVersion.getBuildDate()
						+ " " + buildVersion.getBuildTime();
				findTextView(view, IdRes.valueBranch).setText(buildVersion.getBranch());
				findTextView(view, IdRes.valueBuilt).setText(formatBuildDate(buildTime));
			}
		}
	}
	
	
	private static class DatasetRow extends Row {
		private final DateFormat dateFormat;
		private final boolean hideDataVersion;

		
		public DatasetRow(DateFormat dateFormat, boolean hideDataVersion) {
			super(2, LayoutRes.row_versions_dataset);
			this.dateFormat = dateFormat;
			this.hideDataVersion = hideDataVersion;
		}


		@Override
		protected void bindView(View view) {
			TextView path = findTextView(view, IdRes.valueDatasetPath);
			TextView built = findTextView(view, IdRes.valueDatasetBuilt);
			TextView version = findTextView(view, IdRes.valueDatasetVersion);
			
			// Visibility is set in both directions, so the result does not depend on the layout's
			// default.
			view.findViewById(IdRes.rowDataVersion).setVisibility(hideDataVersion? View.GONE : View.VISIBLE);
			if (DatasetInfo.isAvailable()) {
				long timestamp = DatasetInfo.getTimestamp();
				
				path.setText(DatasetInfo.getFile().getName());
				// The timestamp is treated as milliseconds for Date, and any value of 0 or below
				// is shown as unknown.
				if (timestamp > 0) {
					built.setText(dateFormat.format(new Date(timestamp)));
				} else {
					// This uses the setText overload that takes a string resource id.
					built.setText(StringIds.valueDatasetVersion_Unknown);
				}
				version.setText(DatasetInfo.getVersion());
			} else {
				path.setText(StringIds.valueDatasetPath_none);
				built.setText(StringIds.valueDatasetVersion_Unknown);
				version.setText(StringIds.valueDatasetVersion_Unknown);
			}	
		}
	}
	
	
	private static class LinkRow extends Row {
		private final String title, copyright;
		private final ActiveTextView.LinkListener linkListener;

		
		public LinkRow(String title, String copyright, ActiveTextView.LinkListener linkListener) {
			// This row reuses the licence layout but has its own view type, 4, which differs from
			// LicenceRow's 3.
			super(4, LayoutRes.row_versions_licence);
			this.title = title;
			this.copyright = copyright;
			this.linkListener = linkListener;
		}

		
		@Override
		protected void bindView(View v) {
			findTextView(v, IdRes.valueComponent).setText(title);
			ActiveTextView copy = findActiveTextView(v, IdRes.valueCopyright);
			copy.setMarkedUpText(copyright);
			copy.setOnLinkListener(linkListener);
		}
	}
	
	
	private static class LicenceRow extends Row {
		private final LicenceInfo licence;
		private final ActiveTextView.LinkListener linkListener;

		public LicenceRow(ActiveTextView.LinkListener linkListener) {
			this(null, linkListener);
		}
		
		
		public LicenceRow(LicenceInfo licence, ActiveTextView.LinkListener linkListener) {
			super(3, LayoutRes.row_versions_licence);
			this.linkListener = linkListener;
			this.licence = licence;
		}

		
		@Override
		public void bindView(View view) {
			TextView component = findTextView(view, IdRes.valueComponent);
			ActiveTextView copyRight = findActiveTextView(view, IdRes.valueCopyright);
			String infoText;
			Context con = view.getContext();

			if (licence == null) { // exception, dataset
				component.setText(StringIds.titleDataset);
				infoText = con.getString(StringIds.copyright, 
						con.getString(StringIds.osmCopyright), 
						con.getString(StringIds.osmLicence));
			} else {
				// The component title is the licence name and its text, separated by a space.
				component.setText(licence.getName() + " " + licence.getText());
				StringBuilder sb = new StringBuilder();
				// Each entry becomes one formatted line. Lines are separated by newlines with none
				// at the end, so three entries give two newlines, and zero entries give empty
				// text.
				for (int i = 0; i < licence.getEntryCount(); i++) {
					if (i > 0) {
						sb.append("\n");
					}
					sb.append(con.getString(StringIds.copyright, 
							licence.getEntryLabel(i), licence.getEntryValue(i)));
				}
				infoText = sb.toString();			
			}
			copyRight.setAutoLinkText(infoText);
			copyRight.setOnLinkListener(linkListener);
		}
	}
	
	
	/** ******************************************************************************************** */
	/** Link handling  															                     */
	/** ******************************************************************************************** */

	private ActivityUriActionHandler uriActionHandler;
	/**
	 * This is created by a field initializer, so it already exists when onCreate hands it to the
	 * rows and sets its listener.
	 */
	private final UriActionDelegate linkHandler = new UriActionDelegate();
}
