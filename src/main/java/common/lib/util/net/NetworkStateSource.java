package common.lib.util.net;

/**
 * Answers whether the network may be used, and over which connection.
 */
public interface NetworkStateSource {

    boolean isOnline();

    boolean isWifiConnected();

    boolean isMobileDataEnabled();

    boolean isRoamingEnabled();

    /**
     * Five separate flags; this interface ties none of them to another.
     */
    boolean isNetworkEnabled();
}
