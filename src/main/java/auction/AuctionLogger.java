package auction;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import java.util.Locale;

/**
 * Prefixes an auction's messages with its placement and ad type; with arguments it also logs.
 */
public class AuctionLogger {
    public final String prefix;

    public AuctionLogger(String placementName, Constants.AdType adType, AuctionAgent agent) {
        // For example, "AuctionAgent [Main - BANNER] - ".
        this.prefix = "AuctionAgent [" + placementName + " - " + adType + "] - ";
    }

    /**
     * This version only builds the text and does not log it. Callers pass the result to Logger
     * themselves.
     */
    public String log(String message) {
        return this.prefix + message;
    }

    public String log(String format, Object... args) {
        // Locale.ENGLISH keeps number formatting the same whatever the device locale.
        String message = this.prefix + String.format(Locale.ENGLISH, format, args);
        Logger.debug(message);
        return message;
    }
}
