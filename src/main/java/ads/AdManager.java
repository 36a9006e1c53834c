package ads;

/**
 * Stand-in for the ad network's manager: no ad network is here, so an ad is always available.
 */
public class AdManager {
    public boolean shouldShow() {
        return true;
    }
}
