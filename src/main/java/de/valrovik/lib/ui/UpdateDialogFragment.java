/*
 * Shows a dialog for one app update (kind 1) or map update (kind 2), based on an UpdateState and
 * an UpdateInfo. setUpdate, or restoring from saved state in onCreate, must run before
 * onCreateDialog. That method picks one of three layouts: offer to install, offer to restart after
 * a verified map update, or a plain status notice. It also records in pendingAction what the
 * positive or neutral button will do, and onClick carries that action out through the storage
 * manager or a restart, then always dismisses. Kind, status, failure reason, availability, check
 * time and size are saved and restored under matching Bundle keys.
 */
package de.valrovik.lib.ui;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

import app.base.update.client.model.UpdateInfo;
import app.base.update.client.model.UpdateState;
import app.base.update.client.model.UpdateState.FailureReason;
import app.base.update.client.model.UpdateState.Status;

import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.app.AppFacade;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.ui.activity.SplashActivity;
import de.valrovik.lib.ui.activity.UpdateActivity;

import java.util.Locale;

public class UpdateDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * The action the dialog's button runs, fixed by the layout onCreateDialog chose.
	 */
	enum UpdateAction {
		Download,
		Restart,
		Ack
	}

	/**
	 * A value of Integer.MAX_VALUE blocks the download action in onClick.
	 */
	private int updateKind;
	/**
	 * null from setUpdate until onCreateDialog picks a layout.
	 */
	private UpdateAction pendingAction;
	private UpdateState updateState;
	private UpdateInfo updateInfo;

	/**
	 * Before the restart, closes the UI, unloads tracks for reloading, clears the plotter and
	 * stops location updates.
	 */
	private void resetUpdateState() {
		AppRegistry.getUiHandle().close();
		AppFacade appFacade = AppRegistry.getAppFacade();
		appFacade.getTrackManager().unloadForReload();
		appFacade.getPlotter().clear();
		appFacade.getLocationListener().stop();
	}

	/**
	 * Returns 0 for any status that has no failure text. A Network reason has its own text only
	 * for download failures, so a Network install failure gets the generic install message.
	 */
	private int failureMessageId(int kind, Status status, FailureReason failureReason) {
		switch (status) {
		case DownloadFailure:
			switch (failureReason) {
			case NoSpace:
				return StringIds.infoDownloadFailedNoSpace;
			case Network:
				return StringIds.infoDownloadFailedNetwork;
			case NoUpdate:
				return StringIds.infoDownloadFailedNoUpdate;
			default:
				return StringIds.infoDownloadFailed;
			}
		case InstallationFailure:
			switch (failureReason) {
			case NoSpace:
				return StringIds.infoInstallationFailedNoSpace;
			case NoUpdate:
				return StringIds.infoInstallationFailedNoUpdate;
			default:
				return StringIds.infoInstallationFailed;
			}
		case DownloadCancelled:
			return StringIds.infoDownloadCancelled;
		case InstallationCancelled:
			return StringIds.infoInstallationCancelled;
		case VerificationFailure:
			return StringIds.infoVerificationFailed;
		default:
			return 0;
		}
	}

	// kind 1 is an app update, kind 2 a map update
	private int titleForKind(int kind, int appTitle) {
		if (kind == 1) {
			return StringIds.titleAppUpdate;
		} else if (kind == 2) {
			return StringIds.titleMapUpdate;
		}
		return appTitle;
	}

	/**
	 * For failure and cancel statuses, titleForKind replaces the specific text with the app or map
	 * update title whenever kind is 1 or 2. For example, kind 2 with DownloadFailure gives
	 * titleMapUpdate. Downloaded shares the downloading text.
	 */
	private int updateMessageId(int kind, Status status) {
		switch (status) {
		case DownloadCancelled:
			return titleForKind(kind, StringIds.updateCancelDownload);
		case DownloadFailure:
			return titleForKind(kind, StringIds.updateFailDownload);
		case Downloaded:
			return StringIds.updateDownloading;
		case Downloading:
			return StringIds.updateDownloading;
		case Installing:
			return StringIds.updateInstalling;
		case InstallationFailure:
			return titleForKind(kind, StringIds.updateFailInstall);
		case InstallationCancelled:
			return titleForKind(kind, StringIds.updateCancelInstall);
		case VerificationFailure:
			return titleForKind(kind, StringIds.updateFailDownload);
		case Verified:
			return StringIds.updateVerified;
		case Verifying:
			return StringIds.updateVerifying;
		default:
			return StringIds.updateAvailNo;
		}
	}

	/**
	 * On API 11 and later, CLEAR_TASK with NEW_TASK leaves SplashActivity alone in a fresh task.
	 * Earlier versions only get NEW_TASK.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void restartApp() {
	    Intent launchIntent = new Intent(getActivity(), SplashActivity.class);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
	    			Intent.FLAG_ACTIVITY_NEW_TASK);
	    } else {
	    	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    }
	    getActivity().startActivity(launchIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system, the dialog gets its update back from the saved state.
		if (savedInstanceState != null) {
			// Rebuilds the state and info from the keys written in onSaveInstanceState; this also
			// resets pendingAction.
			setUpdate(savedInstanceState.getInt("kind"),
					new UpdateState((Status) savedInstanceState.getSerializable("status"),
							(FailureReason) savedInstanceState.getSerializable("reason")),
					new UpdateInfo(savedInstanceState.getBoolean("available"),
							savedInstanceState.getLong("checked"), savedInstanceState.getLong("size")));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes every value that onCreate needs to rebuild the update.
		super.onSaveInstanceState(outState);
		outState.putInt("kind", updateKind);
		outState.putSerializable("status", updateState.getStatus());
		outState.putSerializable("reason", updateState.getFailureReason());
		outState.putBoolean("available", updateInfo.isUpdateAvailable());
		outState.putLong("checked", updateInfo.getLastChecked());
		outState.putLong("size", updateInfo.getSize());
	}

	@SuppressLint("InflateParams")
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setUpdate or a saved state must come first, because updateState and updateInfo are read
		// without null checks.
		FragmentActivity activity = getActivity();
		Status status = updateState.getStatus();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View layout;
		// The install offer requires both an available update and the UpdateAvailable status.
		if (updateInfo.isUpdateAvailable() && status == Status.UpdateAvailable) {
			Locale locale = LocaleHelper.getLocale(getResources());
			layout = LayoutInflater.from(activity).inflate(LayoutRes.dialog_update, null, false);
			TextView sizeField = layout.findViewById(IdRes.updateSize);
			TextView labelField = layout.findViewById(IdRes.labelInfo);

			sizeField.setText(LocaleHelper.formatSize(updateInfo.getSize(), locale));
			labelField.setText(updateKind == 1
					? StringIds.infoInstallAppUpdate
							: StringIds.infoInstallMapUpdate);

			builder
			.setPositiveButton(StringIds.actionInstall, this)
			.setNegativeButton(android.R.string.no, this)
			.setTitle(StringIds.titleInstallUpdate)
			.setView(layout);

			// Tells onClick that the positive button starts the download.
			pendingAction = UpdateAction.Download;
		} else if (updateKind == 2 && status == Status.Verified) {
			builder
			.setPositiveButton(StringIds.actionRestartNow, this)
			.setNegativeButton(android.R.string.cancel, this)
			.setTitle(StringIds.titleMapUpdate)
			.setMessage(StringIds.infoRestartForMapUpdate)
			;
			// The restart offer is made only for map updates, and onClick checks the kind again.
			pendingAction = UpdateAction.Restart;
		} else {
			builder
			.setNeutralButton(android.R.string.ok, this)
			.setTitle(updateMessageId(updateKind, status));

			// The alert icon and failure text are shown only when the state reports itself as
			// installable, and the same check guards the acknowledge call.
			if (updateState.isInstallable()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					builder.setIconAttribute(android.R.attr.alertDialogIcon);
				} else {
					builder.setIcon(android.R.drawable.ic_dialog_alert);
				}
				int resId = failureMessageId(updateKind, status, updateState.getFailureReason());
				// 0 from failureMessageId means the dialog shows a title but no message.
				if (resId != 0) {
					builder.setMessage(resId);
				}
			}
			pendingAction = UpdateAction.Ack;
		}
		return builder.create();
	}

	/**
	 * Clears pendingAction so that no stale action survives until the next onCreateDialog.
	 */
	public void setUpdate(int updateKind, UpdateState updateState, UpdateInfo updateInfo) {
		this.updateKind = updateKind;
		this.updateState = updateState;
		this.updateInfo = updateInfo;
		pendingAction = null;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Starts the download for this kind and cancels the update notification.
			if (pendingAction == UpdateAction.Download && updateKind != Integer.MAX_VALUE) {
				AppRegistry.getAppFacade().getStorageManager().startDownload(updateKind);
				UpdateActivity.cancelNotification();
			} else if (pendingAction == UpdateAction.Restart && updateKind == 2) {
				resetUpdateState();
				restartApp();
			}
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			// Acknowledges the shown state through the storage manager. The negative button falls
			// through to dismiss alone.
			if (pendingAction == UpdateAction.Ack && updateState.isInstallable()) {
				AppRegistry.getAppFacade().getStorageManager().acknowledge(updateKind);
			}
			break;
		}
		// Every button dismisses the dialog, whether or not it triggered an action; the fragment
		// goes at once, so a state change right after (a download verified) can show it again.
		dismiss();
	}
}
