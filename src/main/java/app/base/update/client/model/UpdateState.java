package app.base.update.client.model;

/**
 * Where the update of one type stands, with the reason when it failed.
 */
public class UpdateState {

    public enum Status {
        Idle, UpdateAvailable, Downloading, Downloaded, Verifying, Verified, VerificationFailure, DownloadFailure,
        DownloadCancelled, Installing, InstallationFailure, InstallationCancelled
    }

    public enum FailureReason {
        NoSpace, Network, NoUpdate
    }

    private final Status status;
    private final FailureReason failureReason;

    public UpdateState(Status status) {
        // States made this way carry no reason, so getFailureReason returns null for them.
        this(status, null);
    }

    public UpdateState(Status status, FailureReason failureReason) {
        this.status = status;
        this.failureReason = failureReason;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * True when the update ended failed or cancelled, so it can be acknowledged and tried again.
     */
    public boolean isInstallable() {
        switch (status) {
            case VerificationFailure:
            case DownloadFailure:
            case DownloadCancelled:
            case InstallationFailure:
            case InstallationCancelled:
                return true;
            // Idle, UpdateAvailable and the in-progress or successful states (Downloading,
            // Downloaded, Verifying, Verified, Installing) are never installable.
            default:
                return false;
        }
    }

    public FailureReason getFailureReason() {
        return failureReason;
    }
}
